package com.calbevex.easytouch;

import android.view.View;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimNewView;

/**
 * When the new-style clean animation finishes, shows the cleaning result and then re-enables the
 * view given at construction.
 */
final class CleanNewAnimEndCallback
	implements CleanMasterAnimNewView.AnimationCallback
{

	CleanNewAnimEndCallback(EasyTouchService service, View view)
	{
		this.service = service;
		this.view = view;
	}

	@Override
	public final void onAnimationFinished()
	{
		service.showCleanResult();
		view.setEnabled(true);
	}

	final EasyTouchService service;
	final View view;
}
