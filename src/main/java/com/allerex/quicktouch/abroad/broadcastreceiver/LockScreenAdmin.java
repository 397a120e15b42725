package com.allerex.quicktouch.abroad.broadcastreceiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin whose force-lock policy lets the lock-screen action call lockNow().
 */
public class LockScreenAdmin extends DeviceAdminReceiver {
}
