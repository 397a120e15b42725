/*
 * Follows the panel-close animation. It sets the service's animating flag on start; on end it
 * hides the current panel and its container, clears the flag and shows the float button again.
 */
package com.calbevex.easytouch;

import android.animation.Animator;
import android.view.View;

final class PanelCloseAnimatorListener
	implements Animator.AnimatorListener
{

	PanelCloseAnimatorListener(EasyTouchService service)
	{
		this.service = service;
	}

	/**
	 * Cancel only restores the float button; panel visibility and the animating flag are left
	 * unchanged here.
	 */
	public final void onAnimationCancel(Animator animator)
	{
		service.showFloatButton();
	}

	public final void onAnimationEnd(Animator animator)
	{
		service.panelContainer.findViewById(service.currentPanelId).setVisibility(View.GONE);
		service.panelContainer.setVisibility(View.GONE);
		service.animating = false;
		service.showFloatButton();
	}

	public final void onAnimationRepeat(Animator animator)
	{
	}

	public final void onAnimationStart(Animator animator)
	{
		service.animating = true;
	}

	final EasyTouchService service;
}
