package com.calbevex.simpletools.common;

import android.app.Application;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Application base: gives the static PreferenceHelper its application Context, so the settings are
 * readable from the first line of a subclass's onCreate on.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceHelper.init(this);
    }
}
