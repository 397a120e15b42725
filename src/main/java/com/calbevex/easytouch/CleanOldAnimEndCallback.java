/*
 * When the old-style clean animation finishes, asks the service to show the cleaning result.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimOldView;

final class CleanOldAnimEndCallback
	implements CleanMasterAnimOldView.AnimationCallback
{

	CleanOldAnimEndCallback(EasyTouchService service)
	{
		this.service = service;
	}

	@Override
	public final void onAnimationFinished()
	{
		service.showCleanResult();
	}

	final EasyTouchService service;
}
