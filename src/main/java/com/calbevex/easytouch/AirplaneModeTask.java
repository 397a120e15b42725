/*
 * Switches airplane mode on or off through two root shell commands: a global setting write, then a
 * broadcast. Both exit results go to AirplaneModeResultTask, which is posted on the service
 * handler so it can update the view on that thread.
 */
package com.calbevex.easytouch;

import android.view.View;

import com.allerex.quicktouch.abroad.settings.DeviceHelper;

final class AirplaneModeTask implements Runnable {
    final EasyTouchService service;
	final boolean enable;
	final View view;

	AirplaneModeTask(EasyTouchService service, boolean enable, View view) {
		this.service = service;
		this.enable = enable;
		this.view = view;
	}

	public final void run() {
		// Starting at 0 makes a skipped broadcast count as a failure in the result task.
		int shellResult = 0;
		int result;
		if(enable)
		{
			result = DeviceHelper.runRootCommand("settings put global airplane_mode_on 1 ");
			// The broadcast is sent only after the write returned 1. For example, a write result
			// of 0 leaves shellResult at 0 and sends no broadcast.
			if(result == 1) {
				shellResult = DeviceHelper.runRootCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true");
			}
		} else
		{
			result = DeviceHelper.runRootCommand("settings put global airplane_mode_on 0");
			if(result == 1) {
				shellResult = DeviceHelper.runRootCommand("am broadcast -a android.intent.action.AIRPLANE_MODE --ez state false");
			}
		}
		service.handler.post(new AirplaneModeResultTask(this, result, shellResult));
	}

}
