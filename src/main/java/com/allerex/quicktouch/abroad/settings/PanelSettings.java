package com.allerex.quicktouch.abroad.settings;

import android.content.Context;

/**
 * First setup of the floating panel: the default panel items are stored once, then the panel
 * counts as initialized.
 */
public class PanelSettings {

    public static boolean isPanelInitialized(Context context) {
        return QuickSettings.isDataInitialized(context);
    }

    public static void initPanel(Context context) {
        QuickSettings.saveDefaultSettings();
        QuickSettings.markDataInitialized(context);
    }
}
