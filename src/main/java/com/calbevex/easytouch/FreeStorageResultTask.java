/*
 * Runnable that FreeStorageObserver posts to carry the storage-free success flag onto the service
 * handler thread.
 */
package com.calbevex.easytouch;

final class FreeStorageResultTask
	implements Runnable
{

	FreeStorageResultTask(FreeStorageObserver observer, boolean succeeded)
	{
		owner = observer;
		this.succeeded = succeeded;
	}

	public final void run()
	{
		new StringBuilder("succeeded=").append(succeeded);
	}

	final FreeStorageObserver owner;
	final boolean succeeded;
}
