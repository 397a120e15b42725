/*
 * Robolectric tests for the gesture settings screen and its action picker. Clicking one of four
 * rows opens GestureSelectActivity350 with a type extra from 1 to 4. The test catches that intent
 * from the shadow application, builds the picker from it, and taps a grid cell or picks an app. It
 * then reads the choice back from QuickSettings.getClickAction(type) and from the row's label
 * after a pause and resume. A third test runs the picker in guide mode and checks that either of
 * two broadcasts finishes it and that destroying it clears EasyTouchSettings.guideEditing.
 */
package com.calbevex.easytouch.ui350;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;


import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.settings.QuickSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GestureSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first grid cell with the given action id. Items are cast to ActionItem, so this
     * works only on the picker's action grid; it fails with AssertionError when the id is absent.
     */
    private static int positionOf(GridView grid, int actionId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ActionItem) grid.getAdapter().getItem(i)).actionId == actionId) {
                return i;
            }
        }
        throw new AssertionError("no cell " + actionId);
    }

    /**
     * Builds a cell view for the position so the listener receives a view; the id argument is
     * always 0.
     */
    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
    }

    /**
     * Consumes the next started activity, so each call must follow exactly one row click. It
     * checks that the intent targets the picker with the expected type, then builds the picker
     * from that same intent so it sees the extras the settings screen set.
     */
    private ActivityController<GestureSelectActivity350> openPicker(int type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GestureSelectActivity350.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getIntExtra("type", 0));
        return Robolectric.buildActivity(GestureSelectActivity350.class, next).setup();
    }

    /**
     * Expected label for an action id, taken from ActionItem.getName on a fresh item with only
     * actionId set, so the assertions avoid hard-coded strings.
     */
    private static String name(int actionId) {
        ActionItem item = new ActionItem();
        item.actionId = actionId;
        return item.getName(RuntimeEnvironment.getApplication()).toString();
    }

    /** Each row opens the picker for its gesture; a tapped cell is saved and the row shows it. */
    @Test
    public void changeEachGestureAndReadTheLabelsBack() {
        ActivityController<GestureSettingActivity> settings =
                Robolectric.buildActivity(GestureSettingActivity.class).setup();
        int[] rows = {R.id.lay_custom_action_click, R.id.lay_custom_action_double_click,
                R.id.lay_custom_action_long_click, R.id.lay_custom_action_three_click};
        int[] labels = {R.id.tv_action_one_click, R.id.tv_action_double_click,
                R.id.tv_action_long_click, R.id.tv_action_three_click};
        // defaults: tap 1 (main panel), double 3, long 2, triple 12
        assertEquals(name(ActionItem.ACTION_FAVOR_PANEL), ((TextView) settings.get().findViewById(labels[2])).getText().toString());
        int[] picks = {ActionItem.ACTION_HOME, ActionItem.ACTION_WIFI, ActionItem.ACTION_LOCK_SCREEN, ActionItem.ACTION_NONE};
        // type runs from 1 to 4 and indexes rows, labels and picks at type - 1. The same value is
        // the extra the picker must receive and the key passed to getClickAction.
        for (int type = 1; type <= 4; type++) {
            settings.get().findViewById(rows[type - 1]).performClick();
            ActivityController<GestureSelectActivity350> picker = openPicker(type);
            GridView grid = (GridView) picker.get().findViewById(R.id.lv_custom_action);
            click(grid, positionOf(grid, picks[type - 1]));
            assertTrue(picker.get().isFinishing());
            // The settings screen is paused and resumed, as when returning from the picker, before
            // its label is compared with the stored action.
            settings.pause().resume();
            assertEquals(picks[type - 1], QuickSettings.getClickAction(type).actionId);
            assertEquals(name(picks[type - 1]), ((TextView) settings.get().findViewById(labels[type - 1])).getText().toString());
        }
    }

    /** "Open an app" goes through the all-apps dialog; the app is bound to the gesture and shown by name. */
    @Test
    public void pickAnAppForAGesture() throws Exception {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        // Registers a Maps activity with a label and a MAIN/LAUNCHER filter, so the package
        // manager reports it as a launcher app for the all-apps list.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps).applicationInfo.nonLocalizedLabel = "Maps";
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);
        ActivityController<GestureSettingActivity> settings =
                Robolectric.buildActivity(GestureSettingActivity.class).setup();
        settings.get().findViewById(R.id.lay_custom_action_double_click).performClick();
        ActivityController<GestureSelectActivity350> picker = openPicker(2);
        // The select-app entry opens a dialog rather than an activity, so its list is taken from
        // the latest shown dialog.
        picker.get().findViewById(R.id.ll_select_app).performClick();
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_all_apps);
        // The list fills asynchronously. Each round idles the main looper and sleeps 10 ms, up to
        // 500 rounds (about five seconds of real time), until the adapter is set; if it never is,
        // getCount below throws.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Each AppInfo labelled Maps is clicked through its own view; items of other types are
        // skipped by the instanceof check.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppInfo && "Maps".equals(((AppInfo) item).label)) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        // Runs the main-thread work queued by the click before the saved action is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The double-click gesture (type 2) must now hold ACTION_OPEN_APP with the app's package,
        // and its row shows the app label instead of an action name.
        ActionItem saved = QuickSettings.getClickAction(2);
        assertEquals(ActionItem.ACTION_OPEN_APP, saved.actionId);
        assertEquals("com.example.maps", saved.packageName);
        assertTrue(picker.get().isFinishing());
        settings.pause().resume();
        assertEquals("Maps", ((TextView) settings.get().findViewById(R.id.tv_action_double_click)).getText().toString());
    }

    /** In guide mode the all-apps dialog's finish broadcast and the guide's close broadcast close the picker. */
    @Test
    public void guideModePickerClosesOnFinishAndCloseBroadcasts() {
        // Both actions run through the same steps, each on a new picker. The action string is
        // passed to assertTrue so a failure names the broadcast.
        for (String action : new String[] {"com.calbevex.easytouch.action.finish", "com.calbevex.easytouch.guide.activity.close"}) {
            // Set before each build. With it and from_where 1, creating the picker is expected to
            // set guideEditing.
            EasyTouchSettings.isGuideShowing = true;
            ActivityController<GestureSelectActivity350> picker = Robolectric.buildActivity(GestureSelectActivity350.class,
                    new Intent(app, GestureSelectActivity350.class).putExtra("type", 3).putExtra("from_where", 1)).setup();
            assertTrue(EasyTouchSettings.guideEditing);
            assertFalse(picker.get().isFinishing());
            app.sendBroadcast(new Intent(action));
            // The broadcast is delivered through the main looper, so the looper is idled before
            // checking that the picker finished.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(action, picker.get().isFinishing());
            // Destroying the picker must reset guideEditing, so the next round starts from false.
            picker.destroy();
            assertFalse(EasyTouchSettings.guideEditing);
        }
        EasyTouchSettings.isGuideShowing = false;
    }
}
