package com.allerex.quicktouch.abroad.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.NotificationCompat;

import com.allerex.quicktouch.abroad.util.ImageLoader;

/**
 * Waits for the push notification's large icon, then posts the notification: with the icon when
 * it loaded, without it when it did not.
 */
public class StateImageCallback implements ImageLoader.Callback {
	private final PushNotificationState state;
	private final Context context;
	private final NotificationCompat.Builder builder;

	public StateImageCallback(PushNotificationState state, Context context, NotificationCompat.Builder builder) {
		this.state = state;
		this.context = context.getApplicationContext();
		this.builder = builder;
	}

	@Override
	public void onLoaded(String url, Bitmap bitmap) {
		state.show(context, builder, bitmap);
	}
}
