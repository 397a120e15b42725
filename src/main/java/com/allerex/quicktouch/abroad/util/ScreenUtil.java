/*
 * Reads the default display's metrics through the window manager and returns its width and height
 * in pixels as a two-element array, width first, for callers that size or place views.
 */
package com.allerex.quicktouch.abroad.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtil {

    /** The screen's {width, height} in pixels, in the current orientation. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return new int[] { dm.widthPixels, dm.heightPixels };
    }
}
