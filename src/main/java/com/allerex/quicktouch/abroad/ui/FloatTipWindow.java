/*
 * Shows a short text tip in a full-screen overlay window that lets touches pass through, and
 * removes it again after three seconds. The constructor inflates the view and builds the window
 * parameters once. setMessage fills in the text and places the inner tip layout just below the
 * middle of the screen; it returns this so it can be chained before show(). show() adds the window
 * and posts message 0 with a delay, and handleMessage removes the window when that message
 * arrives. The showing flag is shared by both, so the view is added and removed at most once per
 * cycle.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.util.ScreenUtil;
import com.calbevex.simpletools.common.log.ErrorLogger;

public class FloatTipWindow implements Handler.Callback{
	private static final String tag = FloatTipWindow.class.getSimpleName();
	private Context context;
	protected Handler handler = null;
	/**
	 * Set to 3000 by every show() call; the delayed removal is only scheduled while it is above
	 * zero.
	 */
	private long timeoutMs = 0L;
	/**
	 * True from show() until the timeout message removes the view; a second show() does nothing
	 * while it is set.
	 */
	protected boolean showing = false;
	private WindowView tipView;
	/**
	 * Full-screen window parameters, so the tip layout's absolute x/y are screen coordinates.
	 */
	WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	//============================================================================
	//							PUBLIC METHODS
	//============================================================================
	public FloatTipWindow(Context context) {
		super();
		this.context = context;
		this.handler = new Handler(this);
		try {
			tipView = (WindowView) View.inflate(this.context, R.layout.layout_my_floattip, null);
			params.format = PixelFormat.TRANSLUCENT;
			// The window cannot take focus or touches, so input goes to whatever is underneath and
			// the tip never blocks the user.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			// Window type follows the same setting the app's dialogs use to choose between the two
			// system window types.
			if(QuickSettings.getInstance().isHideWhenScreenOff()){
				params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
	        }else{
	        	params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	        }
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			tipView.setLayoutParams(params);
			tipLayout = tipView.findViewById(R.id.lay_my_floattip);
			textView = tipView.findViewById(R.id.tv_floattip_text);
			tipView.setOnWindowKeyListener(null);
		} catch (Exception e) {
			ErrorLogger.log(tag, e);
			e.printStackTrace();
		}
	}
	private View tipLayout;
	private TextView textView;
	/**
	 * Returns false and logs instead of throwing, for example when the view is not currently
	 * attached.
	 */
	private static boolean removeViewSafely(Context context, View view) {
		try {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.removeView(view);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(tag, e);
			return false;
		}
	}
	
	/**
	 * Returns false and logs instead of throwing if the window manager rejects the view.
	 */
	private static boolean addViewSafely(Context context, View view, WindowManager.LayoutParams params) {
		try {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log(tag, e);
			return false;
		}
	}
	
	public final FloatTipWindow setMessage(String text) {
		
		// Looks the text view up again in case the constructor's lookup did not complete.
		if (textView == null) {
			textView = tipView.findViewById(R.id.tv_floattip_text);
		}
		
		int[] screenSize = ScreenUtil.getScreenSize(context);
		// Status bar height comes from the platform's "status_bar_height" dimension resource.
		int statusBarHeight = Resources.getSystem().getDimensionPixelSize(
				Resources.getSystem().getIdentifier(
						"status_bar_height", "dimen", "android"));
		
		int sizeDialog = context.getResources().getDimensionPixelSize(R.dimen.size_dialog);
		// Caps the text at the dialog width so long messages wrap instead of widening the tip.
		textView.setMaxWidth(sizeDialog);
		textView.setText(text);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// 获取整个布局的大小
		int spec;
		if (tipLayout.getMeasuredWidth() <= 0) {
			spec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
		} else {
			spec = 0;
		}
		// Measures the layout without constraints so that its measured width reflects the new text
		// before x is computed.
		tipLayout.measure(spec, spec);
		int layoutWidth = tipLayout.getMeasuredWidth();
		AbsoluteLayout.LayoutParams ap = (AbsoluteLayout.LayoutParams) tipLayout
				.getLayoutParams();
		// Centres horizontally: screen width 1080 and layout width 400 give x = 340.
		ap.x = (screenWidth - layoutWidth) / 2;
		// Places the tip below the screen middle: screenSize[1] = 1920, sizeDialog = 600 and
		// status bar = 60 give (1920 + 600) / 2 + 60 + 80 = 1400.
		ap.y = (screenSize[1]+sizeDialog)/2+statusBarHeight+80;
		ap.width = WindowManager.LayoutParams.WRAP_CONTENT;
		ap.height = WindowManager.LayoutParams.WRAP_CONTENT;
		tipLayout.setLayoutParams(ap);
		return this;
	}
	
	/**
	 * Adds the window and schedules message 0 to remove it after timeoutMs.
	 */
	public final void show() {
		this.timeoutMs = 3000L;
		// An early return here does not reschedule anything, so calling show() again while showing
		// does not extend the three seconds.
		if (this.showing) return;
		this.showing = true;
		addViewSafely(this.context, this.tipView, this.params);
		if (this.timeoutMs > 0L) {
			if (this.handler == null)
				this.handler = new Handler(this);
			this.handler.sendEmptyMessageDelayed(0, this.timeoutMs);
		}
	}
	
	@Override
	public boolean handleMessage(Message message) {
		boolean ret = false;
		switch (message.what) {
			case 0: {//time out
				if (this.showing) {
					this.showing = false;
					// Clears any other queued timeout so that a duplicate message cannot act on a
					// later showing.
					if (this.handler != null)
						this.handler.removeMessages(0);
					removeViewSafely(this.context, this.tipView);
				}
				ret = true;
			}
		}
		return ret;
	}
}
