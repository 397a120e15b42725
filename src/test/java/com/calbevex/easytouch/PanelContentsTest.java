/*
 * Tests the panel contents: paged main slots, favourites, activity shortcuts on slots, hidden
 * launchers, and the preference keys these are read from. The test builds the service through a
 * ServiceController, so it can destroy and recreate the service and show that items live in
 * preferences and not in the service object. Changes are made by writing settings straight through
 * QuickSettings, ShortcutSaver or PreferenceHelper, followed by the broadcast the service listens
 * for. Labels are then read back from the slot views. The installed-app list is loaded into the
 * static EasyTouchService.appInfos, which the test clears and polls.
 */
package com.calbevex.easytouch;

import static com.calbevex.easytouch.FloatButtonServiceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.bean.AppShortcutInfo;
import com.allerex.quicktouch.abroad.bean.ItemConfig;
import com.allerex.quicktouch.abroad.notification.ShortcutSaver;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Issue 6, the panels: pages of slots, favourites, activity shortcuts, hidden launchers. */
@RunWith(RobolectricTestRunner.class)
public class PanelContentsTest {

    /**
     * Waits up to 100 × 50 ms = 5 s for the static app list to be filled, then returns the package
     * name of each entry in list order.
     */
    static ArrayList<String> packages() throws InterruptedException {
        for (int i = 0; i < 100 && EasyTouchService.appInfos == null; i++) {
            Thread.sleep(50);
        }
        ArrayList<String> result = new ArrayList<String>();
        for (AppInfo info : EasyTouchService.appInfos) {
            result.add(info.resolveInfo.activityInfo.packageName);
        }
        return result;
    }

