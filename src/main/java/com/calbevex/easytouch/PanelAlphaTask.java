/*
 * Reapplies the alpha from QuickSettings.getAlpha2 to the background drawables of the root view
 * and the search background layout. It skips whichever view is null and invalidates each view it
 * changes so it redraws.
 */
package com.calbevex.easytouch;

import android.graphics.drawable.Drawable;

import com.allerex.quicktouch.abroad.settings.QuickSettings;

final class PanelAlphaTask implements Runnable {
    final EasyTouchService service;

	PanelAlphaTask(EasyTouchService service) {
		this.service = service;
	}

	public final void run() {
		if(service.rootView != null) {
			Drawable drawable = service.rootView.getBackground(); 
			drawable.setAlpha(QuickSettings.getAlpha2());
			service.rootView.invalidate();
		}
		if(service.searchBgLayout != null) {
			Drawable drawable = service.searchBgLayout.getBackground(); 
			drawable.setAlpha(QuickSettings.getAlpha2());
			service.searchBgLayout.invalidate();
		}
	}
}
