package com.calbevex.easytouch;

/**
 * Hides the floating button (8 is View.GONE) when it exists.
 */
final class EasyTouchService$48 implements Runnable {
    final EasyTouchService service;

	EasyTouchService$48(EasyTouchService easytouchservice) {
		this.service = easytouchservice;
	}

	public final void run() {
		if(service.floatButton != null)
			service.floatButton.setVisibility(8);
	}
}
