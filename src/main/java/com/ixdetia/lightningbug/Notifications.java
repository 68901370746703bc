/*
 * Builds and maintains two notifications: an ongoing status notification describing the playing
 * scene and next alarm, and a high-priority alarm alert whose snooze and dismiss actions broadcast
 * back to MainReceiver. buildDefaultNotification caches its builder in a shared static holder.
 * updateDefault reuses that builder to repost a fresh title and text under the same ID, and does
 * nothing before a build or after the cache is cleared. On API 26 and later each notification is
 * posted on a silent channel created on first use, and outdated channel IDs are deleted once.
 */
package com.ixdetia.lightningbug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixdetia.lightningbug.common.LogUtil;

import java.util.Calendar;

public class Notifications
{
	/**
	 * These are the current channel IDs; the LEGACY constants name older channels that
	 * deleteLegacyChannels removes.
	 */
	public static final String DEFAULT_CHANNEL_ID = "lightningbug-player-2";
	public static final String DEFAULT_CHANNEL_ID_LEGACY_1 = "lightningbug-player";
	public static final String DEFAULT_CHANNEL_ID_LEGACY = "lightningbug-01";
	public static final String ALARM_CHANNEL_ID = "lightningbug-alarm-2";
	public static final String ALARM_CHANNEL_ID_LEGACY_1 = "lightningbug-alarm";
	public static final String ALARM_CHANNEL_ID_LEGACY = "lightningbug-02";

	/**
	 * The IDs are fixed so that reposting with the same ID replaces the existing notification
	 * instead of adding another.
	 */
	public static final int DEFAULT_NOTIFICATION_ID = 1;
	public static final int ALARM_NOTIFICATION_ID = 2;
	 
	public static void updateDefault(Context context)
	{
		LogUtil.i("Notifications.updateDefault()");
		
		final NotificationCompat.Builder builder = DefaultNotificationBuilder.get();
		
		// A null builder means no default notification has been built, or it was cleared, so no
		// update is posted.
		if (builder != null)
		{
			final DefaultInfo defaultInfo = getDefaultInfo(context);
			builder.setContentTitle(defaultInfo.getTitle());
			builder.setContentText(defaultInfo.getText());
			final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.notify(DEFAULT_NOTIFICATION_ID, builder.build());
		}
	}
	
	/**
	 * Chooses title and text from preferences and playback state. The text stays "Alarm not set"
	 * unless an alarm time is shown or the system alarm is in use.
	 */
	private static DefaultInfo getDefaultInfo(Context context)
	{
		final Resources resources = context.getResources();
		
		final String title;
		String text = "Alarm not set";

		final String sceneID = Preferences.getSceneId(context);
		final Boolean useSystemAlarm = Preferences.getUseSystemAlarm(context);
		final Boolean enableAlarm = Preferences.getEnableAlarm(context);
		final Boolean recurring = Preferences.getEnableRecurringAlarm(context);
		
		// While a scene plays, the title names the scene and the alarm text depends on the enable
		// preference. Otherwise Alarms.getAlarmEnabled decides, and the title falls back to the
		// plain app name.
		if (MainActivity.getIsScenePlaying())
		{
			title = String.format(resources.getString(R.string.STATUS_playingScene_titleFormat),
					Global.getSceneName(context, sceneID));
			
			if (useSystemAlarm)
			{
				text = String.format(resources.getString(R.string.STATUS_usingsystemalarm_text));
			}
			else
			{
				if (enableAlarm)
				{
					String textFormat;
					if (recurring)
					{
						textFormat = resources.getString(R.string.STATUS_alarmset_textFormat_recurring);
					}
					else
					{
						textFormat = resources.getString(R.string.STATUS_alarmset_textFormat_notRecurring);
					}

					// The next occurrence of the stored alarm time is formatted in the device's
					// time style and substituted into the chosen format. For example, 7:00 shows
					// as "7:00 AM" on a 12-hour device or "07:00" on a 24-hour one.
					final Calendar c = Global.calculateNextAlarm(Preferences.getAlarmTime(context));
					final java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);

					text = String.format(textFormat, format.format(c.getTime()));
				}
			}
		}
		else
		{
			if (Alarms.getAlarmEnabled(context))
			{
				title = resources.getString(R.string.STATUS_alarmset_title);
				
				String textFormat;
				if (recurring)
				{
					textFormat = resources.getString(R.string.STATUS_alarmset_textFormat_recurring);
				}
				else
				{
					textFormat = resources.getString(R.string.STATUS_alarmset_textFormat_notRecurring);
				}

				final Calendar c = Global.calculateNextAlarm(Preferences.getAlarmTime(context));
				final java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);

				text = String.format(textFormat, format.format(c.getTime()));
			}
			else
			{
				title = "Lightning Bug";
			}
		}

		return new DefaultInfo(title, text);
	}

	private static class DefaultInfo
	{
		private String mTitle;
		public String getTitle() { return mTitle; }
		private String mText;
		public String getText() { return mText; }
		
		public DefaultInfo(String title, String text)
		{
			this.mTitle = title;
			this.mText = text;
		}
	}
	
	/**
	 * Process-wide holder shared by buildDefaultNotification, updateDefault and
	 * clearDefaultNotificationBuilder; set is synchronized on the class.
	 */
	public static class DefaultNotificationBuilder
	{
		private static NotificationCompat.Builder builder;
		public synchronized static void set(NotificationCompat.Builder aBuilder)
		{
			builder = aBuilder;
		}
		public static NotificationCompat.Builder get()
		{
			return builder;
		}
	}

	private static String openDefaultChannel(Context context)
	{
		String channel_id = null;
		// Channels exist only from API 26; on older versions the returned ID is null, which
		// NotificationCompat.Builder ignores there.
		if (Build.VERSION.SDK_INT >= 26)
		{
			final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			NotificationChannel channel = notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID);

			// The channel is created only when missing, and its sound is removed so status updates
			// stay silent.
			if (channel == null)
			{
				channel = new NotificationChannel(DEFAULT_CHANNEL_ID, "Lightning Bug Player", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, null);

				notificationManager.createNotificationChannel(channel);
			}
			channel_id = channel.getId();
		}
		return channel_id;
	}

	public static Notification buildDefaultNotification(Context context)
	{
		final DefaultInfo defaultInfo = getDefaultInfo(context);

		final PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, 
				new Intent(context, MainActivity.class), 
				PendingIntent.FLAG_IMMUTABLE);

		// Ongoing keeps the notification from being swiped away, and alert-once keeps later
		// updates from alerting again.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, openDefaultChannel(context))
