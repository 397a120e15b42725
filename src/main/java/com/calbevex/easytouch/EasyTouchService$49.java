package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;

/**
 * Shows the unknown-error toast for a failed activity start.
 */
final class EasyTouchService$49 implements Runnable {
    final EasyTouchService service;

	EasyTouchService$49(EasyTouchService easytouchservice) {
		this.service = easytouchservice;
	}

	@Override
	public final void run() {
		EasyTouchService.showToast(service.getApplicationContext(), R.string.error_starting_activity_unknow);
	}
}
