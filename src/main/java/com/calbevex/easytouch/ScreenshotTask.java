/*
 * Runnable that starts BlankActivity from the service's application context, passing true.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.BlankActivity;

final class ScreenshotTask implements Runnable {
    final EasyTouchService service;

	ScreenshotTask(EasyTouchService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		BlankActivity.start(service.getApplicationContext(), true);
	}

}
