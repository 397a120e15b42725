/*
 * Runnable that sets the service's floating button to GONE and skips the call while the service
 * holds no button.
 */
package com.calbevex.easytouch;

import android.view.View;

/**
 * Hides the floating button when it exists.
 */
final class HideFloatButtonTask implements Runnable {
    final EasyTouchService service;

	HideFloatButtonTask(EasyTouchService service) {
		this.service = service;
	}

	public final void run() {
		if(service.floatButton != null)
			service.floatButton.setVisibility(View.GONE);
	}
}
