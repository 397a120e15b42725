package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimOldView;

/**
 * Shows the clean result once the old-style animation finishes.
 */
final class EasyTouchService$44
	implements CleanMasterAnimOldView.AnimationCallback
{

	EasyTouchService$44(EasyTouchService easytouchservice)
	{
		service = easytouchservice;
	}

	@Override
	public final void onAnimationFinished()
	{
		service.showCleanResult();
	}

	final EasyTouchService service;
}
