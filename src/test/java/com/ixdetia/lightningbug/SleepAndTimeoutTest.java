/*
 * Tests the sleep timer and the screen timeout by setting preferences before MainActivity starts,
 * then moving the main looper's fake clock forward with idle. The checks read the countdown text,
 * the scene blind's alpha from its colour, the clock blind's image alpha, the main layout's
 * keep-screen-on flag and the music stream volume. The timings add up across each test, so every
 * idle is measured from the end of the one before.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The sleep timer and the screen timeout, timed on the main looper. No service is started, so no
 * audio thread moves the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepAndTimeoutTest {
	private Device device;
	/**
	 * Robolectric's audio manager; the tests set and read the music volume on it directly.
	 */
	private AudioManager audio;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
	}

	private MainActivity start() {
		return (MainActivity) device.start(new Intent(device.app, MainActivity.class));
	}

	private static void idle(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private static int alpha(View blind) {
		// Alpha is the top byte of the colour; the unsigned shift keeps 0xFF as 255 instead of a
		// negative number, and 0x80000000 gives 128.
		return ((ColorDrawable) blind.getBackground()).getColor() >>> 24;
	}

	private void put(int key, String value) {
		// Stored as strings because list preferences keep their values as strings.
		Preferences.putString(device.app, key, value);
	}

	@Test
	public void sleepTimerCountsDownFadesStopsRestoresVolumeAndCloses() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableSleepTimer, true);
		put(R.string.PREFERENCEKEY_sleepTimeInMinutes, "5");
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_closeAppAfterSleep, true);
		// A starting volume of 10 makes the fade and the later restore measurable.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		MainActivity a = start();
		TextView sleepTime = a.findViewById(R.id.CLOCKFACEVIEW_txtSleepTime);
		View main = a.findViewById(R.id.MAINACTIVITY_rlMain);
		View blind = a.findViewById(R.id.MAINACTIVITY_vSceneBlind);
		// Minutes are shown as three digits.
		assertEquals("005 min", sleepTime.getText().toString());
		assertEquals(Preferences.getClockColor(a), sleepTime.getCurrentTextColor());

		idle(Duration.ofMinutes(1));
		assertEquals("004 min", sleepTime.getText().toString());
		// Each tick is queued a minute after the last one ran, so the ticks drift a little late.
		idle(Duration.ofMinutes(4).minusSeconds(2));
		assertEquals("001 min", sleepTime.getText().toString());
		// At 5:01 after start, about one second past the 5 minutes, the countdown gives way to the
		// sleep text.
		idle(Duration.ofSeconds(3));
		assertEquals("zzz...", sleepTime.getText().toString());

		// Half way through the 30-second fade, picture and volume are about half down.
		idle(Duration.ofSeconds(15));
		// 15 of the 30 fade seconds have passed, so a volume of 4 or 5 out of 10 and an alpha near
		// 128 out of 255 are expected.
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		assertTrue("volume " + volume, volume >= 4 && volume <= 5);
		assertTrue("blind " + alpha(blind), alpha(blind) > 100 && alpha(blind) < 160);
		assertNotNull(Device.find(main, SceneSurfaceView.class));

		// 31 seconds after the fade began, it has ended: silence, the scene view removed, and the
		// app still open.
		idle(Duration.ofSeconds(16));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull("scene stopped", Device.find(main, SceneSurfaceView.class));
		assertFalse(a.isFinishing());

		// Two seconds later the media volume is back and the app closes.
		idle(Duration.ofSeconds(2));
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(a.isFinishing());
	}

	@Test
	public void sleepWithoutVolumeResetClosesAtOnceAndLeavesItSilent() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableSleepTimer, true);
		put(R.string.PREFERENCEKEY_sleepTimeInMinutes, "5");
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_closeAppAfterSleep, true);
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_resetMediaVolumeAfterSleep, false);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		MainActivity a = start();
		// 5:31 is just past the end of the fade; with no volume reset to wait for, the app is
		// already finishing.
		idle(Duration.ofMinutes(5).plusSeconds(31));
		assertTrue(a.isFinishing());
		idle(Duration.ofSeconds(5));
		// Five seconds later the volume is still 0, because nothing restores it.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void screenTimeoutFadesInBlindAndDropsKeepScreenOn() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableScreenTimeout, true);
		// With a 1-minute timeout the fade runs from second 30 to second 60.
		put(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes, "1");
		MainActivity a = start();
		View main = a.findViewById(R.id.MAINACTIVITY_rlMain);
		View blind = a.findViewById(R.id.MAINACTIVITY_vSceneBlind);
		ImageView clockBlind = a.findViewById(R.id.CLOCKFACEVIEW_ivClockBlind);
		assertTrue(main.getKeepScreenOn());
		assertEquals(View.VISIBLE, blind.getVisibility());

		// The fade starts 30 seconds before the timeout and darkens in 500 ms steps.
		idle(Duration.ofSeconds(29));
		// At second 29 the fade has not started.
		assertEquals(0, alpha(blind));
		// Second 45 is halfway through the fade; the clock blind follows the same alpha.
		idle(Duration.ofSeconds(16));
		assertTrue("blind " + alpha(blind), alpha(blind) > 100 && alpha(blind) < 160);
		assertEquals(alpha(blind), clockBlind.getImageAlpha());
		assertTrue(main.getKeepScreenOn());

		// Second 62 is past the timeout: both blinds are fully dark and keep-screen-on is dropped.
		idle(Duration.ofSeconds(17));
		assertEquals(255, alpha(blind));
		assertEquals(255, clockBlind.getImageAlpha());
		assertFalse(main.getKeepScreenOn());

		// The menu uncovers the timed-out screen; closing it darkens it again.
		main.performClick();
		assertEquals(0, alpha(blind));
		assertEquals(0, clockBlind.getImageAlpha());
		main.performClick();
		assertEquals(255, alpha(blind));
		assertEquals(255, clockBlind.getImageAlpha());
	}

	@Test
	public void clockLeftOnKeepsScreenOnAndClockUncovered() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableScreenTimeout, true);
		put(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes, "1");
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_leaveClockOnAfterTimeout, true);
		MainActivity a = start();
		// Seventy seconds is past the timeout, yet the clock's blind stays clear and the screen
		// stays on.
		idle(Duration.ofSeconds(70));
		assertEquals(255, alpha(a.findViewById(R.id.MAINACTIVITY_vSceneBlind)));
		assertEquals(0, ((ImageView) a.findViewById(R.id.CLOCKFACEVIEW_ivClockBlind)).getImageAlpha());
		assertTrue(a.findViewById(R.id.MAINACTIVITY_rlMain).getKeepScreenOn());
	}

	@Test
	public void sceneRestartRestartsTimeoutFromZero() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableScreenTimeout, true);
		// A 2-minute timeout: the fade starts 90 seconds after a (re)start.
		put(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes, "2");
		MainActivity a = start();
		View blind = a.findViewById(R.id.MAINACTIVITY_vSceneBlind);
		idle(Duration.ofMinutes(1));
		// A long press on the scene button reloads the scene.
		TableLayout settings = a.findViewById(R.id.MAINACTIVITY_tlSettings);
		((TableRow) settings.getChildAt(0)).getChildAt(0).performLongClick();
		// 149 seconds after the start the first timer would be fully dark, so alpha 0 here shows
		// the timer restarted 89 seconds ago.
		idle(Duration.ofSeconds(89));
		assertEquals(0, alpha(blind));
		// 122 seconds after the restart, past its 2 minutes, the blind is fully dark.
		idle(Duration.ofSeconds(33));
		assertEquals(255, alpha(blind));
	}

	@Test
	public void sceneReloadDuringTheSleepFadeCancelsTheFade() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableSleepTimer, true);
		put(R.string.PREFERENCEKEY_sleepTimeInMinutes, "1");
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		MainActivity a = start();
		TextView sleepTime = a.findViewById(R.id.CLOCKFACEVIEW_txtSleepTime);
		// Seventy seconds in, the 1-minute timer has run out and the fade has already lowered the
		// volume.
		idle(Duration.ofSeconds(70));
		assertEquals("zzz...", sleepTime.getText().toString());
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < 10);
		TableLayout settings = a.findViewById(R.id.MAINACTIVITY_tlSettings);
		((TableRow) settings.getChildAt(0)).getChildAt(0).performLongClick();
		// Forty seconds on, a fade that was not cancelled would have ended; instead the countdown
		// restarted and the volume is back.
		idle(Duration.ofSeconds(40));
		assertEquals("001 min", sleepTime.getText().toString());
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNotNull(Device.find(a.findViewById(R.id.MAINACTIVITY_rlMain), SceneSurfaceView.class));
	}
}
