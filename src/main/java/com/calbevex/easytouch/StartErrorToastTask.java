/*
 * Shows the generic cannot-start-activity toast from the service's application context.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;

final class StartErrorToastTask implements Runnable {
    final EasyTouchService service;

	StartErrorToastTask(EasyTouchService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		EasyTouchService.showToast(service.getApplicationContext(), R.string.error_starting_activity_unknow);
	}
}
