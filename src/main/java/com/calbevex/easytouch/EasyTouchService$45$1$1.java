package com.calbevex.easytouch;

/**
 * Runs on the service handler with the storage-free outcome from the observer.
 */
final class EasyTouchService$45$1$1
	implements Runnable
{

	EasyTouchService$45$1$1(EasyTouchService$45$1 observer, boolean flag)
	{
		owner = observer;
		succeeded = flag;
	}

	public final void run()
	{
		new StringBuilder("succeeded=").append(succeeded);
	}

	final EasyTouchService$45$1 owner;
	final boolean succeeded;
}
