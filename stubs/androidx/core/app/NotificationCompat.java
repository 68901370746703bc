// Stand-in for androidx.core.app.NotificationCompat: its Builder wraps android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
	public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
	public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
	public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

	public static class Builder {
		private final Notification.Builder mBuilder;

		/**
		 * Below API 26 there are no channels and the channel ID is ignored.
		 */
		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= 26)
				mBuilder = new Notification.Builder(context, channelId);
			else
				mBuilder = new Notification.Builder(context);
		}

		public Builder setPriority(int priority) {
			mBuilder.setPriority(priority);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			mBuilder.setOngoing(ongoing);
			return this;
		}

		public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
			mBuilder.setOnlyAlertOnce(onlyAlertOnce);
			return this;
		}

		/**
		 * Handed straight to Notification.Builder, which has setVisibility and setCategory only
		 * from API 21; the androidx Builder applies both only on API 21 and later, and skips them
		 * on older releases.
		 */
		public Builder setVisibility(int visibility) {
			mBuilder.setVisibility(visibility);
			return this;
		}

		public Builder setCategory(String category) {
			mBuilder.setCategory(category);
			return this;
		}

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			mBuilder.addAction(icon, title, intent);
			return this;
		}

		public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
			mBuilder.setFullScreenIntent(intent, highPriority);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
