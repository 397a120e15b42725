package com.calbevex.easytouch;

import static com.calbevex.easytouch.FloatButtonServiceTest.app;
import static com.calbevex.easytouch.FloatButtonServiceTest.idle;
import static com.calbevex.easytouch.FloatButtonServiceTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.SettingItem;
import com.allerex.quicktouch.abroad.broadcastreceiver.LockScreenAdmin;
import com.allerex.quicktouch.abroad.settings.QuickSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/** Issue 4: gestures and panel items run their actions. */
@RunWith(RobolectricTestRunner.class)
public class GestureActionTest {

    static void bind(int gesture, int actionId, String pkg) {
        ActionItem item = new ActionItem();
        item.type = gesture;
        item.actionId = actionId;
        item.packageName = pkg;
        QuickSettings.saveClickAction(item);
    }

    static void tap(EasyTouchService service, int times) {
        for (int i = 0; i < times; i++) {
            touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
            touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
            idle(100);
        }
        idle(EasyTouchService.MULTI_TAP_TIMEOUT);
    }

    static void longPress(EasyTouchService service) {
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        idle(700);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        idle(400);
    }

    static Intent nextStarted() {
        return shadowOf((Application) app()).getNextStartedActivity();
    }

    static void installApp(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(app().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = spm.addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        spm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
    }

    static View slot(EasyTouchService service, int container, int index) {
        ViewGroup rows = service.panelContainer.findViewById(container);
        return ((ViewGroup) rows.getChildAt(index / 4)).getChildAt(index % 4);
    }

    /** Waits for the worker thread of a clean or a torch toggle and for what it posts. */
    static void settle(EasyTouchService service) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            if (service.cleanThread != null) {
                service.cleanThread.join(3000);
            }
            Thread.sleep(50);
            idle(100);
        }
    }

    static void setAvailableMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void gesturesAndPanelItemsRunTheirActions() throws Exception {
        Context c = app();
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        bind(1, ActionItem.ACTION_WIFI, "");
        bind(2, ActionItem.ACTION_BLUETOOTH, "");
        bind(3, ActionItem.ACTION_LOCK_SCREEN, "");
        bind(4, ActionItem.ACTION_CLEAN_MEMORY, "");

        boolean wifi = QuickSettings.isWifiEnabled2(c);
        tap(service, 1);
        assertEquals(!wifi, QuickSettings.isWifiEnabled2(c));
        boolean bluetooth = QuickSettings.isBluetoothEnabled();
        tap(service, 2);
        assertEquals(!bluetooth, QuickSettings.isBluetoothEnabled());
        assertEquals(!wifi, QuickSettings.isWifiEnabled2(c));

        // triple tap cleans memory over the button and tells what was freed
        setAvailableMemory(100L * 1000 * 1000);
        final EasyTouchService svc = service;
        Thread freeing = new Thread() {
            @Override
            public void run() {
                // 200 MB come free while the clean thread waits between its two readings
                try {
                    while (svc.cleanThread == null) {
                        Thread.sleep(5);
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                setAvailableMemory(300L * 1000 * 1000);
            }
        };
        freeing.start();
        tap(service, 3);
        freeing.join();
        settle(service);
        assertEquals(c.getString(R.string.clean_result_freed, "200 MB"), ShadowToast.getTextOfLatestToast());

        // long press locks: admin inactive -> the admin request, active -> lockNow
        longPress(service);
        assertEquals(DeviceAdminAddActivity.class.getName(), nextStarted().getComponent().getClassName());
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(c, LockScreenAdmin.class));
        longPress(service);
        assertTrue(((KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        // open an app
        installApp("com.example.mail", "Mail");
        bind(1, ActionItem.ACTION_OPEN_APP, "com.example.mail");
        while (nextStarted() != null) { }
        tap(service, 1);
        assertEquals("com.example.mail", nextStarted().getComponent().getPackageName());

        // the default items of the main panel
        service.openPanel(R.id.lay_main_custom);
        slot(service, R.id.ll_main_slots, 1).performClick();
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_favor).getVisibility());
        service.openPanel(R.id.lay_main_custom);
        slot(service, R.id.ll_main_slots, 0).performClick();
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_main_custom).getVisibility());
        while (nextStarted() != null) { }
        slot(service, R.id.ll_main_slots, 2).performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        service.openPanel(R.id.lay_main_custom);
        slot(service, R.id.ll_main_slots, 3).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(c, EasyTouchAccessibilityService.class).flattenToString());
        service.openPanel(R.id.lay_main_custom);
        slot(service, R.id.ll_main_slots, 3).performClick();
        slot(service, R.id.ll_main_slots, 4).performClick();
        HashSet<String> sent = new HashSet<String>();
        for (Intent i : shadowOf((Application) c).getBroadcastIntents()) {
            sent.add(i.getAction());
        }
        assertTrue(sent.contains(EasyTouchService.ACTION_ACCESSIBILITY_BACK));
        assertTrue(sent.contains(EasyTouchService.ACTION_ACCESSIBILITY_RECENTS));

        // Wi-Fi toggled twice from its item, the item shows the state
        service.openPanel(R.id.lay_main_custom);
        View wifiItem = slot(service, R.id.ll_main_slots, 5);
        wifi = QuickSettings.isWifiEnabled2(c);
        assertEquals(wifi, wifiItem.isSelected());
        wifiItem.performClick();
        assertEquals(!wifi, QuickSettings.isWifiEnabled2(c));
        assertEquals(!wifi, wifiItem.isSelected());
        wifiItem.performClick();
        assertEquals(wifi, QuickSettings.isWifiEnabled2(c));
        assertEquals(wifi, wifiItem.isSelected());

        // flashlight on a device without flash: told so, panel closed
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        FeatureInfo touchscreen = new FeatureInfo();
        touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(c.getPackageManager()).addSystemAvailableFeature(touchscreen);
        slot(service, R.id.ll_main_slots, 6).performClick();
        for (int i = 0; i < 40 && !c.getString(R.string.toast_str_noflashlight).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals(c.getString(R.string.toast_str_noflashlight), ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(View.GONE, service.panelContainer.getVisibility());

        // clean memory from its item: the item is disabled during the animation, the result told
        service.openPanel(R.id.lay_main_custom);
        View cleanItem = slot(service, R.id.ll_main_slots, 7);
        setAvailableMemory(100L * 1000 * 1000);
        cleanItem.performClick();
        assertFalse(cleanItem.isEnabled());
        settle(service);
        assertTrue(cleanItem.isEnabled());
        assertEquals(c.getString(R.string.clean_result_best), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gestureTiming() {
        Context c = app();
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        bind(1, ActionItem.ACTION_WIFI, "");
        bind(2, ActionItem.ACTION_BLUETOOTH, "");
        bind(4, ActionItem.ACTION_NONE, "");
        boolean wifi = QuickSettings.isWifiEnabled2(c);
        boolean bluetooth = QuickSettings.isBluetoothEnabled();
        // two taps further apart than the timeout are two single taps
        tap(service, 1);
        tap(service, 1);
        assertEquals(wifi, QuickSettings.isWifiEnabled2(c));
        assertEquals(bluetooth, QuickSettings.isBluetoothEnabled());
        // a single tap waits for a possible second one; the second makes a double tap at once
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        idle(EasyTouchService.MULTI_TAP_TIMEOUT - 100);
        assertEquals(wifi, QuickSettings.isWifiEnabled2(c));
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(!bluetooth, QuickSettings.isBluetoothEnabled());
        // with no double or triple tap action, a tap runs at once
        bind(2, ActionItem.ACTION_NONE, "");
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(!wifi, QuickSettings.isWifiEnabled2(c));
        // a drag is no tap
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_MOVE, 200, 200);
        touch(service.floatButton, MotionEvent.ACTION_UP, 200, 200);
        idle(EasyTouchService.MULTI_TAP_TIMEOUT);
        assertEquals(!wifi, QuickSettings.isWifiEnabled2(c));
    }

    @Test
    public void catalogueOrderApiSkipsAndDefaults() {
        Context c = app();
        int[] ids = ActionItem.actionIds;
        // the picker skips index 4 below API 14 and 15, 16 below API 21: those hold the actions needing them
        assertEquals(ActionItem.ACTION_BACK, ids[4]);
        assertEquals(15, ids[15]);
        assertEquals(16, ids[16]);
        assertEquals(0, ids[0]);
        HashSet<Integer> seen = new HashSet<Integer>();
        ActionItem item = new ActionItem();
        for (int id : ids) {
            assertTrue("duplicate " + id, seen.add(id));
            item.actionId = id;
            assertNotNull(item.getIcon(c));
            if (id != 0) {
                assertFalse(c.getString(R.string.none).contentEquals(item.getName(c)));
            }
        }
        assertTrue(seen.contains(17) && seen.contains(18) && seen.contains(1000));
        // gesture defaults and the main panel's default items are real actions; tap opens the panel
        assertEquals(ActionItem.ACTION_MAIN_PANEL, QuickSettings.getClickAction(1).actionId);
        for (int gesture = 1; gesture <= 4; gesture++) {
            assertTrue(seen.contains(QuickSettings.getDefaultClickAction(gesture).actionId));
            assertTrue(QuickSettings.getDefaultClickAction(gesture).actionId > 0);
        }
        for (SettingItem setting : QuickSettings.loadDefaultSettings()) {
            assertTrue(seen.contains(setting.action) && setting.action > 0);
        }
        // an app bound to a gesture is labelled with the app's name
        installApp("com.example.mail", "Mail");
        bind(1, ActionItem.ACTION_OPEN_APP, "com.example.mail");
        assertEquals("Mail", QuickSettings.getClickAction(1).getLabel(c).toString());
    }

    @Test
    public void rootResultBranches() {
        Context c = app();
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        View item = new View(c);
        // both root commands succeeded: the item follows the request
        new EasyTouchService$61$1(new EasyTouchService$61(service, true, item), 1, 1).run();
        assertTrue(item.isSelected());
        new EasyTouchService$62$1(new EasyTouchService$62(service, false, item), 1).run();
        assertFalse(item.isSelected());
        // the broadcast failed (or su is missing): told, the settings screen opens, the panel closes
        service.openPanel(R.id.lay_main_custom);
        new EasyTouchService$61$1(new EasyTouchService$61(service, true, item), 1, 0).run();
        assertFalse(item.isSelected());
        assertEquals(c.getString(R.string.toast_error_root_grant_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextStarted().getAction());
        idle(1000);
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        new EasyTouchService$62$1(new EasyTouchService$62(service, true, item), 0).run();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        assertFalse(item.isSelected());
    }
}
