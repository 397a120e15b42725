package com.allerex.quicktouch.abroad.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.easytouch.ui350.RatingHelper;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/** The "rate us" box offered once, after the first theme the user applies, unless the app is already rated. */
public class PraiseBoxManager {

    private static final String KEY_SHOWN = "praisebox_theme_shown";
    private final Context context;

    public PraiseBoxManager(Context context) {
        this.context = context;
    }

    /** Shows the box when it is due; returns whether it was shown. */
    public boolean tryShowPraiseBox(String themeName) {
        if (RatingHelper.isRated() || PreferenceHelper.getBoolean(KEY_SHOWN, false)) {
            return false;
        }
        PreferenceHelper.putBoolean(KEY_SHOWN, true);
        new AlertDialog.Builder(context)
                .setTitle(R.string.praisebox_title)
                .setMessage(context.getString(R.string.praisebox_message, themeName))
                .setPositiveButton(R.string.praisebox_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RatingHelper.showRating(context, 1);
                    }
                })
                .setNegativeButton(R.string.praisebox_later, null)
                .show();
        return true;
    }
}
