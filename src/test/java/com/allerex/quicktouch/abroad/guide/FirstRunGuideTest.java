package com.allerex.quicktouch.abroad.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;


import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.FloatImageButton;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.easytouch.ui350.EasyTouchSettings;
import com.calbevex.easytouch.ui350.GestureSelectActivity350;
import com.calbevex.easytouch.ui350.GuideGestureSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FirstRunGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in 50 ms steps until done, at most ms. */
    private static void until(Callable<Boolean> done, long ms) throws Exception {
        for (long t = 0; !done.call(); t += 50) {
            assertTrue("timed out", t < ms);
            idle(50);
        }
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A fresh install: the guide runs through its screens to its end, starts the service, and never returns. */
    @Test
    public void guideRunsToItsEndOnce() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // the guide's flags are static: another test of this JVM may have left a guide running
        EasyTouchSettings.guideEnabled = EasyTouchSettings.isGuideShowing = EasyTouchSettings.isGuideRunning = false;
        assertTrue(GuideManager.start(app));
        assertTrue(EasyTouchSettings.guideEnabled && EasyTouchSettings.isGuideShowing && EasyTouchSettings.isGuideRunning);
        FloatImageButton button = FloatGuideManager.getInstance(app).floatButton;
        assertTrue(windows().contains(button));
        assertEquals(QuickSettings.getAlpha() + 25, button.getFloatButton().getBackground().getAlpha());

        // dropping the guide button on the bottom edge hides it into a notification; its tap brings it back
        idle(10);
        int bottom = app.getResources().getDisplayMetrics().heightPixels;
        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        touch(button, MotionEvent.ACTION_MOVE, 10, bottom);
        touch(button, MotionEvent.ACTION_UP, 10, bottom);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(30002));
        assertEquals(View.GONE, button.getVisibility());
        app.sendBroadcast(new Intent(GuideManager.ACTION_NOTIFICATION_BUTTON_SHOW));
        idle(10);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(shadowOf(nm).getNotification(30002));

        // the gesture list in guide mode reports its long-press row, the pointer shows over it
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideGestureSettingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("from_where", 0));
        ActivityController<GuideGestureSettingActivity> list = Robolectric.buildActivity(GuideGestureSettingActivity.class, next).setup();
        idle(50);
        assertTrue(windows().contains(GuideOverlay.rootLayout));
        // then the picker opens for the long press and the list closes
        idle(1200);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(GestureSelectActivity350.class.getName(), pick.getComponent().getClassName());
        assertEquals(3, pick.getIntExtra("type", 0));
        assertEquals(1, pick.getIntExtra("from_where", 0));
        idle(500);
        assertTrue(list.get().isFinishing());
        list.destroy();
        idle(10);
        assertTrue(EasyTouchSettings.isGuideRunning);

        // the picker points at a cell, shows the descriptions after the pointer's callback, then closes
        final ActivityController<GestureSelectActivity350> picker = Robolectric.buildActivity(GestureSelectActivity350.class, pick).setup();
        final GridView grid = (GridView) picker.get().findViewById(R.id.lv_custom_action);
        until(() -> windows().contains(GuideOverlay.rootLayout), 1000);
        until(() -> "ActionDescAdapter".equals(grid.getAdapter().getClass().getSimpleName()), 2500);
        until(() -> "ActionAdapter".equals(grid.getAdapter().getClass().getSimpleName()), 1500);
        until(() -> picker.get().isFinishing(), 1500);
        picker.destroy();
        idle(10);

        // the end: flags cleared, windows and notification gone, guide marked shown, service started
        assertFalse(EasyTouchSettings.guideEnabled || EasyTouchSettings.isGuideShowing || EasyTouchSettings.isGuideRunning);
        assertFalse(windows().contains(button));
        assertNull(GuideOverlay.rootLayout);
        assertTrue(QuickSettings.isGuideShown(app));
        assertEquals(EasyTouchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(GuideManager.start(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
