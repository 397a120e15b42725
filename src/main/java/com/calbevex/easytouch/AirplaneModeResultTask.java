/*
 * Runs on the service handler to apply the result of the root airplane-mode commands: it marks the
 * button on success, or falls back to the system airplane settings.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.util.SettingsLauncher;

final class AirplaneModeResultTask implements Runnable {
    final AirplaneModeTask owner;
    final int result;
    final int shellResult;

	AirplaneModeResultTask(AirplaneModeTask task, int result, int shellResult) {
		owner = task;
		this.result = result;
		this.shellResult = shellResult;

	}

	@Override
	public final void run() {
		// Both the setting write and the broadcast must return 1. shellResult stays 0 when the
		// write failed, so either failure takes the fallback.
		if(result == 1 && shellResult == 1){
			owner.view.setSelected(owner.enable);
		}else
		{
			EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.toast_error_root_grant_permission);
			SettingsLauncher.openAirplaneSettings(owner.service.getApplicationContext());
			owner.service.animateOverlay(true);
		}
	}
}
