package com.calbevex.easytouch;

import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;

/**
 * Storage-free observer; forwards the result to the service handler instead of running on the
 * calling thread.
 */
final class EasyTouchService$45$1 extends IPackageDataObserver.Stub
{

	EasyTouchService$45$1(EasyTouchService$45 task)
	{
		owner = task;
	}

	@Override
	public final void onRemoveCompleted(String packageName, boolean succeeded)
		throws RemoteException
	{
		owner.service.handler.post(new EasyTouchService$45$1$1(this, succeeded));
	}

	final EasyTouchService$45 owner;
}
