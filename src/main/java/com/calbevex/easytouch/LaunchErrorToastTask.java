/*
 * Shows the generic cannot-start-activity toast using the service held by the owning
 * LaunchAppTask.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.R;

final class LaunchErrorToastTask implements Runnable {
    final LaunchAppTask owner;
    
	LaunchErrorToastTask(LaunchAppTask task) {
		this.owner = task;

	}

	public final void run() {
		EasyTouchService.showToast(owner.service.getApplicationContext(), R.string.error_starting_activity_unknow);
	}
}
