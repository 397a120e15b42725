/*
 * Adds gps to or removes it from the secure location_providers_allowed setting through a root
 * command. The single exit code is posted to GpsResultTask on the service handler.
 */
package com.calbevex.easytouch;

import android.view.View;

import com.allerex.quicktouch.abroad.settings.DeviceHelper;

final class GpsTask implements Runnable {
    final EasyTouchService service;
	final boolean enable;
	final View view;

	GpsTask(EasyTouchService service, boolean enable, View view) {
		this.service = service;
		this.enable = enable;
		this.view = view;
	}

	public final void run() {
		int result;
		if(enable)
		{
			// The plus or minus prefix changes only the gps entry instead of replacing the whole
			// provider list.
			result = DeviceHelper.runRootCommand("settings put secure location_providers_allowed +gps");
		} else
		{
			result = DeviceHelper.runRootCommand("settings put secure location_providers_allowed -gps");
		}
		service.handler.post(new GpsResultTask(this, result));
	}

}
