package com.allerex.quicktouch.abroad.util;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Runs-at-most-once-per-interval checks: the time of the last run of each key is kept in
 * PreferenceHelper (as "last_run_" + key).
 */
public class IntervalUtils {

    private static final String PREFIX = "last_run_";

    /** True when the key never ran, or at least intervalMs passed between its last run and nowMs. */
    public static boolean isIntervalElapsed(String key, long intervalMs, long nowMs) {
        long lastRun = PreferenceHelper.getLong(PREFIX + key, 0L);
        return nowMs - lastRun >= intervalMs;
    }

    /** Records now as the key's last run. */
    public static void markIntervalRun(String key) {
        PreferenceHelper.putLong(PREFIX + key, System.currentTimeMillis());
    }
}
