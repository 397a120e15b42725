package com.allerex.quicktouch.abroad.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allerex.quicktouch.abroad.settings.QuickSettings;

/**
 * Records a reboot, so the main screen can show the auto-start tip once on the ROMs that need
 * it. Its start of the app's process also starts the floating-button service, through
 * Application.onCreate.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            QuickSettings.setRebootReceived(context, true);
        }
    }
}
