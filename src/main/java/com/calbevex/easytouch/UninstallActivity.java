package com.calbevex.easytouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * Shows nothing: asks the system to uninstall this app (ACTION_DELETE for its package) and
 * closes.
 */
public class UninstallActivity extends Activity {
    private static final String TAG = UninstallActivity.class.getSimpleName();

    /** May be called with the application context, so the screen starts in a new task. */
    public static void start(Context context) {
        Intent intent = new Intent(context, UninstallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        finish();
    }
}
