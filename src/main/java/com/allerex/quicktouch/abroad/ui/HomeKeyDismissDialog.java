/*
 * Dialog base class that closes itself when the Home key is pressed. show() registers a receiver
 * for ACTION_CLOSE_SYSTEM_DIALOGS, and an internal dismiss listener unregisters it again. A
 * listener that callers pass to setOnDismissListener is only stored, and the internal listener
 * calls it after the cleanup, so callers cannot replace the unregister step.
 */
package com.allerex.quicktouch.abroad.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.calbevex.simpletools.common.log.ErrorLogger;

public class HomeKeyDismissDialog extends Dialog {
	private static final String tag = HomeKeyDismissDialog.class.getSimpleName();
	public HomeKeyDismissDialog(Context context, int theme) {
		super(context, theme);
		installDismissListener();
	}
	
	/**
	 * Uses super.setOnDismissListener because the overridden setter only stores the caller's
	 * listener. If unregistering fails, for example because registration failed in show(), the
	 * error is logged and the caller's listener still runs.
	 */
	public void installDismissListener() {
		super.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				try {
					getContext().unregisterReceiver(systemDialogReceiver);
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log(tag, e);
				}
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
			}
		});
	}
	

	/**
	 * Caller's listener, called from the internal dismiss listener after the receiver is
	 * unregistered.
	 */
	DialogInterface.OnDismissListener dismissListener;

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) return;
			// The broadcast's "reason" extra selects the case; only "homekey" acts, while
			// "globalactions" and "recentapps" are ignored.
			String reason = intent.getStringExtra("reason");
			if ("globalactions".equals(reason)) {
				;
			} else if ("recentapps".equals(reason)) {
				;
			} else if ("homekey".equals(reason)) {
				if (isShowing())
					dismiss();
			}
		}
	};

	@Override
	public void show() {
		try {
			IntentFilter systemDialogFilter = 
					new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			getContext().registerReceiver(systemDialogReceiver, systemDialogFilter);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(tag, e);
		}
		super.show();
	}
}
