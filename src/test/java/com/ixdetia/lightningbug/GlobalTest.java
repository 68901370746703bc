/*
 * Expected values are derived from the live clock and compared with Global's next-alarm and snooze
 * calculations and with TimePickerPreference's parsing. No date is fixed, so the next-alarm helper
 * retries while the minute turns, and the snooze checks allow slack. The last test also checks
 * that Preferences reads back the default for a stored time that fails to parse.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.TimePickerPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules the alarm rests on: next alarm and snooze times, and the stored time's format. */
@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

	private static String time(Calendar c) {
		// No zero padding, so 7:05 becomes "7:5"; the parsing test shows that such a string is
		// accepted.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	/** Next alarm for the time that is `minutes` from now, checked against the expected day offset. */
	private static void assertNextAlarm(int minutes, int days) {
		Calendar before, expected;
		long actual;
		// The calculation repeats until the minute is the same before and after it, so the
		// expected time and the result refer to the same minute.
		do {
			before = Calendar.getInstance();
			expected = (Calendar) before.clone();
			expected.add(Calendar.MINUTE, minutes);
			actual = Global.calculateNextAlarm(time(expected)).getTimeInMillis();
		} while (Calendar.getInstance().get(Calendar.MINUTE) != before.get(Calendar.MINUTE));
		// The day offset is added afterwards. For minutes 0 the alarm time is the current minute,
		// which counts as passed, so the expected alarm falls on the next day.
		expected.add(Calendar.DAY_OF_YEAR, days);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		assertEquals(expected.getTimeInMillis(), actual);
	}

	@Test
	public void nextAlarmIsTheComingOccurrenceOnTheMinute() {
		assertNextAlarm(1, 0);
		assertNextAlarm(0, 1);
		assertNextAlarm(-1, 1);
		assertNextAlarm(-600, 1);
		// An empty or null time yields a calendar at epoch millisecond 0.
		assertEquals(0, Global.calculateNextAlarm("").getTimeInMillis());
		assertEquals(0, Global.calculateNextAlarm(null).getTimeInMillis());
	}

	@Test
	public void snoozeIsAtLeastAMinuteFromNow() {
		long now = System.currentTimeMillis();
		long five = Global.calculateSnoozeAlarm(5).getTimeInMillis() - now;
		// Five minutes gives at least 300,000 ms and less than 330,000 ms from now; zero or a
		// negative value is raised to at least one minute, below 90,000 ms.
		assertTrue(five >= 5 * 60000 && five < 5 * 60000 + 30000);
		for (int minutes : new int[] { 0, -5 }) {
			long one = Global.calculateSnoozeAlarm(minutes).getTimeInMillis() - now;
			assertTrue(one >= 60000 && one < 90000);
		}
	}

	@Test
	public void alarmTimesParseAndBadOnesAreRefused() {
		assertEquals(7, TimePickerPreference.parseHour("07:30"));
		assertEquals(30, TimePickerPreference.parseMinute("07:30"));
		assertEquals(5, TimePickerPreference.parseMinute("7:5"));
		assertEquals(23, TimePickerPreference.parseHour("23:59"));
		assertEquals(7 * 3600000 + 5 * 60000, TimePickerPreference.parseTime("7:05"));
		assertTrue(TimePickerPreference.isValidTimeString("6:45"));
		// Each bad string both fails validation and makes parseHour throw NumberFormatException,
		// including null and the empty string.
		for (String bad : new String[] { null, "", "7:60", "7-05", "7:05 am", "x:10" }) {
			assertFalse(bad, TimePickerPreference.isValidTimeString(bad));
			try {
				TimePickerPreference.parseHour(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
		// A stored time that does not parse is read as the default.
		Preferences.initialize(RuntimeEnvironment.getApplication());
		Preferences.setAlarmTime(RuntimeEnvironment.getApplication(), "7:60");
		// "7:60" fails validation, so reading it back gives the default of "08:00".
		assertEquals("08:00", Preferences.getAlarmTime(RuntimeEnvironment.getApplication()));
	}
}
