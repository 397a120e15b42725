package com.calbevex.simpletools.common.log;

import android.util.Log;

/**
 * Writes caught exceptions to the Android log under the caller's tag. It never throws.
 */
public class ErrorLogger {

    public static void log(String tag, Throwable e) {
        write(tag, e);
    }

    public static void logException(String tag, Throwable e) {
        write(tag, e);
    }

    private static void write(String tag, Throwable e) {
        try {
            Log.e(tag == null ? "ErrorLogger" : tag, e == null ? "null" : String.valueOf(e.getMessage()), e);
        } catch (Throwable ignored) {
            // logging must never break the caller
        }
    }
}
