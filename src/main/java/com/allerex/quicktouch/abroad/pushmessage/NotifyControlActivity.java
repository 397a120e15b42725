/*
 * Runs as an activity with no content that a tapped push notification starts. It reads the action
 * and msgid extras, reports the click on a background thread when the network is up, then opens
 * the target the action names. The target can be an activity of this package named by class, the
 * splash screen, a store page, the theme shop or theme preview, or a web URL. Whatever the action,
 * it then sends a broadcast and finishes.
 */
package com.allerex.quicktouch.abroad.pushmessage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.analytics.agent.Analytics;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.calbevex.easytouch.ui350.MainSplashActivity;
import com.calbevex.easytouch.ui350.ThemePreviewActivity;
import com.calbevex.easytouch.ui350.ThemeShopActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

public class NotifyControlActivity extends Activity {
	
	/**
	 * This class is the jumping activity of push_notification
	 * it should show no content
	 * it reports the click in onCreate() before jumping to the target.
	 * 
	 */
	
	private String messageId;
	private static final String TAG = NotifyControlActivity.class.getSimpleName();
	/**
	 * Builds an explicit ACTION_MAIN intent for a class in this app's own package, given its fully
	 * qualified class name.
	 */
	private static Intent createComponentIntent(final Context context, String className) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(
			    new ComponentName(context.getPackageName(), className));
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this activity and its target come up over the lock screen, so a tap on a
		// lock-screen notification goes straight through.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		Intent startIntent = getIntent();
		Bundle bundle = startIntent.getExtras();
		String action = bundle != null ? bundle.getString("action") : null;
		if (bundle != null) {
			// The report thread below uses messageId, so it is read first. A missing bundle leaves
			// it null.
			messageId = bundle.getString("msgid"); 
		}
		/**
		 * Check the network status
		 */
		if (NetworkUtils.isNetworkAvailable(this)) {
			new Thread() {
				@Override
				public final void run() {
					try {
						DownloadUtils.init();
						DownloadUtils.reportMessage(getApplicationContext(),messageId, "click");
					} catch (Exception e) {
						Analytics.report(getApplicationContext(), e);
						e.printStackTrace();
						ErrorLogger.log(TAG, e);
					}
				}
			}.start();
		}
		
		// Actions must match the full strings GcmIntentService puts in the bundle. An unknown or
		// missing action opens nothing but still reaches the broadcast and finish below.
		if ("com.calbevex.easytouch.intent.notify.go_activity".equals(action)) {
			String activityname = bundle != null ? bundle.getString("activityname") : "";
			startActivity(createComponentIntent(this, activityname));
		} else if ("com.calbevex.easytouch.intent.notify.go_app".equals(action)) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(getApplicationContext(), MainSplashActivity.class));
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if ("com.calbevex.easytouch.intent.notify.go_custom_market".equals(action)) {
			String packagename = bundle != null ? bundle.getString("packagename") : "";
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packagename));
			// Starting the store or URL view is guarded because it throws when no app handles the
			// market or URL scheme. The error is logged and the activity still finishes.
			try {
				startActivity(intent);
			} catch (Exception e) {
				ErrorLogger.log(TAG, e);
			}
		} else if ("com.calbevex.easytouch.intent.notify.go_custom_pushtheme".equals(action)) {
			String themename = bundle != null ? bundle.getString("themename") : "";
			Intent intent = createComponentIntent(this,ThemeShopActivity.class.getName());
			intent.putExtra("pushtheme_flag", true);
			intent.putExtra("pushtheme_name", themename);
			intent.putExtra("messageid", messageId);
			// Clears the notify flag that GcmIntentService set when it built this theme
			// notification, but only when the network is up.
			if (NetworkUtils.isNetworkAvailable(this)) {
				DownloadUtils.init();
				DownloadUtils.setNotifyFlag(getApplicationContext(),false);
			}
			startActivity(intent);
		} else if ("com.calbevex.easytouch.intent.notify.go_custom_pushthemedetail".equals(action)) {
			Intent intent = createComponentIntent(this,ThemePreviewActivity.class.getName());
			if (bundle != null) {
				// The whole bundle, with themeBean, pushTheme_flag, messageid and pushTheme, is
				// passed to the preview screen.
				intent.putExtras(bundle);
			}
			if (NetworkUtils.isNetworkAvailable(this)) {
				DownloadUtils.init();
				DownloadUtils.setNotifyFlag(getApplicationContext(),false);
			} 
			startActivity(intent);
		} else if ("com.calbevex.easytouch.intent.notify.go_url".equals(action)) {	
			String url = bundle != null ? bundle.getString("url") : "";
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (Exception e) {
				ErrorLogger.log(TAG, e);
			}
		}
		// This is the same broadcast as the notification's delete intent, so a tap and a dismissal
		// both send it. finish then closes this activity without showing anything.
		Intent intent = new Intent(getPackageName() + ".action_notifyappstart");
		intent.putExtra("pkgName", getPackageName());
		sendBroadcast(intent);
		finish();
	}
}
