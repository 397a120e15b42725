package com.calbevex.easytouch.ui350;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * The rate-us entry: opens this app's store page and remembers that the user went to rate it,
 * so the main screen stops offering it.
 */
public class RatingHelper {
    private static final String TAG = RatingHelper.class.getSimpleName();
    private static final String KEY_RATED = "is_rated";

    public static boolean isRated() {
        return PreferenceHelper.getBoolean(KEY_RATED, false);
    }

    /**
     * Opens the store page with the market: scheme, or the web store page when nothing handles
     * it. from tells where the prompt was opened (0 = main screen).
     */
    public static void showRating(Context context, int from) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(webIntent);
            } catch (Exception e2) {
                ErrorLogger.log(TAG, e2);
                return;
            }
        }
        PreferenceHelper.putBoolean(KEY_RATED, true);
    }
}
