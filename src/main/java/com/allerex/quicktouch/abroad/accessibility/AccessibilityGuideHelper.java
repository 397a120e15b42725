/*
 * Answers whether one accessibility service is running by reading two secure settings: first the
 * global accessibility switch, then the colon-separated list of enabled services, matched against
 * the requested package and class as a ComponentName.
 */
package com.allerex.quicktouch.abroad.accessibility;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Reads whether an accessibility service is switched on in the system settings.
 */
public class AccessibilityGuideHelper {

    public static boolean isAccessibilityServiceEnabled(Context context, String packageName,
            String serviceClassName) {
        int enabled = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        // Any value but 1 means accessibility as a whole is off, so no single service can be on.
        // This includes the default 0 returned when the setting is absent.
        if (enabled != 1) {
            return false;
        }
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(services)) {
            return false;
        }
        ComponentName wanted = new ComponentName(packageName, serviceClassName);
        // Entries are flattened component names such as pkg/.Service or pkg/pkg.Service.
        // Unflattening expands the short form, so both spellings match the wanted name. A
        // malformed entry unflattens to null, which equals never accepts.
        for (String name : services.split(":")) {
            if (wanted.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }
}
