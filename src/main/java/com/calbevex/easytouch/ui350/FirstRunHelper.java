package com.calbevex.easytouch.ui350;

import android.content.Context;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Keeps the time of the app's first run in PreferenceHelper ("first_run_time"); later calls
 * leave it as it is.
 */
public class FirstRunHelper {

    public static void recordFirstRun(Context context) {
        if (PreferenceHelper.getLong("first_run_time", 0L) == 0L) {
            PreferenceHelper.putLong("first_run_time", System.currentTimeMillis());
        }
    }
}
