/*
 * Drives the plugin manager dialog through Robolectric on a new device seeded into plugin mode.
 * Each test opens MainActivity and taps the first settings slot to show the manager, then reads
 * and clicks rows of its list. The helpers share the fields device, main, dialog and list, so open
 * or manager must run before row, text, cost, click, longPress or flags. Database changes a test
 * makes must come before open, so that the manager reads them on its first load.
 */
package com.ixdetia.lightningbug;

import static com.ixdetia.lightningbug.PluginModeTest.await;
import static com.ixdetia.lightningbug.PluginModeTest.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.taskmanager.PluginIntent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

/** Job 15: the plugin manager, opened from the scene button in plugin mode. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
	/**
	 * List positions in the seeded directory's order; statusFlagsDecideWhatTheListShowsAndAllows
	 * also uses them as indexes into the directory's items.
	 */
	private static final int STARTER = 0, BEACH = 2, MEDITATION = 8;
	/**
	 * The plugin whose row the second test expects at position MEDITATION; installed() also uses
	 * it as a folder name under the stub plugin server.
	 */
	private static final String MEDITATION_ID = "35b64f2e-9eda-4e96-9fec-3edcc3113643";
	private Device device;
	private MainActivity main;
	private Dialog dialog;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// device() also cancels tasks an earlier test left running, and seed turns plugin mode on
		// before any activity starts.
		device = PluginModeTest.device();
		PluginModeTest.seed(device);
	}

	private void open() {
		main = PluginModeTest.start(device);
		// Each call builds a new MainActivity, so tests that write to the database call this only
		// afterwards.
		manager();
	}

	/** Taps the scene button, which opens the manager in plugin mode. */
	private void manager() {
		// In plugin mode, slot 0 of the settings table opens the manager; half a second of device
		// time lets the dialog show before getLatestDialog picks it up.
		PluginModeTest.slot(main, R.id.MAINACTIVITY_tlSettings, 0).performClick();
		device.run(Duration.ofMillis(500));
		dialog = ShadowDialog.getLatestDialog();
		// Set again on every call, so the helpers read the newest dialog after an earlier one has
		// closed.
		list = dialog.findViewById(R.id.PLUGINMANAGER_lvMain);
	}

	/** The row at that position, laid out with all rows in view. */
	private View row(int position) {
		// Without a layout pass the list has no children, so it is measured and laid out exactly;
		// at 4000 px high all ten rows fit, and child index equals adapter position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position);
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String cost(int position) {
		return text(position, R.id.PLUGINLISTVIEWITEM_txtCost);
	}

	private void click(int position) {
		// Passes the position as both position and id; idling the main looper runs posted work,
		// such as the switch to a plugin's scenes, before the next assertion.
		list.performItemClick(row(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPress(int position) {
		// Calls the registered long-click listener directly and ignores its result.
		list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
	}

	private long count(String action) {
		// Counts every broadcast of that action since the app started, so a repeated send shows up
		// as 2.
		return shadowOf(device.app).getBroadcastIntents().stream().filter(sent -> action.equals(sent.getAction())).count();
	}

	private Plugin.PluginStatusFlagMask flags(String id) {
		// Reads through PluginDirectory.getCurrent(main), so open() must have run first.
		return PluginDirectory.getCurrent(main).getItem(id).getStatus().getFlags();
	}

	/** Puts a served plugin's files and database rows in place, as an earlier install did. */
	private void installed(String pluginId) throws Exception {
		// The path is relative to the working directory; listFiles returns null if the folder is
		// absent, and the loop then throws.
		File folder = new File("stubs/pluginserver/plugins/" + pluginId);
		for (File file : folder.listFiles())
			FileUtil.saveAsset(device.app, file.getName(), new FileInputStream(file));
		// The plugin's XML is named after its id, and its rows are written as an earlier install
		// would have left them, with no download.
		Plugin plugin = Plugin.fromXml(new FileInputStream(new File(folder, pluginId + ".xml")));
		DbAdapter db = new DbAdapter(device.app);
		db.openWritable();
		db.insertOrUpdatePlugin(plugin);
		db.close();
	}

	@Test
	public void listsPluginsWithTheirStateAndPlaysAPickedScene() {
		open();
		// The seeded directory lists ten plugins; clicking STARTER swaps the list to that plugin's
		// three scenes.
		assertEquals(10, list.getCount());
		assertEquals("Installed", cost(STARTER));
		assertEquals("Free", cost(BEACH));
		assertEquals("Available", cost(MEDITATION));
		click(STARTER);
		assertEquals(3, list.getCount());
		// back leaves the scenes for the plugins, then closes the manager
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(10, list.getCount());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		// The old dialog is closed, so manager() opens a new one and fetches its list again.
		manager();
		click(STARTER);
		// After clicking STARTER the list items are Scene objects, and position 2 is Monastery.
		Scene monastery = (Scene) list.getItemAtPosition(2);
		assertEquals("Monastery", monastery.getName());
		// Picking a scene closes the dialog, stores its id as the current scene and, a second
		// later, it is the last scene asked of AudioService.
		list.performItemClick(list, 2, 2);
		device.run(Duration.ofSeconds(1));
		assertFalse(dialog.isShowing());
		assertEquals(monastery.getId(), Preferences.getSceneId(main));
		assertEquals(monastery.getId(), PluginModeTest.playing(device));
	}

	/**
	 * The activation rule: installed content without its key package stays locked, even re-installed,
	 * and a tap opens its store link instead of installing.
	 */
	@Test
	public void installedContentWithoutItsKeyStaysLockedAfterReinstalling() throws Exception {
		// The files and rows are in place before open, so the manager sees MEDITATION installed
		// but not activated, and its row still reads Available.
		installed(MEDITATION_ID);
		open();
		assertTrue(flags(MEDITATION_ID).isSet(Plugin.PluginStatusFlags.INSTALLED));
		assertFalse(flags(MEDITATION_ID).isSet(Plugin.PluginStatusFlags.ACTIVATED));
		assertEquals("Available", cost(MEDITATION));
		// The stub server is closed once the install has broadcast its completion; the extra
		// second lets the status update settle.
		try (PluginServer server = new PluginServer()) {
			longPress(MEDITATION);
			await(device, () -> broadcast(device, PluginIntent.ACTION_INSTALL_PLUGIN_COMPLETE) != null);
			device.run(Duration.ofSeconds(1));
		}
		assertFalse(flags(MEDITATION_ID).isSet(Plugin.PluginStatusFlags.ACTIVATED));
		click(MEDITATION);
		// A tap on a locked plugin opens its store page with ACTION_VIEW and closes the dialog;
		// the count of 1 shows that the tap sent no install of its own, only the long press did.
		Intent store = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ixdetia.lightningbug.plugins.meditationpack", store.getDataString());
		assertFalse(dialog.isShowing());
		assertEquals(1, count(PluginIntent.ACTION_INSTALL_PLUGIN));
	}

	@Test
	public void statusFlagsDecideWhatTheListShowsAndAllows() {
		DbAdapter db = new DbAdapter(device.app);
		db.openWritable();
		PluginDirectory directory = db.getPluginDirectory();
		// A newer version on STARTER makes its row say that updates are available.
		directory.getItems().get(STARTER).setVersion("2");
		// BEACH, unavailable with version -1, stays listed as coming soon, while item 3, only
		// unavailable, is expected to drop out: ten rows become 9.
		directory.getItems().get(BEACH).setVersion("-1");
		directory.getItems().get(BEACH).setIsAvailable(false);
		directory.getItems().get(3).setIsAvailable(false);
		db.insertOrUpdatePluginDirectory(directory);
		// a download that an earlier session left running
		Plugin.PluginStatusInfo stale = new Plugin.PluginStatusInfo();
		stale.setPluginId(directory.getItems().get(5).getId());
		stale.setFlags(new Plugin.PluginStatusFlagMask());
		stale.getFlags().set(Plugin.PluginStatusFlags.DOWNLOADING);
		db.insertOrUpdatePluginStatus(stale);
		db.close();
		open();
		assertEquals(9, list.getCount());
		assertEquals(main.getString(R.string.PLUGINLISTITEM_updatesAvailable), text(STARTER, R.id.PLUGINLISTVIEWITEM_txtDescription));
		assertEquals(main.getString(R.string.PLUGINLISTITEM_comingSoon), text(BEACH, R.id.PLUGINLISTVIEWITEM_txtSpecs));
		// With item 3 gone, row 4 shows item 5, and its stale DOWNLOADING status reads as a
		// configuration error.
		assertEquals(main.getString(R.string.PLUGINLISTITEM_configurationError), text(4, R.id.PLUGINLISTVIEWITEM_txtSpecs));
		// Neither a tap nor a long press on the coming-soon row opens another dialog or sends an
		// install broadcast.
		click(BEACH);
		longPress(BEACH);
		assertTrue(dialog.isShowing());
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertNull(broadcast(device, PluginIntent.ACTION_INSTALL_PLUGIN));
	}
}
