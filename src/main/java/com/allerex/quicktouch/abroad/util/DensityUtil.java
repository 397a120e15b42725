package com.allerex.quicktouch.abroad.util;

import android.content.Context;

/**
 * dp to pixel conversion with the display's density, rounded to the nearest pixel.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, int dip) {
        return dipToPx(context, dip);
    }
}
