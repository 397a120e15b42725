package com.allerex.quicktouch.abroad.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.allerex.quicktouch.abroad.R;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * One action of the catalogue, bound to a gesture: {@code type} is the gesture (1 tap, 2 double
 * tap, 3 long press, 4 triple tap) and {@code actionId} the action run for it. Panel slots use the
 * same action ids.
 */
public class ActionItem {
    private static final String TAG = ActionItem.class.getSimpleName();

    public static final int ACTION_NONE = 0;
    public static final int ACTION_MAIN_PANEL = 1;
    public static final int ACTION_FAVOR_PANEL = 2;
    public static final int ACTION_HOME = 3;
    public static final int ACTION_BACK = 4;
    public static final int ACTION_RECENTS = 5;
    public static final int ACTION_WIFI = 6;
    public static final int ACTION_FLASHLIGHT = 7;
    public static final int ACTION_CLEAN_MEMORY = 8;
    public static final int ACTION_BLUETOOTH = 9;
    public static final int ACTION_MOBILE_DATA = 10;
    public static final int ACTION_ROTATE = 11;
    public static final int ACTION_LOCK_SCREEN = 12;
    public static final int ACTION_AIRPLANE = 13;
    public static final int ACTION_GPS = 14;
    public static final int ACTION_SCREENSHOT = 15;
    public static final int ACTION_POWER = 16;
    public static final int ACTION_NOTIFICATIONS = 17;
    public static final int ACTION_SEARCH = 18;
    public static final int ACTION_BRIGHTNESS = 19;
    public static final int ACTION_RINGER = 20;
    public static final int ACTION_TIMEOUT = 21;
    public static final int ACTION_SYNC = 22;
    public static final int ACTION_OPEN_APP = 1000;

    /**
     * The grid order of the gesture picker. The picker skips index 4 below API 14 and indices 15
     * and 16 below API 21, so each of those indices holds the action that needs that API: back
     * (the accessibility service), screenshot without root (screen capture) and the power menu.
     */
    public static int[] actionIds = new int[]{
            ACTION_NONE, ACTION_MAIN_PANEL, ACTION_FAVOR_PANEL, ACTION_HOME,
            ACTION_BACK, ACTION_RECENTS, ACTION_WIFI, ACTION_FLASHLIGHT,
            ACTION_CLEAN_MEMORY, ACTION_BLUETOOTH, ACTION_MOBILE_DATA, ACTION_ROTATE,
            ACTION_LOCK_SCREEN, ACTION_AIRPLANE, ACTION_GPS, ACTION_SCREENSHOT,
            ACTION_POWER, ACTION_NOTIFICATIONS, ACTION_SEARCH, ACTION_BRIGHTNESS,
            ACTION_RINGER, ACTION_TIMEOUT, ACTION_SYNC, ACTION_OPEN_APP};

    /** The gesture (1 tap, 2 double tap, 3 long press, 4 triple tap). */
    public int type;
    public int actionId;
    /** The app opened by action 1000; empty for the other actions. */
    public String packageName;

    private static final int[] NAMES = {
            R.string.none, R.string.action_main_panel, R.string.action_favor_panel,
            R.string.action_home, R.string.action_back, R.string.action_recents,
            R.string.action_wifi, R.string.action_flashlight, R.string.action_clean_memory,
            R.string.action_bluetooth, R.string.action_mobile_data, R.string.action_rotate,
            R.string.action_lock_screen, R.string.action_airplane, R.string.action_gps,
            R.string.action_screenshot, R.string.action_power, R.string.action_notifications,
            R.string.action_search, R.string.action_brightness, R.string.action_ringer,
            R.string.action_timeout, R.string.action_sync};

    private static final int[] ICONS = {
            R.drawable.ic_action_none, R.drawable.ic_action_main_panel, R.drawable.ic_action_favor_panel,
            R.drawable.ic_action_home, R.drawable.ic_action_back, R.drawable.ic_action_recents,
            R.drawable.ic_action_wifi, R.drawable.ic_action_flashlight, R.drawable.ic_action_clean_memory,
            R.drawable.ic_action_bluetooth, R.drawable.ic_action_mobile_data, R.drawable.ic_action_rotate,
            R.drawable.ic_action_lock_screen, R.drawable.ic_action_airplane, R.drawable.ic_action_gps,
            R.drawable.ic_action_screenshot, R.drawable.ic_action_power, R.drawable.ic_action_notifications,
            R.drawable.ic_action_search, R.drawable.ic_action_brightness, R.drawable.ic_action_ringer,
            R.drawable.ic_action_timeout, R.drawable.ic_action_sync};

    public CharSequence getName(Context context) {
        if (actionId == ACTION_OPEN_APP) {
            return context.getString(R.string.action_open_app);
        }
        if (actionId >= 0 && actionId < NAMES.length) {
            return context.getString(NAMES[actionId]);
        }
        return context.getString(R.string.none);
    }

    /**
     * The name shown for a gesture: the app's label when an app is bound, else the action name.
     */
    public CharSequence getLabel(Context context) {
        if (actionId == ACTION_OPEN_APP && !TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                return info.loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                ErrorLogger.log(TAG, e);
            }
        }
        return getName(context);
    }

    public Drawable getIcon(Context context) {
        if (actionId == ACTION_OPEN_APP) {
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    return context.getPackageManager().getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    ErrorLogger.log(TAG, e);
                }
            }
            return context.getResources().getDrawable(R.drawable.ic_action_open_app);
        }
        int index = actionId >= 0 && actionId < ICONS.length ? actionId : 0;
        return context.getResources().getDrawable(ICONS[index]);
    }

    /**
     * A short note under the name for the actions that need something, or null.
     */
    public static String getDescription(Context context, int actionId) {
        switch (actionId) {
            case ACTION_BACK:
            case ACTION_RECENTS:
            case ACTION_POWER:
                return context.getString(R.string.desc_action_accessibility);
            case ACTION_AIRPLANE:
            case ACTION_GPS:
                return context.getString(R.string.desc_action_root);
            case ACTION_SCREENSHOT:
                return context.getString(R.string.desc_action_screenshot);
            case ACTION_LOCK_SCREEN:
                return context.getString(R.string.desc_action_lock_screen);
            case ACTION_NOTIFICATIONS:
                return context.getString(R.string.desc_action_notifications);
            default:
                return null;
        }
    }
}
