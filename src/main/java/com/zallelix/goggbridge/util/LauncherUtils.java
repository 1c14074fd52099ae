/*
 * Posts status bar notifications whose tap opens the intent given by the caller. A progress
 * notification is created once, then its returned object is passed back to
 * updateProgressNotification together with the same id to move the bar.
 */
package com.zallelix.goggbridge.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.zallelix.goggbridge.R;

/**
 * Status bar notifications that reopen the app.
 */
public class LauncherUtils {

	/**
	 * Every generateNotification call uses this id, so each new notification replaces the previous
	 * one.
	 */
	public static final int NOTIFICATION_ID = 123323;

	private static PendingIntent getPendingIntent(Context context, Intent intent) {
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching intent reuses the existing
		// PendingIntent with its extras replaced; FLAG_IMMUTABLE stops others from changing it.
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * @param icon drawable id, 0 for the app icon
	 * @param sound a sound URI, null for none
	 */
	public static void generateNotification(Intent intent, Context context, String title, String message, int icon,
			String sound, boolean vibrate, boolean autoCancel) {
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(icon == 0 ? R.drawable.icon : icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(autoCancel)
				.setContentIntent(getPendingIntent(context, intent));
		if (sound != null) {
			builder.setSound(Uri.parse(sound));
		}
		if (vibrate) {
			// setDefaults replaces all default effects, so only vibration is taken from the system
			// defaults.
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, builder.getNotification());
	}

	/**
	 * Shows an ongoing notification with a progress bar at 0 (layout notification_download_progress).
	 */
	public static Notification generateProgressNotification(Intent intent, Context context, int id, String message) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_download_progress);
		views.setImageViewResource(R.id.status_icon, R.drawable.icon);
		views.setTextViewText(R.id.status_text, message);
		// The bar is determinate, with a maximum of 100 and starting at 0, so percents are
		// expected in the range 0 to 100.
		views.setProgressBar(R.id.status_progress, 100, 0, false);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setTicker(message)
				.setOngoing(true)
				.setContent(views)
				.setContentIntent(getPendingIntent(context, intent))
				.getNotification();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
		// This is returned so the caller can keep it for updateProgressNotification.
		return notification;
	}

	public static void updateProgressNotification(Notification notification, Context context, int id, int percent) {
		// This changes the stored content view in place and reposts it under the caller's id,
		// which must be the one used when the notification was created for the existing entry to
		// be updated.
		notification.contentView.setProgressBar(R.id.status_progress, 100, percent, false);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, notification);
	}
}
