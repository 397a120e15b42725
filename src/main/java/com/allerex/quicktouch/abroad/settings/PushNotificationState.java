package com.allerex.quicktouch.abroad.settings;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.NotificationCompat;

import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.allerex.quicktouch.abroad.notification.NotificationHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push message being handled: GcmIntentService fills it from each message it receives, builds
 * the notification's intents into it, then posts the notification through {@link #show}.
 */
public class PushNotificationState {
	public static String TAG = PushNotificationState.class.getSimpleName();

	private static PushNotificationState instance;

	/** "go_app", "go_activity", "go_url" or "go_custom". */
	public String action;
	public String msgId;
	public String title;
	public String content;
	/** The "go_custom" target: JSON naming a market package, a push theme, or a whole theme. */
	public String customData;
	public String marketPackage;
	public String pushThemeName;
	public String activityName;
	public String themeId;
	public String url;
	/** Request code of the message's pending intents, and the id of its notification. */
	public int requestCode;
	/** Name of the app drawable used as the small icon. */
	public String iconName;
	public PendingIntent contentIntent;
	public PendingIntent deleteIntent;
	public String largeIconUrl;

	public static synchronized PushNotificationState getInstance() {
		if (instance == null) {
			instance = new PushNotificationState();
		}
		return instance;
	}

	/**
	 * The theme a "go_custom" message opens in the theme preview: its custom data is the theme's
	 * JSON object, as the theme shop lists it. Null when the data is no theme (no "id").
	 */
	public static PushTheme parseTheme(String json) {
		try {
			JSONObject theme = new JSONObject(json);
			return theme.has("id") ? PushTheme.fromJson(theme) : null;
		} catch (JSONException e) {
			ErrorLogger.log(TAG, e);
			return null;
		}
	}

	/** Posts the notification built in builder, with largeIcon as its large icon when there is one. */
	public void show(Context context, NotificationCompat.Builder builder, Bitmap largeIcon) {
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
			NotificationHelper.setBigPictureStyle(builder, largeIcon, largeIcon);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(requestCode, builder.build());
	}
}
