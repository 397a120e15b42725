/*
 * Tests, under Robolectric, that float-button gestures and main-panel items run their bound
 * actions. Each test starts the service, binds actions to gesture numbers through the shared
 * helpers, drives taps, long presses or slot clicks, and then checks the effect: Wi-Fi or
 * Bluetooth state, started intents, broadcasts, toasts, panel visibility or item selection. Work
 * that finishes later on the main looper is flushed with settle or idle before asserting. The last
 * test runs the root-command result tasks directly to cover their success and failure branches.
 */
package com.calbevex.easytouch;

import static com.calbevex.easytouch.FloatButtonServiceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.SettingItem;
import com.allerex.quicktouch.abroad.broadcastreceiver.LockScreenAdmin;
import com.allerex.quicktouch.abroad.settings.QuickSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/** Issue 4: gestures and panel items run their actions. */
@RunWith(RobolectricTestRunner.class)
public class GestureActionTest {

    /**
     * Opens the custom main panel first, so the slot at index is taken from a freshly shown page;
     * each call therefore also resets which panel is visible.
     */
    static View item(EasyTouchService service, int index) {
        service.openPanel(R.id.lay_main_custom);
        return slot(service, R.id.ll_main_slots, index);
    }

    @Test
    public void gesturesAndPanelItemsRunTheirActions() throws Exception {
        Context c = app();
        final EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        // Going by the assertions below, number 3 is the long-press action and number 4 the
        // triple-tap action.
        bind(1, ActionItem.ACTION_WIFI, "");
        bind(2, ActionItem.ACTION_BLUETOOTH, "");
        bind(3, ActionItem.ACTION_LOCK_SCREEN, "");
        bind(4, ActionItem.ACTION_CLEAN_MEMORY, "");
        // Starting states are read first, because each action toggles and the expected value is
        // their negation.
        boolean wifi = QuickSettings.isWifiEnabled(c);
        boolean bluetooth = QuickSettings.isBluetoothEnabled();
        tap(service, 1);
        tap(service, 2);
        assertEquals(!wifi, QuickSettings.isWifiEnabled(c));
        assertEquals(!bluetooth, QuickSettings.isBluetoothEnabled());

        // triple tap cleans memory; 200 MB come free while the clean thread waits between its readings
        setAvailableMemory(100L * 1000 * 1000);
        // This thread changes available memory from outside while a clean is running. It polls
        // until the service has created cleanThread, so the change lands after the first reading
        // and not before the clean starts.
        Thread freeing = new Thread() {
            @Override
            public void run() {
                try {
                    while (service.cleanThread == null) {
                        Thread.sleep(5);
                    }
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                setAvailableMemory(300L * 1000 * 1000);
            }
        };
        freeing.start();
        tap(service, 3);
        // Joining before settle makes sure the 300 MB value is in place before the result toast is
        // read; 300 − 100 gives the expected "200 MB".
        freeing.join();
        settle(service);
        assertEquals(c.getString(R.string.clean_result_freed, "200 MB"), ShadowToast.getTextOfLatestToast());

        // long press locks: admin inactive -> the admin request, then lockNow
        longPress(service);
        // With no active device admin, the lock action asks for admin rights instead of locking.
        assertEquals(DeviceAdminAddActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Marks the admin component active through the shadow, so the next long press reaches
        // lockNow.
        shadowOf((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(c, LockScreenAdmin.class));
        longPress(service);
        assertTrue(((KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

        installApp("com.example.mail", "Mail");
        bind(1, ActionItem.ACTION_OPEN_APP, "com.example.mail");
        tap(service, 1);
        assertEquals("com.example.mail", nextStarted().getComponent().getPackageName());

        // the main panel's default items
        item(service, 1).performClick();
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_favor).getVisibility());
        item(service, 0).performClick();
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_main_custom).getVisibility());
        item(service, 2).performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        // Going home also hides the whole panel container.
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        item(service, 3).performClick();
        // With no accessibility service enabled, item 3 sends the user to the accessibility
        // settings screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // Lists the app's accessibility service as enabled, so recents is requested through a
        // broadcast (the last one sent) rather than through settings.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(c, EasyTouchAccessibilityService.class).flattenToString());
        item(service, 4).performClick();
        java.util.List<Intent> sent = shadowOf((Application) c).getBroadcastIntents();
        assertEquals(EasyTouchService.ACTION_ACCESSIBILITY_RECENTS, sent.get(sent.size() - 1).getAction());

        View wifiItem = item(service, 5);
        wifi = QuickSettings.isWifiEnabled(c);
        // Two clicks toggle Wi-Fi away and back. The item's selected state has to follow the real
        // state after each click, not only the first.
        for (int i = 0; i < 2; i++) {
            wifiItem.performClick();
            wifi = !wifi;
            assertEquals(wifi, QuickSettings.isWifiEnabled(c));
            assertEquals(wifi, wifiItem.isSelected());
        }

        // flashlight on a device without flash: told so, panel closed
        FeatureInfo touchscreen = new FeatureInfo();
        touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(c.getPackageManager()).addSystemAvailableFeature(touchscreen);
        item(service, 6).performClick();
        settle(service);
        assertEquals(c.getString(R.string.toast_str_noflashlight), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, service.panelContainer.getVisibility());

        // clean from its item: disabled during the animation, then the result
        View cleanItem = item(service, 7);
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
        boolean wifi = QuickSettings.isWifiEnabled(c);
        boolean bluetooth = QuickSettings.isBluetoothEnabled();
        // taps further apart than the timeout are single taps
        tap(service, 1);
        tap(service, 1);
        assertEquals(wifi, QuickSettings.isWifiEnabled(c));
        // a tap waits for a second one, which makes a double tap at once
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        // Idling 100 ms less than MULTI_TAP_TIMEOUT keeps the first tap pending, so Wi-Fi must not
        // have toggled yet.
        idle(EasyTouchService.MULTI_TAP_TIMEOUT - 100);
        assertEquals(wifi, QuickSettings.isWifiEnabled(c));
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        // The second tap inside the window is handled as a double tap right away, with no further
        // idling.
        assertEquals(!bluetooth, QuickSettings.isBluetoothEnabled());
        // with no double or triple tap action a tap runs at once
        bind(2, ActionItem.ACTION_NONE, "");
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        // Wi-Fi is back at its starting value after the two single taps, so one immediate tap
        // gives !wifi.
        assertEquals(!wifi, QuickSettings.isWifiEnabled(c));
    }

    @Test
    public void catalogueOrderApiSkipsAndDefaults() {
        Context c = app();
        int[] ids = ActionItem.actionIds;
        // the picker skips index 4 below API 14 and 15, 16 below API 21
        assertEquals(ActionItem.ACTION_BACK, ids[4]);
        assertEquals(ActionItem.ACTION_SCREENSHOT, ids[15]);
        assertEquals(ActionItem.ACTION_POWER, ids[16]);
        HashSet<Integer> seen = new HashSet<Integer>();
        ActionItem item = new ActionItem();
        for (int id : ids) {
            // HashSet.add returns false for a repeated id, so any duplicate in the catalogue fails
            // here and names the id.
            assertTrue("duplicate " + id, seen.add(id));
            item.actionId = id;
            // Only id 0 may take the "none" label; every other id needs a name of its own.
            assertEquals(id == 0, c.getString(R.string.none).contentEquals(item.getName(c)));
        }
        assertTrue(seen.contains(17) && seen.contains(18) && seen.contains(1000));
        assertEquals(ActionItem.ACTION_MAIN_PANEL, QuickSettings.getClickAction(1).actionId);
        // Default actions for gestures 1 to 4 and the default panel settings must all point to ids
        // that exist in the catalogue.
        for (int gesture = 1; gesture <= 4; gesture++) {
            int id = QuickSettings.getDefaultClickAction(gesture).actionId;
            assertTrue(id > 0 && seen.contains(id));
        }
        for (SettingItem setting : QuickSettings.loadDefaultSettings()) {
            assertTrue(setting.action > 0 && seen.contains(setting.action));
        }
        installApp("com.example.mail", "Mail");
        bind(1, ActionItem.ACTION_OPEN_APP, "com.example.mail");
        // For an open-app action the label comes from the installed activity's label, not from the
        // action name.
        assertEquals("Mail", QuickSettings.getClickAction(1).getLabel(c).toString());
    }

    @Test
    public void rootResultBranches() {
        Context c = app();
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        View item = new View(c);
        // Runs the result tasks directly instead of the root commands. A success code with target
        // true selects the item, and GPS with target false deselects it.
        new AirplaneModeResultTask(new AirplaneModeTask(service, true, item), 1, 1).run();
        assertTrue(item.isSelected());
        new GpsResultTask(new GpsTask(service, false, item), 1).run();
        assertFalse(item.isSelected());
        // a failed command: told, the settings screen opens, the panel closes
        service.openPanel(R.id.lay_main_custom);
        // A result code of 0 takes the failure path.
        new AirplaneModeResultTask(new AirplaneModeTask(service, true, item), 1, 0).run();
        assertFalse(item.isSelected());
        assertEquals(c.getString(R.string.toast_error_root_grant_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, nextStarted().getAction());
        // The panel closes only after a delay, so the looper is idled before its visibility is
        // checked.
        idle(1000);
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        new GpsResultTask(new GpsTask(service, true, item), 0).run();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }
}