    @Test
    public void panelsShowAndKeepTheirItems() throws Exception {
        Context c = app();
        installApp("com.example.mail", "Mail");
        // Clears the static list so the new service loads apps again and picks up the Mail package
        // installed just above.
        EasyTouchService.appInfos = null;
        ServiceController<EasyTouchService> controller = Robolectric.buildService(EasyTouchService.class).create();
        EasyTouchService service = controller.get();

        // first page: the eight default actions; second page: empty slots
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH));
        ActionItem action = new ActionItem();
        // Slot i on the first page must show the name of action id i + 1, covering ids 1 to 8.
        for (int i = 0; i < 8; i++) {
            action.actionId = i + 1;
            assertEquals(action.getName(c).toString(), label(service, R.id.ll_main_slots, i));
        }
        service.panelContainer.findViewById(R.id.tv_main_page_next).performClick();
        // The indicator "2/2" shows that the main panel has exactly two pages and that the second
        // is now showing.
        assertEquals("2/2", ((TextView) service.panelContainer.findViewById(R.id.tv_main_page_indicator)).getText().toString());
        assertEquals(c.getString(R.string.panel_slot_add), label(service, R.id.ll_main_slots, 2));

        // an empty slot opens the app list for it; the chosen app is stored under the slot's key
        slot(service, R.id.ll_main_slots, 2).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AllAppsDialog);
        // The slot's tag carries its preference key. Saving an app under that key plays the part
        // of a pick in the dialog, and the icon-change broadcast makes the panel reload.
        ItemConfig slotItem = (ItemConfig) slot(service, R.id.ll_main_slots, 2).getTag();
        QuickSettings.saveFavoriteAction(c, slotItem.key, "com.example.mail", "com.example.mail.Main");
        send(new Intent(EasyTouchService.ACTION_SETTING_ICON_CHANGE));
        assertEquals("Mail", label(service, R.id.ll_main_slots, 2));

        // favourites: added through the app list's key, still there after the service restarts
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH).putExtra("panel_id", R.id.lay_favor));
        assertEquals(c.getString(R.string.panel_slot_add), label(service, R.id.ll_favor_slots, 0));
        slot(service, R.id.ll_favor_slots, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AllAppsDialog);
        ItemConfig favor = (ItemConfig) slot(service, R.id.ll_favor_slots, 0).getTag();
        QuickSettings.saveFavoriteAction(c, favor.key, "com.example.mail", "com.example.mail.Main");
        // Destroying and rebuilding the service proves the favourite comes back from stored
        // preferences.
        controller.destroy();
        controller = Robolectric.buildService(EasyTouchService.class).create();
        service = controller.get();
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH).putExtra("panel_id", R.id.lay_favor));
        assertEquals("Mail", label(service, R.id.ll_favor_slots, 0));
        // A long press on a filled favourite clears it back to an empty add slot.
        slot(service, R.id.ll_favor_slots, 0).performLongClick();
        assertEquals(c.getString(R.string.panel_slot_add), label(service, R.id.ll_favor_slots, 0));

        // an activity shortcut on a slot (long press -> AppActivitySelectActivity, request 1003)
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH));
        slot(service, R.id.ll_main_slots, 3).performLongClick();
        Intent select = nextStarted();
        assertEquals(AppActivitySelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(1003, select.getIntExtra("request", 0));
        AppShortcutInfo shortcut = new AppShortcutInfo();
        // The shortcut is saved at the position the select request carried, so it maps back to the
        // slot that was long-pressed.
        shortcut.position = select.getIntExtra("position", -1);
        shortcut.type = 100;
        shortcut.packageName = "com.example.mail";
        shortcut.className = "com.example.mail.Main";
        ShortcutSaver.saveShortcut(c, shortcut);
        send(new Intent(ShortcutSaver.ACTION_SHORTCUT_CHANGED));
        assertEquals("Mail", label(service, R.id.ll_main_slots, 3));
        slot(service, R.id.ll_main_slots, 3).performClick();
        Intent started = nextStarted();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"), started.getComponent());

        // hidden launchers: gone from the app list, back once unhidden
        assertTrue(packages().contains("com.example.mail"));
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        QuickSettings.addHiddenAppLauncher(c, mail);
        // The static list is cleared each time, so packages() waits for the reload set off by the
        // broadcast instead of reading the old list.
        EasyTouchService.appInfos = null;
        send(new Intent(EasyTouchService.ACTION_APP_LAUNCHER_CHANGED));
        assertFalse(packages().contains("com.example.mail"));
        QuickSettings.removeHiddenAppLauncher(c, mail);
        EasyTouchService.appInfos = null;
        send(new Intent(EasyTouchService.ACTION_APP_LAUNCHER_CHANGED));
        assertTrue(packages().contains("com.example.mail"));

        // ACTION_ADD_FAVOR fills an empty favourites panel once
        send(new Intent(EasyTouchService.ACTION_ADD_FAVOR));
        // Without the AddETFavor flag the broadcast adds nothing.
        assertEquals("", PreferenceHelper.getString("favor_0_0_1", ""));
        PreferenceHelper.putBoolean("AddETFavor", true);
        send(new Intent(EasyTouchService.ACTION_ADD_FAVOR));
        // With the flag set, the empty favourites panel gets the installed app in its first key.
        // The flag is then reset and isHaveInitSecondPanel is set, so this happens only once.
        assertEquals("com.example.mail", PreferenceHelper.getString("favor_0_0_1", ""));
        assertTrue(PreferenceHelper.getBoolean("isHaveInitSecondPanel", false));
        assertFalse(PreferenceHelper.getBoolean("AddETFavor", true));
        assertEquals("Mail", label(service, R.id.ll_favor_slots, 0));
        controller.destroy();
    }

    @Test
    public void pageAndFavouriteKeys() {
        Context c = app();
        // page 0 from setting_<pos>, page p from setting_0_<p>_<pos>; progress from main_panel_<p>_<id>
        PreferenceHelper.putInt("setting_3", ActionItem.ACTION_GPS);
        QuickSettings.saveSetting(0, 1, 5, ActionItem.ACTION_SYNC);
        PreferenceHelper.putInt("main_panel_1_5", 100);
        // Positions are 1-based while lists are 0-based: setting_3 appears at index 2, and
        // position 5 on page 1 at index 4.
        assertEquals(ActionItem.ACTION_GPS, EasyTouchService.loadMainPage(0).get(2).action);
        ItemConfig item = EasyTouchService.loadMainPage(1).get(4);
        assertEquals(ActionItem.ACTION_SYNC, item.action);
        assertEquals(100, item.progress);
        // an app under the slot's key replaces the action; a shortcut at page*8+pos wins over both
        QuickSettings.saveFavoriteAction(c, EasyTouchService.mainSlotKey(1, 5), "com.example.a", "");
        assertEquals("com.example.a", EasyTouchService.loadMainPage(1).get(4).packageName);
        // Shortcut key 13 = page 1 × 8 + position 5, so it covers the same slot. Its class name
        // wins and the action becomes ACTION_OPEN_APP.
        QuickSettings.saveFavoriteAction(c, ShortcutSaver.keyOf(13), "com.example.b", "com.example.b.Main");
        item = EasyTouchService.loadMainPage(1).get(4);
        assertEquals("com.example.b.Main", item.className);
        assertEquals(ActionItem.ACTION_OPEN_APP, item.action);
        // favourites read QuickSettings.saveFavorite's keys favor_0_0_<pos>
        QuickSettings.saveFavorite(c, 0, 0, 4, "com.example.c", "com.example.c.Main");
        // Favourite position 4 is read back at list index 3.
        assertEquals("com.example.c", EasyTouchService.loadFavorites().get(3).packageName);
    }
}
