/*
 * When the old-style clean animation finishes in search mode, shows the second clean result. It
 * then sets the search background layout to visible or gone according to the constructor flag.
 */
package com.calbevex.easytouch;

import android.view.View;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimOldView;

final class SearchCleanOldAnimEndCallback
	implements CleanMasterAnimOldView.AnimationCallback
{
	SearchCleanOldAnimEndCallback(EasyTouchService service, boolean visible)
	{
		this.service = service;
		this.visible = visible;
	}

	@Override
	public final void onAnimationFinished()
	{
		service.showCleanResult2();
		service.searchBgLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	final EasyTouchService service;
	final boolean visible;
}
