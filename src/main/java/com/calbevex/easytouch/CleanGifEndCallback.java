/*
 * When the GIF clean animation finishes, asks the service to show the cleaning result.
 */
package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimGifView;

final class CleanGifEndCallback
	implements CleanMasterAnimGifView.AnimationCallback
{

	CleanGifEndCallback(EasyTouchService service)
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
