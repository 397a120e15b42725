package com.calbevex.simpletools.common.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reads the system's available memory.
 */
public class MemoryHelper {

    /** Available memory in bytes, as ActivityManager.MemoryInfo reports it. */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }
}
