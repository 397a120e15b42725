package com.allerex.quicktouch.abroad.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.allerex.quicktouch.abroad.R;

/**
 * Tells the user, over other apps, that the floating panel now has a contacts page. Built with
 * the application context, so it sets an overlay window type itself. Its dismissal is what the
 * main screen answers by asking the service to add the favourites.
 */
public final class ContactsDialog extends HomeKeyDismissDialog {

    public ContactsDialog(Context context) {
        super(context, R.style.ContactsDialogStyle);
        getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_contacts);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.btn_contacts_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
