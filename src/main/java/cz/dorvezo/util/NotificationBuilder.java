package cz.dorvezo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;

/**
 * Builds and posts a simple notification of the app: its name as the title, a text, an optional
 * sub text and a priority. Tapping it opens the main tabs. Each tag names one notification, so a
 * newer notification with the same tag replaces the older one.
 *
 * <pre>
 * new NotificationBuilder("PushTest").setPriority(-1).setText(R.string.push_test_arrived).show();
 * </pre>
 */
public class NotificationBuilder {

	/**
	 * Every notification uses the same id, so the tag alone tells them apart; notify with an
	 * existing tag replaces that notification.
	 */
	private static final int ID = 1;
	private static final String CHANNEL_ID = "messages";

	private final String mTag;
	private CharSequence mText;
	private CharSequence mSubText;
	private int mPriority = Notification.PRIORITY_DEFAULT;

	public NotificationBuilder(String tag) {
		mTag = tag;
	}

	/**
	 * Priority from -2 (minimum) to 2 (maximum), as Notification.PRIORITY_* values.
	 */
	public NotificationBuilder setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public NotificationBuilder setText(CharSequence text) {
		mText = text;
		return this;
	}

	public NotificationBuilder setText(int resId) {
		mText = AndroidUtil.getApplicationContext().getText(resId);
		return this;
	}

	/**
	 * A second line under the text; null for none.
	 */
	public NotificationBuilder setSubText(CharSequence subText) {
		mSubText = subText;
		return this;
	}

	/**
	 * Posts the notification.
	 */
	@SuppressWarnings("deprecation")
	public void show() {
		Context context = AndroidUtil.getApplicationContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		// From Android 8 a notification needs a channel. There the channel's importance, not
		// setPriority, decides how it shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Created on the first show; later calls find it.
			if (manager.getNotificationChannel(CHANNEL_ID) == null)
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		Intent intent = new Intent(context, Settings.getMainTabActivity());
		// Started from the application context rather than an activity, which requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 and the same intent each time, so all notifications share one
		// PendingIntent. FLAG_IMMUTABLE is required when targeting Android 12 and later.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setContentTitle(context.getText(R.string.app_name))
				.setContentText(mText)
				.setSmallIcon(Settings.notificationSmallIcon)
				.setPriority(mPriority)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (mSubText != null)
			builder.setSubText(mSubText);

		manager.notify(mTag, ID, builder.build());
	}
}
