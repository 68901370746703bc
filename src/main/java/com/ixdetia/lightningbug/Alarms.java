/*
 * Schedules the app's single alarm broadcast to MainReceiver through AlarmManager, either at the
 * next configured alarm time or after the snooze interval. Both resetAlarm and snooze first cancel
 * the pending broadcast by rebuilding the same PendingIntent, then set a new exact alarm, choosing
 * the AlarmManager call by API level. A static flag records whether the current schedule is a
 * snooze; the scheduling methods are synchronized on the class.
 */
package com.ixdetia.lightningbug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.util.OsUtil;

import java.util.Calendar;

public class Alarms {

	/**
	 * Set true by snooze and false by resetAlarm.
	 */
	private static boolean mIsSnoozing = false;

	public static boolean getIsSnoozing() {
		return Alarms.mIsSnoozing;
	}

	private synchronized static void setIsSnoozing(boolean isSnoozing) {
		Alarms.mIsSnoozing = isSnoozing;
	}

	public static boolean getAlarmEnabled(Context context) {
	    // The app's own alarm counts as disabled whenever the system alarm option is on, whatever
	    // the enable setting says.
	    if(Preferences.getUseSystemAlarm(context)) {
	        return false;
        }
        else {
            return Preferences.getEnableAlarm(context);
        }
    }

	public synchronized static void resetAlarm(Context context) {
		LogUtil.i("Alarms.resetAlarm()");
		setIsSnoozing(false);

		// Cancel pending alarm
		PendingIntent alarmPi = createAlarmAlertIntent(context);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmPi);

		// No need to set new alarm if it is disabled.
		if(!getAlarmEnabled(context))
			return;

        // Reached only when the alarm is enabled; for a disabled alarm, resetAlarm ends with the
        // pending alarm cancelled.
        Calendar nextAlarm = Global.calculateNextAlarm(Preferences.getAlarmTime(context));
		setExactAlarmCompat(context, nextAlarm.getTimeInMillis(), alarmPi);
	}

	public synchronized static void snooze(Context context) {
		LogUtil.i("Alarms.snooze()");
		setIsSnoozing(true);

		// Cancel pending alarm
		PendingIntent alarmPi = createAlarmAlertIntent(context);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmPi);

		// Set new alarm
		Calendar snoozeTime = Global.calculateSnoozeAlarm(Preferences.getAlarmSnoozeTime(context));
		setExactAlarmCompat(context, snoozeTime.getTimeInMillis(), alarmPi);
	}

	private static PendingIntent createAlarmAlertIntent(Context context) {
		Intent alarmAlertIntent = new Intent(Intents.ACTION_ALARM_ALERT);
		alarmAlertIntent.setClass(context, MainReceiver.class);

		// The same action, target class and request code 0 each time make this match any alarm set
		// earlier. FLAG_CANCEL_CURRENT replaces the old PendingIntent.
		return PendingIntent.getBroadcast(
				context,
				0,
				alarmAlertIntent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void setExactAlarmCompat(Context context, long triggerAtMillis, PendingIntent alarmPi) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		// Below API 19 set() fires exactly. On 19 and 20 setExact is needed, and from 21 on
		// setAlarmClock registers a user-visible alarm.
		if(OsUtil.apiLevel < 19)
			am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmPi);
		else if(OsUtil.apiLevel < 21)
			am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmPi);
		else {
			LogUtil.d("am.setAlarmClock()");
			// The alarm clock info's show intent opens the app; the broadcast is only the trigger.
			PendingIntent showPi = PendingIntent.getActivity(context, 0,
					new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
			am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showPi), alarmPi);
		}
	}

	private Alarms() {
	}
}
