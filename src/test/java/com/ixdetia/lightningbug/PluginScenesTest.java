/*
 * Tests plugin scenes end to end, starting with installing every stub pack through the app's own
 * install broadcast and checking that each concrete render class draws a frame. Further tests
 * drive a scene's colour and number option buttons and the More menu, load scenes without storage,
 * and make a render class missing. Others cover dot physics and the scene options XML. The
 * settings buttons are read column by column, so the last is More and a scene's option buttons
 * come just before it. Database helpers open and close their own DbAdapter on each call, and
 * reflection reads private fields of the surface view and its render managers.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.common.ColorPickerView;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.common.plugins.SkyThunderRenderManager;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Dot;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Position;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Prism;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Segment;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.SwarmSurface;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Velocity;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.common.scenes.ISceneRenderManager;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.PluginNotActivatedRenderManager;
import com.ixdetia.lightningbug.plugins.SceneRenderManagerAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.devpack.CelticElementsRenderManager;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.winterpack.SnowflakeRenderManager;
import com.ixdetia.lightningbug.taskmanager.PluginIntent;
import com.ixdetia.lightningbug.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/** Job 17: plugin scenes, their option buttons and the More button; the options' XML rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginScenesTest {
	/**
	 * Scene ids the option and More tests select or edit.
	 */
	private static final String SIMPLICITY = "6dec63db-5e2b-44de-a23f-f85d304c23a2";
	private static final String NEW_YORK = "e0297837-d5f9-4a1a-91fe-5c46400de8c0";
	private Device device;
	private MainActivity main;

	@Before
	public void setUp() {
		device = new Device();
	}

	/** Starts the app from its launcher activity on a new install, into MainActivity. */
	public static MainActivity launch(Device device) {
		// Goes through the launcher activity as on a new install; five seconds of device time let
		// startup reach MainActivity.
		device.launch();
		device.run(Duration.ofSeconds(5));
		return (MainActivity) device.activity;
	}

	@Test
	public void eachRenderClassDrawsTheSceneThatNamesIt() throws Exception {
		main = launch(device);
		// The packs install as the app installs them: downloaded from the plugin server, unzipped, imported.
		String[] packs = new File("stubs/pluginserver/plugins").list();
		try (PluginServer server = server()) {
			for (String pack : packs)
				PluginIntent.broadcastPluginIntent(device.app, PluginIntent.ACTION_INSTALL_PLUGIN, pack);
			// Waits up to 100 rounds of 500 ms device time; a pack that never installs fails
			// later, when no scene names its classes.
			for (int i = 0; i < 100 && !installed().keySet().containsAll(List.of(packs)); i++)
				device.run(Duration.ofMillis(500));
		}
		// Both maps are keyed by render class path; if two scenes name one class, the later one
		// read wins.
		Map<String, String> sceneOf = new TreeMap<>();
		Map<String, String> pluginOf = new TreeMap<>();
		for (Plugin plugin : installed().values())
			for (Object scene : plugin.getScenes()) {
				sceneOf.put(((Scene) scene).getRenderManagerClassPath(), ((Scene) scene).getId());
				pluginOf.put(((Scene) scene).getRenderManagerClassPath(), plugin.getId());
			}

		List<String> blank = new ArrayList<>();
		for (String renderClass : renderClasses()) {
			String sceneId = sceneOf.get(renderClass);
			assertNotNull("no scene names " + renderClass, sceneId);
			shuffleTo(sceneId);
			// A click on the main layout closes an open menu before the frame is taken.
			if (!MainActivity.getIsMenuClosed())
				main.findViewById(R.id.MAINACTIVITY_rlMain).performClick();
			// The frame starts all zero, so isBlank tells whether the scene drew anything into it.
			Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
			SceneSurfaceView view = device.surface(SceneSurfaceView.class, frame);
			Object manager = field(view, "mRenderingManager");
			SceneRenderManagerAdapter locked = null;
			if (manager instanceof PluginNotActivatedRenderManager) {
				// A pack that needs activation stays locked without its key package; its scene is drawn
				// from behind that check, as the factory builds it.
				assertTrue(PluginDirectory.getCurrent(main).getItem(pluginOf.get(renderClass)).getActivationRequired());
				// The adapter is built directly with empty options and null as its fourth
				// argument, draws into a new frame and is stopped at the end of this round.
				manager = locked = new SceneRenderManagerAdapter(main, sceneId, new SceneOptionsCollection(), null, renderClass);
				frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
				locked.updateSurface(new Device.BitmapHolder(frame), 320, 470);
				locked.startScene();
			}
			// The scene runs the named class itself, not the fallback plain scene.
			assertEquals(renderClass, field(manager, "mActualManager").getClass().getName());
			boolean drawn = false;
			// Polls up to 1500 times 20 ms, about 30 s per class, since frames are drawn while the
			// test sleeps.
			for (int i = 0; i < 1500 && !drawn; i++) {
				Thread.sleep(20);
				drawn = !isBlank(frame);
			}
			// Blank classes are collected rather than failed at once, so the last assertion lists
			// them all.
			if (!drawn)
				blank.add(renderClass);
			if (locked != null)
				locked.stopScene();
		}
		main.onExitClick();
		assertEquals(List.of(), blank);
	}

	@Test
	public void colourAndNumberButtonsStoreTheOptionAndReload() throws Exception {
		main = launch(device);
		// Selecting Simplicity and reloading rebuilds the settings buttons around its options.
		Preferences.setSceneId(main, SIMPLICITY);
		main.onReloadScene();
		// Simplicity's options: the bolt and bug colour, then the bug count; More comes last.
		List<Button> buttons = settingsButtons();
		View sceneView = Device.find(main.getWindow().getDecorView(), SceneSurfaceView.class);
		// Counting from the end: size minus 3 is the colour button, minus 2 the bug count, minus 1
		// More.
		buttons.get(buttons.size() - 3).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ColorPickerView picker = Device.find(dialog.getWindow().getDecorView(), ColorPickerView.class);
		float density = main.getResources().getDisplayMetrics().density;
		// A drag on the colour ring, right of its centre, picks the colour there.
		float x = (int) (220 * density) / 2 + (int) (46 * density) + (int) (36 * density);
		float y = (int) (10 * density) + (int) (4 * density) + (int) (220 * density) / 2;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			picker.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		int picked = picker.getSelectedColor();
		assertNotEquals(-1, picked);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.run(Duration.ofMillis(500));
		assertEquals(Integer.toString(picked), storedOption(SIMPLICITY, SceneOption.TYPE_COLOR));
		// A new SceneSurfaceView shows that storing the option reloaded the scene.
		assertNotSame(sceneView, Device.find(main.getWindow().getDecorView(), SceneSurfaceView.class));

		// The reload replaced the buttons, so they are read again before each use.
		buttons = settingsButtons();
		buttons.get(buttons.size() - 2).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		NumberPicker numbers = Device.find(dialog.getWindow().getDecorView(), NumberPicker.class);
		// Before any change the count runs from 0 to 100 and stands at 8.
		assertEquals(List.of(0, 100, 8), List.of(numbers.getMinValue(), numbers.getMaxValue(), numbers.getCurrent()));
		numbers.setCurrent(20);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.run(Duration.ofMillis(500));
		assertEquals("20", storedOption(SIMPLICITY, SceneOption.TYPE_INTEGER));
		// The reloaded scene reads the stored count.
		buttons = settingsButtons();
		buttons.get(buttons.size() - 2).performClick();
		numbers = Device.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), NumberPicker.class);
		assertEquals(20, numbers.getCurrent());
	}

	@Test
	public void moreButtonReloadsSetsBrightnessOrRefreshesTheDirectory() throws Exception {
		main = launch(device);
		DbAdapter db = new DbAdapter(main);
		db.openWritable();
		SceneOptionsCollection options = db.getSceneOptions(NEW_YORK);
		// A stray option with id "a" lets the first More item be seen to clear the scene's stored
		// options.
		options.addOption(new SceneOption()).setId("a");
		db.updateSceneOptions(NEW_YORK, options);
		db.close();

		View sceneView = Device.find(main.getWindow().getDecorView(), SceneSurfaceView.class);
		// More item 0 clears the options and reloads, item 1 opens the brightness dialog, item 2
		// shows a toast and broadcasts a directory install.
		pickMore(0);
		assertTrue(storedOptions(NEW_YORK).getOptions().isEmpty());
		assertNotSame(sceneView, Device.find(main.getWindow().getDecorView(), SceneSurfaceView.class));
		pickMore(1);
		assertEquals(main.getString(R.string.MAINACTIVITY_MOREMENU_screenBrightness),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		pickMore(2);
		assertEquals(main.getString(R.string.MAINACTIVITY_toast_updatingPlugins), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(device.app).getBroadcastIntents().stream()
				.anyMatch(intent -> PluginIntent.ACTION_INSTALL_DIRECTORY.equals(intent.getAction())));
	}

	/** Scenes that load their pictures while storage is unavailable still draw their frames. */
	@Test
	public void scenesLoadedWithoutStorageDrawTheirFrames() throws Exception {
		// Storage is marked removed before the scenes are built, so their pictures load without
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String options = SceneOptionsCollection.toXml(new SceneOptionsCollection());
		SnowflakeRenderManager snow = new SnowflakeRenderManager(device.app, "eab158b9-d537-5022-973b-293e4a3acada", options);
		for (SceneRenderManager scene : new SceneRenderManager[] { snow,
				new CelticElementsRenderManager(device.app, "41f0aa1d-9ad4-435e-8d29-5e4709dc7fd3", options) }) {
			// Each scene gets a 320 by 470 bitmap, then its setup steps in order, one clock tick
			// and one frame.
			scene.updateSurface(new Device.BitmapHolder(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)), 320, 470);
			scene.initializeParameters();
			scene.initializeDrawingObjects();
			scene.incrementClock();
			scene.renderScene();
		}
		// renderScene logs under this tag what a frame throws.
		assertEquals(List.of(), ShadowLog.getLogsForTag("LBug"));
		// A pad sound queues a new snowflake sprite for a while; once that is over, the switch ends.
		snow.onSoundEvent("pad");
		// 200 ticks give the switch time to end.
		for (int i = 0; i < 200; i++)
			snow.incrementClock();
		// Uses BuiltinSceneTest.field, which reads the private field mApplyNextSdx.
		assertEquals(false, BuiltinSceneTest.field(snow, "mApplyNextSdx"));
	}

	/** A scene whose render class can't be had falls back to the plain plugin scene with only More. */
	@Test
	public void missingRenderClassFallsBackToThePlainScene() throws Exception {
		main = launch(device);
		// New York shows one option button plus More, so falling back to More alone leaves one
		// button fewer.
		int before = settingsButtons().size();
		DbAdapter db = new DbAdapter(main);
		db.openWritable();
		Plugin plugin = db.getPlugin("3a02112e-3cdd-4999-89ee-f77eb64bb2d4");
		plugin.getScene(NEW_YORK).setRenderManagerClassPath("com.ixdetia.lightningbug.plugins.Missing");
		db.insertOrUpdatePlugin(plugin);
		db.close();
		main.onReloadScene();
		assertEquals(before - 1, settingsButtons().size());
	}

	/** With storage gone, the sky scene starts without its pictures. */
	@Test
	public void skyThunderSceneStartsWhileStorageIsUnavailable() throws Exception {
		main = launch(device);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The options argument is null here.
		SkyThunderRenderManager scene = new SkyThunderRenderManager(main, NEW_YORK, null);
		scene.updateSurface(new Device.BitmapHolder(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)), 320, 470);
		scene.startScene();
		assertTrue(scene.getIsSceneRunning());
		scene.stopScene();
	}

	@Test
	public void dotsFindASlopedEdgeAndArePulledBackWithoutPassingIt() {
		// A point on a shallow edge is its own closest point.
		assertEquals(0, new Segment(0, 0, 100, 50).getDistanceTo(new Position(20, 10)), 0.01f);
		// A dot at rest 2 px outside a square is pulled toward its edge without passing it in a tick.
		Dot dot = new Dot(new Paint(), new Paint(), new Random(1));
		dot.setSurface(new Prism(0, 100, 0, 100));
		dot.setPosition(new Position(50, 102));
		dot.setVelocity(new Velocity(0, 0));
		dot.setWorldTimeHandler(new SwarmSurface());
		dot.handleWorldTimeIncremented();
		float y = dot.getPosition().y;
		// Strictly between 100 and 102 means the dot moved toward the edge at 100 but did not
		// reach or pass it.
		assertTrue("y = " + y, y > 100 && y < 102);
	}

	@Test
	public void sceneOptionsXmlRoundTripAndFallbacks() {
		SceneOptionsCollection options = new SceneOptionsCollection();
		SceneOption count = options.addOption(new SceneOption());
		count.setId("Count");
		count.setType(SceneOption.TYPE_INTEGER);
		count.setDefaultValue("8");
		count.setParameter("max", "100");
		count.setCurrentValue("12");
		options.setOrientation(2);
		SceneOptionsCollection back = SceneOptionsCollection.fromXml(SceneOptionsCollection.toXml(options));
		// Looking up "count" finds the option stored as "Count", so the lookup ignores case; the
		// integer type reads back as 1 and orientation 2 survives.
		SceneOption read = back.getOption("count");
		assertEquals(List.of("Count", 1, "12", "8", "100", 2), List.of(read.getId(), read.getType(),
				read.getCurrentValue(), read.getDefaultValue(), read.getParameter("max"), back.getOrientation()));
		// Current value, then the default parameter, then the caller's value.
		read.setCurrentValue("");
		// With an empty current value the default "8" is used; once parameters are cleared, the
		// default goes too and the caller's "1" is returned.
		assertEquals("8", read.getCurrentValueOrDefault("1"));
		read.getParameters().clear();
		assertEquals("1", read.getCurrentValueOrDefault("1"));
		// Stored XML naming any other class is refused.
		try {
			// fail() throws AssertionError, not RuntimeException, so a parse that wrongly succeeds
			// is not swallowed by the catch.
			SceneOptionsCollection.fromXml("<sceneOptions><option id=\"a\" type=\"0\"><mParameters class=\"java.util.Properties\"/></option></sceneOptions>");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	private void pickMore(int item) {
		List<Button> buttons = settingsButtons();
		// More is always the last button; the chosen item is clicked, then half a second of device
		// time lets its work finish.
		buttons.get(buttons.size() - 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		device.run(Duration.ofMillis(500));
	}

	private void shuffleTo(String sceneId) {
		// setPackage keeps the broadcast within the app; the half second lets MainActivity switch
		// scenes.
		device.app.sendBroadcast(new Intent(MainActivity.ACTION_SHUFFLE_NEXT).setPackage(device.app.getPackageName())
				.putExtra(MainActivity.EXTRA_SCENE_ID, sceneId));
		device.run(Duration.ofMillis(500));
	}

	private List<Button> settingsButtons() {
		// The buttons fill the table column by column.
		TableLayout table = main.findViewById(R.id.MAINACTIVITY_tlSettings);
		List<Button> buttons = new ArrayList<>();
		// Column first, then row, matching how the table fills; empty cells and non-button views
		// are skipped.
		for (int col = 0; col < 4; col++)
			for (int row = 0; row < table.getChildCount(); row++) {
				View view = ((TableRow) table.getChildAt(row)).getChildAt(col);
				if (view instanceof Button)
					buttons.add((Button) view);
			}
		return buttons;
	}

	private SceneOptionsCollection storedOptions(String sceneId) {
		DbAdapter db = new DbAdapter(main);
		// Opens a read-only handle per call and closes it before returning, so each call reads the
		// database as it is then.
		db.openReadOnly();
		SceneOptionsCollection options = db.getSceneOptions(sceneId);
		db.close();
		return options;
	}

	private String storedOption(String sceneId, int type) {
		// Returns the current value of the first option of that type, or null if there is none.
		for (SceneOption option : storedOptions(sceneId).getOptions())
			if (option.getType() == type)
				return option.getCurrentValue();
		return null;
	}

	private Map<String, Plugin> installed() {
		DbAdapter db = new DbAdapter(main);
		db.openReadOnly();
		Map<String, Plugin> plugins = new TreeMap<>();
		// Rebuilt on every call, keyed by plugin id in sorted order.
		for (String id : db.getPluginIds())
			plugins.put(id, db.getPlugin(id));
		db.close();
		return plugins;
	}

	/** The concrete render classes in common/plugins and in each pack folder under plugins. */
	private static List<String> renderClasses() throws ClassNotFoundException {
		File source = new File("src/main/java/com/ixdetia/lightningbug");
		List<File> files = new ArrayList<>(List.of(new File(source, "common/plugins").listFiles()));
		for (File pack : new File(source, "plugins").listFiles(File::isDirectory))
			files.addAll(List.of(pack.listFiles()));
		List<String> names = new ArrayList<>();
		for (File file : files) {
			// The path relative to src/main/java becomes a class name; entries not ending in
			// .java, such as subfolders, are skipped after this.
			String name = file.getPath().substring("src/main/java/".length()).replace(".java", "").replace('/', '.');
			if (!file.getName().endsWith(".java"))
				continue;
			Class<?> type = Class.forName(name);
			// Interfaces carry the abstract modifier, so only concrete implementers of
			// ISceneRenderManager are kept; Class.forName throws for a file whose class can't be
			// loaded.
			if (ISceneRenderManager.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()))
				names.add(name);
		}
		// Requires at least 16 classes, so a wrong source path can't pass with an empty list.
		assertTrue(names.size() > 15);
		return names;
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class, not its superclasses, and throws
		// NoSuchFieldException for an inherited field.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static boolean isBlank(Bitmap bitmap) {
		// Samples every fourth pixel in both directions; any non-zero colour counts as drawn, so
		// even opaque black (0xFF000000) makes the frame non-blank.
		for (int x = 0; x < bitmap.getWidth(); x += 4)
			for (int y = 0; y < bitmap.getHeight(); y += 4)
				if (bitmap.getPixel(x, y) != 0)
					return false;
		return true;
	}

	/** The plugin server, once no other test run holds its port. */
	static PluginServer server() throws Exception {
		// Retries a failed bind every 100 ms up to 600 times, about a minute, then rethrows; other
		// exceptions pass straight through.
		for (int i = 0; ; i++)
			try {
				return new PluginServer();
			} catch (BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
	}
}
