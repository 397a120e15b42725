package com.allerex.quicktouch.abroad.settings;

import java.io.File;

/**
 * A second root check: looks for an su binary in the usual places.
 */
public class RootChecker {
    static String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sbin/su", "/vendor/bin/su"};

    public static boolean isRooted() {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
