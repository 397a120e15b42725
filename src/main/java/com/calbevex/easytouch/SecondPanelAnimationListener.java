/*
 * View-animation listener. When the animation ends and service.animating is false, it opens the
 * long-click second panel at the root view's position plus the service offsets. That happens only
 * if the second panel is enabled and the stored selection is below 3; otherwise the enabled flag
 * is turned off.
 */
package com.calbevex.easytouch;

import android.view.animation.Animation;

import com.allerex.quicktouch.abroad.ui.LongClickPanelDialog;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

final class SecondPanelAnimationListener
	implements Animation.AnimationListener
{

	SecondPanelAnimationListener(EasyTouchService service)
	{
		this.service = service;
	}

	public final void onAnimationEnd(Animation animation)
	{
		if(service.animating)
			return;
		// For example, a root x of 100 and an offsetX of 20 place the dialog at x=120. A stored
		// selection of 3 or more clears secondPanelEnabled instead.
		if(service.secondPanelEnabled && PreferenceHelper.getInt("selected_second_panel_v450", 0) < 3)
		{
			// The root view's layout params must be AbsoluteLayout params, or this cast throws.
			android.widget.AbsoluteLayout.LayoutParams rootParams = (android.widget.AbsoluteLayout.LayoutParams)service.rootView.getLayoutParams();
			service.overlayView = new LongClickPanelDialog(service.handler, service.getApplicationContext(), rootParams.x + service.offsetX, rootParams.y + service.offsetY);
			service.overlayView.show();
		}else
		{
			service.secondPanelEnabled = false;
		}
	}

	public final void onAnimationRepeat(Animation animation)
	{
	}

	public final void onAnimationStart(Animation animation)
	{
	}

	final EasyTouchService service;
}
