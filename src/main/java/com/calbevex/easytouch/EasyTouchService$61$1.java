package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.util.SettingsLauncher;

/**
 * Runs on the service handler with the outcomes of the two root commands.
 */
final class EasyTouchService$61$1 implements Runnable {
    final EasyTouchService$61 owner;
    final int result;
    final int shellResult;

	EasyTouchService$61$1(EasyTouchService$61 task, int i, int j) {
		owner = task;
		result = i;
		shellResult = j;

	}

	@Override
	public final void run() {
		// Both the setting write and the broadcast must return 1; only then does the view's
		// selected state follow the request.
		if(result == 1 && shellResult == 1){
			owner.view.setSelected(owner.enable);
		}else
		{
			// On failure, warns about root permission, opens airplane settings for a manual
			// change, and animates the overlay.
			EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.toast_error_root_grant_permission);
			SettingsLauncher.openAirplaneSettings(owner.service.getApplicationContext());
			owner.service.animateOverlay(true);
		}
	}
}
