package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;

/**
 * Shows the notification guide dialog using the application context.
 */
final class EasyTouchService$46 implements Runnable {
    final EasyTouchService service;

	EasyTouchService$46(EasyTouchService easytouchservice) {
		this.service = easytouchservice;
	}

	public final void run() {
		NotificationGuideDialog.showGuide(service.getApplicationContext());
	}

}
