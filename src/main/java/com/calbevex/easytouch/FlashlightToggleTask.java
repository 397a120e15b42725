/*
 * Toggles the torch. It reads the current torch state, then posts a runnable to the service
 * handler that sets the flashlight to the opposite state and reports when the flash is missing.
 */
package com.calbevex.easytouch;

import android.os.Build;
import android.widget.Toast;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.GuideBlankActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

final class FlashlightToggleTask implements Runnable {
    final EasyTouchService service;

	FlashlightToggleTask(EasyTouchService service) {
		this.service = service;
	}

	public final void run() {
		// Settings are fetched here if the service field is still null, because the code below
		// dereferences it.
		if(service.settings == null)
			service.settings = QuickSettings.getInstance();
		// For two specific device models, a guide activity is started first. A failure there is
		// only printed, so the toggle still runs.
		if("OPPO R9tm".equals(Build.MODEL) || "MX4".equals(Build.MODEL)){
	        try {
	            GuideBlankActivity.start(service.getApplicationContext(), -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		// Captured before posting, so the posted task inverts the state as read here. For example,
		// true here turns the torch off.
		final boolean flashOn = service.settings.isTorchOn();
		service.handler.post(new Runnable() {
			public void run() {
				try {
					service.settings.setFlashlight(service.surfaceHolder, service.getApplicationContext(), !flashOn);
					// When the device reports no flash feature, the no-flashlight notice shows even
					// after setFlashlight succeeded.
					if(!QuickSettings.hasCameraFlash(service.getApplicationContext()))
						EasyTouchService.notifyNoFlashlight(service);
				} catch (Exception e) {
					// Any exception from setFlashlight shows the no-flashlight toast and is
					// logged.
					Toast.makeText(service.getApplicationContext(), service.getApplicationContext().getResources().getString(R.string.toast_str_noflashlight), Toast.LENGTH_SHORT).show();
					ErrorLogger.log(EasyTouchService.TAG, e);
				}
			}
		});
	}
}
