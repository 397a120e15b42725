package com.calbevex.simpletools.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * The app's settings store, called without a Context: BaseApplication (and ServicePreferences /
 * AppInitializer) give it the application Context. The values live in one SharedPreferences file
 * opened in multi-process mode, because the main process and the ".service" process share them.
 * A getter answers its default when the key is absent, holds another type, or no Context is set yet;
 * a setter without a Context is dropped.
 */
public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";

    /** Name of the SharedPreferences file that holds the settings. */
    public static final String PREFS_NAME = "common_settings";

    /** The app's files folder (Context.getFilesDir()); saved icons are kept there. */
    public static String filesPath;

    private static Context appContext;

    /** Keeps the application Context of the given one; filesPath defaults to its files folder. */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        if (filesPath == null) {
            filesPath = appContext.getFilesDir().getAbsolutePath();
        }
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            SharedPreferences sp = prefs();
            return sp == null ? defValue : sp.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            ErrorLogger.log(TAG, e);
            return defValue;
        }
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putBoolean(key, value).commit();
        }
    }

    public static int getInt(String key, int defValue) {
        try {
            SharedPreferences sp = prefs();
            return sp == null ? defValue : sp.getInt(key, defValue);
        } catch (ClassCastException e) {
            ErrorLogger.log(TAG, e);
            return defValue;
        }
    }

    public static void putInt(String key, int value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putInt(key, value).commit();
        }
    }

    public static long getLong(String key, long defValue) {
        try {
            SharedPreferences sp = prefs();
            return sp == null ? defValue : sp.getLong(key, defValue);
        } catch (ClassCastException e) {
            ErrorLogger.log(TAG, e);
            return defValue;
        }
    }

    public static void putLong(String key, long value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putLong(key, value).commit();
        }
    }

    public static String getString(String key, String defValue) {
        try {
            SharedPreferences sp = prefs();
            return sp == null ? defValue : sp.getString(key, defValue);
        } catch (ClassCastException e) {
            ErrorLogger.log(TAG, e);
            return defValue;
        }
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }
}
