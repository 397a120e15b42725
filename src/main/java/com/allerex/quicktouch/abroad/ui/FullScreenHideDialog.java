/*
 * Asks the user whether to use full-screen hide and stores the answer in QuickSettings: OK stores
 * action 1, and cancel or back stores action 2. A checkbox stores a "no hint forever" flag, and
 * cancelling while that flag is set also turns the full-screen hide switch off. Closing the dialog
 * through dismiss() calls the DismissCallback while the dialog is still showing. The Home key
 * closes it through the base class's receiver.
 */
package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;

public final class FullScreenHideDialog extends HomeKeyDismissDialog {
	private DismissCallback callback;
	/**
	 * Package-private so the click listener below can read its state.
	 */
	CheckBox checkBox;
	private TextView cancelButton;
	private TextView okButton;
	public interface DismissCallback {
		public void onDismissed();
	}
	
	Context context;
	public FullScreenHideDialog(Context context, DismissCallback callback) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.callback = callback;
		installDismissListener();
	}

	@Override
	public final void dismiss() {
		// Runs once, on the dismiss() call that closes the window, so the callback must be
		// non-null.
		if (isShowing()) {
			this.callback.onDismissed();
		}
		super.dismiss();
	}
	
	@Override
	public final void onBackPressed() {
		// Back counts as declining and stores 2, the same action as cancel; stored before
		// super.onBackPressed() runs the dismiss callback, which reads it.
		QuickSettings.getInstance().setFullScreenHideAction(2);
		super.onBackPressed();
		dismiss();
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window type is chosen by the same setting the floating tip uses.
		if(QuickSettings.getInstance().isHideWhenScreenOff()){
        	getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }else{
        	getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
		setContentView(R.layout.dialog_full_screen_hide);
		cancelButton = this.findViewById(R.id.bt_fullscreen_hide_cancel);
		okButton = this.findViewById(R.id.bt_fullscreen_hide_ok);
		checkBox = findViewById(R.id.cb_fullscreen_hide_check);
		// The box always starts unchecked, but the stored flag keeps its last value until the box
		// is clicked.
		checkBox.setChecked(false);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean checked = checkBox.isChecked();
				// Each click writes the current checked state, so checking and then unchecking the
				// box leaves the flag false.
				QuickSettings.getInstance().setNoHintForever(checked);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling with "no hint" set also turns the full-screen hide switch off, so the
				// question is not raised again.
				if (QuickSettings.getInstance().isNoHintForever()) {
					QuickSettings.getInstance().setFullScreenHideSwitch(false);
				}
				QuickSettings.getInstance().setFullScreenHideAction(2);
				dismiss();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting stores action 1 and leaves the switch as it is.
				QuickSettings.getInstance().setFullScreenHideAction(1);
				dismiss();
			}
		});
	}
	
}
