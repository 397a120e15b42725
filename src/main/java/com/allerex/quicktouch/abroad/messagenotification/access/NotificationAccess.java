package com.allerex.quicktouch.abroad.messagenotification.access;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import java.util.ArrayList;

/**
 * What the captured-notification feature keeps: whether this app may read notifications (API 18+:
 * its package is in Settings.Secure "enabled_notification_listeners"), the state of the access
 * request and the guide, the apps whose notifications are captured and the on/off switch.
 */
public class NotificationAccess {

    /** Packages whose notifications are captured, joined by commas. */
    static final String KEY_SELECTED_APPS = "notification_selected_apps";
    static final String KEY_REQUEST_STATE = "notification_access_request_state";
    static final String KEY_GUIDE_HANDLED = "notification_guide_handled";
    static final String KEY_GUIDE_RESULT = "notification_guide_result";
    static final String KEY_SWITCH_OPEN = "notification_switch_open";

    /** checkAccessState: nothing asked yet, access asked for, access granted. */
    public static final int STATE_NONE = 0;
    public static final int STATE_REQUESTED = 1;
    public static final int STATE_GRANTED = 2;

    private static NotificationAccess instance;

    private Context context;

    public NotificationAccess(Context context) {
        this.context = context;
    }

    public static synchronized NotificationAccess getInstance() {
        if (instance == null) {
            instance = new NotificationAccess(null);
        }
        return instance;
    }

    /** True when a notification listener of this package is enabled in the system settings. */
    public static boolean isNotificationAccessEnabled(Context context) {
        String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        if (TextUtils.isEmpty(flat)) {
            return false;
        }
        String pkg = context.getPackageName();
        for (String name : flat.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(name);
            if (cn != null && pkg.equals(cn.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void setRequestState(Context context, int state) {
        PreferenceHelper.putInt(KEY_REQUEST_STATE, state);
    }

    /** STATE_GRANTED when access is on, otherwise the stored request state. */
    public static int checkAccessState(Context context) {
        if (isNotificationAccessEnabled(context)) {
            return STATE_GRANTED;
        }
        return PreferenceHelper.getInt(KEY_REQUEST_STATE, STATE_NONE);
    }

    public static void markGuideHandled(Context context) {
        PreferenceHelper.putBoolean(KEY_GUIDE_HANDLED, true);
    }

    public static boolean isGuideHandled(Context context) {
        return PreferenceHelper.getBoolean(KEY_GUIDE_HANDLED, false);
    }

    /** 0 after a response guide, 1 after a request guide, 2 after one from the settings row. */
    public static void saveGuideResult(Context context, int result) {
        PreferenceHelper.putInt(KEY_GUIDE_RESULT, result);
    }

    public static int getGuideResult(Context context) {
        return PreferenceHelper.getInt(KEY_GUIDE_RESULT, 0);
    }

    /** The chosen packages, in the order saved; an empty list when none were saved. */
    public static ArrayList<String> getSelectedApps(Context context) {
        ArrayList<String> apps = new ArrayList<String>();
        String joined = PreferenceHelper.getString(KEY_SELECTED_APPS, "");
        if (!TextUtils.isEmpty(joined)) {
            for (String pkg : joined.split(",")) {
                if (pkg.length() > 0 && !apps.contains(pkg)) {
                    apps.add(pkg);
                }
            }
        }
        return apps;
    }

    public static void saveSelectedApps(Context context, ArrayList<String> apps) {
        PreferenceHelper.putString(KEY_SELECTED_APPS,
                apps == null ? "" : TextUtils.join(",", apps));
    }

    public static boolean isNotificationSwitchOpen(Context context) {
        return PreferenceHelper.getBoolean(KEY_SWITCH_OPEN, true);
    }
}
