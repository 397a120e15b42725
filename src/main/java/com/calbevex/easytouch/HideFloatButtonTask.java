package com.calbevex.easytouch;

/**
 * Hides the floating button (8 is View.GONE) when it exists.
 */
final class HideFloatButtonTask implements Runnable {
    final EasyTouchService service;

	HideFloatButtonTask(EasyTouchService service) {
		this.service = service;
	}

	public final void run() {
		if(service.floatButton != null)
			service.floatButton.setVisibility(8);
	}
}
