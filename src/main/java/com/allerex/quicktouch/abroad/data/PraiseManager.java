package com.allerex.quicktouch.abroad.data;

import android.content.Context;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Says whether the praise (rating) box may pop after the user set up a panel. It pops once per
 * panel key ("main_panel_1", "main_panel_2", "main_panel_contact"); the answer is kept in the
 * preferences as "praise_shown_<key>".
 */
public class PraiseManager {
    private final Context context;

    public PraiseManager(Context context) {
        this.context = context;
    }

    public boolean shouldShow(String key) {
        String prefKey = "praise_shown_" + key;
        if (PreferenceHelper.getBoolean(prefKey, false)) {
            return false;
        }
        PreferenceHelper.putBoolean(prefKey, true);
        return true;
    }
}
