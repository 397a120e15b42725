package com.allerex.quicktouch.abroad.notification;

import android.content.Context;

import com.allerex.quicktouch.abroad.bean.AppShortcutInfo;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

/**
 * Stores the activity shortcut chosen for a panel slot. The activity goes through
 * QuickSettings.saveFavoriteAction under the key "shortcut_<position>" (so the panel reads
 * "favor_shortcut_<position>", "favor_acname_shortcut_<position>" and the icon saved under
 * "favor_icon_shortcut_<position>"), and the type under "shortcut_type_<position>".
 * ACTION_SHORTCUT_CHANGED tells the panel to read them again.
 */
public class ShortcutSaver {

    public static final String ACTION_SHORTCUT_CHANGED =
            "com.allerex.quicktouch.abroad.ACTION_SHORTCUT_CHANGED";

    public static String keyOf(int position) {
        return "shortcut_" + position;
    }

    public static void saveShortcut(Context context, AppShortcutInfo info) {
        PreferenceHelper.putInt("shortcut_type_" + info.position, info.type);
        QuickSettings.saveFavoriteAction(context, keyOf(info.position), info.packageName,
                info.className);
    }
}
