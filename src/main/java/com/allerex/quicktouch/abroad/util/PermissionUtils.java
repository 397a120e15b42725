package com.allerex.quicktouch.abroad.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.calbevex.simpletools.common.log.ErrorLogger;

public class PermissionUtils {

    /** Request code of the overlay-permission screen; ClientMainActivity.onActivityResult checks it. */
    public static final int REQUEST_OVERLAY_PERMISSION = 10001;

    public static boolean hasOverlayPermission(Context context) {
        return RomUtils.hasOverlayPermission(context);
    }

    /** Opens the system screen that grants this app "draw over other apps", for a result. */
    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        } catch (Exception e) {
            ErrorLogger.log("PermissionUtils", e);
        }
    }
}
