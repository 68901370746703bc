/*
 * Robolectric tests for the alarm, driven by broadcasts to MainReceiver and checked through the
 * shadow AlarmManager, MediaPlayer, notifications and keyguard. Each test enables the alarm in
 * Preferences and sends a broadcast that schedules it. ring() then fires the scheduled alarm,
 * follows it to AlarmAlertService's foreground notification and opens AlarmAlertActivity through
 * its full-screen intent. A MediaPlayer create listener collects every player made, so the newest
 * can be checked while earlier ones stay reachable to confirm they were released. After each
 * broadcast or click the device runs 500 ms so receivers, services and activities can act.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 11: the alarm is scheduled, rescheduled, rings, snoozes and is dismissed. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Action carried by every alarm the app schedules; scheduled() checks it, and broadcasting it
	 * directly acts as a second alert.
	 */
	private static final String ALERT = "com.ixdetia.lightningbug.actions.ALARM_ALERT";
	private Device device;
	private AlarmManager alarms;
	/**
	 * Filled in creation order by the listener set in setUp, so the last entry is always the
	 * newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		device = new Device();
		alarms = (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
		// The listener is set again for each test, since setUp makes a new list holder for each
		// run.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The one alarm the app has set, or null. */
	private ShadowAlarmManager.ScheduledAlarm scheduled() {
		List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
		// The app keeps at most one alarm scheduled, so a second entry means an earlier one was
		// not cancelled.
		assertTrue(all.size() <= 1);
		if (all.isEmpty())
			return null;
		// The pending intent must carry the alert action and be addressed to MainReceiver, or the
		// alarm would not reach the app.
		Intent intent = shadowOf(all.get(0).operation).getSavedIntent();
		assertEquals(ALERT, intent.getAction());
		assertEquals(MainReceiver.class.getName(), intent.getComponent().getClassName());
		return all.get(0);
	}

	private long nextAlarm(String time) {
		// Expected trigger times come from the app's own Global.calculateNextAlarm, so the tests
		// check scheduling against the same next-occurrence rule the app uses.
		return Global.calculateNextAlarm(time).getTimeInMillis();
	}

	/** The system's broadcasts reach MainReceiver through the manifest; the app's own name it. */
	private void broadcast(String action) {
		Intent intent = new Intent(action);
		// For example ACTION_BOOT_COMPLETED goes out unaddressed, while ALERT is sent with
		// MainReceiver as its component.
		if (!action.startsWith("android."))
			intent.setClass(device.app, MainReceiver.class);
		device.app.sendBroadcast(intent);
		device.run(Duration.ofMillis(500));
	}

	/** The system fires the alarm; returns the alarm screen that the alert's full-screen intent opens. */
	private Activity ring() throws Exception {
		shadowOf(alarms).fireAlarm(scheduled());
		device.run(Duration.ofMillis(500));
		// device.services maps a service class name to a holder of the running instance; the alert
		// is that service's last foreground notification.
		Notification alert = shadowOf(device.services.get(AlarmAlertService.class.getName()).get()).getLastForegroundNotification();
		// Sending the full-screen intent plays the part of the system showing the alarm screen.
		alert.fullScreenIntent.send();
		device.run(Duration.ofMillis(500));
		assertTrue(device.activity instanceof AlarmAlertActivity);
		return device.activity;
	}

	private ShadowMediaPlayer player() {
		MediaPlayer player = players.get(players.size() - 1);
		// Asserts the newest player has started, so the tone is sounding before its source or
		// volume is checked.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		return shadowOf(player);
	}

	@Test
	public void turningTheAlarmOnInSettingsSchedulesItAndShowsItInTheNotification() throws Exception {
		device.launch();
		device.run(Duration.ofSeconds(4));
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With the alarm off, notification 1 reads Alarm not set.
		assertEquals("Alarm not set", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

		PreferenceActivity settings = (PreferenceActivity) device.start(new Intent(device.app, EditPreferencesActivity.class));
		device.system();
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		// Clicks the row whose adapter item is the enable-alarm preference, as a user's tap would,
		// instead of writing the preference directly.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(settings.getString(R.string.PREFERENCEKEY_enableAlarm)))
				settings.getListView().performItemClick(null, i, 0);
		device.run(Duration.ofMillis(500));

		assertEquals(nextAlarm("08:00"), scheduled().getTriggerAtMs());
		// The expected text uses the device's time format for the default 08:00 alarm.
		String time = android.text.format.DateFormat.getTimeFormat(device.app).format(Global.calculateNextAlarm("08:00").getTime());
		assertEquals("Alarm at " + time, shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void alarmRingsTheDefaultToneAtItsVolumeThenSnoozesAndIsDismissed() throws Exception {
		Preferences.setEnableAlarm(device.app, true);
		// A stored volume of 40 out of 100 should reach the player as 0.4.
		Preferences.putInt(device.app, R.string.PREFERENCEKEY_alarmVolume, 40);
		Preferences.putString(device.app, R.string.PREFERENCEKEY_alarmSnoozeTime, "5");
		broadcast(Intent.ACTION_BOOT_COMPLETED);

		Activity screen = ring();
		ShadowMediaPlayer player = player();
		assertEquals(Uri.parse(Preferences.defaultAlarmRingtone), player.getSourceUri());
		// The default ringtone URI ends in the raw resource id, so its last segment parses back to
		// R.raw.alarm_default.
		assertEquals(R.raw.alarm_default, Integer.parseInt(player.getSourceUri().getLastPathSegment()));
		assertEquals(0.4f, player.getLeftVolume(), 0.001f);

		Button snooze = screen.findViewById(R.id.ALARMALERTACTIVITY_btnSnooze);
		assertEquals("Snooze (5 min)", snooze.getText().toString());
		// now is read before the click: a 5 minute snooze is 300000 ms, and the check allows up to
		// 60 s of run time on top.
		long now = System.currentTimeMillis();
		snooze.performClick();
		device.run(Duration.ofMillis(500));
		assertTrue(screen.isFinishing());
		assertFalse(device.services.containsKey(AlarmAlertService.class.getName()));
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertTrue(Alarms.getIsSnoozing());
		long snoozeAt = scheduled().getTriggerAtMs();
		assertTrue(snoozeAt >= now + 5 * 60000 && snoozeAt < now + 6 * 60000);

		// The snoozed alarm rings again; Dismiss turns the one-shot alarm off.
		ring().findViewById(R.id.ALARMALERTACTIVITY_btnDismiss).performClick();
		device.run(Duration.ofMillis(500));
		assertFalse(device.services.containsKey(AlarmAlertService.class.getName()));
		// Dismiss turns a one-shot alarm off, unlike the recurring alarm tested below.
		assertFalse(Preferences.getEnableAlarm(device.app));
		assertFalse(Alarms.getIsSnoozing());
		assertNull(scheduled());
	}

	@Test
	public void aSecondAlertWhileRingingStopsTheFirstToneAndDismissBringsTheKeyguardBack() throws Exception {
		Preferences.setEnableAlarm(device.app, true);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		android.app.KeyguardManager keyguard = device.app.getSystemService(android.app.KeyguardManager.class);
		ShadowKeyguardManager.ShadowKeyguardLock lock = shadowOf(keyguard.newKeyguardLock("test"));
		// Restricted input mode makes the keyguard count as showing, so the alert should disable
		// the lock; lock.isEnabled() shows whether it did.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		ring();
		MediaPlayer first = players.get(players.size() - 1);
		assertFalse(lock.isEnabled());
		shadowOf(keyguard).setinRestrictedInputMode(false);

		// ALERT while ringing acts as a second alert: the first player must be released and a new
		// one started.
		broadcast(ALERT);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		ShadowMediaPlayer second = player();
		shadowOf(device.services.get(AlarmAlertService.class.getName()).get()).getLastForegroundNotification().fullScreenIntent.send();
		device.run(Duration.ofMillis(500));
		device.activity.findViewById(R.id.ALARMALERTACTIVITY_btnDismiss).performClick();
		device.run(Duration.ofMillis(500));
		assertEquals(ShadowMediaPlayer.State.END, second.getState());
		// Dismiss re-enables the keyguard lock that the alert disabled.
		assertTrue(lock.isEnabled());
	}

	@Test
	public void systemAlarmIndicatorOpensTheAppWithoutRinging() throws Exception {
		Preferences.setEnableAlarm(device.app, true);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// The AlarmClockInfo show intent is what the system's alarm indicator opens; it must reach
		// MainActivity without starting the alert service.
		scheduled().getAlarmClockInfo().getShowIntent().send();
		device.run(Duration.ofMillis(500));
		assertFalse(device.services.containsKey(AlarmAlertService.class.getName()));
		assertTrue(device.activity instanceof MainActivity);
	}

	@Test
	public void bootTimeAndTimeZoneChangesRescheduleButKeepASnooze() {
		Preferences.setEnableAlarm(device.app, true);
		Preferences.setAlarmTime(device.app, "6:00");
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// Each of boot, time change and time zone change reschedules for the time stored just
		// before it.
		assertEquals(nextAlarm("6:00"), scheduled().getTriggerAtMs());
		Preferences.setAlarmTime(device.app, "7:15");
		broadcast(Intent.ACTION_TIME_CHANGED);
		assertEquals(nextAlarm("7:15"), scheduled().getTriggerAtMs());
		Preferences.setAlarmTime(device.app, "21:30");
		broadcast(Intent.ACTION_TIMEZONE_CHANGED);
		assertEquals(nextAlarm("21:30"), scheduled().getTriggerAtMs());

		// A snooze reschedules for a later time, which the following time change must keep instead
		// of the daily time.
		broadcast("com.ixdetia.lightningbug.actions.ALARM_SNOOZED");
		long snoozeAt = scheduled().getTriggerAtMs();
		broadcast(Intent.ACTION_TIME_CHANGED);
		assertEquals(snoozeAt, scheduled().getTriggerAtMs());
		// A change made in the settings replaces the snooze.
		broadcast("com.ixdetia.lightningbug.actions.ALARM_CHANGED");
		assertEquals(nextAlarm("21:30"), scheduled().getTriggerAtMs());
	}

	@Test
	public void recurringAlarmStaysOnAfterDismissAndTheSystemAlarmCancelsIt() {
		Preferences.setEnableAlarm(device.app, true);
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableRecurringAlarm, true);
		// With recurring on, a dismiss leaves the alarm enabled and schedules the next 08:00
		// occurrence.
		broadcast("com.ixdetia.lightningbug.actions.ALARM_DISMISSED");
		assertTrue(Preferences.getEnableAlarm(device.app));
		assertEquals(nextAlarm("08:00"), scheduled().getTriggerAtMs());

		// With the system alarm chosen, ALARM_CHANGED cancels the app's own alarm and leaves
		// nothing scheduled.
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_useSystemAlarm, true);
		broadcast("com.ixdetia.lightningbug.actions.ALARM_CHANGED");
		assertNull(scheduled());
	}

	@Test
	public void chosenToneRingsAFailingToneFallsBackAndRingingStopsAfterTenMinutes() throws Exception {
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		Preferences.setAlarmRingtoneUri(device.app, tone.toString());
		Preferences.setEnableAlarm(device.app, true);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		ring();
		assertEquals(tone, player().getSourceUri());
		// Snoozing stops this ring and schedules the alarm that the next ring() fires.
		broadcast("com.ixdetia.lightningbug.actions.ALARM_SNOOZED");

		// Setting the chosen tone as a data source now throws IOException, so the alert must fall
		// back to the default tone.
		ShadowMediaPlayer.addException(DataSource.toDataSource(device.app, tone), new IOException("gone"));
		ring();
		assertEquals(Uri.parse(Preferences.defaultAlarmRingtone), player().getSourceUri());

		// A tone longer than the ten minutes, so that no loop runs meanwhile.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20 * 60000, 0));
		broadcast("com.ixdetia.lightningbug.actions.ALARM_SNOOZED");
		ring();
		AlarmAlertService service = (AlarmAlertService) device.services.get(AlarmAlertService.class.getName()).get();
		// Ten minutes of main looper time must be enough for the service to stop itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void alarmScreenIgnoresBackAndClosingItWithoutAChoiceDismisses() throws Exception {
		Preferences.setEnableAlarm(device.app, true);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Activity screen = ring();
		// dispatchKeyEvent returns true, so Back is consumed and the screen stays open.
		assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(screen.isFinishing());

		// Closing the screen without Snooze or Dismiss counts as a dismiss: the service is gone,
		// the one-shot alarm is off and nothing is scheduled.
		screen.finish();
		device.run(Duration.ofMillis(500));
		assertFalse(device.services.containsKey(AlarmAlertService.class.getName()));
		assertFalse(Preferences.getEnableAlarm(device.app));
		assertNull(scheduled());
	}
}
