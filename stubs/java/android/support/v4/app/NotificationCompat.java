/*
 * Stand-in for the support library's android.support.v4.app.NotificationCompat (Builder and
 * InboxStyle), whose versions with these members are not served: a thin layer over the platform's
 * android.app.Notification.Builder with the members the app calls.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	/**
	 * Since Android 8 a notification is only shown through a channel; the app's notifications all
	 * go through this one, made on first use.
	 */
	static final String CHANNEL_ID = "default";

	public static class Builder {
		private final Notification.Builder mBuilder;

		/**
		 * Unlike the support library, which creates no channel and works below Android 8, this
		 * stub creates the channel on first use and needs API 26.
		 */
		public Builder(Context context) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getApplicationInfo().loadLabel(context.getPackageManager()),
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			mBuilder = new Notification.Builder(context, CHANNEL_ID);
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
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

		public Builder setPriority(int priority) {
			mBuilder.setPriority(priority);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		/**
		 * A null style leaves the notification in the plain layout.
		 */
		public Builder setStyle(InboxStyle style) {
			mBuilder.setStyle(style == null ? null : style.mStyle);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}

	public static class InboxStyle {
		final Notification.InboxStyle mStyle = new Notification.InboxStyle();

		public InboxStyle addLine(CharSequence line) {
			mStyle.addLine(line);
			return this;
		}
	}
}
