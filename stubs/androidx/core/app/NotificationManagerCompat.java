// Stand-in for androidx.core.app.NotificationManagerCompat: hands on to NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
	private final NotificationManager mManager;

	private NotificationManagerCompat(Context context) {
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationManagerCompat from(Context context) {
		return new NotificationManagerCompat(context);
	}

	public void notify(int id, Notification notification) {
		mManager.notify(id, notification);
	}

	/**
	 * No API check: below 26 these channel calls fail, where androidx returns null or does
	 * nothing.
	 */
	public NotificationChannel getNotificationChannel(String channelId) {
		return mManager.getNotificationChannel(channelId);
	}

	public void createNotificationChannel(NotificationChannel channel) {
		mManager.createNotificationChannel(channel);
	}

	public void deleteNotificationChannel(String channelId) {
		mManager.deleteNotificationChannel(channelId);
	}
}
