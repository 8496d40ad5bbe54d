/*
 * Posts a high-importance notification with the given title, text and ticker. On Android 8 and
 * later it goes through its own channel. Each call takes the next id from a counter shared by all
 * instances, so notices stack instead of replacing one another.
 */
package com.dalverix.kob.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows a notice in the phone's notification bar.
 */
public class Notifier {
	private static final String CHANNEL_ID = "kob_notice";
	/**
	 * Starts at 2000 and grows by one for each notice, for the life of the process.
	 */
	private static int noticeId = 2000;
	private Context context;

	public Notifier(Context context) {
		this.context = context;
	}

	public void notify(String title, String content, String ticker) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "KOB开门", NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// setAutoCancel removes the notice from the bar once it is tapped.
		builder.setSmallIcon(R.drawable.icon_kob_smart_small)
				.setContentTitle(title)
				.setContentText(content)
				.setTicker(ticker)
				.setAutoCancel(true);
		manager.notify(noticeId++, builder.build());
	}
}
