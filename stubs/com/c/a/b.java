/*
 * Stand-in for an obfuscated analytics class of a third-party SDK (events, events with parameters,
 * error reports): every call is recorded to the log, nothing else.
 */
package com.c.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b {

    private static final String TAG = "Analytics";

    /** An event. */
    public static void b(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    /** An event with parameters. */
    public static void a(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }

    /** An error report. */
    public static void a(Context context, Throwable error) {
        Log.i(TAG, "error " + error);
    }
}
