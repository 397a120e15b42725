package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.BlankActivity;

/**
 * Starts BlankActivity with the flag set to true.
 */
final class EasyTouchService$54 implements Runnable {
    final EasyTouchService service;

	EasyTouchService$54(EasyTouchService easytouchservice) {
		this.service = easytouchservice;
	}

	@Override
	public final void run() {
		BlankActivity.start(service.getApplicationContext(), true);
	}

}
