package com.allerex.quicktouch.abroad.util;

import android.content.Context;
import android.util.Log;

/**
 * Usage events: recorded to the log only.
 */
public class EventReporter {

    private static final String TAG = "EventReporter";

    public static void report(Context context, String event, String value) {
        Log.i(TAG, event + "=" + value);
    }
}
