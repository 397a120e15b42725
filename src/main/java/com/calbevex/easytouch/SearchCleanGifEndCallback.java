package com.calbevex.easytouch;

import android.widget.RelativeLayout;

import com.allerex.quicktouch.abroad.ui.CleanMasterAnimGifView;

/**
 * Runs when the GIF clean animation ends: shows the second clean result, then sets the search
 * background's visibility.
 */
final class SearchCleanGifEndCallback
	implements CleanMasterAnimGifView.AnimationCallback
{
	SearchCleanGifEndCallback(EasyTouchService service, boolean visible)
	{
		this.service = service;
		this.visible = visible;
	}

	@Override
	public final void onAnimationFinished()
	{
		int i;
		service.showCleanResult2();
		RelativeLayout relativelayout = service.searchBgLayout;
		// 0 is View.VISIBLE and 8 is View.GONE.
		if(visible)
			i = 0;
		else
			i = 8;
		relativelayout.setVisibility(i);
	}

	final EasyTouchService service;
	final boolean visible;
}
