package com.calbevex.simpletools.common.config;

import android.content.Context;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Sets up the settings store in the ".service" process (Application calls it there): the base
 * path is PreferenceHelper's files path, and init gives PreferenceHelper its Context.
 */
public class ServicePreferences {

    public static void setBasePath(String basePath) {
        PreferenceHelper.filesPath = basePath;
    }

    public static void init(Context context) {
        PreferenceHelper.init(context);
    }
}
