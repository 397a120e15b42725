/*
 * Applies the alpha from QuickSettings.getAlpha2 to the search panel layout's background and
 * redraws it. Unlike PanelAlphaTask there is no null check, so searchPanelLayout must already
 * exist when this runs.
 */
package com.calbevex.easytouch;

import android.graphics.drawable.Drawable;

import com.allerex.quicktouch.abroad.settings.QuickSettings;

final class SearchPanelAlphaTask
    implements Runnable
{

    SearchPanelAlphaTask(EasyTouchService service)
    {
        this.service = service;
    }

    public final void run()
    {
        Drawable drawable = service.searchPanelLayout.getBackground();
        drawable.setAlpha(QuickSettings.getAlpha2());
        service.searchPanelLayout.invalidate();
    }

    final EasyTouchService service;
}
