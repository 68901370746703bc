/*
 * Drives the preferences activity in Robolectric the way a user would, then checks what the
 * settings store and what each row shows as its summary. open starts the activity through Device,
 * and every later helper reads from the screen it leaves in the field. click finds a preference's
 * row by identity in the root adapter and taps that list position; choose does the same and then
 * taps an entry in the list dialog that opens. After each tap the main looper is idled so posted
 * work, such as showing a dialog or running a listener, has run before the asserts.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.ixdetia.lightningbug.common.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


/** Job 10: the settings screen, its summaries, pickers, warnings and menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * New for each test, so stored preferences do not carry over between tests.
	 */
	private Device device;
	/**
	 * Null until open runs; calling open again replaces it with a fresh screen.
	 */
	private PreferenceActivity screen;

	@Before
	public void setUp() {
		device = new Device();
	}

	private void open() {
		// device.start returns the started activity, cast to reach the preference screen and its
		// list view.
		screen = (PreferenceActivity) device.start(new Intent(device.app, EditPreferencesActivity.class));
		device.system();
	}

	private Preference pref(int keyId) {
		// Looks the key up through the whole preference hierarchy; returns null if no preference
		// has that key.
		return screen.getPreferenceScreen().findPreference(screen.getString(keyId));
	}

	/** Taps the setting's row in the list, as a user does. */
	private void click(int keyId) {
		PreferenceScreen ps = screen.getPreferenceScreen();
		// The root adapter flattens categories into rows, so its positions match the list view's
		// positions.
		ListAdapter rows = ps.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Compared by identity: the row must hold the very Preference object that the key
			// finds.
			if (rows.getItem(i) == pref(keyId)) {
				screen.getListView().performItemClick(null, i, 0);
				// Lets the click's posted work run, for example a dialog opening.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + screen.getString(keyId));
	}

	private static AlertDialog dialog() {
		// Cast to AlertDialog, so it only works while the latest dialog is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String nextAlarmText(String time) {
		// Expected summary text: the next alarm for that time, formatted the way the app formats
		// times, worked out now so it follows the current clock.
		return Preferences.getFormattedTime(device.app, Global.calculateNextAlarm(time).getTime());
	}

	@Test
	public void screenShowsSummariesAndStoresThePickedAlarmTime() {
		open();
		// Untouched defaults, read before any setting has been written.
		assertEquals("Default", pref(R.string.PREFERENCEKEY_timeFormat).getSummary());
		assertEquals(nextAlarmText("08:00"), pref(R.string.PREFERENCEKEY_alarmTime).getSummary());
		assertEquals("Default", pref(R.string.PREFERENCEKEY_alarmRingtone).getSummary());
		assertEquals("100%", pref(R.string.PREFERENCEKEY_alarmVolume).getSummary());
		assertEquals("9 minutes", pref(R.string.PREFERENCEKEY_alarmSnoozeTime).getSummary());
		assertEquals("30 minutes", pref(R.string.PREFERENCEKEY_sleepTimeInMinutes).getSummary());
		assertEquals("5 minutes", pref(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes).getSummary());

		click(R.string.PREFERENCEKEY_alarmTime);
		// Searches the time dialog's view tree for its picker; the hour 8 matches the default of
		// 08:00.
		TimePicker picker = Device.find(dialog().getWindow().getDecorView(), TimePicker.class);
		assertEquals(8, (int) picker.getCurrentHour());
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		// The positive button saves the picked time; the idle that follows lets its listener
		// update the summary.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Stored as hour and minute with no zero before the hour.
		assertEquals("6:45", Preferences.getAlarmTime(device.app));
		assertEquals(nextAlarmText("6:45"), pref(R.string.PREFERENCEKEY_alarmTime).getSummary());
	}

	/** Picks the entry at that index in the setting's list dialog. */
	private void choose(int keyId, int index) {
		click(keyId);
		// The index is a 0-based position in the dialog's list, so index 3 on the snooze list
		// picks the entry that stores 15.
		dialog().getListView().performItemClick(null, index, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listChoicesStoreAndShowTheirValues() {
		open();
		// Entry 2 of the time formats stores the 24-hour pattern.
		choose(R.string.PREFERENCEKEY_timeFormat, 2);
		assertEquals("HH:mm", Preferences.getTimeFormatAsString(device.app));
		assertEquals("24 hour (19:05)", pref(R.string.PREFERENCEKEY_timeFormat).getSummary());
		choose(R.string.PREFERENCEKEY_dateFormat, 1);
		assertEquals("mon, jan 5", pref(R.string.PREFERENCEKEY_dateFormat).getSummary());
		choose(R.string.PREFERENCEKEY_alarmSnoozeTime, 3);
		assertEquals(15, Preferences.getAlarmSnoozeTime(device.app));
		assertEquals("15 minutes", pref(R.string.PREFERENCEKEY_alarmSnoozeTime).getSummary());
		choose(R.string.PREFERENCEKEY_sleepTimeInMinutes, 4);
		assertEquals("60 minutes", pref(R.string.PREFERENCEKEY_sleepTimeInMinutes).getSummary());
		// Index 0 is the 1-minute timeout; the summary adds "minutes" with no singular form.
		choose(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes, 0);
		assertEquals(1, Preferences.getScreenTimeoutTimeInMinutes(device.app));
		assertEquals("1 minutes", pref(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes).getSummary());
	}

	@Test
	public void mediaPlayerChoiceIsStoredAndLoggedAsChosen() {
		open();
		// A tap on a checkbox row flips it from its default off to on.
		click(R.string.PREFERENCEKEY_enableExoPlayer);
		assertTrue(Preferences.getEnableExoPlayer(device.app));
		String logged = null;
		// Reads Robolectric's captured log; if several events match, the last one wins.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
			if (item.msg.startsWith("logEvent v2_enable_exoplayer"))
				logged = item.msg;
		assertTrue(logged, logged.contains("enabled=true"));
	}

	@Test
	public void alarmVolumeAndClockColourPickersStoreTheirValues() {
		open();
		// The volume dialog opens at the stored 100, and the slider's progress is saved as a
		// percentage.
		click(R.string.PREFERENCEKEY_alarmVolume);
		SeekBar volume = Device.find(dialog().getWindow().getDecorView(), SeekBar.class);
		assertEquals(100, volume.getProgress());
		volume.setProgress(40);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, Preferences.getAlarmVolume(device.app));
		assertEquals("40%", pref(R.string.PREFERENCEKEY_alarmVolume).getSummary());

		// Drag on the right of the colour wheel (red), then tap the centre to take the colour.
		click(R.string.PREFERENCEKEY_clockColor);
		ColorPickerView wheel = Device.find(dialog().getWindow().getDecorView(), ColorPickerView.class);
		// Positions are converted from dp to pixels, each term cut to an int on its own.
		float d = screen.getResources().getDisplayMetrics().density;
		// At density 1 the centre is (110, 124) and the ring is 82 pixels out, so the first
		// touches land at (192, 124).
		float cx = (int) (110 * d), cy = (int) (10 * d) + (int) (4 * d) + (int) (110 * d), ring = (int) (82 * d);
		// Down, move and up on the ring choose the hue; the two later touches at the centre take
		// it and close the dialog.
		touch(wheel, MotionEvent.ACTION_DOWN, cx + ring, cy);
		touch(wheel, MotionEvent.ACTION_MOVE, cx + ring, cy);
		touch(wheel, MotionEvent.ACTION_UP, cx + ring, cy);
		touch(wheel, MotionEvent.ACTION_DOWN, cx, cy);
		touch(wheel, MotionEvent.ACTION_UP, cx, cy);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, Preferences.getClockColor(device.app));
		assertFalse(dialog().isShowing());
	}

	private static void touch(ColorPickerView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the final 0 is the meta state.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void ringtonePickerStoresTheToneAndNoToneWarnsWhenTheAlarmIsTurnedOn() {
		open();
		click(R.string.PREFERENCEKEY_alarmRingtone);
		// The shadow records startActivityForResult calls, so the picker intent can be read back
		// without a real picker.
		ShadowActivity shadow = shadowOf(screen);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		// The default of 0 makes the check fail if the type extra is missing.
		assertEquals(RingtoneManager.TYPE_ALARM, pick.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		assertTrue(pick.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false));

		Uri tone = Uri.parse("content://media/internal/audio/media/5");
		// receiveResult hands the activity a result for the recorded request, as the picker would.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), Preferences.getAlarmRingtoneUri(device.app));
		// The expected summary is the tone's own title, read through RingtoneManager rather than
		// written into the test.
		assertEquals(RingtoneManager.getRingtone(device.app, tone).getTitle(device.app), pref(R.string.PREFERENCEKEY_alarmRingtone).getSummary());

		// "Silent" hands back no tone: not set, and turning the alarm on warns.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Parcelable) null));
		// No tone is stored as an empty string.
		assertEquals("", Preferences.getAlarmRingtoneUri(device.app));
		assertEquals("Not set", pref(R.string.PREFERENCEKEY_alarmRingtone).getSummary());
		// Turning the alarm on while no tone is set opens the warning dialog.
		click(R.string.PREFERENCEKEY_enableAlarm);
		AlertDialog warning = dialog();
		assertTrue(warning.isShowing());
		assertEquals(screen.getString(R.string.EDITPREFERENCESACTIVITY_dlgNoAlarmRingtoneSet_title), shadowOf(warning).getTitle());

		// "Don't show again" is remembered.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Off and then on again; no new dialog opens, so the latest dialog is still the same
		// warning object.
		click(R.string.PREFERENCEKEY_enableAlarm);
		click(R.string.PREFERENCEKEY_enableAlarm);
		assertSame(warning, dialog());
	}

	@Test
	public void systemAlarmTakesOverOnlyWhenAClockAppIsThere() {
		// Without a clock app the in-app alarm stays usable.
		open();
		// With no clock app installed, turning this on leaves the manage row disabled with its
		// not-available summary.
		click(R.string.PREFERENCEKEY_useSystemAlarm);
		assertFalse(pref(R.string.PREFERENCEKEY_manageSystemAlarm).isEnabled());
		assertEquals(screen.getString(R.string.EDITPREFERENCESACTIVITY_useSystemAlarm_summary_notAvailable),
				pref(R.string.PREFERENCEKEY_manageSystemAlarm).getSummary());
		assertTrue(pref(R.string.PREFERENCEKEY_enableAlarm).isEnabled());
		// Switched back off so the screen reopened below starts from off.
		click(R.string.PREFERENCEKEY_useSystemAlarm);

		ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a launcher activity in the shadow package manager so the app can find a clock
		// app.
		shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(clock);
		shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(clock, launcher);
		// A fresh screen reads the package manager again and sees the clock app.
		open();
		assertFalse(pref(R.string.PREFERENCEKEY_manageSystemAlarm).isEnabled());
		assertTrue(pref(R.string.PREFERENCEKEY_enableAlarm).isEnabled());
		click(R.string.PREFERENCEKEY_useSystemAlarm);
		assertTrue(pref(R.string.PREFERENCEKEY_manageSystemAlarm).isEnabled());
		assertFalse(pref(R.string.PREFERENCEKEY_enableAlarm).isEnabled());
		// The manage row launches the registered clock activity.
		click(R.string.PREFERENCEKEY_manageSystemAlarm);
		assertEquals(clock, shadowOf(screen).getNextStartedActivity().getComponent());
	}

	@Test
	public void menuAboutOpensTheWebSiteAndBackCloses() {
		open();
		// clickMenuItem returns true when the activity handled the item.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.EDITPREFERENCESACTIVITY_MENU_about));
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(screen.getString(R.string.developerWebUri), web.getDataString());
		// The about item leaves the screen open; only the back item finishes it.
		assertFalse(screen.isFinishing());
		shadowOf(screen).clickMenuItem(R.id.EDITPREFERENCESACTIVITY_MENU_back);
		assertTrue(screen.isFinishing());
	}
}
