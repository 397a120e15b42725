/*
 * Stand-in for an analytics SDK's event tracker: every call is recorded to the log, nothing else.
 */
package com.stats.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }
}
