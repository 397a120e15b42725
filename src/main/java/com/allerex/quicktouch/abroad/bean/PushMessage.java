package com.allerex.quicktouch.abroad.bean;

/**
 * One received push message, as GcmIntentService reads it from the GCM extras before handing it to
 * PushNotificationState. action is "go_app", "go_activity", "go_url" or "go_custom"; activityName,
 * url and customData carry the target of the matching action.
 */
public class PushMessage {
	public String title;
	public String msgId;
	public String content;
	/** URL of the notification's large icon (extra "bar_icon"). */
	public String barIcon;
	public String mascotId;
	public String action;
	public String activityName;
	public String url;
	public String customData;
	/** Name of the app drawable used as the small icon (extra "smallicon"). */
	public String smallIcon;

	public PushMessage() {
	}
}
