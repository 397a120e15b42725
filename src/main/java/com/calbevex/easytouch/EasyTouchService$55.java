package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.BlankActivity;

/**
 * Starts BlankActivity with the flag set to true.
 */
final class EasyTouchService$55 implements Runnable {
    final EasyTouchService service;

	EasyTouchService$55(EasyTouchService easytouchservice) {
		this.service = easytouchservice;
	}

	@Override
	public final void run() {
		BlankActivity.start(service.getApplicationContext(), true);
	}

}
