package com.allerex.quicktouch.abroad.util;

import android.content.Context;

import com.analytics.agent.Analytics;

/**
 * Helpers of the first-run guide.
 */
public class GuideUtils {

    /**
     * Called when the user hides the guide's float button, just before FloatGuideManager puts its
     * "back to screen" notification up: records the event.
     */
    public static void onFloatButtonHide(Context context) {
        Analytics.onEvent(context.getApplicationContext(), "guide_float_hide");
    }
}
