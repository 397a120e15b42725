package com.calbevex.easytouch;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The screen for choosing the apps whose notifications are captured: it shows the all-apps
 * dialog of type 1013 over a see-through window and finishes when that dialog closes.
 */
public class AddAppNotificationActivity extends Activity {

    AllAppsDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = AllAppsDialog.showAllAppsKeyboard(this, 1013, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
