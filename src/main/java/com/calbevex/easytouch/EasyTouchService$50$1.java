package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;

/**
 * Shows the security-exception toast when the fallback launch is refused.
 */
final class EasyTouchService$50$1 implements Runnable {
    final EasyTouchService$50 owner;

	EasyTouchService$50$1(EasyTouchService$50 task) {
		this.owner = task;
	}

	public final void run() {
		EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.error_security_exception);
	}
}
