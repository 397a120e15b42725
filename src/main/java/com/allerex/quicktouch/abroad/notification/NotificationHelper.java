/*
 * Holds a notification id, the system NotificationManager and a v7 NotificationCompat builder made
 * for the given context. startTime records the uptime in milliseconds, as an int, when the helper
 * is built.
 */
package com.allerex.quicktouch.abroad.notification;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;

@SuppressLint("NewApi")
public class NotificationHelper {
	private Context context;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder builder;
	private int notificationId;
	private static final String TAG = NotificationHelper.class.getSimpleName();
	int startTime = (int) SystemClock.uptimeMillis();
	
	public NotificationHelper(Context context,int notificationId){
		this.notificationId = notificationId;
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(this.context);
	}

	/**
	 * Static, so it works on any builder passed in. The picture becomes the expanded image, and
	 * bitmap replaces the large icon while the notification is expanded.
	 */
	public static void setBigPictureStyle(NotificationCompat.Builder builder,Bitmap bitmap, Bitmap picture) {
		android.support.v4.app.NotificationCompat.BigPictureStyle bigPictureStyle = new android.support.v4.app.NotificationCompat.BigPictureStyle();
		bigPictureStyle.bigPicture(picture);
		bigPictureStyle.bigLargeIcon(bitmap);
		builder.setStyle(bigPictureStyle);
	}
	
}
