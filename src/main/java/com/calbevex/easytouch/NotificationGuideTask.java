/*
 * Opens the notification guide dialog using the service's application context when run.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;

final class NotificationGuideTask implements Runnable {
    final EasyTouchService service;

	NotificationGuideTask(EasyTouchService service) {
		this.service = service;
	}

	public final void run() {
		NotificationGuideDialog.showGuide(service.getApplicationContext());
	}

}
