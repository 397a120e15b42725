package com.calbevex.easytouch;

import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.FullScreenHideDialog;

/**
 * Called when the full-screen hide dialog is dismissed.
 */
final class FullScreenHideDismissCallback
	implements FullScreenHideDialog.DismissCallback
{

	FullScreenHideDismissCallback(EasyTouchService service)
	{
		this.service = service;
	}

	@Override
	public final void onDismissed()
	{
		// Only action value 1 shows the notification and hides the button to the notification bar;
		// any other value changes nothing here.
		if(QuickSettings.getFullScreenHideAction() == 1)
		{
			service.showNotification(true);
			EasyTouchService.hideToNotificationBar(service);
		}
	}

	final EasyTouchService service;
}
