package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimGifView;

/**
 * Shows the clean result once the GIF clean animation finishes.
 */
final class EasyTouchService$42
	implements CleanMasterAnimGifView.AnimationCallback
{

	EasyTouchService$42(EasyTouchService easytouchservice)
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
