package com.allerex.quicktouch.abroad.settings;

import com.calbevex.simpletools.common.log.ErrorLogger;
import com.root.shell.RootShell;

import java.lang.reflect.Method;

/**
 * Device facts and root commands.
 */
public class DeviceHelper {
    private static final String TAG = DeviceHelper.class.getSimpleName();

    private static DeviceHelper instance;

    public static DeviceHelper getInstance() {
        if (instance == null)
            instance = new DeviceHelper();
        return instance;
    }

    private DeviceHelper() {
    }

    /**
     * Reads a system property (android.os.SystemProperties, a hidden class), or "" when it
     * cannot be read.
     */
    public String getProperty(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            return "";
        }
    }

    /**
     * Runs one shell command as root: 1 when su ran it successfully, otherwise 0.
     */
    public static int runRootCommand(String command) {
        try {
            return RootShell.getInstance().runCommand(command) == 1 ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            return 0;
        }
    }
}
