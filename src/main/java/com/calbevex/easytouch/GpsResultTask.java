/*
 * Runs on the handler with the root GPS command result. A result of 1 sets the view's selected
 * state to match the request; any other value shows a root-permission toast, opens location
 * settings and animates the overlay.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.util.SettingsLauncher;

final class GpsResultTask implements Runnable {
    final GpsTask owner;
    final int result;

	GpsResultTask(GpsTask task, int result) {
		owner = task;
		this.result = result;
		
	}

	public final void run() {
		if(result == 1)
			owner.view.setSelected(owner.enable);
		else{
			EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.toast_error_root_grant_permission);
			SettingsLauncher.openLocationSettings(owner.service.getApplicationContext());
			owner.service.animateOverlay(true);
		}
	}
}
