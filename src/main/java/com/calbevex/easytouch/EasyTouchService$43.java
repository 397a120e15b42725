package com.calbevex.easytouch;

import android.view.View;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimNewView;

/**
 * Shows the clean result once the new-style animation finishes, then re-enables the passed view.
 */
final class EasyTouchService$43
	implements CleanMasterAnimNewView.AnimationCallback
{

	EasyTouchService$43(EasyTouchService easytouchservice, View view)
	{
		service = easytouchservice;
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
