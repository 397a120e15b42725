package com.calbevex.simpletools.common.util;

import android.content.Context;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Final step of Application.onCreate in every process: makes sure the settings store has the
 * application Context and its files path.
 */
public class AppInitializer {

    public static void init(Context context) {
        PreferenceHelper.init(context);
    }
}
