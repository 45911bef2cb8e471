/*
 * Runnable that PushNotification.show posts to the main looper. It builds the notification from
 * the stored context and posts it through NotificationManager, so both steps happen on the main
 * thread.
 */
package com.pelverix.android;

import android.app.NotificationManager;
import android.content.Context;

final class NotificationPoster implements Runnable {

	final PushNotification notification;
	
	NotificationPoster(PushNotification notification) {
		this.notification = notification;
	}
	
	@Override
	public void run() {
		PushNotification.buildNotification(notification, notification.context);
		// Nothing to post when the notification could not be built.
		if (notification.builder == null) {
			return;
		}
		NotificationManager notificationManager =  (NotificationManager)notification.context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The random id lies between 0 and Integer.MAX_VALUE - 1, so a new notification normally
		// does not replace an earlier one.
		notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), notification.builder.getNotification());
	}

}
