/*
 * Drives the eight channel slots of a plugin scene through PluginModeTest's helpers and checks
 * each action in two places: the scene's loops as stored in the database, and the intents
 * broadcast to AudioService. Taps toggle a channel, a long press opens its properties dialog, and
 * an empty slot opens the loop picker. Dialog clicks travel through the main looper and then reach
 * the scene's audio threads, so press() settles every looper before and after a click. Each test
 * seeds its own scene through PluginModeTest before it reads channels.
 */
package com.ixdetia.lightningbug;

import static com.ixdetia.lightningbug.PluginModeTest.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.LivestreamPreviewUtils;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;

/** Job 18: the eight channel slots of a plugin scene (New York: thunder, rain, crickets off, bells off). */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {
	private Device device;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The device comes from PluginModeTest; each test then puts the app into plugin mode, or
		// seeds the scene and starts it, by itself.
		device = PluginModeTest.device();
	}

	private Button slot(int channel) {
		// Channels are numbered from 0 here, up to 7 for the eighth slot.
		return PluginModeTest.slot(main, R.id.MAINACTIVITY_tlSounds, channel);
	}

	/** The stored scene loop on that channel, or null. */
	private SceneLoop stored(int channel) {
		// A new read-only connection per call sees the latest writes, and the finally block closes
		// it even when a loop is returned.
		DbAdapter db = new DbAdapter(device.app);
		db.openReadOnly();
		try {
			for (SceneLoop loop : db.getScene(PluginModeTest.NEW_YORK).getLoops())
				if (loop.getChannel() == channel)
					return loop;
			return null;
		} finally {
			db.close();
		}
	}

	private AlertDialog properties(int channel) {
		slot(channel).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Titles count channels from 1, so channel 0 is "Channel 1".
		assertEquals("Channel " + (channel + 1), shadowOf(dialog).getTitle());
		return dialog;
	}

	/**
	 * Presses a dialog button; AlertDialog hands its clicks on through the main looper, and the
	 * scene's audio thread acts on what reaches AudioService before and after.
	 */
	private void press(AlertDialog dialog, int button) {
		settle();
		dialog.getButton(button).performClick();
		settle();
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Only the loopers of live threads whose names start with "scene-" are idled; the main
		// looper goes first.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().startsWith("scene-") && looper.getThread().isAlive())
				shadowOf(looper).idle();
	}

	private void pick(String loopName) {
		ListView loops = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.LOOPPICKER_lvMain);
		// Every row whose loop carries that name is clicked; if none matches, nothing happens.
		for (int i = 0; i < loops.getCount(); i++)
			if (((Loop) loops.getItemAtPosition(i)).getName().equals(loopName))
				loops.performItemClick(null, i, i);
	}

	private Intent audio(String action) {
		// Takes from PluginModeTest.broadcast the intent sent with that action; the clear test
		// expects null when a loop is picked again for its own channel.
		return broadcast(device, action);
	}

	@Test
	public void tapsLongPressesAndAnEmptySlotReachTheDatabaseAndAudioService() {
		main = PluginModeTest.pluginMode(device);
		// A tap turns the on channel off, which is both stored and broadcast with the channel's
		// id.
		slot(1).performClick();
		SceneLoop rain = stored(1);
		assertFalse(rain.getOn());
		Intent enabled = audio(AudioService.ACTION_SET_CHANNEL_ENABLED);
		assertEquals(rain.getId(), enabled.getStringExtra(AudioService.EXTRA_AUDIO_CHANNELID));
		assertFalse(enabled.getBooleanExtra(AudioService.EXTRA_ENABLED, true));

		AlertDialog dialog = properties(0);
		((SeekBar) dialog.findViewById(R.id.CHANNELVIEW_sbVolume)).setProgress(80);
		((SeekBar) dialog.findViewById(R.id.CHANNELVIEW_sbFrequency)).setProgress(30);
		// The sliders write through at once, to the database and to AudioService, with no button
		// pressed.
		SceneLoop thunder = stored(0);
		assertEquals(80, thunder.getVolume());
		assertEquals(30, thunder.getFrequency());
		assertEquals(80, audio(AudioService.ACTION_SET_CHANNEL_LEVEL).getIntExtra(AudioService.EXTRA_LEVEL, 0));
		assertEquals(30, audio(AudioService.ACTION_SET_CHANNEL_FREQUENCY).getIntExtra(AudioService.EXTRA_FREQUENCY, 0));
		assertEquals(thunder.getId(), audio(AudioService.ACTION_SET_CHANNEL_FREQUENCY).getStringExtra(AudioService.EXTRA_AUDIO_CHANNELID));

		// Slot 5, the sixth channel, is empty.
		Button empty = slot(5);
		empty.performClick();
		pick("Ocean");
		SceneLoop ocean = stored(5);
		assertEquals("Ocean", ocean.getLoop().getName());
		// A newly picked loop starts switched on at volume 35, and afterwards its properties
		// dialog opens under "Channel 6".
		assertTrue(ocean.getOn());
		assertEquals(35, ocean.getVolume());
		assertEquals(ocean.getId(), audio(AudioService.ACTION_ADD_CHANNEL).getStringExtra(AudioService.EXTRA_SCENE_LOOPID));
		assertEquals("Channel 6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Filling the slot replaces its button with a new one, which then opens the properties
		// dialog on a long press.
		assertNotSame(empty, slot(5));
		properties(5);
	}

	@Test
	public void clearEmptiesASlotAndChangingALoopKeepsItsSlotAndState() {
		main = PluginModeTest.pluginMode(device);
		String thunder = stored(0).getId();
		Button before = slot(0);
		// The positive button of the properties dialog clears the channel, and the neutral button
		// of the confirmation that follows carries out the clear.
		press(properties(0), AlertDialog.BUTTON_POSITIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertNull(stored(0));
		assertEquals(thunder, audio(AudioService.ACTION_REMOVE_CHANNEL).getStringExtra(AudioService.EXTRA_SCENE_LOOPID));
		// Clearing replaces the slot's button, and the new one opens the loop picker because the
		// slot is empty.
		assertNotSame(before, slot(0));
		slot(0).performClick();
		assertEquals(main.getString(R.string.dlgLoopPicker_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// picking the loop a channel already has changes nothing
		SceneLoop rain = stored(1);
		// The neutral button of the properties dialog opens the loop picker for that channel.
		press(properties(1), AlertDialog.BUTTON_NEUTRAL);
		pick("Rain");
		assertEquals(rain.getId(), stored(1).getId());
		// The id is unchanged and no add was broadcast.
		assertNull(audio(AudioService.ACTION_ADD_CHANNEL));

		SceneLoop crickets = stored(2);
		press(properties(2), AlertDialog.BUTTON_NEUTRAL);
		pick("Ocean");
		SceneLoop ocean = stored(2);
		assertEquals("Ocean", ocean.getLoop().getName());
		// The crickets channel was off, so its replacement starts off too; the old id is removed
		// and the new one added.
		assertFalse(ocean.getOn());
		assertEquals(crickets.getId(), audio(AudioService.ACTION_REMOVE_CHANNEL).getStringExtra(AudioService.EXTRA_SCENE_LOOPID));
		assertEquals(ocean.getId(), audio(AudioService.ACTION_ADD_CHANNEL).getStringExtra(AudioService.EXTRA_SCENE_LOOPID));

		// "don't show again" was chosen above, so a second clear needs no confirmation
		press(properties(2), AlertDialog.BUTTON_POSITIVE);
		assertNull(stored(2));
	}

	@Test
	public void anOffChannelsSlidersWaitForItsToggle() {
		main = PluginModeTest.pluginMode(device);
		AlertDialog dialog = properties(3);
		SeekBar frequency = dialog.findViewById(R.id.CHANNELVIEW_sbFrequency);
		// Channel 3 is off, so its frequency slider stays disabled until the toggle turns the
		// channel on.
		assertFalse(frequency.isEnabled());
		dialog.findViewById(R.id.CHANNELVIEW_btnMuteToggle).performClick();
		assertTrue(stored(3).getOn());
		assertTrue(audio(AudioService.ACTION_SET_CHANNEL_ENABLED).getBooleanExtra(AudioService.EXTRA_ENABLED, false));
		assertTrue(frequency.isEnabled());
		frequency.setProgress(0);
		// A frequency of 0 is stored as 1, the lowest value kept.
		assertEquals(1, stored(3).getFrequency());

		// a continuous loop has no frequency
		dialog = properties(2);
		assertEquals(main.getString(R.string.dlgChannelProperties_frequencyNA),
				((TextView) dialog.findViewById(R.id.CHANNELVIEW_txtFrequency)).getText().toString());
	}

	@Test
	public void thePickerOffersNoStreamsAndNoLoopsOfLockedPlugins() throws Exception {
		// Seeds the scene, installs the livestream plugin and adds a further plugin from its stub
		// XML, all before the activity starts.
		PluginModeTest.seed(device);
		LivestreamPreviewUtils.install(device.app);
		String meditation = "35b64f2e-9eda-4e96-9fec-3edcc3113643";
		DbAdapter db = new DbAdapter(device.app);
		db.openWritable();
		db.insertOrUpdatePlugin(Plugin.fromXml(new FileInputStream("stubs/pluginserver/plugins/" + meditation + "/" + meditation + ".xml")));
		// Eleven loops are stored in all, yet the picker below lists five, leaving out the streams
		// and the loops of locked plugins.
		assertEquals(5 + 3 + 3, db.getLoops().length);
		db.close();
		main = PluginModeTest.start(device);
		// Slot 7 is the last of the eight and empty, so a tap opens the picker.
		slot(7).performClick();
		ListView loops = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.LOOPPICKER_lvMain);
		assertEquals(5, loops.getCount());
	}
}
