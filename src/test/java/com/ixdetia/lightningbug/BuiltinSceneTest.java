/*
 * Robolectric tests for the built-in scenes under native graphics, driving MainActivity through a
 * Device and reading private state through field(). A scene is picked by id in Preferences before
 * start(). The render thread draws into a Frames bitmap set up by attach(), and sound is checked
 * on the channels of AudioService's per-scene threads. Frames can hold the render thread after a
 * frame, so a test can send an audio event and then take the first frame begun after it. Several
 * static helpers are shared with other test classes, and tearDown always leaves through exit() so
 * no scene or sound runs into the next test.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.audio.AudioChannel;
import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.common.ColorPickerView;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBolt;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBoltOptions;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBug;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.builtin.AuNaturaleFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Built-in scenes in classic mode (plugin mode off): the scene drawn and played, the scene picker,
 * and the scene settings (bolt colour, bug count).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltinSceneTest {
	/**
	 * Channel ids, used only as keys into a scene thread's channel map.
	 */
	static final String OCEAN = "e79495e6-c985-4a98-a614-519634304b7d";
	static final String RAIN = "d7cda093-dfb5-406c-97ec-0f1042fd2e28";
	static final String SIRENS = "49b78d76-16fb-4dd6-960b-c186e92a0413";

	Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() {
		exit(device);
	}

	@Test
	public void sceneDrawsItsPicturesAndBoltsAndPlaysItsSoundsAtTheirStoredLevels() throws Exception {
		// Volume 60 is stored before the start, so the ocean channel's player should play at 0.6.
		Preferences.putInt(device.app, R.string.PREFERENCEKEY_beachAtNight_sound_ocean_volume, 60);
		start("6");
		Object ocean = channel(device, "6", OCEAN);
		waitFor(device, () -> playing(ocean));
		assertEquals(0.6f, shadowOf(player(ocean)).getLeftVolume(), 0.001f);
		// The rain channel of the same scene stays disabled; its enabled field is read directly.
		assertFalse((Boolean) field(channel(device, "6", RAIN), "enabled"));

		Frames frames = attach();
		Bitmap before = frames.next();
		// The top-left pixel is sky: fully opaque, and different from the pixel near the bottom
		// centre.
		int sky = before.getPixel(10, 10);
		assertEquals(0xff, Color.alpha(sky));
		assertTrue(sky != before.getPixel(160, 465));
		// A strike changes what is drawn, so the first frame after it must differ from the one
		// before.
		assertFalse(before.sameAs(frames.after(this::strike)));
	}

	@Test
	public void scenePickerListsTheSixScenesStoresThePickAndReloads() throws Exception {
		start("6");
		// Cell 0,0 of the settings table opens the scene picker.
		cell(R.id.MAINACTIVITY_tlSettings, 0, 0).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, picker.getListView().getCount());
		assertEquals("Skyline New York", picker.getListView().getItemAtPosition(2).toString());
		// Scene 6 is running and is the sixth entry, so position 5 is checked.
		assertEquals(5, picker.getListView().getCheckedItemPosition());
		// Position 2 is the third scene, so the stored id becomes 3.
		shadowOf(picker).clickOnItem(2);
		device.run(Duration.ofMillis(500));
		assertEquals("3", Preferences.getSceneId(device.app));
		// The audio thread for scene 3 is named scene-3, and its channel map must hold the sirens
		// channel.
		Thread playing = thread("3");
		assertTrue(((Map<?, ?>) field(playing, "mChannels")).containsKey(SIRENS));

		// A long press reloads the scene and so restarts its sound.
		assertTrue(cell(R.id.MAINACTIVITY_tlSettings, 0, 0).performLongClick());
		device.run(Duration.ofMillis(500));
		// A new thread object shows the sound was restarted, not kept.
		assertNotSame(playing, thread("3"));
	}

	@Test
	public void boltColourIsStoredAndTheReloadedSceneDrawsIt() throws Exception {
		start("1");
		// For scene 1, the cell at row 2, column 1 opens the bolt colour dialog.
		cell(R.id.MAINACTIVITY_tlSettings, 2, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling lays out the dialog so the wheel has a place in the window.
		shadowOf(Looper.getMainLooper()).idle();
		View window = dialog.getWindow().getDecorView();
		ColorPickerView wheel = Device.find(window, ColorPickerView.class);
		// Drag on the ring, 82 dp from the centre at 2/7 of a turn, where it is blue; then Ok.
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		float density = device.app.getResources().getDisplayMetrics().density;
		// The wheel's centre is 110, 124 dp inside the view; with y pointing down, 4π/7 radians is
		// 2/7 of a turn clockwise from the right.
		float x = at[0] + (110 + 82 * (float) Math.cos(4 * Math.PI / 7)) * density;
		float y = at[1] + (124 + 82 * (float) Math.sin(4 * Math.PI / 7)) * density;
		long now = SystemClock.uptimeMillis();
		// Down, move and up at one point and time, a drag that ends where it starts.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run(Duration.ofMillis(500));
		assertEquals(Color.BLUE, Preferences.getInt(device.app, R.string.PREFERENCEKEY_auNaturaleScene_boltColor, 0));

		// The first frame of the strike: a blue flash, and the bolt over it in blue too.
		Bitmap frame = attach().after(this::strike);
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		boolean bolt = false;
		// Every pixel has no red or green and some blue, and at least one is fully opaque, which
		// is taken as the bolt drawn over the flash.
		for (int p : pixels) {
			assertTrue(Color.red(p) == 0 && Color.green(p) == 0 && Color.blue(p) > 0);
			bolt |= Color.alpha(p) == 0xff;
		}
		assertTrue(bolt);
	}

	@Test
	public void bugCountIsStoredAndTheReloadedSceneHasThatManyBugs() throws Exception {
		start("4");
		cell(R.id.MAINACTIVITY_tlSettings, 2, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Positions are the count minus one: the checked position 5 is six bugs, and clicking
		// position 2 stores 3.
		assertEquals(5, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(2);
		device.run(Duration.ofMillis(500));
		assertEquals(3, Preferences.getInt(device.app, R.string.PREFERENCEKEY_earthAttackScene_bugCount, 0));

		SceneSurfaceView view = attach().view;
		// The reloaded scene's render manager holds one entry per bug.
		assertEquals(3, ((java.util.List<?>) field(field(view, "mRenderingManager"), "mLightningBugs")).size());
	}

	/** Skyline New York's tower light keeps its place on a portrait canvas taller than 533 px. */
	@Test
	public void towerLightScalesWithATallerPortraitCanvas() throws Exception {
		start("3");
		// The view takes a new surface only while the menu is closed, as attach() does too.
		if (!MainActivity.getIsMenuClosed())
			device.activity.findViewById(R.id.MAINACTIVITY_rlMain).performClick();
		SceneSurfaceView view = device.surface(SceneSurfaceView.class, Bitmap.createBitmap(320, 800, Bitmap.Config.ARGB_8888));
		// At the 533 px reference height the light is at y 309.
		assertEquals(309 * 800 / 533, (int) field(field(view, "mRenderingManager"), "mTowerLightY"), 1);
	}

	@Test
	public void startingARunningSceneAgainEndsTheOldLoopAndRunsANewOne() throws Exception {
		SceneRenderManager scene = new SceneRenderManager(device.app);
		// Starts the render loop on a 32 by 32 bitmap surface.
		scene.updateSurface(new Device.BitmapHolder(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)), 32, 32);
		scene.startScene();
		Thread first = (Thread) field(scene, "mThread");
		// The second start runs on its own daemon thread and is joined for 10 s, so a startScene
		// that never returns fails the assertion instead of stopping the whole run.
		Thread again = new Thread(scene::startScene);
		again.setDaemon(true);
		again.start();
		again.join(10000);
		assertFalse("startScene waits for the old loop for good", again.isAlive());
		// The old loop has ended, and the scene still runs on a new one.
		assertFalse(first.isAlive());
		assertTrue(scene.getIsSceneRunning());
		scene.stopScene();
	}

	@Test
	public void everyBoltBranchHasAPathAndBugsKeepTheirSpeedLimitBothWays() throws Exception {
		// A bolt starting at the centre of a 320 by 470 canvas, seeded with Random(1) so every run
		// builds the same 20 bolts.
		LightningBoltOptions options = new LightningBoltOptions();
		options.initialX = options.xAttractor = 160;
		options.yMax = options.canvasHeight = 470;
		options.canvasWidth = 320;
		options.lifeSpanInTicks = 9;
		options.r = new Random(1);
		options.glowBrush = new Paint();
		options.sparkBrush = new Paint();
		for (int i = 0; i < 20; i++) {
			LightningBolt bolt = new LightningBolt();
			bolt.initialize(options);
			Deque<Object> bolts = new ArrayDeque<>(List.of(bolt));
			// Walks each bolt's branch tree depth first with a stack, checking that every child's
			// path has some height.
			while (!bolts.isEmpty())
				for (Object branch : (List<?>) field(bolts.pop(), "mChildren")) {
					RectF bounds = new RectF();
					((Path) field(branch, "mPath")).computeBounds(bounds, true);
					assertTrue(bounds.height() > 0);
					bolts.push(branch);
				}
		}

		// Far from its bounds, a bug's random maneuvers change its speed freely, up to 6 either way.
		LightningBug bug = new LightningBug(0, 0, -1000000, 1000000, -1000000, 1000000, null, new Random(1));
		for (int i = 0; i < 20000; i++) {
			bug.handleWorldTimeIncremented();
			assertTrue(Math.abs((float) field(bug, "mVelocityX")) <= 6 && Math.abs((float) field(bug, "mVelocityY")) <= 6);
		}
	}

	@Test
	public void sceneFactoryFallsBackToTheFirstScene() {
		// An unknown id gives the first scene's factory and stores id 1.
		assertTrue(SceneFactory.createFactory(device.app, "x") instanceof AuNaturaleFactory);
		assertEquals("1", Preferences.getSceneId(device.app));
		Preferences.setSceneId(device.app, "7");
		// Id 7 also gives that factory, but the stored id is left as 7.
		assertTrue(SceneFactory.createFactory(device.app, "7") instanceof AuNaturaleFactory);
		assertEquals("7", Preferences.getSceneId(device.app));
	}

	@Test
	public void colorPickerWheelCentreAndLuminosityBar() {
		// A one-element array so the lambda can write the reported colour.
		int[] picked = { 0 };
		// Starts on blue, with white as the default that a long hold reports.
		ColorPickerView picker = new ColorPickerView(device.app, color -> picked[0] = color, Color.BLUE, Color.WHITE, "");
		float d = device.app.getResources().getDisplayMetrics().density;
		// Dragging the ring below the centre changes the colour but reports nothing.
		touch(picker, MotionEvent.ACTION_DOWN, 110 * d, 206 * d, 0);
		touch(picker, MotionEvent.ACTION_MOVE, 110 * d, 206 * d, 0);
		touch(picker, MotionEvent.ACTION_UP, 110 * d, 206 * d, 0);
		assertEquals(0, picked[0]);
		assertEquals(0xff4000ff, picker.getSelectedColor());
		// The left end of the luminosity bar is black.
		touch(picker, MotionEvent.ACTION_DOWN, 8 * d, 270 * d, 0);
		touch(picker, MotionEvent.ACTION_MOVE, 8 * d, 270 * d, 0);
		assertEquals(Color.BLACK, picker.getSelectedColor());
		// A short tap on the centre reports the selected colour, a hold of 2 s the default.
		touch(picker, MotionEvent.ACTION_DOWN, 110 * d, 124 * d, 0);
		// Through heldFor, the up event comes 100 ms after the down.
		touch(picker, MotionEvent.ACTION_UP, 110 * d, 124 * d, 100);
		assertEquals(Color.BLACK, picked[0]);
		touch(picker, MotionEvent.ACTION_DOWN, 110 * d, 124 * d, 0);
		touch(picker, MotionEvent.ACTION_UP, 110 * d, 124 * d, 2000);
		assertEquals(Color.WHITE, picked[0]);
	}

	/** Leaves through the exit button's call, which stops the scene and the sound. */
	static void exit(Device device) {
		// Only MainActivity has the exit call; on any other screen the device just runs for 500
		// ms.
		if (device.activity instanceof MainActivity)
			((MainActivity) device.activity).onExitClick();
		device.run(Duration.ofMillis(500));
	}

	private void start(String sceneId) {
		start(device, sceneId);
	}

	static void start(Device device, String sceneId) {
		// The scene id is stored before the start, so MainActivity opens on that scene.
		Preferences.setSceneId(device.app, sceneId);
		device.start(new Intent(device.app, MainActivity.class));
		device.run(Duration.ofSeconds(1));
	}

	private View cell(int table, int row, int column) {
		return cell(device, table, row, column);
	}

	static View cell(Device device, int table, int row, int column) {
		// Rows are the table's children and cells are the rows' children, both counted from 0.
		return ((TableRow) ((TableLayout) device.activity.findViewById(table)).getChildAt(row)).getChildAt(column);
	}

	/**
	 * Gives the scene view a surface, as Device.surface does, without running the main looper. The
	 * view takes a new surface only while the menu is closed, so a tap closes an open menu first.
	 */
	private Frames attach() {
		if (!MainActivity.getIsMenuClosed())
			device.activity.findViewById(R.id.MAINACTIVITY_rlMain).performClick();
		SceneSurfaceView view = Device.find(device.activity.getWindow().getDecorView(), SceneSurfaceView.class);
		// Frames is both the surface holder and the recorder of frames for the 320 by 470 canvas.
		Frames frames = new Frames(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888), view);
		view.surfaceCreated(frames);
		view.surfaceChanged(frames, 0, 320, 470);
		view.surfaceChanged(frames, 0, 320, 470);
		return frames;
	}

	/** An audio event, as a playing channel sends it. */
	private void strike() {
		// Sent only to the app's own package; idling the main looper delivers it.
		device.app.sendBroadcast(new Intent(AudioChannel.ACTION_AUDIOEVENT).setPackage(device.app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Thread thread(String sceneId) throws Exception {
		return thread(device, sceneId);
	}

	static Thread thread(Device device, String sceneId) throws Exception {
		Object service = device.services.get(AudioService.class.getName()).get();
		// Audio threads are named scene- plus the scene id; if none matches, the test fails.
		for (Object thread : ((Map<?, ?>) field(service, "mThreads")).values())
			if (((Thread) thread).getName().equals("scene-" + sceneId))
				return (Thread) thread;
		throw new AssertionError("no audio thread for scene " + sceneId);
	}

	static Object channel(Device device, String sceneId, String id) throws Exception {
		return ((Map<?, ?>) field(thread(device, sceneId), "mChannels")).get(id);
	}

	static MediaPlayer player(Object channel) throws Exception {
		return (MediaPlayer) field(channel, "mPlayer");
	}

	static boolean playing(Object channel) throws Exception {
		MediaPlayer player = player(channel);
		return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	static void waitFor(Device device, Callable<Boolean> condition) throws Exception {
		// Polls up to 3000 times at 10 ms, about 30 s, running the device each round, then asserts
		// once more so a timeout fails with the condition still false.
		for (int i = 0; i < 3000 && !condition.call(); i++) {
			device.system();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	static void touch(View view, int action, float x, float y, long heldFor) {
		long now = SystemClock.uptimeMillis();
		// The event time is the down time plus heldFor, so the view sees how long the touch was
		// held.
		MotionEvent event = MotionEvent.obtain(now, now + heldFor, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	static Object field(Object object, String name) throws Exception {
		// Walks from the object's class up through its superclasses, since getDeclaredField sees
		// only fields declared by one class; the first match wins, so a subclass field hides one
		// of the same name above it.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * A surface that draws into a bitmap and hands out a copy of a frame begun after a request. The
	 * render thread can be held after a frame, so that what a request starts is not over before a
	 * frame shows it.
	 */
	static class Frames extends Device.BitmapHolder {
		final Bitmap bitmap;
		final SceneSurfaceView view;
		/**
		 * count is the number of frames posted so far; wanted is the frame number whose copy is
		 * kept, and MAX_VALUE means none is wanted yet.
		 */
		volatile int count;
		volatile int wanted = Integer.MAX_VALUE;
		volatile Bitmap shot;
		/**
		 * hold asks the render thread to wait after its next post; held tells the test that it has
		 * stopped.
		 */
		boolean hold, held;

		Frames(Bitmap bitmap, SceneSurfaceView view) {
			super(bitmap);
			this.bitmap = bitmap;
			this.view = view;
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			super.unlockCanvasAndPost(canvas);
			// Only the first frame to reach wanted is copied, so later frames don't replace the
			// shot.
			if (++count >= wanted && shot == null)
				shot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			// held is set before notifyAll so the waiting test sees the stop; the render thread
			// then waits until hold is cleared, and an interrupt lets it leave.
			held = hold;
			notifyAll();
			while (hold) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/** The second frame from now, the first that surely began after the call. */
		Bitmap next() throws InterruptedException {
			return after(null);
		}

		/** The first frame begun after the action, which runs while the render thread waits. */
		Bitmap after(Runnable action) throws InterruptedException {
			// Holds the render thread, runs the action while it waits, then asks for the next
			// frame and releases the thread.
			synchronized (this) {
				hold = true;
				// Waits up to 100 × 50 ms, 5 s, for the render thread to stop.
				for (int i = 0; i < 100 && !held; i++)
					wait(50);
				if (action != null)
					action.run();
				shot = null;
				// With count at 7, wanted becomes 8, so the eighth post, the first after the
				// release, is copied.
				wanted = count + 1;
				hold = held = false;
				notifyAll();
				// Allows another 5 s for that frame to be posted.
				for (int i = 0; i < 100 && shot == null; i++)
					wait(50);
			}
			assertTrue("no frame drawn", shot != null);
			return shot;
		}
	}
}
