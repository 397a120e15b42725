/*
 * Animator version of the second-panel listener. When the animation ends and service.animating is
 * false, it opens the long-click panel at the root position plus the offsets. It does so only if
 * the panel is enabled and the stored selection is below 3; otherwise it clears the enabled flag.
 */
package com.calbevex.easytouch;

import android.animation.Animator;

import com.allerex.quicktouch.abroad.ui.LongClickPanelDialog;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

final class SecondPanelAnimatorListener
	implements Animator.AnimatorListener
{

	SecondPanelAnimatorListener(EasyTouchService service)
	{
		this.service = service;
	}

	/**
	 * Cancel does nothing itself; the end callback that Animator calls afterwards still makes the
	 * decision.
	 */
	public final void onAnimationCancel(Animator animator)
	{
	}

	public final void onAnimationEnd(Animator animator)
	{
		if(service.animating)
			return;
		// For example, a root y of 300 and an offsetY of 40 place the dialog at y=340. A selection
		// of 3 or more turns the panel off.
		if(service.secondPanelEnabled && PreferenceHelper.getInt("selected_second_panel_v450", 0) < 3)
		{
			android.widget.AbsoluteLayout.LayoutParams rootParams = (android.widget.AbsoluteLayout.LayoutParams)service.rootView.getLayoutParams();
			service.overlayView = new LongClickPanelDialog(service.handler, service.getApplicationContext(), rootParams.x + service.offsetX, rootParams.y + service.offsetY);
			service.overlayView.show();
		}else
		{
			service.secondPanelEnabled = false;
		}
	}

	public final void onAnimationRepeat(Animator animator)
	{
	}

	public final void onAnimationStart(Animator animator)
	{
	}

	final EasyTouchService service;
}