.setPriority(NotificationCompat.PRIORITY_DEFAULT)
.setWhen(java.lang.System.currentTimeMillis())
.setSmallIcon(R.drawable.ic_stat_default)
.setContentTitle(defaultInfo.getTitle())
.setContentText(defaultInfo.getText())
.setContentIntent(contentIntent)
.setOngoing(true)
.setOnlyAlertOnce(true);
		
		// Caching the builder here is what lets later updateDefault calls repost the notification.
		DefaultNotificationBuilder.set(builder);
		
		return builder.build();
	}
	
	public static void clearDefaultNotificationBuilder()
	{
		DefaultNotificationBuilder.set(null);
	}
	
	private static String openAlarmChannel(Context context)
	{
		String channel_id = null;
		if (Build.VERSION.SDK_INT >= 26)
		{
			final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			NotificationChannel channel = notificationManager.getNotificationChannel(ALARM_CHANNEL_ID);
			if (channel == null)
			{
				// High importance with public lock-screen visibility lets the alert show over the
				// lock screen; sound is removed from the channel.
				channel = new NotificationChannel(ALARM_CHANNEL_ID, "Lightning Bug Alarm", NotificationManager.IMPORTANCE_HIGH);
				channel.setSound(null, null);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

				notificationManager.createNotificationChannel(channel);
			}
			channel_id = channel.getId();
		}
		return channel_id;
	}

	public static Notification buildAlarmAlert(Context context)
	{
		LogUtil.v("Notifications.prepareAlarmAlert()");
		final PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, 
				new Intent(context, AlarmAlertActivity.class), 
				PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		// Snooze and dismiss are explicit broadcasts to MainReceiver. Both use request code 0 but
		// differ in action, so they remain separate PendingIntents.
		final Intent snoozeIntent = new Intent(Intents.ACTION_ALARM_SNOOZED);
		snoozeIntent.setClass(context, MainReceiver.class);
		final PendingIntent pendingSnoozeIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		
		final Intent dismissIntent = new Intent(Intents.ACTION_ALARM_DISMISSED);
		dismissIntent.setClass(context, MainReceiver.class);
		final PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

		// The full-screen intent opens AlarmAlertActivity, and the alarm category with high
		// priority marks the notification as an alarm.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, openAlarmChannel(context))
.setSmallIcon(R.drawable.ic_stat_default)
.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
.setContentTitle(context.getString(R.string.ALARMALERTACTIVITY_txtTitle))
.setPriority(NotificationCompat.PRIORITY_HIGH)
.setCategory(Notification.CATEGORY_ALARM)
.setOngoing(true)
.addAction(0, "Snooze", pendingSnoozeIntent)
.addAction(0, "Dismiss", pendingDismissIntent)
.setFullScreenIntent(contentIntent, true);
		
		return builder.build();
	}
	
	public static void deleteLegacyChannels(Context context)
	{
		// The preference flag defaults to true and is set to false after one pass, so the four
		// legacy channels are deleted only once unless preferences are cleared.
		if (Build.VERSION.SDK_INT >= 26 &&
				Preferences.getBoolean(context, "Notifications.deleteLegacyChannels.2", true))
		{
			deleteChannel(context, DEFAULT_CHANNEL_ID_LEGACY);
			deleteChannel(context, ALARM_CHANNEL_ID_LEGACY);
			deleteChannel(context, DEFAULT_CHANNEL_ID_LEGACY_1);
			deleteChannel(context, ALARM_CHANNEL_ID_LEGACY_1);

			Preferences.putBoolean(context, "Notifications.deleteLegacyChannels.2", false);
		}
	}
	
	static void deleteChannel(Context context, String channelId)
	{
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// Deleting only when the channel exists limits the warning log to channels that are
		// actually removed.
		if (notificationManager.getNotificationChannel(channelId) != null)
		{
			LogUtil.w("Notifications.deleteChannel() - " + channelId);
			notificationManager.deleteNotificationChannel(channelId);
		}
	}

}
