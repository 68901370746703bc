/*
 * Checks what the main screen's clock face shows for preferences stored before the activity
 * starts: time and date in the chosen format and colour, the AM/PM markers, the alarm icon, the
 * sleep-time label, the snooze label's response to a broadcast and the text size for each layout.
 * The last test calls the Preferences formatting helpers directly. Each test gets a new Device in
 * setUp, so preferences and the app's static flags start unset. Preferences must be written before
 * start(), because the activity reads them while it is being set up.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ClockFaceViewTest {
	/**
	 * The colour each test stores as the clock colour and then expects on every lit label.
	 */
	private static final int RED = Color.RED;
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	/**
	 * Device.start runs the whole create, start and resume sequence, so the views already hold
	 * their values when this returns.
	 */
	private MainActivity start() {
		return (MainActivity) device.start(new Intent(device.app, MainActivity.class));
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The colour a label currently draws its text in, which is how the tests tell a lit label from
	 * a disabled one.
	 */
	private static int color(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void clockShowsTimeDateColourAlarmSnoozeAndSleepTime() {
		Preferences.putString(device.app, R.string.PREFERENCEKEY_timeFormat, "h:mm a");
		Preferences.putString(device.app, R.string.PREFERENCEKEY_dateFormat, "e, MMM d");
		Preferences.setClockColor(device.app, RED);
		Preferences.setEnableAlarm(device.app, true);
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableSleepTimer, true);
		// before and after bracket the activity's start, so if the minute turns during setup the
		// shown time may match either one.
		Date before = new Date();
		MainActivity a = start();
		Date after = new Date();

		String time = text(a, R.id.CLOCKFACEVIEW_txtTime);
		SimpleDateFormat hm = new SimpleDateFormat("h:mm");
		assertTrue(time, time.equals(hm.format(before)) || time.equals(hm.format(after)));
		assertEquals(RED, color(a, R.id.CLOCKFACEVIEW_txtTime));
		// The AM/PM state is read again here, and the marker for the current half of the day must
		// be RED while the other takes the disabled colour from resources.
		boolean am = Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM;
		int disabled = a.getResources().getColor(R.color.CLOCKFACEVIEW_disabled);
		assertEquals(am ? RED : disabled, color(a, R.id.CLOCKFACEVIEW_txtTimeAM));
		assertEquals(am ? disabled : RED, color(a, R.id.CLOCKFACEVIEW_txtTimePM));
		assertEquals(View.VISIBLE, a.findViewById(R.id.CLOCKFACEVIEW_txtTimeAM).getVisibility());

		String date = text(a, R.id.CLOCKFACEVIEW_txtDate);
		SimpleDateFormat weekday = new SimpleDateFormat("E, MMM d");
		// The pattern "e, MMM d" is expected in lowercase, so it is compared with the "E, MMM d"
		// form lowercased, e.g. "mon, jan 5".
		assertTrue(date, date.equals(weekday.format(before).toLowerCase()) || date.equals(weekday.format(after).toLowerCase()));
		assertEquals(RED, color(a, R.id.CLOCKFACEVIEW_txtDate));

		ImageView alarm = a.findViewById(R.id.CLOCKFACEVIEW_ivAlarm);
		assertEquals(R.drawable.ic_lock_idle_alarm, shadowOf(alarm.getDrawable()).getCreatedFromResId());
		// The sleep timer is enabled but no duration is stored, so the label shows "030 min",
		// three digits followed by the unit.
		assertEquals("030 min", text(a, R.id.CLOCKFACEVIEW_txtSleepTime));
		assertEquals(RED, color(a, R.id.CLOCKFACEVIEW_txtSleepTime));

		// Snooze, as the alarm screen sends it, lights the clock's snooze label.
		assertEquals(disabled, color(a, R.id.CLOCKFACEVIEW_txtSnooze));
		// setClass makes the broadcast explicit so that it reaches MainReceiver, and idling the
		// main looper lets the delivery and the label update run; without the idle the label would
		// still be disabled.
		device.app.sendBroadcast(new Intent("com.ixdetia.lightningbug.actions.ALARM_SNOOZED").setClass(device.app, MainReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RED, color(a, R.id.CLOCKFACEVIEW_txtSnooze));

		// The normal clock sits at the bottom with the normal time layout.
		float sp = a.getResources().getDisplayMetrics().scaledDensity;
		// getTextSize is in pixels, so 72 sp becomes 72 times scaledDensity, with half a pixel
		// allowed for rounding.
		assertEquals(72 * sp, ((TextView) a.findViewById(R.id.CLOCKFACEVIEW_txtTime)).getTextSize(), 0.5);
	}

	@Test
	public void twentyFourHourTimeHidesAmPmAndNoAlarmShowsItOff() {
		// A 24-hour pattern leaves no AM/PM markers to show, so both are GONE rather than greyed
		// out.
		Preferences.putString(device.app, R.string.PREFERENCEKEY_timeFormat, "HH:mm");
		MainActivity a = start();
		assertTrue(text(a, R.id.CLOCKFACEVIEW_txtTime).matches("\\d\\d:\\d\\d"));
		assertEquals(View.GONE, a.findViewById(R.id.CLOCKFACEVIEW_txtTimeAM).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.CLOCKFACEVIEW_txtTimePM).getVisibility());
		ImageView alarm = a.findViewById(R.id.CLOCKFACEVIEW_ivAlarm);
		assertEquals(R.drawable.ic_lock_idle_alarm_disabled, shadowOf(alarm.getDrawable()).getCreatedFromResId());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeFullscreenClockWithFont() {
		// With orientation 0 and the land qualifier, the fullscreen clock's pad fills the height
		// and the time grows to 128 sp.
		Preferences.setScreenOrientation(device.app, 0);
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_enableClockFullscreen, true);
		Preferences.setClockFontPath(device.app, "fonts/Digital Clock.ttf");
		MainActivity a = start();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, a.findViewById(R.id.CLOCKFACEVIEW_ivClockPad).getLayoutParams().height);
		TextView time = a.findViewById(R.id.CLOCKFACEVIEW_txtTime);
		float sp = a.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(128 * sp, time.getTextSize(), 0.5);
		// A new TextView carries the default typeface, so a different one shows that the font file
		// was loaded, and the date label shares that same Typeface instance.
		assertNotSame(new TextView(a).getTypeface(), time.getTypeface());
		assertSame(time.getTypeface(), ((TextView) a.findViewById(R.id.CLOCKFACEVIEW_txtDate)).getTypeface());
	}

	@Test
	public void timeAndDateFormats() {
		Calendar c = Calendar.getInstance();
		// Half past midnight, the one hour in which kk and HH give different text.
		c.set(2026, Calendar.JANUARY, 5, 0, 30);
		Date d = c.getTime();
		// kk:mm would show 24:30 after midnight; it is shown as HH:mm.
		Preferences.putString(device.app, R.string.PREFERENCEKEY_timeFormat, "kk:mm");
		assertEquals("00:30", Preferences.getFormattedTime(device.app, d));
		Preferences.putString(device.app, R.string.PREFERENCEKEY_dateFormat, "e, MMM d");
		// The same date comes out all lowercase under the weekday pattern but keeps its capitals
		// under "MMM d, yyyy".
		assertEquals("mon, jan 5", Preferences.getFormattedDate(device.app, d));
		Preferences.putString(device.app, R.string.PREFERENCEKEY_dateFormat, "MMM d, yyyy");
		assertEquals("Jan 5, 2026", Preferences.getFormattedDate(device.app, d));
	}
}
