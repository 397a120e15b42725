/*
 * Stand-in for a device-id library: one random UUID per install, made on first use and kept in
 * SharedPreferences.
 */
package com.device.id.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UuidProvider {

    private static final String PREFS = "device_uuid";
    private static final String KEY = "uuid";

    public static synchronized String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, uuid).commit();
        }
        return uuid;
    }
}
