/*
 * Worker thread that kills background processes and stores the amount returned in the service's
 * cleanedBytes. It then asks PackageManager to free storage by calling freeStorageAndNotify
 * through reflection, with a FreeStorageObserver to receive the completion.
 */
package com.calbevex.easytouch;

import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;

import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.lang.reflect.Method;

final class CleanMemoryThread extends Thread
{

	CleanMemoryThread(EasyTouchService service)
	{
		this.service = service;
	}

	public final void run()
	{
		service.cleanedBytes = 0L;
		service.cleanedBytes = QuickSettings.killBackgroundProcesses(service.getApplicationContext());

		PackageManager packageManager = service.getApplicationContext().getPackageManager();

		try{
			// The method is resolved at run time by name and by its (long, IPackageDataObserver)
			// signature. A lookup or invoke failure is printed and logged, and cleanedBytes keeps
			// the value already stored.
			Method method = PackageManager.class.getDeclaredMethod("freeStorageAndNotify", new Class[] {
				Long.TYPE, IPackageDataObserver.class
			});
			method.setAccessible(true);
			FreeStorageObserver observer = new FreeStorageObserver(this);
			method.invoke(packageManager, new Object[] {
				Long.valueOf(10240000000L), observer
			});
		}catch(Exception e){
			e.printStackTrace();
			ErrorLogger.log(EasyTouchService.TAG, e);
		}
		return;
	}

	final EasyTouchService service;
}
