/*
 * Drives the app picker dialog under Robolectric in its three uses: choosing a favourite, filling
 * a main-panel slot, and choosing apps for notification capture. setUp installs ten launcher apps
 * from label pairs. Each test opens the dialog through a static entry point or an activity, then
 * loaded() waits for its list adapter and tap() clicks a row by its label. Results are checked in
 * three places: PreferenceHelper values, broadcasts read back through sent(), and the dialog's own
 * fields such as sectionMap and selectState.
 */
package com.calbevex.easytouch;

import static com.calbevex.easytouch.LauncherApps.install;
import static com.calbevex.easytouch.LauncherApps.sent;
import static com.calbevex.easytouch.LauncherApps.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.adapter.AppListAdapter;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.bean.ItemConfig;
import com.allerex.quicktouch.abroad.messagenotification.access.NotificationAccess;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.allerex.quicktouch.abroad.ui.SideCharIndex;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllAppsDialogTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Pairs of package suffix and label: each even entry becomes com.example.<suffix> and the
        // odd entry after it becomes the label, so Latin, Chinese and digit labels all reach the
        // section list checked below.
        String[] apps = {"maps", "Maps", "chat", "微信", "music", "QQ音乐", "calc", "Calculator",
                "rail", "12306", "alpha", "Alpha", "bravo", "Bravo", "delta", "Delta", "echo", "Echo",
                "fox", "Foxtrot"};
        for (int i = 0; i < apps.length; i += 2) {
            install(app, "com.example." + apps[i], apps[i + 1]);
        }
    }

    private AllAppsDialog loaded() throws Exception {
        // Takes the most recently shown dialog, so it must run right after the call that opens
        // one. The adapter is polled for, so no test reads rows before the list has one.
        AllAppsDialog d = (AllAppsDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> d.appList.getAdapter() != null);
        return d;
    }

    /** Taps the row of the app with this label. */
    private static void tap(ListView list, String label) {
        // Items that are not AppInfo are skipped. The row view is built with getView and clicked,
        // and then the main looper is idled so the click's posted work is done before the test
        // asserts.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof AppInfo && label.equals(((AppInfo) item).label)) {
                list.getAdapter().getView(i, null, list).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing label fails the test here, instead of letting the later assertions run on an
        // unchanged dialog.
        throw new AssertionError("no row " + label);
    }

    /** The favourites picker: sections, index, search, then a pick that stores and reopens the panel. */
    @Test
    public void pickFavouriteFromSectionedSearchableList() throws Exception {
        // a running app gives the recent section; a running package whose launcher activity
        // can't be read gives no row
        ResolveInfo ghost = new ResolveInfo();
        ghost.activityInfo = new ActivityInfo();
        ghost.activityInfo.packageName = "com.example.ghost";
        ghost.activityInfo.name = "com.example.ghost.Gone";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.ghost"), ghost);
        // Two running processes: ghost, which gets no row, and calc, so the recent section holds
        // Calculator alone.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(
                new RunningAppProcessInfo("com.example.ghost", 2, new String[0]),
                new RunningAppProcessInfo("com.example.calc", 3, new String[0])));

        AllAppsDialog.showWithKey(app, "fav_2");
        AllAppsDialog d = loaded();
        AppListAdapter adapter = (AppListAdapter) d.appList.getAdapter();
        Object[] sections = adapter.getSections();
        // Traced from setUp: * holds the running app, # holds the label that starts with a digit,
        // and each remaining first letter has its own section. The two Chinese labels fall under Q
        // and W. Calculator is the only C label, so it shows both under * and under C.
        assertArrayEquals(new Object[] {"*", "#", "A", "B", "C", "D", "E", "F", "M", "Q", "W"}, sections);
        assertEquals(1, d.sectionMap.get("*").size());
        assertEquals("Calculator", d.sectionMap.get("*").get(0).label);
        assertEquals("12306", d.sectionMap.get("#").get(0).label);
        // The Chinese label is found through its pinyin, which is kept both as initials and in
        // full.
        assertEquals("wx", d.sectionMap.get("W").get(0).initials);
        assertEquals("weixin", d.sectionMap.get("W").get(0).fullPinyin);

        // the side index jumps to a section and marks what is on screen
        SideCharIndex index = (SideCharIndex) d.findViewById(R.id.all_apps_sidebar);
        int c = Arrays.asList(sections).indexOf("C");
        // Touches the middle of C's band on the index. There are 11 sections and C is at index 4,
        // so y is 4.5/11 of the index height.
        float y = (c + 0.5f) * index.getHeight() / sections.length;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        // Once the list has scrolled to C's first row, only the sections on screen are marked, so
        // * at the top is not.
        waitFor(() -> d.appList.getFirstVisiblePosition() == adapter.getPositionForSection(c));
        assertTrue(index.isMarked(c));
        assertFalse(index.isMarked(0));

        // search by initials, Chinese and a missing name; the clear icon brings the list back
        EditText words = (EditText) d.findViewById(R.id.ed_all_apps_search_words);
        ListView results = (ListView) d.findViewById(R.id.lv_all_apps_search_result);
        View notFound = d.findViewById(R.id.ll_app_not_found);
        // The assertions follow each setText without idling, so the search result must be applied
        // as the text changes.
        words.setText("wx");
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("微信", ((AppInfo) results.getAdapter().getItem(0)).label);
        words.setText("音乐");
        assertEquals("QQ音乐", ((AppInfo) results.getAdapter().getItem(0)).label);
        words.setText("zzz");
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        d.findViewById(R.id.iv_all_apps_search_del_icon).performClick();
        assertEquals("", words.getText().toString());
        assertEquals(View.GONE, notFound.getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_app_list).getVisibility());

        // a pick from the search results stores the app and reopens the favourites panel
        words.setText("map");
        tap(results, "Maps");
        // The key passed as fav_2 becomes the suffix of two preference keys: one holds the package
        // and one the launcher activity's class name.
        assertEquals("com.example.maps", PreferenceHelper.getString("favor_fav_2", ""));
        assertEquals("com.example.maps.Main", PreferenceHelper.getString("favor_acname_fav_2", ""));
        assertFalse(d.isShowing());
        // Closing the picker broadcasts ACTION_OPEN_TOUCH with the favourites panel id, and also a
        // finish action.
        assertEquals(R.id.lay_favor, sent(EasyTouchService.ACTION_OPEN_TOUCH).getIntExtra("panel_id", 0));
        assertTrue(sent("com.calbevex.easytouch.action.finish") != null);
    }

    /** A main-panel slot: the pick is stored under its key, the slot marked, the panel reopened. */
    @Test
    public void panelSlotPickAndBackReopenPanel() throws Exception {
        ItemConfig slot = new ItemConfig();
        slot.id = 5;
        // The preference key main_panel_1_5 checked below joins the last argument, 1, with the
        // slot's id, 5. The key 0_0_5 becomes the suffix of favor_0_0_5.
        AllAppsDialog.showFromPanel(app, "0_0_5", slot, 1);
        AllAppsDialog d = loaded();
        tap(d.appList, "Echo");
        assertEquals("com.example.echo", PreferenceHelper.getString("favor_0_0_5", ""));
        assertEquals(100, PreferenceHelper.getInt("main_panel_1_5", 0));
        assertTrue(sent(EasyTouchService.ACTION_SETTING_ICON_CHANGE) != null);
        assertEquals(R.id.lay_main_custom, sent(EasyTouchService.ACTION_OPEN_TOUCH).getIntExtra("panel_id", 0));
        assertFalse(d.isShowing());

        // Back on the favourites picker reopens the favourites panel and stores nothing
        shadowOf(app).clearBroadcastIntents();
        // The broadcast log was cleared just before, so the ACTION_OPEN_TOUCH checked below can
        // only come from this Back press.
        AllAppsDialog.showWithKey(app, "fav_3");
        AllAppsDialog d2 = loaded();
        d2.onBackPressed();
        assertFalse(d2.isShowing());
        assertEquals("", PreferenceHelper.getString("favor_fav_3", ""));
        assertEquals(R.id.lay_favor, sent(EasyTouchService.ACTION_OPEN_TOUCH).getIntExtra("panel_id", 0));
    }

    /** Type 1013 from AddAppNotificationActivity: none, some, all and OK; the screen closes with it. */
    @Test
    public void notificationAppsSelectAllStates() throws Exception {
        // setup() runs the activity's lifecycle, which opens the dialog that loaded() then picks
        // up.
        ActivityController<AddAppNotificationActivity> c =
                Robolectric.buildActivity(AddAppNotificationActivity.class).setup();
        AllAppsDialog d = loaded();
        CheckBox all = (CheckBox) d.findViewById(R.id.btn_all_app_select);
        // selectState as these assertions trace it: 1 with nothing checked, 2 with some checked, 0
        // with all checked.
        assertEquals(1, d.selectState);
        tap(d.appList, "微信");
        assertEquals(2, d.selectState);
        // Checked state is read by package name through the adapter class's static isChecked, not
        // from a row view.
        assertTrue(AppListAdapter.isChecked("com.example.chat"));
        assertFalse(AppListAdapter.isChecked("com.example.maps"));

        d.findViewById(R.id.all_select_title).performClick();
        assertEquals(0, d.selectState);
        assertTrue(all.isChecked());
        assertTrue(AppListAdapter.isChecked("com.example.maps"));

        // Unchecking one app after select-all drops the state back to 2 and clears the select-all
        // box.
        tap(d.appList, "Maps");
        assertEquals(2, d.selectState);
        assertFalse(all.isChecked());

        d.findViewById(R.id.all_app_select_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> saved = NotificationAccess.getSelectedApps(app);
        assertTrue(saved.contains("com.example.chat"));
        assertFalse(saved.contains("com.example.maps"));
        // The saved choice is also set on the static NotificationAppFilter.packages, and the
        // activity that opened the dialog finishes.
        assertEquals(saved, NotificationAppFilter.packages);
        assertTrue(c.get().isFinishing());
    }
}
