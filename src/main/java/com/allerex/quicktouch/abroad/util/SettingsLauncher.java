package com.allerex.quicktouch.abroad.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * Opens system settings screens and web pages, and tells which recent tasks can be offered for
 * launching. The open methods are called from the service too, so they add NEW_TASK there.
 */
public class SettingsLauncher {

    private static final String TAG = "SettingsLauncher";

    /**
     * A recent task not to show: one the system keeps out of the recents list, one without a
     * component, or the home screen.
     */
    public static boolean isExcluded(Context context, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
            return true;
        }
        ComponentName comp = intent.getComponent();
        if (comp == null) {
            return true;
        }
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo homeInfo = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return homeInfo != null && homeInfo.activityInfo != null
                && comp.getPackageName().equals(homeInfo.activityInfo.packageName);
    }

    /** The component's package has a launcher entry to start it with. */
    public static boolean isLaunchable(Context context, ComponentName comp) {
        return context.getPackageManager().getLaunchIntentForPackage(comp.getPackageName()) != null;
    }

    public static void openAirplaneSettings(Context context) {
        start(context, new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
    }

    public static void openLocationSettings(Context context) {
        start(context, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** Shows url in the browser. */
    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }
}
