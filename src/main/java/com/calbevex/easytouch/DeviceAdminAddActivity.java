/*
 * Activity with no layout of its own that asks the user to activate LockScreenAdmin as a device
 * administrator and then locks the screen. onCreate opens the system ACTION_ADD_DEVICE_ADMIN
 * screen with an explanation text. onActivityResult checks the admin state, whatever the result
 * code, and calls lockNow when the admin is active. Certain devices get a keyguard disable and
 * reenable around that call. If locking throws SecurityException, it shows a toast, opens the
 * system device admin settings, removes the admin and locks again before the activity finishes.
 */
package com.calbevex.easytouch;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.broadcastreceiver.LockScreenAdmin;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * 锁定屏幕Activity，允许用户设备管理器激活设备
 * 
 */
public class DeviceAdminAddActivity extends Activity {

    private static final String TAG = DeviceAdminAddActivity.class.getSimpleName();

    /**
     * Created in onCreate so that onActivityResult can wrap lockNow in disableKeyguard and
     * reenableKeyguard on the listed devices.
     */
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Names the admin receiver that the system screen offers for activation.
        ComponentName componentName = new ComponentName(getPackageName(),
                LockScreenAdmin.class.getName());

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock(getPackageName());

        try {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    getString(R.string.explain_cant_uninstall_4));
            // The request code 1 is not checked when the result comes back.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            // If the system screen cannot be started, the user sees a toast and the exception is
            // logged.
            Toast.makeText(getApplicationContext(), getString(R.string.error_open_device_admin),
                    Toast.LENGTH_LONG).show();
            ErrorLogger.log(TAG, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Deciding on the real admin state instead of resultCode covers both approval and cancel
        // with one check.
        DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(getPackageName(),
                LockScreenAdmin.class.getName());

        if (policyManager.isAdminActive(adminComponent)) {
            if (policyManager.isAdminActive(adminComponent)) {
                try {
                    String model = Build.MODEL;
                    String brand = Build.BRAND;
                    
                    // From API 14, devices matching the brand string or either model code get the
                    // keyguard handling, except models whose name contains "NOTE", which lock
                    // directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    	// 部分机型在锁屏前先关闭键盘锁，锁屏后再恢复
                        if ((brand != null && brand.contains("Xiaomi"))
                        		|| (model != null && (model.contains("C8813") || model.contains("T8951")))) {
                        	if (model != null && model.contains("NOTE")) {
                        		policyManager.lockNow();
                        	} else {
                        		if (keyguardLock != null) {
                                	keyguardLock.disableKeyguard();
                            	}
                            	policyManager.lockNow();
                            	if (keyguardLock != null) {
                                	keyguardLock.reenableKeyguard();
                            	}
                        	}
                        	
                        } else {
                        	policyManager.lockNow();
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                            policyManager.lockNow();
                    }  
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.str_lock_error_active_again),
                            Toast.LENGTH_LONG).show();
                    try {
                        try {
                            // Opens the system device admin settings screen by explicit class
                            // name; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                            Intent intent = new Intent();
                            intent.setClassName("com.android.settings",
                                    "com.android.settings.DeviceAdminSettings");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e1) {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.str_lock_error_active_again),
                                    Toast.LENGTH_LONG).show();
                            ErrorLogger.log(TAG, e1);
                        }
                        // The inner catch only covers a missing settings screen; a
                        // SecurityException thrown here is caught by the outer catch.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                            policyManager.removeActiveAdmin(new ComponentName(this,
                                    LockScreenAdmin.class));
                            policyManager.lockNow();
                        }
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                        Toast.makeText(this, getString(R.string.str_lock_error_active_again),
                                Toast.LENGTH_LONG).show();
                        ErrorLogger.log(TAG, e1);
                    }
                    ErrorLogger.log(TAG, e);
                }
            }
            finish();
        }
        // The activity finishes after every result, whether or not the admin is active.
        finish();
    }
}
