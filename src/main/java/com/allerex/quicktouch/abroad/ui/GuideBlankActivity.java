package com.allerex.quicktouch.abroad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * An empty screen started from the service. With type 20 it opens the notification-access
 * settings; with any other type it only brings the app to the front for a moment (some models
 * open the camera for the torch only then). It always finishes at once.
 */
public class GuideBlankActivity extends Activity {
    private static final String TAG = GuideBlankActivity.class.getSimpleName();
    public static final int TYPE_NOTIFICATION_ACCESS = 20;

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, GuideBlankActivity.class);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("type", -1) == TYPE_NOTIFICATION_ACCESS) {
            try {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            } catch (Exception e) {
                ErrorLogger.log(TAG, e);
            }
        }
        finish();
    }
}
