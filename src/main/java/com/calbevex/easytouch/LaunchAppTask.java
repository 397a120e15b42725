/*
 * Starts the app an ItemConfig points to. If the item is this app, it opens MainSplashActivity and
 * records a common_click analytics event. Otherwise it uses the package's launch intent and, on
 * failure, retries with a MAIN/LAUNCHER intent limited to that package. If the retry fails, it
 * posts an error toast task to the handler.
 */
package com.calbevex.easytouch;

import android.content.ComponentName;
import android.content.Intent;

import com.analytics.agent.Analytics;
import com.allerex.quicktouch.abroad.bean.ItemConfig;
import com.calbevex.easytouch.ui350.MainSplashActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.util.HashMap;

final class LaunchAppTask implements Runnable {

	final ItemConfig item;
    final EasyTouchService service;

	LaunchAppTask(EasyTouchService service, ItemConfig item) {
		this.service = service;
		this.item = item;
	}

	public final void run() {
		// The item's package is compared with this app's own package, so selecting this app opens
		// the splash activity directly.
		if(item.packageName.equals(service.getPackageName())) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(service.getApplicationContext(), MainSplashActivity.class));
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK is required because the activity is started from a service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			service.startActivity(intent);
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("type", "mainmenu");
			Analytics.onEventWithParams(service.getApplicationContext(), "common_click", map);
		} else {
			try {
				// getLaunchIntentForPackage returns null when the package has no launcher entry.
				// The NullPointerException from addFlags then lands in the catch and triggers the
				// fallback.
				Intent intent = service.getPackageManager().getLaunchIntentForPackage(item.packageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				service.startActivity(intent);

			} catch(Exception e) {
				e.printStackTrace();
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setPackage(item.packageName);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					service.startActivity(intent);
				} catch (SecurityException e1) {
					e1.printStackTrace();
					service.handler.post(new LaunchSecurityErrorToastTask(this));
					ErrorLogger.log(EasyTouchService.TAG, e1);
				} catch (Exception e1) {
					e1.printStackTrace();
					service.handler.post(new LaunchErrorToastTask(this));
					ErrorLogger.log(EasyTouchService.TAG, e1);
				}

				// The first launch failure is logged after the fallback attempt, whether or not
				// the fallback worked.
				ErrorLogger.log(EasyTouchService.TAG, e);
			}
		}
	}
}
