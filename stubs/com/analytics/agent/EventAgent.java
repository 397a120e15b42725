/*
 * Stand-in for an analytics SDK's event and error reporting: every call is recorded to the log, nothing else.
 */
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventAgent {

    private static final String TAG = "EventAgent";

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }

    public static void reportError(Context context, Throwable error) {
        Log.i(TAG, "error " + error);
    }
}
