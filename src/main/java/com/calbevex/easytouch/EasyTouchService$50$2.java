package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;

/**
 * Shows the unknown-error toast when the fallback launch fails otherwise.
 */
final class EasyTouchService$50$2 implements Runnable {
    final EasyTouchService$50 owner;
    
	EasyTouchService$50$2(EasyTouchService$50 task) {
		this.owner = task;

	}

	public final void run() {
		EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.error_starting_activity_unknow);
	}
}
