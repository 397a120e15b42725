/*
 * Stores the app's options and drives the device toggles behind its quick-settings panel. Most
 * members are static. Option getters and setters read and write keyed values through
 * PreferenceHelper or a few named SharedPreferences files, and several keys are built from a panel
 * page (x, y) and a slot position. A small SQLite table records launcher components to hide. The
 * remaining methods read or change system state through Settings, AudioManager, WifiManager,
 * BluetoothAdapter, ConnectivityManager, LocationManager and TelephonyManager; they usually log
 * failures to ErrorLogger and return a fallback value. The single lazily built instance exists
 * only for the flashlight, whose open camera is kept in an instance field between setFlashlight
 * and isTorchOn calls.
 */
package com.allerex.quicktouch.abroad.settings;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.root.shell.RootShell;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.SettingItem;
import com.allerex.quicktouch.abroad.util.ApkUtils;
import com.allerex.quicktouch.abroad.util.RomUtils;
import com.allerex.quicktouch.abroad.util.ResourceUtil;
import com.allerex.quicktouch.abroad.util.ScreenshotPaths;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.util.InstalledAppsLoader;
import com.calbevex.simpletools.common.util.MemoryHelper;
import com.calbevex.easytouch.ScreenBrightUpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class QuickSettings {
    private static final String TAG = QuickSettings.class.getSimpleName();

    /**
     * Camera opened by setFlashlight when switching on and kept between calls. Successful
     * switch-off and failed switch-on set it back to null. isTorchOn reads its parameters only
     * while it is non-null.
     */
    private Camera camera;
    /**
     * Scratch value written by isTorchOn each time it reads the current flash mode.
     */
    private String flashMode;

    private static QuickSettings instance;

    /**
     * Builds the single instance on first call and returns the same object afterwards. Only the
     * flashlight methods use instance state.
     */
    public static QuickSettings getInstance() {
        if (instance == null)
            instance = new QuickSettings();
        return instance;
    }

    private QuickSettings() {
    }


    /**
     * Opens the database file easytouch.db at schema version 1. onCreate runs only when the file
     * has no schema yet and creates the one table the hidden-launcher methods use.
     */
    public static final class LauncherDbHelper extends SQLiteOpenHelper {

        public LauncherDbHelper(Context context) {
            super(context, "easytouch.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS keeps the statement harmless when the table is already there. No
            // column is unique, so the same component can be stored more than once.
            db.execSQL("CREATE TABLE IF NOT EXISTS t_hide_app_launcher (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT, component_name TEXT)");
        }

        /**
         * Empty; Android calls onUpgrade only when the stored version is below the version passed
         * to super, which stays 1.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Reads every row of t_hide_app_launcher into ComponentNames built from the package and class
     * columns. Any exception is logged and the rows read so far are returned, so the list is empty
     * when the database cannot be opened. The database and cursor are closed in finally on every
     * path.
     */
    public static ArrayList<ComponentName> getHiddenAppLaunchers(Context context) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        ArrayList<ComponentName> hiddenAppLaunchers = new ArrayList<ComponentName>();

        try {
            LauncherDbHelper dbHelper = new LauncherDbHelper(context);
            db = dbHelper.getReadableDatabase();

            cur = db.query("t_hide_app_launcher", null, null, null, null, null, null);

            // Column indices are looked up once, outside the loop, and reused for every row.
            final int packageNameIndex = cur.getColumnIndex("package_name");
            final int componentNameIndex = cur
                    .getColumnIndex("component_name");

            while (cur.moveToNext()) {
                String packageName = cur.getString(packageNameIndex);
                String componentName = cur.getString(componentNameIndex);
                hiddenAppLaunchers.add(new ComponentName(packageName, componentName));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (cur != null)
                cur.close();
        }

        return hiddenAppLaunchers;
    }

    /**
     * Inserts one row for the component without checking for an existing one, so two calls store a
     * duplicate. Errors are logged and swallowed, and the caller cannot tell whether the row was
     * written.
     */
    public static void addHiddenAppLauncher(Context context, ComponentName componentName) {
        SQLiteDatabase db = null;
        try {
            LauncherDbHelper dbHelper = new LauncherDbHelper(context);
            db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("package_name", componentName.getPackageName());
            contentValues.put("component_name", componentName.getClassName());
            // The empty string goes in as nullColumnHack; both columns are always put, so the row
            // is never empty.
            db.insert("t_hide_app_launcher", "", contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static void removeHiddenAppLauncher(Context context, ComponentName componentName) {
        SQLiteDatabase db = null;
        try {
            LauncherDbHelper dbHelper = new LauncherDbHelper(context);
            db = dbHelper.getWritableDatabase();
            // Matches on both package and class name through bound arguments, so every duplicate
            // row for the component is deleted in one call.
            db.delete("t_hide_app_launcher", "package_name=? and component_name=?",
                    new String[]{componentName.getPackageName(), componentName.getClassName()});
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Reads true until clearFirstUseRoot stores false.
     */
    public static boolean isFirstUseRoot() {
        return PreferenceHelper.getBoolean("first_use_root", true);
    }

    public static void clearFirstUseRoot() {
        PreferenceHelper.putBoolean("first_use_root", false);
    }

    /**
     * Stored value read back by getDefaultSize, which falls back to a resource-derived size when
     * nothing is saved.
     */
    public static void setSize(int size) {
        PreferenceHelper.putInt("size", size);
    }

    /**
     * Defaults to false; setNoHintForever writes the same key.
     */
    public static boolean isNoHintForever() {
        return PreferenceHelper.getBoolean("no_hint_forever", false);
    }

    public static void setNoHintForever(boolean noHint) {
        PreferenceHelper.putBoolean("no_hint_forever", noHint);
    }

    /**
     * Default 153 / 3 is integer division, giving 51 when nothing is stored.
     */
    public static int getAlpha() {
        return PreferenceHelper.getInt("alpha", 153 / 3);
    }

    public static void setAlpha(int alpha) {
        PreferenceHelper.putInt("alpha", alpha);
    }

    /**
     * Separate alpha value with default 255, stored under its own key so it does not affect
     * getAlpha.
     */
    public static int getAlpha2() {
        return PreferenceHelper.getInt("alpha2", 255);
    }

    public static void setAlpha2(int alpha) {
        PreferenceHelper.putInt("alpha2", alpha);
    }

    /**
     * Returns the value saved by setSize, otherwise half of the size_float_button dimension,
     * looked up by name through ResourceUtil. getDimension returns pixels as a float and the cast
     * truncates: a 61.5 px dimension gives 30.
     */
    public static int getDefaultSize(Context context) {
        return PreferenceHelper.getInt("size", (int) (context.getResources().getDimension(ResourceUtil.getIdentifier(context, "dimen", "size_float_button")) / 2));
    }

    public static void setOptionalPosition(boolean selected) {
        PreferenceHelper.putBoolean("optional_position", selected);
    }

    /**
     * Defaults to false when setOptionalPosition has never been called.
     */
    public static boolean isOptionalPosition() {
        return PreferenceHelper.getBoolean("optional_position", false);
    }

    public static void setSmartDisplacement(boolean enabled) {
        PreferenceHelper.putBoolean("smart_displacement", enabled);
    }

    /**
     * Defaults to false; setSmartDisplacement writes the same key.
     */
    public static boolean isSmartDisplacement() {
        return PreferenceHelper.getBoolean("smart_displacement", false);
    }

    /**
     * Writes into the config preferences file rather than PreferenceHelper. commit() writes
     * synchronously before returning.
     */
    public static void setAutoOpenEnabled(Context context, boolean on) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("auto_open_enable", on);
        prefsEditor.commit();
    }

    /**
     * Uses the guild_config file and reads true until disableAutoStartTip stores false.
     */
    public static boolean isAutoStartTipShow(Context context) {
        return context.getSharedPreferences("guild_config", Context.MODE_PRIVATE).getBoolean("autoStartTipShow", true);
    }

    public static void disableAutoStartTip(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("guild_config", Context.MODE_PRIVATE).edit();
        editor.putBoolean("autoStartTipShow", false);
        editor.commit();
    }

    public static void setLockScreenType(int type) {
        PreferenceHelper.putInt("lock_screen_type", type);
    }

    /**
     * Default lock screen type is 1 when nothing is stored.
     */
    public static int getLockScreenType() {
        return PreferenceHelper.getInt("lock_screen_type", 1);
    }

    /**
     * This resume flag and the autostart flag below live in two different preferences files and do
     * not affect each other.
     */
    public static void setAutostartResumeEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("sumsang_autostart_resume", Context.MODE_PRIVATE).edit().putBoolean("isAutostart", enabled).commit();
    }

    public static boolean isAutostartResumeEnabled(Context context) {
        return context.getSharedPreferences("sumsang_autostart_resume", Context.MODE_PRIVATE).getBoolean("isAutostart", false);
    }

    /**
     * Only ever sets the flag to true; no method in this class clears it.
     */
    public static void enableAutostart(Context context) {
        context.getSharedPreferences("sumsang_autostart", Context.MODE_PRIVATE).edit().putBoolean("isAutostart", true).commit();
    }

    public static boolean isAutostartEnabled(Context context) {
        return context.getSharedPreferences("sumsang_autostart", Context.MODE_PRIVATE).getBoolean("isAutostart", false);
    }

    /**
     * The mainpanel_record file holds this data-initialized flag together with the per-position
     * panel markers below. Every marker here only changes from false to true.
     */
    public static void markDataInitialized(Context context) {
        context.getSharedPreferences("mainpanel_record", Context.MODE_PRIVATE).edit().putBoolean("isInitData", true).commit();
    }

    public static boolean isDataInitialized(Context context) {
        return context.getSharedPreferences("mainpanel_record", Context.MODE_PRIVATE).getBoolean("isInitData", false);
    }

    /**
     * Key is mainpanel_0_0_ plus the position, for example mainpanel_0_0_3 for position 3, kept
     * apart from the mainpanel_1_ keys.
     */
    public static boolean isMainPanelZeroRecorded(Context context, int position) {
        return context.getSharedPreferences("mainpanel_record", Context.MODE_PRIVATE).getBoolean("mainpanel_0_0_" + position, false);
    }

    public static void markMainPanelZero(Context context, int position) {
        context.getSharedPreferences("mainpanel_record", Context.MODE_PRIVATE).edit().putBoolean("mainpanel_0_0_" + position, true).commit();
    }

    /**
     * Key is mainpanel_1_ plus the position, for example mainpanel_1_2 for position 2; it defaults
     * to false.
     */
    public static boolean isMainPanelOneRecorded(Context context, int position) {
        return context.getSharedPreferences("mainpanel_record", Context.MODE_PRIVATE).getBoolean("mainpanel_1_" + position, false);
    }

    public static void markMainPanelOneRecorded(Context context, int position) {
        context.getSharedPreferences("mainpanel_record", Context.MODE_PRIVATE).edit().putBoolean("mainpanel_1_" + position, true).commit();

    }


    /**
     * Changes the global auto-sync switch for all accounts. Any exception is logged and ignored,
     * so the caller is not told whether the change took effect.
     */
    public static void setMasterSyncAutomatically(boolean sync) {
        try {
            ContentResolver.setMasterSyncAutomatically(sync);
        } catch (Exception e) {
            ErrorLogger.logException(TAG, e);
        }
    }

    /**
     * Returns false when the read throws, which callers cannot tell apart from sync being off.
     */
    public static boolean isMasterSyncAutomatically() {
        boolean sync = false;
        try {
            sync = ContentResolver.getMasterSyncAutomatically();
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
        return sync;
    }

    /**
     * Builds eight slots, positions 1 to 8, each holding the action stored under setting_ plus its
     * position. With nothing stored, a slot's action equals its position, so slot 3 gets action 3.
     */
    public static ArrayList<SettingItem> loadDefaultSettings() {
        ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
        for (int i = 1; i <= 8; i++) {
            int action = PreferenceHelper.getInt("setting_" + i, i);
            SettingItem item = new SettingItem();
            item.position = i;
            item.action = action;
            settingItems.add(item);
        }
        return settingItems;
    }

    /**
     * Writes the mapping loadDefaultSettings falls back to, position i to action i, overwriting
     * any earlier choices.
     */
    public static void saveDefaultSettings() {
        for (int i = 1; i <= 8; i++) {
            PreferenceHelper.putInt("setting_" + i, i);
        }
    }

    /**
     * Page-specific variant. The key is setting_x_y_position, for example setting_1_0_5 for page
     * (1, 0) slot 5, and unset slots read as action 0 instead of their position.
     */
    public static ArrayList<SettingItem> loadSettingsByPage(int x, int y) {
        ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
        for (int i = 1; i <= 8; i++) {
            int action = PreferenceHelper.getInt("setting_" + x + "_" + y + "_" + i, 0);
            SettingItem item = new SettingItem();
            item.position = i;
            item.action = action;
            settingItems.add(item);
        }
        return settingItems;
    }

    /**
     * Writes one slot of page (x, y) under the same key loadSettingsByPage reads.
     */
    public static void saveSetting(int x, int y, int position, int actionId) {
        PreferenceHelper.putInt("setting_" + x + "_" + y + "_" + position, actionId);
    }

    /**
     * Records the app launched from one favorites slot of page (x, y): the package, the activity
     * class and an icon key, all keyed by page and position. A null class name becomes an empty
     * string before the ComponentName is built.
     */
    public static void saveFavorite(Context c, int x, int y, int position, String pkgName, String clsName) {
        if (clsName == null)
            clsName = "";
        String pkgKey = "favor_" + x + "_" + y + "_" + position;
        String clsKey = "favor_acname_" + x + "_" + y + "_" + position;
        String iconKey = "favor_icon_" + x + "_" + y + "_" + position;
        // On page (0, 0) the older unpaged favor_ and favor_acname_ keys for the same position are
        // blanked first, so afterwards only the paged keys hold data for that slot.
        if (x == 0 && y == 0) {
            //删除以前的图标数据
            PreferenceHelper.putString("favor_" + position, "");
            PreferenceHelper.putString("favor_acname_" + position, "");
        }
        // A null or empty package clears the slot. The three keys become empty strings, ApkUtils
        // deletes the icon stored under the icon key, and the method returns.
        if (pkgName == null || pkgName == "" || pkgName.equals("")) {
            PreferenceHelper.putString(pkgKey, "");
            PreferenceHelper.putString(clsKey, "");
            PreferenceHelper.putString(iconKey, "");
            ApkUtils.deleteIcon(iconKey);
            return;
        }
        PackageManager pm = c.getApplicationContext().getPackageManager();
        ComponentName cn = new ComponentName(pkgName, clsName);
        ActivityInfo info = null;
        // If the activity cannot be resolved, the exception is logged and info stays null. The
        // keys are still written below, but no icon is saved.
        try {
            info = pm.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }

        PreferenceHelper.putString(pkgKey, pkgName);
        PreferenceHelper.putString(clsKey, clsName);
        // The icon key is stored as its own value, so a non-empty value marks a slot with an icon
        // entry. The same key is handed to ApkUtils.saveIcon.
        PreferenceHelper.putString(iconKey, iconKey);
        if (info != null) {
            ApkUtils.saveIcon(c, info.loadIcon(pm), iconKey);
        }
    }

    /**
     * Same flow as saveFavorite, but keyed by a caller-supplied uniqueId instead of page and
     * position, and with no cleanup of older keys. For uniqueId abc the keys are favor_abc,
     * favor_acname_abc and favor_icon_abc.
     */
    public static void saveFavoriteAction(Context c, String uniqueId, String pkgName, String clsName) {
        if (clsName == null)
            clsName = "";
        String pkgKey = "favor_" + uniqueId;
        String clsKey = "favor_acname_" + uniqueId;
        String iconKey = "favor_icon_" + uniqueId;
        if (pkgName == null || pkgName == "" || pkgName.equals("")) {
            PreferenceHelper.putString(pkgKey, "");
            PreferenceHelper.putString(clsKey, "");
            PreferenceHelper.putString(iconKey, "");
            ApkUtils.deleteIcon(iconKey);
            return;
        }

        PackageManager pm = c.getApplicationContext()
                .getPackageManager();
        ComponentName cn = new ComponentName(pkgName, clsName);
        ActivityInfo info = null;
        try {
            info = pm.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }

        PreferenceHelper.putString(pkgKey, pkgName);
        PreferenceHelper.putString(clsKey, clsName);
        PreferenceHelper.putString(iconKey, iconKey);
        if (info != null) {
            ApkUtils.saveIcon(c, info.loadIcon(pm), iconKey);
        }
    }

    /**
     * Stores the action id and the package name under keys suffixed with action.type. A null
     * package is stored as an empty string, so it reads back the same as getClickAction's empty
     * default.
     */
    public static void saveClickAction(ActionItem action) {
        PreferenceHelper.putInt("click_action_" + action.type, action.actionId);
        PreferenceHelper.putString("click_action_apppackagename_" + action.type, action.packageName == null ? "" : action.packageName);
    }

    /**
     * Rebuilds the action stored by saveClickAction for type id. The fallback when nothing is
     * stored depends on id: 1 main panel, 2 back or home, 3 favorites panel, 4 lock screen; any
     * other id falls back to 0.
     */
    public static ActionItem getClickAction(int id) {
        int defaultValue = 0;
        switch (id) {
            case 1:
                defaultValue = ActionItem.ACTION_MAIN_PANEL;
                break;
            case 2:
                getInstance();
                // For type 2 the is_new_version flag written by markNewVersion picks the fallback:
                // back when the flag is set, home otherwise.
                defaultValue = PreferenceHelper.getBoolean("is_new_version", false) ? ActionItem.ACTION_BACK : ActionItem.ACTION_HOME;
                break;
            case 3:
                defaultValue = ActionItem.ACTION_FAVOR_PANEL;
                break;
            case 4:
                defaultValue = ActionItem.ACTION_LOCK_SCREEN;
                break;
        }

        ActionItem action = new ActionItem();

        action.type = id;
        action.actionId = PreferenceHelper.getInt("click_action_" + id, defaultValue);
        action.packageName = PreferenceHelper.getString("click_action_apppackagename_" + id, "");
        return action;
    }

    /**
     * Uses the same per-id fallback table as getClickAction but ignores stored values and leaves
     * packageName unset, returning the default alone.
     */
    public static ActionItem getDefaultClickAction(int id) {
        ActionItem action = new ActionItem();
        int defaultValue = 0;
        switch (id) {
            case 1:
                defaultValue = ActionItem.ACTION_MAIN_PANEL;
                break;
            case 2:
                getInstance();
                defaultValue = PreferenceHelper.getBoolean("is_new_version", false) ? ActionItem.ACTION_BACK : ActionItem.ACTION_HOME;
                break;
            case 3:
                defaultValue = ActionItem.ACTION_FAVOR_PANEL;
                break;
            case 4:
                defaultValue = ActionItem.ACTION_LOCK_SCREEN;
                break;
        }
        action.type = id;
        action.actionId = defaultValue;
        return action;
    }

    /**
     * A stored mode wins when present; only the fallback differs. The fallback is 1 when
     * Build.BRAND contains the lowercase brand string and the SDK is above KITKAT_WATCH (API 20),
     * and 0 otherwise. The null check guards the contains call.
     */
    public static int getScreenshotMode() {
        String BRAND = Build.BRAND;
        if (BRAND != null && BRAND.contains("samsung") && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            return PreferenceHelper.getInt("screenshot_mode", 1);
        }
        return PreferenceHelper.getInt("screenshot_mode", 0);

    }

    public static void setScreenshotMode(int mode) {
        PreferenceHelper.putInt("screenshot_mode", mode);
    }

    /**
     * Directory type defaults to 2, the DCIM Screenshots folder in getScreenshotDir.
     */
    public static int getScreenshotDirType() {
        return PreferenceHelper.getInt("screenshot_dir_type", 2);
    }

    /**
     * Maps a type to a path: 0 is the external storage root, 1 Pictures/Screenshots, 2
     * DCIM/Screenshots, 3 the ScreenshotPaths base directory plus SCREENSHOT, and 4 the custom
     * directory, which is an empty string when none is saved. Any other type returns null, so
     * callers receive either null or an empty string when no usable path exists.
     */
    public static String getScreenshotDir(Context ctx, int type) {
        String path = null;
        switch (type) {
            case 0:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            case 1:
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots";
                break;
            case 2:
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Screenshots";
                break;
            case 3:
                // SCREENSHOT is appended directly after getBaseDir's result, with no separator
                // inserted here.
                path = ScreenshotPaths.getBaseDir(ctx) + "SCREENSHOT";
                break;
            case 4:
                path = PreferenceHelper.getString("customize_screenshot_dir", "");
                break;
        }
        return path;
    }


    /**
     * Reads screenshot_dir_type with the same default 2 as getScreenshotDirType and applies the
     * same mapping. The result matches getScreenshotDir(ctx, getScreenshotDirType()).
     */
    public static String getDefaultScreenshotDir(Context ctx) {
        String path = null;
        switch (PreferenceHelper.getInt("screenshot_dir_type", 2)) {
            case 0:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            case 1:
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots";
                break;
            case 2:
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Screenshots";
                break;
            case 3:
                path = ScreenshotPaths.getBaseDir(ctx) + "SCREENSHOT";
                break;
            case 4:
                path = PreferenceHelper.getString("customize_screenshot_dir", "");
                break;
        }
        return path;
    }

    public static void setScreenshotDirType(int type) {
        PreferenceHelper.putInt("screenshot_dir_type", type);
    }

    /**
     * Screenshot sound flag, on by default.
     */
    public static void setScreenshotVoiceEnabled(boolean enabled) {
        PreferenceHelper.putBoolean("screenshotvoicestatus", enabled);
    }

    public static boolean isScreenshotVoiceEnabled() {
        return PreferenceHelper.getBoolean("screenshotvoicestatus", true);
    }

    /**
     * Sets the ringer mode, then aligns the vibrate settings with it. When Build.BRAND contains
     * the brand string in the first check, only vibrate_in_silent is set: 1 for vibrate, 0
     * otherwise. Other devices get both vibrate types and three system vibrate keys turned off for
     * silent and on for vibrate; any other mode zeroes the three system keys. Settings.System
     * writes need WRITE_SETTINGS permission. A failure at any step is logged, and the steps
     * already done stay applied.
     */
    public static void setRingerMode(Context context, int mode) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(mode);
            if (Build.BRAND.contains("Xiaomi")) {
                if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                    Settings.System.putInt(context.getContentResolver(), "vibrate_in_silent", 1);
                } else {
                    Settings.System.putInt(context.getContentResolver(), "vibrate_in_silent", 0);
                }
            } else if (mode == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
                Settings.System.putInt(context.getContentResolver(), "vibrate_when_ringing", 0);
                Settings.System.putInt(context.getContentResolver(), "vibrate_in_silent", 0);
                Settings.System.putInt(context.getContentResolver(), "vibrate_in_normal", 0);
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
                Settings.System.putInt(context.getContentResolver(), "vibrate_when_ringing", 1);
                Settings.System.putInt(context.getContentResolver(), "vibrate_in_silent", 1);
                Settings.System.putInt(context.getContentResolver(), "vibrate_in_normal", 1);
            } else {
                Settings.System.putInt(context.getContentResolver(), "vibrate_when_ringing", 0);
                Settings.System.putInt(context.getContentResolver(), "vibrate_in_silent", 0);
                Settings.System.putInt(context.getContentResolver(), "vibrate_in_normal", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
    }

    /**
     * Asks the system to kill the background processes of every running non-system app except this
     * one. It returns the change in MemoryHelper's available memory between before and after. Each
     * process name is looked up as a package name; a name with a colon suffix is not a package, so
     * it throws NameNotFoundException, which is logged and skipped. The result can be zero or
     * negative when available memory did not rise.
     */
    public static long killBackgroundProcesses(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        long memoryBefore = MemoryHelper.getAvailableMemory(context);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null && processes.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(process.processName, 0);
                    // Skips system apps and this app's own package, so it never asks to kill its
                    // own process.
                    if (appInfo != null && !InstalledAppsLoader.isSystemApp(appInfo)
                            && !context.getPackageName().equals(appInfo.packageName)) {
                        activityManager.killBackgroundProcesses(process.processName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    ErrorLogger.logException(TAG, e);
                }
            }
        }
        // give the system a moment to reclaim the memory before measuring again
        try {
            // The sleep blocks the calling thread for 500 ms.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            ErrorLogger.logException(TAG, e);
            e.printStackTrace();
        }
        return MemoryHelper.getAvailableMemory(context) - memoryBefore;
    }

    /**
     * Failures here are only printed to the stack trace and not sent to ErrorLogger.
     */
    public static void setAutoBrightness(Context ctx, boolean autoBrightness) {
        try {
            Settings.System.putInt(ctx.getContentResolver(), "screen_brightness_mode", autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1 lets the accelerometer rotate the screen and 0 locks it; isAccelerometerRotationOn reads
     * the same key.
     */
    public static void setAutoRotate(Context ctx, boolean auto) {
        try {
            Settings.System.putInt(ctx.getContentResolver(), "accelerometer_rotation", auto ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
    }

    /**
     * A missing setting is logged and reported as manual mode.
     */
    public static boolean isAutoBrightnessOn(Context context) {
        boolean autoBrightnessOn = false;
        try {
            autoBrightnessOn = Settings.System
                    .getInt(context.getContentResolver(), "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
        return autoBrightnessOn;
    }

    /**
     * Returns 0 when the read fails, which is also a valid brightness value.
     */
    public static int getScreenBrightness(Context context) {
        int brightness = 0;
        try {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    "screen_brightness");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
        return brightness;
    }

    /**
     * Writes the brightness, notifies observers of its URI, then starts ScreenBrightUpdateActivity
     * except on one excluded model.
     */
    public static void setScreenBrightness(Context context, int brightness) {
        String BRAND = Build.BRAND;
        String MODEL = Build.MODEL;

        // On devices matching the model or brand check that also pass the RomUtils ROM check,
        // values of 10 or less become 0. For example 8 becomes 0, while 11 is kept.
        if ((("H30-T00".equals(Build.MODEL) || (BRAND != null && BRAND.contains("Xiaomi")))) && RomUtils.isMiuiRom()) {
            if (brightness <= 10) {
                brightness = 0;
            }
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            Uri brightnessUri = Settings.System.getUriFor("screen_brightness");
            Settings.System.putInt(resolver, "screen_brightness", brightness);
            // notifyChange lets content observers registered on screen_brightness see the new
            // value.
            resolver.notifyChange(brightnessUri, null);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            // Runs whether or not the first write threw. It re-reads the stored value, with 0 if
            // missing, and writes and notifies again only when that value differs from the target.
            try {
                ContentResolver resolver = context.getContentResolver();
                if (Settings.System.getInt(resolver, "screen_brightness", 0) != brightness) {
                    Uri brightnessUri = Settings.System.getUriFor("screen_brightness");
                    Settings.System.putInt(resolver, "screen_brightness", brightness);
                    resolver.notifyChange(brightnessUri, null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity. The trimmed model is
        // compared ignoring case.
        if (!MODEL.trim().equalsIgnoreCase("HTC7088")) {
            Intent intent = new Intent(context, ScreenBrightUpdateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Timeout is written as given, in milliseconds, without range checks.
     */
    public static void setScreenOffTimeout(Context context, int timeout) {
        try {
            Settings.System.putInt(context.getContentResolver(), "screen_off_timeout", timeout);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
    }

    /**
     * Returns -1 when the setting is missing, so callers can tell a missing value from a real
     * timeout.
     */
    public static int getScreenOffTimeout(Context context) {
        int offTimeout = -1;

        try {
            offTimeout = Settings.System.getInt(context.getContentResolver(), "screen_off_timeout");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }

        return offTimeout;
    }

    /**
     * Defaults to false; setHideToNotificationBar writes the same key.
     */
    public static boolean isHideToNotificationBar() {
        return PreferenceHelper.getBoolean("hide_to_notification_bar", false);
    }

    public static void setHideToNotificationBar(boolean enabled) {
        PreferenceHelper.putBoolean("hide_to_notification_bar", enabled);
    }

    /**
     * Returns the inverse of the stored flag. With nothing stored, the default true gives false;
     * after setHideWhenScreenOff(false) it returns true.
     */
    public static boolean isHideWhenScreenOff() {
        return !PreferenceHelper.getBoolean("hide_when_screen_off", true);
    }

    public static void setHideWhenScreenOff(boolean enabled) {
        PreferenceHelper.putBoolean("hide_when_screen_off", enabled);
    }

    /**
     * Defaults to true when setSmartHide has never been called.
     */
    public static boolean isSmartHide() {
        return PreferenceHelper.getBoolean("smart_hide", true);
    }

    public static void setSmartHide(boolean enabled) {
        PreferenceHelper.putBoolean("smart_hide", enabled);
    }

    /**
     * Switch defaults to on. The action read by getFullScreenHideAction defaults to 0 and is
     * stored under a separate key.
     */
    public static boolean isFullScreenHideSwitch() {
        return PreferenceHelper.getBoolean("full_screen_hide_switch", true);
    }

    public static int getFullScreenHideAction() {
        return PreferenceHelper.getInt("full_screen_hide_action", 0);
    }

    public static void setFullScreenHideAction(int action) {
        PreferenceHelper.putInt("full_screen_hide_action", action);
    }

    public static void setFullScreenHideSwitch(boolean show) {
        PreferenceHelper.putBoolean("full_screen_hide_switch", show);
    }

    /**
     * Constant true; no stored value backs it.
     */
    public static boolean isEnabledByDefault() {
        return true;
    }

    //全局，保存用户设置浮标是否显示.
    public static boolean isAssistantTouchEnabled() {
        return PreferenceHelper.getBoolean("assistant_touch_enable", true);
    }

    /**
     * Writes the flag read by isAssistantTouchEnabled, which defaults to true.
     */
    public static void setAssistantTouchEnabled(boolean enable) {
        PreferenceHelper.putBoolean("assistant_touch_enable", enable);
    }

    /**
     * The key is spelled anim_duation, and any write has to use the same spelling. The default is
     * 230.
     */
    public static int getAnimDuration() {
        return PreferenceHelper.getInt("anim_duation", 230);
    }

    /**
     * The default comes from the animation duration: with neither value stored, 230 + 100 gives
     * 330. A stored anim_duation value shifts this default too.
     */
    public static int getScreenshotDelay() {
        return PreferenceHelper.getInt("screenshot_delay", getAnimDuration() + 100);
    }

    public static void setScreenshotDelay(int delay) {
        PreferenceHelper.putInt("screenshot_delay", delay);
    }

    /**
     * Defaults to true; setAnimOpenEnabled writes the same key.
     */
    public static boolean isAnimOpenEnabled() {
        return PreferenceHelper.getBoolean("anim_open_enable", true);
    }

    public static void setAnimOpenEnabled(boolean isAnimOpen) {
        PreferenceHelper.putBoolean("anim_open_enable", isAnimOpen);
    }

    /**
     * Defaults to false, unlike the animation flag above.
     */
    public static boolean isVibrateOpenEnabled() {
        return PreferenceHelper.getBoolean("vibrate_open_enable", false);
    }

    public static void setVibrateOpenEnabled(boolean isVibrateOpen) {
        PreferenceHelper.putBoolean("vibrate_open_enable", isVibrateOpen);
    }

    /**
     * Guide flag stored under show_guide_process_4_4_0 in the show_guide file. markGuideShown sets
     * it, and nothing in this class clears it.
     */
    public static boolean isGuideShown(Context context) {
        return context.getSharedPreferences("show_guide", Context.MODE_PRIVATE).getBoolean("show_guide_process_4_4_0", false);
    }

    public static void markGuideShown(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("show_guide", Context.MODE_PRIVATE).edit();
        editor.putBoolean("show_guide_process_4_4_0", true);
        editor.commit();
    }

    /**
     * Reads the current mode straight from AudioManager; it is the read side of setRingerMode.
     */
    public static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    /**
     * On API 10 or lower this reports true with no checks. Newer releases require the
     * /system/bin/settings binary plus either RootShell or RootChecker reporting root access. The
     * file check comes first, so the root probes are skipped when the binary is absent.
     */
    public static boolean isRootSupported() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return true;
        }
        File settingsBinary = new File("/system/bin/settings");
        return settingsBinary.exists() && ((RootShell.getInstance().isRootAvailable() || RootChecker.isRooted()));
    }

    /**
     * Returns the connected network's SSID, or the R.string.wifi label when there is no
     * WifiManager, no SSID, or Wi-Fi is not connected.
     */
    public static String getWifiSsid(Context context) {
        String ssid = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            ssid = context.getResources().getString(R.string.wifi);
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                if ((networkInfo != null) && networkInfo.isConnected()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        try {
                            // From API 17 the SSID usually arrives wrapped in double quotes, so
                            // the first and last characters are cut: "Home" with its quotes
                            // becomes Home. A one-character value makes substring throw, and the
                            // label is returned instead.
                            ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ssid = context.getResources().getString(R.string.wifi);
                        }
                    } else {
                        ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID();
                    }
                } else {
                    ssid = context.getResources().getString(R.string.wifi);
                }
            } else {
                ssid = context.getResources().getString(R.string.wifi);
            }
        }
        return ssid;
    }

    /**
     * The boolean from WifiManager.setWifiEnabled is dropped, so callers read isWifiEnabled to
     * learn the state.
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
    }

    public static boolean isWifiEnabled(Context context) {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Returns false when the device has no Bluetooth adapter. Otherwise it returns what enable()
     * or disable() report, which says whether the change started, not that it finished.
     */
    public static boolean setBluetoothEnabled(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        } else if (enabled) {
            return adapter.enable();
        } else {
            return adapter.disable();
        }
    }

    /**
     * A device without an adapter reports false, as it does for setBluetoothEnabled.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        } else {
            return adapter.isEnabled();
        }
    }

    /**
     * Copies the whole stream into a byte array in 1024-byte chunks until read returns -1. An
     * IOException is logged and the bytes read before it are returned, so a partial result is
     * possible. The stream is not closed here; the caller keeps ownership of it.
     */
    public static byte[] readStream(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            // The >= 0 test also accepts a zero-length read and keeps looping.
            while ((len = inStream.read(buffer)) >= 0) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            ErrorLogger.logException(TAG, e);
        }
        return outStream.toByteArray();
    }

    /**
     * Stored in guild_config alongside the auto-start tip flag; defaults to false.
     */
    public static boolean hasRebootReceived(Context context) {
        return context.getSharedPreferences("guild_config",
                Context.MODE_PRIVATE).getBoolean("key_hasReBoot_received",
                false);
    }

    public static void setRebootReceived(Context context, boolean hasReboot) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "guild_config", Context.MODE_PRIVATE).edit();
        editor.putBoolean("key_hasReBoot_received", hasReboot);
        editor.commit();
    }

    /**
     * Stores this app's current versionCode and versionName under preVersionCode and
     * preVersionName. A lookup failure is logged and nothing is written.
     */
    public static void savePreVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            PreferenceHelper.putInt("preVersionCode", packageInfo.versionCode);
            PreferenceHelper.putString("preVersionName", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.logException(TAG, e);
        }

    }

    /**
     * Generic int accessors for arbitrary keys; getIntPref defaults to 0. putIntPref takes the
     * value before the key, the reverse of PreferenceHelper.putInt.
     */
    public static void putIntPref(int value, String key) {
        PreferenceHelper.putInt(key, value);
    }

    public static int getIntPref(String key) {
        return PreferenceHelper.getInt(key, 0);
    }

    /**
     * Scans every system feature for the camera flash feature name. setFlashlight checks the same
     * name with hasSystemFeature.
     */
    public static boolean hasCameraFlash(Context context) {
        boolean hasFlash = false;
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            if ("android.hardware.camera.flash".equals(info.name)) {
                hasFlash = true;
                break;
            }
        }
        return hasFlash;
    }

    /**
     * Switches the torch with the legacy Camera API. Switching on opens the camera if this
     * instance holds none, sets torch mode, attaches surfaceHolder when given, starts preview and
     * keeps the camera in this.camera. Switching off sets flash mode off, stops preview and
     * releases the camera. Returns false when the device has no flash; failures to open or
     * configure are logged and rethrown.
     */
    public final boolean setFlashlight(SurfaceHolder surfaceHolder, Context context, boolean on) throws Exception {
        boolean success = true;
        if (context.getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
            // Reuses a camera already held, so repeated switch-on calls do not open it twice.
            // Camera.open throws when another client holds the camera.
            if (this.camera == null) {
                try {
                    this.camera = Camera.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.camera = null;
                    ErrorLogger.logException(TAG, e);
                    throw e;
                }
            }
            if (this.camera != null) {
                if (on) {
                    try {
                        Camera.Parameters parameters = this.camera.getParameters();
                        parameters.setFlashMode("torch");
                        this.camera.setParameters(parameters);
                        this.camera.cancelAutoFocus();
                        // A null holder skips setPreviewDisplay; preview starts either way.
                        if (surfaceHolder != null) {
                            this.camera.setPreviewDisplay(surfaceHolder);
                        }
                        this.camera.startPreview();
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logException(TAG, e);
                        // When switch-on fails, the camera is released and the field cleared, so
                        // the next call opens a fresh one.
                        this.camera.release();
                        this.camera = null;
                        throw e;
                    }
                } else {
                    // If the off-mode parameters cannot be set, the exception propagates before
                    // the release steps below, and the camera stays in this.camera.
                    try {
                        Camera.Parameters parameters = this.camera.getParameters();
                        parameters.setFlashMode("off");
                        this.camera.setParameters(parameters);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.logException(TAG, e);
                        throw e;
                    }
                    // Preview is stopped and the camera released before the field is nulled, after
                    // which isTorchOn reports false.
                    this.camera.setPreviewCallback(null);
                    this.camera.stopPreview();
                    this.camera.release();
                    this.camera = null;
                    success = true;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Reports true only while this instance holds a camera whose flash mode reads torch, so it
     * cannot see a torch switched on elsewhere. Errors reading parameters are logged and give
     * false.
     */
    public final boolean isTorchOn() {
        try {
            if (this.camera != null) {
                this.flashMode = this.camera.getParameters().getFlashMode();
                if (this.flashMode != null && this.flashMode.equals("torch")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
        return false;
    }

    /**
     * An absent or unknown SIM state gives false; any other state, and any exception, gives true.
     */
    public static boolean hasSimCard(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return !((telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN));
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
        }
        return true;
    }

    /**
     * Reports data on only when airplane mode is off and a SIM is present. It calls the hidden
     * getMobileDataEnabled method by reflection. If that method does not exist, it checks whether
     * any mobile-type network is connected. Other reflection failures are logged and give false.
     */
    public static boolean isMobileDataEnabled(Context ctx) {
        if (!isAirplaneModeOn(ctx) && hasSimCard(ctx)) {
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            try {
                Method getMobileDataEnabled = ConnectivityManager.class
                        .getMethod("getMobileDataEnabled");
                return (Boolean) getMobileDataEnabled.invoke(cm);
            } catch (SecurityException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                if (cm != null) {
                    NetworkInfo[] infos = cm.getAllNetworkInfo();
                    if (infos != null) {
                        for (NetworkInfo info : infos) {
                            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                                    && info.isConnected()) {
                                return true;
                            }
                        }
                    }
                }

                ErrorLogger.logException(TAG, e);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Calls the hidden setMobileDataEnabled(boolean) by reflection, with the same airplane-mode
     * and SIM preconditions. Returns true only when invoke returns without throwing; an error
     * inside the target arrives as InvocationTargetException and is logged.
     */
    public static boolean setMobileDataEnabled(Context ctx, boolean enabled) {
        if (!isAirplaneModeOn(ctx) && hasSimCard(ctx)) {
            boolean success = false;
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            try {
                Method setMobileDataEnabled = ConnectivityManager.class
                        .getMethod("setMobileDataEnabled",
                                new Class[]{java.lang.Boolean.TYPE});
                // The Boolean in the argument array is unboxed by reflection to match the
                // primitive parameter type.
                setMobileDataEnabled.invoke(cm, new Object[]{enabled});
                success = true;
            } catch (SecurityException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            }

            return success;
        } else {
            return false;
        }
    }

    /**
     * Tries Settings.Secure.setLocationProviderEnabled for GPS first and falls back to
     * LocationManager.setTestProviderEnabled if that throws. Returns true when either call returns
     * normally; when both throw, both exceptions are logged and false is returned.
     */
    public static boolean setGpsEnabled(Context ctx, boolean enable) {
        try {
            Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            Settings.Secure.setLocationProviderEnabled(ctx.getContentResolver(),
                    LocationManager.GPS_PROVIDER, enable);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, enable);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                ErrorLogger.logException(TAG, e1);
                ErrorLogger.logException(TAG, e);
                return false;
            }
        }
    }

    /**
     * Any exception from the provider query is logged and reported as disabled.
     */
    public static boolean isGpsEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);

        boolean enabled;
        try {
            enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
            enabled = false;
        }

        return enabled;
    }

    /**
     * Only a stored value of exactly 1 counts as on; a missing setting is logged and gives false.
     */
    public static boolean isAccelerometerRotationOn(Context ctx) {
        try {
            return Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            ErrorLogger.logException(TAG, e);
            return false;
        }
    }

    /**
     * Acts only below API 17: it writes AIRPLANE_MODE_ON and broadcasts
     * ACTION_AIRPLANE_MODE_CHANGED with a state extra. From API 17 the platform no longer lets
     * ordinary apps write this setting, and the method returns false without doing anything.
     */
    public static boolean setAirplaneMode(Context ctx, boolean enable) {
        boolean success = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Settings.System.putInt(ctx.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, enable ? 1 : 0);

                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", enable);
                ctx.sendBroadcast(intent);

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logException(TAG, e);
            }
        }

        return success;
    }

    /**
     * Reads with default 0, so a missing value counts as off.
     */
    public static boolean isAirplaneModeOn(Context ctx) {
        return Settings.System.getInt(ctx.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Decides once whether this install came from an older version. On the first call, while
     * is_first_startservice still reads true, a first_login_in_panel flag in either
     * PreferenceHelper or the config file counts as evidence. The result is stored under
     * isUpdateFromOldVersion, and is_first_startservice is cleared. Later calls return the stored
     * result, so repeated calls agree.
     */
    public static boolean checkUpdateFromOldVersion(Context context) {
        boolean isUpdate = false;
        boolean isFirstStartService = PreferenceHelper.getBoolean("is_first_startservice", true);
        if (isFirstStartService) {
            boolean firstLoginInPanel = PreferenceHelper.getBoolean("first_login_in_panel", false);
            boolean firstLoginInConfig = context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("first_login_in_panel", false);
            isUpdate = firstLoginInPanel || firstLoginInConfig;
            PreferenceHelper.putBoolean("isUpdateFromOldVersion", isUpdate);
            PreferenceHelper.putBoolean("is_first_startservice", false);
        } else {
            isUpdate = PreferenceHelper.getBoolean("isUpdateFromOldVersion", false);
        }
        return isUpdate;
    }

    /**
     * Sets the flag that makes type 2 default to back in getClickAction and getDefaultClickAction.
     */
    public static void markNewVersion() {
        PreferenceHelper.putBoolean("is_new_version", true);
    }

    /**
     * Compares the installed versionCode with the one cached in check_version_code, updates the
     * cache whenever they differ, and returns true only when the installed code is higher. The
     * next call returns false, so each upgrade is reported once. On a first install the cache
     * reads 0, so any positive versionCode counts as an upgrade; a downgrade updates the cache but
     * returns false.
     */
    public static boolean isVersionUpgraded(Context context) {
        boolean isUpgraded = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "check_version_code", Context.MODE_PRIVATE);
            int cacheVersion = sharedPreferences.getInt("current_version", 0);
            if (versionCode != cacheVersion) {
                sharedPreferences.edit().putInt("current_version", versionCode).commit();
            }
            if (versionCode > cacheVersion) {
                isUpgraded = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isUpgraded;
    }
}
