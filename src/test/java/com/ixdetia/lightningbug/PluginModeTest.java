/*
 * Tests turning plugin mode on from MainActivity's settings table, and holds static helpers that
 * the other plugin tests import. These build a new device, seed plugin mode, start MainActivity,
 * find a settings button, wait on background work and read the app's broadcasts. The helpers keep
 * no state of their own beyond the Device passed in. One test shows that a low-storage install
 * refuses plugin mode, then turns it on against the stub plugin server. The other shows that a
 * directory already in place turns plugin mode on without a setup step.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.plugins.PluginDirectoryInitializer;
import com.ixdetia.lightningbug.plugins.PluginManagerView;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.taskmanager.TaskManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 14: plugin mode on from MainActivity. Also holds the plugin tests' shared steps. */
@RunWith(RobolectricTestRunner.class)
public class PluginModeTest {
	/**
	 * The scene that seed selects, and that the tests expect to be playing once plugin mode is on.
	 */
	static final String NEW_YORK = "e0297837-d5f9-4a1a-91fe-5c46400de8c0";
	private Device device;

	/** A new device, with no task that an earlier test left running. */
	static Device device() {
		Device device = new Device();
		// cancelAllTasks is static and not tied to any device, so it runs for every new device to
		// drop work left by an earlier test.
		TaskManager.cancelAllTasks();
		return device;
	}

	/** Plugin mode on the bundled plugin's New York scene, as the launch leaves it. */
	static void seed(Device device) {
		// Writes the bundled directory, enables the plugin manager and selects NEW_YORK before
		// MainActivity starts, so the activity opens straight into plugin mode.
		PluginDirectoryInitializer.initialize(device.app);
		Preferences.setEnablePluginManager(device.app, true);
		Preferences.setSceneId(device.app, NEW_YORK);
	}

	static MainActivity pluginMode(Device device) {
		seed(device);
		return start(device);
	}

	static MainActivity start(Device device) {
		MainActivity main = (MainActivity) device.start(new Intent(device.app, MainActivity.class));
		// One second of device time lets the activity's startup work finish before tests look at
		// its views.
		device.run(Duration.ofSeconds(1));
		return main;
	}

	/** The settings or sounds table's button in the given column-order slot (4 rows in portrait). */
	static Button slot(MainActivity main, int tableId, int index) {
		TableLayout table = main.findViewById(tableId);
		// Buttons fill the table column by column over four rows, so index 5 is row 1, column 1;
		// an index past a row's last child gives null, which turnOn relies on.
		return (Button) ((TableRow) table.getChildAt(index % 4)).getChildAt(index / 4);
	}

	/** Runs the main looper while background tasks work, until the condition holds. */
	static void await(Device device, BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds, each a real 25 ms sleep for background threads plus 250 ms of device
		// time, so about 10 s real and 100 s device time before the final assert fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			device.run(Duration.ofMillis(250));
		}
		assertTrue(done.getAsBoolean());
	}

	/** The last broadcast of that action, or null. */
	static Intent broadcast(Device device, String action) {
		// Searches from the end so the most recent broadcast wins; returns null if the action was
		// never sent.
		List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	/** The scene that the running AudioService was last asked to play. */
	static String playing(Device device) {
		// Throws NullPointerException when no play broadcast has been sent yet.
		return broadcast(device, AudioService.ACTION_PLAY_SCENE).getStringExtra(AudioService.EXTRA_SCENEID);
	}

	@Before
	public void setUp() throws Exception {
		device = device();
	}

	/** Taps the highlighted plugins button, the last of the classic settings, and confirms. */
	private void turnOn(MainActivity main) {
		Button last = null;
		// Walks at most 12 slots, three columns of four, and stops at the first empty one, so last
		// ends as the final button present.
		for (int i = 0; i < 12 && slot(main, R.id.MAINACTIVITY_tlSettings, i) != null; i++)
			last = slot(main, R.id.MAINACTIVITY_tlSettings, i);
		last.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.MAINACTIVITY_dlg_pluginManagerEnabled_message), shadowOf(confirm).getMessage());
		// Confirming, then idling the main looper, runs whatever the click posted before the test
		// goes on.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertManagerShows(int rows) {
		// Searches the latest dialog's view tree for a PluginManagerView and checks its list's row
		// count.
		PluginManagerView manager = Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), PluginManagerView.class);
		assertNotNull(manager);
		assertEquals(rows, ((ListView) manager.findViewById(R.id.PLUGINMANAGER_lvMain)).getCount());
	}

	/**
	 * A new install with little free storage stays in the six scenes, where the livestream install
	 * has stored a directory; with storage freed, turning plugins on seeds the Starter Pack.
	 */
	@Test
	public void turningOnAfterALowStorageInstallSeedsTheStarterPackAndOpensTheManager() throws Exception {
		// With 1000 available blocks out of 1000000, the install is expected to count as low on
		// storage; the later 500000 is enough.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000, 1000);
		device.launch();
		device.run(Duration.ofSeconds(5));
		// The launch goes through the launcher activity, and the test expects it to end on
		// MainActivity.
		MainActivity main = (MainActivity) device.activity;
		assertNotNull(PluginDirectory.getCurrent(main));
		// The low-storage refusal leaves plugin mode off and the scene on "6".
		turnOn(main);
		assertEquals(main.getString(R.string.dlgLowOnStorage_pluginManagerInstall_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(Preferences.getEnablePluginManager(main));
		assertEquals("6", Preferences.getSceneId(main));

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		// The stub server runs only while plugins set up; await waits until the preference turns
		// on, and one more second lets the scene start.
		try (PluginServer server = new PluginServer()) {
			turnOn(main);
			assertEquals(main.getString(R.string.MAINACTIVITY_dlg_initializingPlugins), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			await(device, () -> Preferences.getEnablePluginManager(main));
			device.run(Duration.ofSeconds(1));
		}
		// After setup the scene switches to NEW_YORK and the manager opens with ten rows, the
		// first marked installed.
		assertEquals(NEW_YORK, Preferences.getSceneId(main));
		assertEquals(NEW_YORK, playing(device));
		assertManagerShows(10);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.PLUGINMANAGER_lvMain);
		assertEquals(main.getString(R.string.PLUGINLISTITEM_installed),
				((TextView) rows.getChildAt(0).findViewById(R.id.PLUGINLISTVIEWITEM_txtCost)).getText().toString());
	}

	@Test
	public void aSeededDirectoryOpensTheManagerWithoutSettingUp() throws Exception {
		PluginDirectoryInitializer.initialize(device.app);
		MainActivity main = start(device);
		turnOn(main);
		// With the directory already seeded, turning on is not done at once on the click; half a
		// second later it is, with no setup dialog.
		assertFalse(Preferences.getEnablePluginManager(main));
		device.run(Duration.ofMillis(500));
		assertTrue(Preferences.getEnablePluginManager(main));
		assertEquals(NEW_YORK, playing(device));
		assertManagerShows(10);
	}
}
