package com.allerex.quicktouch.abroad.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.calbevex.simpletools.common.log.ErrorLogger;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Which vendor ROM the device runs, from Build fields and system properties (read through
 * android.os.SystemProperties by reflection), and whether the app may draw over other apps.
 * Answers are never null unless a method says so.
 */
public class RomUtils {

    private static final String TAG = "RomUtils";

    /** Huawei EMUI version, e.g. "EmotionUI_3.1" or "EMUI2.3". */
    static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    /** Xiaomi MIUI version name, e.g. "V6". */
    static final String KEY_MIUI_VERSION = "ro.miui.ui.version.name";
    /** OPPO ColorOS version, e.g. "V2.0" or "V3.0". */
    static final String KEY_COLOROS_VERSION = "ro.build.version.opporom";
    /** vivo Funtouch OS version. */
    static final String KEY_VIVO_VERSION = "ro.vivo.os.version";

    /** The value of a system property, "" when it is unset or cannot be read. */
    public static String getSystemProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : value.toString().trim();
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            return "";
        }
    }

    private static String nullIfEmpty(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    /** EMUI version, or null off EMUI. */
    public static String getEmuiVersion() {
        return nullIfEmpty(getSystemProperty(KEY_EMUI_VERSION));
    }

    /** MIUI version name, or null off MIUI. */
    public static String getMiuiVersion() {
        return nullIfEmpty(getSystemProperty(KEY_MIUI_VERSION));
    }

    public static boolean isMiuiRom() {
        return getMiuiVersion() != null;
    }

    /** The vendor ROM's version: EMUI's when set, else MIUI's, else "". */
    public static String getRomVersion() {
        String emui = getEmuiVersion();
        if (emui != null) {
            return emui;
        }
        String miui = getMiuiVersion();
        return miui != null ? miui : "";
    }

    /** Flyme's display id lower-cased without spaces ("Flyme OS 4.1" gives "flymeos4.1"), or "". */
    public static String getFlymeVersion() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase(Locale.US).replace(" ", "");
        return display.contains("flyme") ? display : "";
    }

    public static boolean isColorOs() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_COLOROS_VERSION));
    }

    /** ColorOS 3 or later, whose auto-start settings moved. */
    public static boolean isColorOsNew() {
        String v = getSystemProperty(KEY_COLOROS_VERSION).toLowerCase(Locale.US);
        if (v.startsWith("v")) {
            v = v.substring(1);
        }
        int dot = v.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? v : v.substring(0, dot)) >= 3;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** ROMs (vivo Funtouch OS) whose own manager keeps apps from starting at boot. */
    public static boolean isAutoStartRom() {
        return !TextUtils.isEmpty(getSystemProperty(KEY_VIVO_VERSION)) || "vivo".equals(getManufacturer());
    }

    /** The ROM's auto-start manager is installed. */
    public static boolean isSpecialDevice(Context context) {
        return isPrimaryAutoStart(context) || isSecondaryAutoStart(context);
    }

    /** The older auto-start manager (i Manager) is installed. */
    public static boolean isPrimaryAutoStart(Context context) {
        return isInstalled(context, "com.iqoo.secure");
    }

    /** The newer permission manager holds the auto-start switch. */
    public static boolean isSecondaryAutoStart(Context context) {
        return isInstalled(context, "com.vivo.permissionmanager");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** ROMs that deny drawing over other apps until the user allows it: MIUI, ColorOS, Flyme. */
    public static boolean isSpecialRom() {
        return isMiuiRom() || isColorOs() || getFlymeVersion().length() > 0;
    }

    /** Lower-cased Build.MODEL. */
    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
    }

    /** Lower-cased Build.MANUFACTURER. */
    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }

    /**
     * May the app draw over other apps: Settings.canDrawOverlays from API 23; before, the
     * SYSTEM_ALERT_WINDOW app-op (24) where the ROM keeps one (API 19+), else true.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOverlayOp(context);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean checkOverlayOp(Context context) {
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method check = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            Object mode = check.invoke(ops, 24, android.os.Process.myUid(), context.getPackageName());
            return ((Integer) mode) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            return true;
        }
    }
}
