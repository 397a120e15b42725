/*
 * Binder callback for the storage-free request. On completion it posts the success flag to the
 * service handler as a FreeStorageResultTask; the package name is not passed on.
 */
package com.calbevex.easytouch;

import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

final class FreeStorageObserver extends IPackageDataObserver.Stub
{

	FreeStorageObserver(CleanMemoryThread task)
	{
		owner = task;
	}

	@Override
	public final void onRemoveCompleted(String packageName, boolean succeeded)
		throws RemoteException
	{
		owner.service.handler.post(new FreeStorageResultTask(this, succeeded));
	}

	final CleanMemoryThread owner;
}
