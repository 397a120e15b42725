package com.calbevex.common.download.store;

import android.content.Context;
import android.content.SharedPreferences;

/** Total sizes of started downloads by task key, kept so an interrupted download can show how far it got. */
public class DownloadPrefs {

    private final SharedPreferences prefs;

    private DownloadPrefs(Context context) {
        prefs = context.getSharedPreferences("download_prefs", Context.MODE_PRIVATE);
    }

    public static DownloadPrefs getInstance(Context context) {
        return new DownloadPrefs(context.getApplicationContext());
    }

    /** The size stored under key (a Long), or defValue. */
    public Object get(String key, Object defValue) {
        Object value = prefs.getAll().get(key);
        return value != null ? value : defValue;
    }

    public void put(String key, long totalSize) {
        prefs.edit().putLong(key, totalSize).commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }
}
