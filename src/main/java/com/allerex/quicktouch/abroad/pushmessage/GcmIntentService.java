/*
 * Receives cloud messages delivered as intents, turns a data message's extras into a PushMessage,
 * and copies that message into the shared PushNotificationState singleton from which a
 * notification is built. onHandleIntent turns the open_ac code into a short action name.
 * sendMsgToPushState then fills the singleton, starts a StateUpdateThread when the network is up,
 * and picks a click target by action. Each click target is a PendingIntent to
 * NotifyControlActivity that carries an action string and the message id. Send-error and
 * deleted-message types instead get a plain notification that opens ThemeShopActivity.
 */
package com.allerex.quicktouch.abroad.pushmessage;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.allerex.quicktouch.abroad.bean.MascotPusher;
import com.allerex.quicktouch.abroad.bean.PushMessage;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.allerex.quicktouch.abroad.util.ImageLoader;
import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.allerex.quicktouch.abroad.settings.PushNotificationState;
import com.allerex.quicktouch.abroad.settings.StateImageCallback;
import com.allerex.quicktouch.abroad.settings.StateUpdateThread;
import com.calbevex.easytouch.ui350.ThemeShopActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Posts a notification with a fixed title under id 1, so a later send-error or deleted report
	 * replaces the earlier one instead of stacking.
	 */
	private void showNotification(String msg) {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, ThemeShopActivity.class);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.ic_delete).setContentTitle("GCM Notification").setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);
		notificationBuilder.setContentIntent(mPendingIntent);
		notificationManager.notify(1, notificationBuilder.build());

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			if (!extras.isEmpty()) {
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					showNotification("Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					showNotification("Deleted messages on server: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					String content = extras.getString("content"); 
					String msgId = extras.getString("msgid");
					String title = extras.getString("title");
					String openAc = extras.getString("open_ac");
					String acTarget = extras.getString("ac_target");
					String smallIcon = extras.getString("smallicon");
					String bar_icon = extras.getString("bar_icon");
					// valid_time should hold a JSON object whose "r" field is the mascot id. With
					// the key missing, the default "0" is not a JSON object, so the constructor
					// throws and mascotId falls back to "0". A JSON object that lacks "r" falls
					// back the same way.
					String valid_time_temp = extras.getString("valid_time", "0");
					String mascotId;
					try {
						JSONObject validTime = new JSONObject(valid_time_temp);
						mascotId = validTime.getString("r");
					} catch (JSONException e1) {
						e1.printStackTrace();
						mascotId = "0";
					}
					PushMessage msg = new PushMessage();
					msg.title = title;
					msg.msgId = msgId;
					msg.content = content;
					msg.barIcon = bar_icon;
					msg.mascotId = mascotId;
					
						// open_ac 1 gives go_app. 2 gives go_activity, with ac_target as the
						// activity class name. 3 gives go_url, with ac_target as the URL. 4 gives
						// go_custom, with ac_target as JSON custom data. Any other value leaves
						// action null.
						if ("1".equals(openAc)) {
						msg.action = "go_app";
					} else if ("2".equals(openAc)) {
						msg.action = "go_activity";
						msg.activityName = acTarget;
					} else if ("3".equals(openAc)) {
						msg.action = "go_url";
						msg.url = acTarget;
					} else if ("4".equals(openAc)) {
						msg.action = "go_custom";
						msg.customData = acTarget;
						// For custom messages the message id is stored as the last one seen, and
						// is written only when it differs from the stored value.
						if (null != msgId) {
							DownloadUtils.init();
							if (!msgId.equals(DownloadUtils.getLastMessageId())) {
								DownloadUtils.saveLastMessageId(msgId);
							}
						}
					}
					msg.smallIcon = smallIcon;
					sendMsgToPushState(msg);
				}
			}
			// Runs for every non-null intent, whatever its type and even when its extras are
			// empty.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	private void sendMsgToPushState(PushMessage message) {
		// The state is one shared instance, so every field is overwritten here and the per-action
		// fields are reset to null. Without this, values from the previous message would carry
		// over into this one.
		PushNotificationState notificationSate = PushNotificationState.getInstance();
		Context context = this;
		try {
			notificationSate.action = message.action;
			notificationSate.msgId = message.msgId;
			notificationSate.title = message.title;
			notificationSate.content = message.content;
			notificationSate.customData = null;
			notificationSate.marketPackage = null;
			notificationSate.pushThemeName = null;
			notificationSate.activityName = message.activityName;
			notificationSate.themeId = null;
			notificationSate.url = message.url;
			// Casting the millisecond clock keeps its low 32 bits. Messages handled in different
			// milliseconds get different request codes, so their FLAG_UPDATE_CURRENT
			// PendingIntents stay separate instead of one replacing another's extras.
			notificationSate.requestCode = (int) System.currentTimeMillis();
			notificationSate.iconName = message.smallIcon;
			notificationSate.contentIntent = null;
			// Dismissing the notification broadcasts <package>.action_notifyappstart with the
			// package name, the same broadcast NotifyControlActivity sends after a tap.
			notificationSate.deleteIntent = PendingIntent.getBroadcast(context, notificationSate.requestCode,
					new Intent(context.getPackageName() + ".action_notifyappstart")
							.putExtra("pkgName", context.getPackageName()),
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationSate.largeIconUrl = message.barIcon;
		} catch (Exception e1) {
			ErrorLogger.log(PushNotificationState.TAG, e1);
			e1.printStackTrace();
		}
		// The thread is given the same state object that the rest of this method keeps changing.
		if(NetworkUtils.isNetworkAvailable(context)) {
			new StateUpdateThread(notificationSate, context).start();
		}
		// An open action outside 1-4 names nothing to open.
		if (notificationSate.action == null) {
			return;
		}
		// The stored action is a short name such as go_custom, so each branch tests whether the
		// full intent action string ends with it.
		if ("com.calbevex.easytouch.intent.notify.go_custom".endsWith(notificationSate.action)) {
			notificationSate.customData = message.customData;
			String errorLogKey = PushNotificationState.TAG; 
			String marketPackage = "";
			String pushThemeName = ""; 
			PushTheme pushTheme = null; 
			// customData is tried three ways. A "market" key gives a store package; failing that,
			// a "pushtheme" key gives a theme name; failing that, the raw text goes to
			// PushNotificationState.parseTheme. getString throws when its key is missing, which
			// moves on to the next try, and each failure is logged.
			try {
				JSONObject json = new JSONObject(notificationSate.customData);
				notificationSate.marketPackage = json.getString("market");
			} catch (JSONException e) {
				e.printStackTrace();
				try {
					JSONObject json = new JSONObject(notificationSate.customData);
					notificationSate.pushThemeName = json.getString("pushtheme");
					 
				} catch (JSONException jsonException) {
					jsonException.printStackTrace();
					pushTheme = PushNotificationState.parseTheme(notificationSate.customData);
					ErrorLogger.log(errorLogKey, jsonException);
				}
				ErrorLogger.log(errorLogKey, e);
			}
			// A click target is built only when one try gave something: a non-empty market
			// package, a non-empty theme name, or a parsed theme. For example, {"market":"x"}
			// leads to the go_custom_market action. {"pushtheme":""} gives an empty name, so no
			// click intent is made and no notification is posted.
			if ((notificationSate.marketPackage != null && !notificationSate.marketPackage.equals(marketPackage)) ||
					(notificationSate.pushThemeName != null && !notificationSate.pushThemeName.equals(pushThemeName)) 
					|| pushTheme != null ) {
				Intent intent = new Intent(context, NotifyControlActivity.class);
				Bundle bundle = new Bundle();
				if (notificationSate.marketPackage != null) {
					bundle.putString("packagename", notificationSate.marketPackage);
					bundle.putString("action", "com.calbevex.easytouch.intent.notify.go_custom_market");
				} else if (notificationSate.pushThemeName != null) {
					// Sets the notify flag that NotifyControlActivity clears when a theme
					// notification is tapped.
					DownloadUtils.init();
					DownloadUtils.setNotifyFlag(context,true);
					bundle.putString("themename", notificationSate.pushThemeName);
					bundle.putString("action", "com.calbevex.easytouch.intent.notify.go_custom_pushtheme");
				} else if (pushTheme != null) {
					DownloadUtils.init();
					DownloadUtils.setNotifyFlag(context,true);
					// The parsed theme goes into the bundle whole, because NotifyControlActivity
					// hands this bundle unchanged to the preview screen.
					notificationSate.themeId = pushTheme.themeId;
					bundle.putSerializable("themeBean", pushTheme);
					bundle.putBoolean("pushTheme_flag", true);
					bundle.putString("messageid", notificationSate.msgId);
					bundle.putString("pushTheme", pushTheme.themeName);
					bundle.putString("action", "com.calbevex.easytouch.intent.notify.go_custom_pushthemedetail");
				}
				bundle.putString("msgid", notificationSate.msgId);
				intent.putExtras(bundle);
				notificationSate.contentIntent = PendingIntent.getActivity(context,
						notificationSate.requestCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} else if ("com.calbevex.easytouch.intent.notify.go_activity".endsWith(notificationSate.action)) {
			// An empty or missing activity name leaves contentIntent null, so no notification is
			// posted. The go_url branch treats an empty URL the same way.
			if (notificationSate.activityName != null && !notificationSate.activityName.equals("")) {
				Intent intent = new Intent(context, NotifyControlActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("activityname", notificationSate.activityName);
				bundle.putString("msgid", notificationSate.msgId);
				bundle.putString("action", "com.calbevex.easytouch.intent.notify.go_activity");
				intent.putExtras(bundle);
				notificationSate.contentIntent = PendingIntent.getActivity(context, notificationSate.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} else if ("com.calbevex.easytouch.intent.notify.go_url".endsWith(notificationSate.action)) {
			if (notificationSate.url != null && !notificationSate.url.equals("")) {
				Intent intent = new Intent(context, NotifyControlActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("msgid", notificationSate.msgId);
				bundle.putString("url", notificationSate.url);
				bundle.putString("action", "com.calbevex.easytouch.intent.notify.go_url");
				intent.putExtras(bundle);
				notificationSate.contentIntent = PendingIntent.getActivity(context, notificationSate.requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} else if ("com.calbevex.easytouch.intent.notify.go_mascot".endsWith(notificationSate.action)) {
			// Passes the custom data and the mascot id taken from valid_time to MascotPusher. This
			// branch sets no click intent, so nothing is posted below.
			notificationSate.customData = message.customData;
			String id = message.mascotId;
			MascotPusher p = new MascotPusher();
			p.push(context, notificationSate.customData, id);
		} else if ("com.calbevex.easytouch.intent.notify.go_app".endsWith(notificationSate.action)) {
			Intent intent = new Intent(context, NotifyControlActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("msgid", notificationSate.msgId);
			bundle.putString("action", "com.calbevex.easytouch.intent.notify.go_app");
			intent.putExtras(bundle);
			notificationSate.contentIntent = PendingIntent.getActivity(context,
					notificationSate.requestCode, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// contentIntent was reset to null earlier, so a notification appears only when a branch
		// above built a click target.
		if (null != notificationSate.contentIntent) {
			android.support.v7.app.NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(context);
			builder.setContentTitle(notificationSate.title);
			builder.setContentText(notificationSate.content);
			builder.setContentIntent(notificationSate.contentIntent);
			builder.setWhen(System.currentTimeMillis());
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
			if (notificationSate.deleteIntent != null) {
				builder.setDeleteIntent(notificationSate.deleteIntent);
			}
			// The small icon is looked up by the drawable name from the smallicon extra, with a
			// drawable named ic_notification as the fallback. getIdentifier returns 0 when no
			// drawable has that name.
			if (null != notificationSate.iconName && !notificationSate.iconName.equals("")) {
				builder.setSmallIcon(context.getResources().getIdentifier(notificationSate.iconName, "drawable", context.getPackageName()));	
			} else {
				builder.setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()));
			}
			builder.setAutoCancel(true);
			// With a large-icon URL, StateImageCallback shows the notification once ImageLoader
			// finishes. Otherwise it is shown at once with no large icon.
			if (null != notificationSate.largeIconUrl && !notificationSate.largeIconUrl.trim().equals("")) {
				ImageLoader loader = ImageLoader.getInstance(context);
				loader.load(notificationSate.largeIconUrl, new StateImageCallback(notificationSate, context, builder));
			} else {
				notificationSate.show(context, builder, null);
			}
		}
	}

}
