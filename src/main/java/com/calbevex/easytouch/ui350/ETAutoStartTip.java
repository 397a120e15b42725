package com.calbevex.easytouch.ui350;

import android.content.Context;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.ui.FloatTipWindow;

/**
 * After a reboot, a short tip over the screen on allowing the app to start by itself; it closes
 * by itself after 3 s (FloatTipWindow).
 */
public class ETAutoStartTip {

    /**
     * Stages as the main screen passes them: 101/102 auto-start ROMs, 20 MIUI, 21/22 ColorOS
     * old/new, 23 Flyme.
     */
    public static void show(Context context, int stage) {
        new FloatTipWindow(context).setMessage(context.getString(getMessage(stage))).show();
    }

    static int getMessage(int stage) {
        switch (stage) {
            case 20:
                return R.string.settings_tip_autostart_miui;
            case 21:
            case 22:
                return R.string.settings_initial_coloros;
            case 23:
                return R.string.settings_initial_flyme;
            default:
                return R.string.settings_tip_autostart;
        }
    }
}
