/*
 * Tests the sound buttons of a built-in scene, using the built-in scene helpers to start scene "6"
 * before each test and exit it after. channel gets a sound's audio channel, and waitFor runs the
 * device until a condition holds, because the players change on their own threads. A tap on a
 * button flips that sound's enabled preference. A long press opens a dialog whose SeekBar writes
 * the volume preference, and the player's volume follows as progress divided by 100.
 */
package com.ixdetia.lightningbug;

import static com.ixdetia.lightningbug.BuiltinSceneTest.OCEAN;
import static com.ixdetia.lightningbug.BuiltinSceneTest.RAIN;
import static com.ixdetia.lightningbug.BuiltinSceneTest.cell;
import static com.ixdetia.lightningbug.BuiltinSceneTest.channel;
import static com.ixdetia.lightningbug.BuiltinSceneTest.player;
import static com.ixdetia.lightningbug.BuiltinSceneTest.playing;
import static com.ixdetia.lightningbug.BuiltinSceneTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sound buttons of a built-in scene: a tap switches a sound, a long press sets its volume, and
 * the playing channel follows. On the beach (scene 6) the buttons run lightning, rain, rain 2 and
 * ocean down the first column.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundButtonsTest {
	Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		BuiltinSceneTest.start(device, "6");
	}

	@After
	public void tearDown() {
		BuiltinSceneTest.exit(device);
	}

	@Test
	public void tapSwitchesASoundAndLongPressSetsTheVolumeOfItsPlayingChannel() throws Exception {
		// The channels are looked up before any tap, and the same objects are checked afterwards.
		Object ocean = channel(device, "6", OCEAN);
		Object rain = channel(device, "6", RAIN);
		waitFor(device, () -> playing(ocean));

		sound(1).performClick();
		assertTrue(Preferences.getBoolean(device.app, R.string.PREFERENCEKEY_beachAtNight_sound_raindrop_enabled, false));
		waitFor(device, () -> playing(rain));

		// Row 3 is the ocean, whose stored volume starts at 45.
		SeekBar volume = volumeOf(sound(3));
		assertEquals(45, volume.getProgress());
		volume.setProgress(80);
		assertEquals(80, Preferences.getInt(device.app, R.string.PREFERENCEKEY_beachAtNight_sound_ocean_volume, 0));
		// A progress of 80 becomes a player volume of 0.8f, compared exactly.
		waitFor(device, () -> shadowOf(player(ocean)).getLeftVolume() == 0.8f);

		sound(3).performClick();
		assertFalse(Preferences.getBoolean(device.app, R.string.PREFERENCEKEY_beachAtNight_sound_ocean_enabled, true));
		// A sound switched off leaves its channel with no player.
		waitFor(device, () -> player(ocean) == null);
	}

	@Test
	public void volumeChangeSwitchesAnOffSoundOn() throws Exception {
		Object rain = channel(device, "6", RAIN);
		// Rain starts off; moving its volume alone turns it on at 0.3.
		volumeOf(sound(1)).setProgress(30);
		assertTrue(Preferences.getBoolean(device.app, R.string.PREFERENCEKEY_beachAtNight_sound_raindrop_enabled, false));
		waitFor(device, () -> playing(rain) && shadowOf(player(rain)).getLeftVolume() == 0.3f);
	}

	private View sound(int row) {
		// Column 0 of the sounds table, at the given row.
		return cell(device, R.id.MAINACTIVITY_tlSounds, row, 0);
	}

	private static SeekBar volumeOf(View sound) {
		// The long press must be handled; the volume slider is then taken from the newest alert
		// dialog.
		assertTrue(sound.performLongClick());
		return Device.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), SeekBar.class);
	}
}
