package com.calbevex.simpletools.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps' launcher activities.
 */
public class InstalledAppsLoader {

    /** Every MAIN/LAUNCHER activity, in a list the caller may sort or change. */
    public static List<ResolveInfo> loadApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        return found == null ? new ArrayList<ResolveInfo>() : new ArrayList<ResolveInfo>(found);
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
