package com.calbevex.easytouch;

import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;

import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.lang.reflect.Method;

/**
 * Runs on its own thread, releasing memory and then asking the package manager to free storage.
 */
final class EasyTouchService$45 extends Thread
{

	EasyTouchService$45(EasyTouchService easytouchservice)
	{
		service = easytouchservice;
	}

	public final void run()
	{
		// Reset first so that readers during the release see 0 and not the previous run's count.
		service.cleanedBytes = 0L;
		long cleanedBytes = QuickSettings.killBackgroundProcesses(service.getApplicationContext());
		service.cleanedBytes = cleanedBytes;

		PackageManager packagemanager = service.getApplicationContext().getPackageManager();

		try{
			// Hidden method found by name; any lookup or invoke failure is logged, and the memory
			// count stored above is kept.
			Method method = PackageManager.class.getDeclaredMethod("freeStorageAndNotify", new Class[] {
				Long.TYPE, IPackageDataObserver.class
			});
			method.setAccessible(true);
			EasyTouchService$45$1 mStatsObserver = new EasyTouchService$45$1(this);
			method.invoke(packagemanager, new Object[] {
				Long.valueOf(10240000000L), mStatsObserver
			});
		}catch(Exception e){
			e.printStackTrace();
			ErrorLogger.log(EasyTouchService.TAG, e);
		}
		return;
	}

	final EasyTouchService service;
}
