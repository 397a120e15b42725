package com.calbevex.easytouch;

import android.view.View;

import com.allerex.quicktouch.abroad.settings.DeviceHelper;

/**
 * Adds or removes gps in the allowed location providers through one root command, then posts the
 * outcome.
 */
final class EasyTouchService$62 implements Runnable {
    final EasyTouchService service;
	final boolean enable;
	final View view;

	EasyTouchService$62(EasyTouchService easytouchservice, boolean flag, View view) {
		service = easytouchservice;
		enable = flag;
		this.view = view;
	}

	public final void run() {
		int result;
		if(enable)
		{
			DeviceHelper.getInstance();
			result = DeviceHelper.runRootCommand("settings put secure location_providers_allowed +gps");
		} else
		{
			DeviceHelper.getInstance();
			result = DeviceHelper.runRootCommand("settings put secure location_providers_allowed -gps");
		}
		// View updates are posted through service.handler rather than done on this thread.
		service.handler.post(new EasyTouchService$62$1(this, result));
	}

}
