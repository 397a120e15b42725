/*
 * Full-screen guide dialog that points at a circle at (offsetX, offsetY), with callout views
 * placed above and below it once layout gives them sizes. Long-pressing the circle or pressing OK
 * sets the "selected_second_panel_v450" preference to 3. Cancelling, or pressing Home while the
 * dialog is showing, adds one to that counter, up to 3. A long press also sends message 20 to the
 * handler passed in. As in HomeKeyDismissDialog, show() registers a close-system-dialogs receiver,
 * an internal dismiss listener unregisters it, and a caller's dismiss listener is stored and
 * called afterwards.
 */
package com.allerex.quicktouch.abroad.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.util.DensityUtil;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;

public class LongClickPanelDialog extends Dialog{
	private static final String tag = LongClickPanelDialog.class.getSimpleName();
	private View okButton;
	public View topView;
	public View bottomView;
	public View middleView;
	/**
	 * Anchor position in pixels taken from the constructor; the circle, middle, top and bottom
	 * views are placed relative to it.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Read once in onCreate; the layout listener uses it to choose how to place the top view.
	 */
	public int orientation;
	public int dialogWidth;
	/**
	 * Receives message 20 when the circle is long-pressed.
	 */
	Handler handler;
	public LongClickPanelDialog(Handler handler,Context context, int x, int y) {
		super(context, R.style.NoDimDialog);
		this.offsetX = x;
		this.offsetY = y;
		this.handler = handler;
		dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.size_dialog);
		// Installed through super because the overridden setter only stores the caller's listener.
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
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(QuickSettings.getInstance().isHideWhenScreenOff()){
	        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
	    }else{
	        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    }
		this.orientation = getContext().getResources().getConfiguration().orientation;
		setContentView(R.layout.layout_longclickpanel_guild);
		WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
		// A full-screen window makes the margins below match screen coordinates.
		wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(wmlp);
		this.getWindow().setWindowAnimations(R.style.maindialogWindowAnim);
		topView = findViewById(R.id.top);
		bottomView = findViewById(R.id.bottom);
		okButton = findViewById(R.id.btn_ok);
		middleView = findViewById(R.id.middleView);
		// Hidden until the layout listener has positioned them, so they never appear at their
		// default spots.
		topView.setVisibility(View.INVISIBLE);
		bottomView.setVisibility(View.INVISIBLE);
		final View circleView = findViewById(R.id.circleView);
		circleView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				dismiss();
				// Setting the counter straight to 3 puts it at the cap that cancelling and Home
				// count up to.
				PreferenceHelper.putInt("selected_second_panel_v450", 3);
				handler.sendEmptyMessage(20);
				return true;
			}
		});
		topView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	// Removed at once so the margins are applied only on the first layout pass, when
            	// topView has a height.
            	topView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topView.getLayoutParams();
            	// Widened by 7dp and shifted left by 3.5dp, so the top view extends 3.5dp past a
            	// dialog-width area on each side.
            	lp.width = dialogWidth + DensityUtil.dipToPx(getContext(), 7f);
    			lp.leftMargin = offsetX - DensityUtil.dipToPx(getContext(), 3.5f);
    			if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
    				// Puts the view's bottom 34dp below the anchor. If that runs off the top, it
    				// falls back: offsetY 100, height 300 and 34dp = 102px give -98, so the margin
    				// becomes 100 - 14dp.
    				lp.topMargin = offsetY-topView.getHeight()+DensityUtil.dipToPx(getContext(), 34f);
    				if (lp.topMargin < 0) {
    					lp.topMargin = offsetY - DensityUtil.dipToPx(getContext(), 14f);
    				}
    			} else {
    				// In landscape the top view always sits 14dp above the anchor.
    				lp.topMargin = offsetY - DensityUtil.dipToPx(getContext(), 14f);
    			}
    			topView.setLayoutParams(lp);
    			topView.invalidate();
    			
    			RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
    			bottomParams.leftMargin = offsetX;
    			bottomView.setLayoutParams(bottomParams);
    			bottomView.invalidate();
    			// Shows both views 200ms later, after the new margins have had time to be laid
    			// out.
    			new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						topView.setVisibility(View.VISIBLE);
						bottomView.setVisibility(View.VISIBLE);
					}
				}, 200);
            }
		});
		RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams) middleView.getLayoutParams();
		// Changed in place before the first layout pass, so no setLayoutParams call follows.
		middleParams.leftMargin = offsetX;
		middleParams.topMargin = offsetY;
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				// OK sets the counter to its cap but, unlike the long press, sends nothing to the
				// handler.
				PreferenceHelper.putInt("selected_second_panel_v450", 3);
			}
		});
		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling adds one to the counter, capped at 3: 0 becomes 1, 2 becomes 3, and 3
				// stays 3. Plain dismiss() calls do not reach this listener.
				int closeCount = PreferenceHelper.getInt("selected_second_panel_v450", 0);
				if (closeCount < 3) {
					closeCount++;
					PreferenceHelper.putInt("selected_second_panel_v450", closeCount);
				}
				
			}
		});
	}

	DialogInterface.OnDismissListener dismissListener;

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	BroadcastReceiver systemDialogReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) return;
			String reason = intent.getStringExtra("reason");
			if ("globalactions".equals(reason)) {
				;
			} else if ("recentapps".equals(reason)) {
				;
			} else if ("homekey".equals(reason)) {
				if (isShowing()) {
					// Home while showing counts like a cancel and then closes the dialog.
					int closeCount = PreferenceHelper.getInt("selected_second_panel_v450", 0);
					if (closeCount < 3) {
						closeCount++;
						PreferenceHelper.putInt("selected_second_panel_v450", closeCount);
					}
					dismiss();
				}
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
