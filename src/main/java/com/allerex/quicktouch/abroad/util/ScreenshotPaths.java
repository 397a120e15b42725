package com.allerex.quicktouch.abroad.util;

import android.content.Context;

import java.io.File;

/**
 * The app's own storage folder (screenshot type 3 is a folder in it) and the switches and server
 * URL of the theme and search features.
 */
public class ScreenshotPaths {

    /** Theme downloads: the default themes are fetched and the pending downloads resumed at start. */
    public static boolean enabled = true;

    /** A theme that is applied is reported to the server for syncing. */
    public static boolean themeSyncEnabled = true;

    /** The search screen's settings (JSON: searchUrl, searchKey, hotUrl, baseUrl, expire). */
    public static String SEARCH_CONFIG_URL = "http://service.example:8899/search/config";

    /** The app's folder on external storage (its files folder when there is none), ending in "/". */
    public static String getBaseDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath() + "/";
    }
}
