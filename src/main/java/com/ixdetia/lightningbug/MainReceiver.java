/*
 * Receives system and app broadcasts and turns each action into an alarm operation. Boot, clock,
 * time-zone and locale changes refresh the status notification and reschedule the alarm unless it
 * is snoozing. The alarm-changed, alert, snooze and dismiss actions update, raise, snooze or
 * dismiss the alarm. Snooze and dismiss also stop the alert service, post an event so the clock
 * face refreshes, and record analytics.
 */
package com.ixdetia.lightningbug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdetia.lightningbug.common.LogUtil;

import org.greenrobot.eventbus.EventBus;

public class MainReceiver
extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		final String ACTION = intent.getAction();

		LogUtil.v("MainReceiver.onReceive() - " + ACTION);

		// After a reboot, an IllegalStateException from rescheduling is logged locally and to
		// Crashlytics rather than thrown. While snoozing, nothing is rescheduled.
		if (ACTION.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
		{
			// Update the alarms and notification for any changes.
			final Boolean isSnoozing = Alarms.getIsSnoozing();
			if (!isSnoozing)
			{
				try
				{
					updateAlarm(context, true);
				}
				catch (IllegalStateException e)
				{
					LogUtil.w("MainReceiver.onReceive IllegalStateException: " + e.getMessage());
					FirebaseCrashlytics.getInstance().log("MainReceiver.onReceive IllegalStateException: " + e.getMessage());
				}
			}
		}
		else if ((ACTION.equalsIgnoreCase(Intent.ACTION_TIME_CHANGED) |
				ACTION.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED) |
				ACTION.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)))
		{
			//update alarm because time has changed
			final Boolean isSnoozing = Alarms.getIsSnoozing();
			if (!isSnoozing)
			{
				try
				{
					// Here a failure is only logged locally, not sent to Crashlytics.
					updateAlarm(context);
				}
				catch (IllegalStateException e)
				{
					LogUtil.w("MainReceiver.onReceive IllegalStateException: " + e.getMessage());
				}
			}
		}
		else if (ACTION.equalsIgnoreCase(Intents.ACTION_ALARM_CHANGED))
		{
			updateAlarm(context);
		}
		else if (ACTION.equalsIgnoreCase(Intents.ACTION_ALARM_ALERT))
		{
			raiseAlarm(context);
		}
		else if (ACTION.equalsIgnoreCase(Intents.ACTION_ALARM_SNOOZED))
		{
			snoozeAlarm(context);
		}
		else if (ACTION.equalsIgnoreCase(Intents.ACTION_ALARM_DISMISSED))
		{
			dismissAlarm(context);
		}
	}
	
	/**
	 * Both overloads refresh the notification before rescheduling; the one-argument form always
	 * passes true.
	 */
	private void updateAlarm(Context context)
	{
		updateAlarm(context, true);
	}

	private void updateAlarm(Context context, Boolean updateNotification)
	{
		if (updateNotification)
		{
			Notifications.updateDefault(context);
		}
		Alarms.resetAlarm(context);
	}
	
	private void raiseAlarm(Context context)
	{
		// startForegroundService requires the started service to call startForeground soon after,
		// which the platform enforces on newer versions.
		ContextCompat.startForegroundService(context, new Intent(context, AlarmAlertService.class));
		// The analytics label records whether the alarm recurs: "recurring" when that preference
		// is on, else "manual".
		new Analytics(context).logRaiseAlarmEvent(Preferences.getEnableRecurringAlarm(context) ? "recurring" : "manual");
	}
	
	private void snoozeAlarm(Context context)
	{
		context.stopService(new Intent(context, AlarmAlertService.class));
		// The alert service is stopped first; then the snooze is scheduled and subscribers on the
		// default bus are told to refresh clock functions.
		Alarms.snooze(context);
		EventBus.getDefault().post(new ClockFaceView.UpdateClockFunctionsEvent());
		new Analytics(context).logSnoozeAlarmEvent(Preferences.getAlarmSnoozeTime(context));
	}
	
	private void dismissAlarm(Context context)
	{
		context.stopService(new Intent(context, AlarmAlertService.class));

		// Only a non-recurring alarm has its enable setting turned off on dismissal, and this
		// happens before resetAlarm runs. A recurring alarm stays enabled.
		if (!Preferences.getEnableRecurringAlarm(context))
		{
			//disable alarm
			Preferences.setEnableAlarm(context, false);
		}
		Alarms.resetAlarm(context);
		
		EventBus.getDefault().post(new ClockFaceView.UpdateClockFunctionsEvent());
		new Analytics(context).logDismissAlarmEvent();
	}
}
