/*
 * Shows the security-exception toast using the service held by the owning LaunchAppTask.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;

final class LaunchSecurityErrorToastTask implements Runnable {
    final LaunchAppTask owner;

	LaunchSecurityErrorToastTask(LaunchAppTask task) {
		this.owner = task;
	}

	public final void run() {
		EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.error_security_exception);
	}
}
