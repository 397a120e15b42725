package com.calbevex.easytouch;

import android.animation.Animator;

import com.allerex.quicktouch.abroad.ui.LongClickPanelDialog;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * After the floating view's Animator ends, may open the second panel dialog at the view's
 * position.
 */
final class EasyTouchService$86
	implements Animator.AnimatorListener
{

	EasyTouchService$86(EasyTouchService easytouchservice)
	{
		service = easytouchservice;
	}

	public final void onAnimationCancel(Animator animator)
	{
	}

	public final void onAnimationEnd(Animator animator)
	{
		// Does nothing while a panel animation is running.
		if(service.animating)
			return;
		// Opens only when the second panel is enabled and the stored selection is below 3;
		// otherwise the flag is cleared.
		if(service.secondPanelEnabled && PreferenceHelper.getInt("selected_second_panel_v450", 0) < 3)
		{
			android.widget.AbsoluteLayout.LayoutParams layoutparams = (android.widget.AbsoluteLayout.LayoutParams)service.rootView.getLayoutParams();
			EasyTouchService easytouchservice = service;
			// rootView must carry AbsoluteLayout params; e.g. x=100, offsetX=20 gives 120.
			easytouchservice.overlayView = new LongClickPanelDialog(service.handler, service.getApplicationContext(), layoutparams.x + service.offsetX, layoutparams.y + service.offsetY);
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
