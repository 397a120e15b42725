/*
 * Robolectric tests that drive the floating-touch service's app-picking screens end to end: a
 * main-panel slot's long press opens the activity picker, and the launcher chooser hides and
 * unhides an app. setUp registers two launcher apps through LauncherApps.install so both tests
 * search the same package list. Each test creates the service before opening a screen, and the
 * result is read back through the service's static loadMainPage and appInfos. Each test also
 * checks the preferences or hidden-launcher table, a change broadcast, and what the grid adapters
 * show.
 */
package com.calbevex.easytouch;

import static com.calbevex.easytouch.LauncherApps.install;
import static com.calbevex.easytouch.LauncherApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.bean.ItemConfig;
import com.allerex.quicktouch.abroad.notification.ShortcutSaver;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PanelShortcutsTest {
    private Application app;
    /**
     * Component returned by install for the news app; the hide test compares the stored hidden
     * launcher against it.
     */
    private ComponentName news;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The mail component is not kept, because the first test finds it by package name in the
        // grid.
        install(app, "com.example.mail", "Mail");
        news = install(app, "com.example.news", "News");
    }

    /**
     * Scans the grid's adapter for the first row whose package matches. Items may be AppInfo
     * wrappers or bare ResolveInfo, so the helper searches both screens' adapters. It throws
     * AssertionError instead of returning -1, so a missing app fails at the lookup rather than at
     * a click on a bad position.
     */
    private static int positionOf(GridView grid, String pkg) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            ResolveInfo ri = item instanceof AppInfo ? ((AppInfo) item).resolveInfo : (ResolveInfo) item;
            if (ri.activityInfo.packageName.equals(pkg)) {
                return i;
            }
        }
        throw new AssertionError("no " + pkg);
    }

    /** A slot's long press picks an activity; the shortcut is stored and the panel shows it. */
    @Test
    public void activityShortcutOnMainPanelSlot() throws Exception {
        EasyTouchService service = Robolectric.buildService(EasyTouchService.class).create().get();
        // Third slot of main page 0. The assertions below expect it to be stored under index 3
        // (keyOf(3), shortcut_type_3), one above its list index.
        ItemConfig slot = EasyTouchService.loadMainPage(0).get(2);
        service.onSlotLongClick(slot, false);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivitySelectActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1003, pick.getIntExtra("request", 0));

        ActivityController<AppActivitySelectActivity> c =
                Robolectric.buildActivity(AppActivitySelectActivity.class, pick).setup();
        final GridView grid = (GridView) c.get().findViewById(R.id.gv_app);
        // The picker fills its adapter asynchronously, so the test polls until it is set; by then
        // the progress view must be gone.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(View.GONE, c.get().findViewById(R.id.progress).getVisibility());
        int mail = positionOf(grid, "com.example.mail");
        // A real item view from getView is passed so the click listener gets a view; the row index
        // is used as both position and id.
        grid.performItemClick(grid.getAdapter().getView(mail, null, grid), mail, mail);

        // Picking finishes the picker, and the choice must already be saved: the package and
        // activity class under the favor_ keys, and 100 under shortcut_type_3.
        assertTrue(c.get().isFinishing());
        String key = ShortcutSaver.keyOf(3);
        assertEquals("com.example.mail", PreferenceHelper.getString("favor_" + key, ""));
        assertEquals("com.example.mail.Main", PreferenceHelper.getString("favor_acname_" + key, ""));
        assertEquals(100, PreferenceHelper.getInt("shortcut_type_3", 0));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> ShortcutSaver.ACTION_SHORTCUT_CHANGED.equals(i.getAction())));
        // The page is reloaded from preferences rather than reusing the earlier slot object, so
        // the check shows what the panel would now display.
        ItemConfig shown = EasyTouchService.loadMainPage(0).get(2);
        assertEquals("com.example.mail", shown.packageName);
        assertEquals("com.example.mail.Main", shown.className);
    }

    /** Hide a launcher, see the service's app list drop it, then show it again. */
    @Test
    public void hideAndUnhideLauncher() throws Exception {
        // The service is created but not kept; the test later polls its static appInfos to see the
        // hidden app dropped.
        Robolectric.buildService(EasyTouchService.class).create();
        ActivityController<AppLauncherChooseActivity> c =
                Robolectric.buildActivity(AppLauncherChooseActivity.class).setup();
        GridView grid = (GridView) c.get().findViewById(R.id.gv_app);
        int n = positionOf(grid, "com.example.news");
        // A click with a null view, using the row index as position and id, must hide the news
        // app. Exactly one entry, equal to the installed component, is then stored.
        grid.performItemClick(null, n, n);
        assertEquals(1, QuickSettings.getHiddenAppLaunchers(app).size());
        assertEquals(news, QuickSettings.getHiddenAppLaunchers(app).get(0));
        // A fresh getView for the same row must show the hidden marker, so the adapter reflects
        // the change without reopening the screen.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(n, null, grid)
                .findViewById(R.id.tv_launcher_hidden).getVisibility());
        // By the time the chooser is paused, ACTION_APP_LAUNCHER_CHANGED must have been sent. The
        // service's list is then polled until news is absent.
        c.pause();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> EasyTouchService.ACTION_APP_LAUNCHER_CHANGED.equals(i.getAction())));
        // appInfos can still be null while the service reloads, hence the null check before
        // streaming it.
        waitFor(() -> EasyTouchService.appInfos != null && EasyTouchService.appInfos.stream()
                .noneMatch(a -> a.resolveInfo.activityInfo.packageName.equals("com.example.news")));

        // opened again, the screen shows it hidden; a tap shows it again
        c = Robolectric.buildActivity(AppLauncherChooseActivity.class).setup();
        grid = (GridView) c.get().findViewById(R.id.gv_app);
        // On the reopened screen, selected mirrors the stored hidden set. Reusing position n
        // relies on the grid keeping the same order on both openings.
        assertTrue(((AppInfo) grid.getAdapter().getItem(n)).selected);
        grid.performItemClick(null, n, n);
        assertTrue(QuickSettings.getHiddenAppLaunchers(app).isEmpty());
        assertFalse(((AppInfo) grid.getAdapter().getItem(n)).selected);

        // the table keeps one row per add; one remove deletes them all
        QuickSettings.addHiddenAppLauncher(app, news);
        QuickSettings.addHiddenAppLauncher(app, news);
        // Two adds of the same component give a list of size two, so callers cannot rely on the
        // table to deduplicate; a single remove then clears both rows.
        assertEquals(2, QuickSettings.getHiddenAppLaunchers(app).size());
        QuickSettings.removeHiddenAppLauncher(app, news);
        assertTrue(QuickSettings.getHiddenAppLaunchers(app).isEmpty());
    }
}
