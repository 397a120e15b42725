package com.calbevex.easytouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.FullScreenHideDialog;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Issue 3: the float button service shows, moves, hides and opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonServiceTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle(0);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static int notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).size();
    }

    @Test
    public void floatButtonShowsMovesHidesAndOpensThePanel() throws Exception {
        ServiceController<EasyTouchService> controller = Robolectric.buildService(EasyTouchService.class).create();
        EasyTouchService service = controller.get();
        assertTrue(overlays().contains(service.floatButton));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // drag: it stays where dropped, also after the service restarts
        int x0 = service.floatParams.x, y0 = service.floatParams.y;
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_MOVE, 10 - 100, 10 + 80);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10 - 100, 10 + 80);
        assertEquals(x0 - 100, service.floatParams.x);
        assertEquals(y0 + 80, service.floatParams.y);
        controller.destroy();
        assertTrue(overlays().isEmpty());
        controller = Robolectric.buildService(EasyTouchService.class).create();
        service = controller.get();
        assertEquals(x0 - 100, service.floatParams.x);
        assertEquals(y0 + 80, service.floatParams.y);

        // open and close the panel by broadcast
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH).putExtra("panel_id", R.id.lay_favor));
        assertTrue(overlays().contains(service.panelContainer));
        assertEquals(View.VISIBLE, service.panelContainer.getVisibility());
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_favor).getVisibility());
        assertEquals(View.GONE, service.panelContainer.findViewById(R.id.lay_main_custom).getVisibility());
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_CLOSE_TOUCH));
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // tap opens the main panel (tap's default action); a tap outside closes it with the animation
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        idle(400);
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_main_custom).getVisibility());
        service.panelContainer.performClick();
        assertTrue(service.animating);
        idle(1000);
        assertFalse(service.animating);
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // hide and show by the broadcasts
        send(new Intent(EasyTouchService.ACTION_HIDE_FLOATBUTTON));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_SHOW_FLOATBUTTON).putExtra("force_show", 1));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // drop it on the bottom edge: hidden into the notification bar; the notification brings it back
        QuickSettings.setHideToNotificationBar(true);
        int bottom = app().getResources().getDisplayMetrics().heightPixels;
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_MOVE, 10, bottom);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, bottom);
        idle(0);
        assertEquals(View.GONE, service.floatButton.getVisibility());
        assertEquals(1, notifications());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(EasyTouchService.NOTIFICATION_ID);
        n.contentIntent.send();
        idle(0);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());

        // switch off: overlay removed
        controller.destroy();
        assertTrue(overlays().isEmpty());
        assertTrue(EasyTouchService.overlayType() == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
    }

    @Test
    public void forceShowValues() {
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        // no extra toggles
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        // 2 (a dialog closed) brings back a quick-hidden button, but not while a panel is open
        send(new Intent(EasyTouchService.ACTION_HIDE_FLOAT_BUTTON).putExtra("quickhide", true));
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 2));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH));
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 2));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        service.animateOverlay(false);
        // hidden in the notification bar: 2 keeps it there, 1 brings it back whatever hid it
        service.showNotification(true);
        EasyTouchService.access$6200(service);
        idle(0);
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 2));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 1));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());
    }

    @Test
    public void fullScreenHideAnswers() {
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        // OK: hidden into the notification bar
        service.onFullScreenChanged(true);
        FullScreenHideDialog dialog = (FullScreenHideDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_fullscreen_hide_ok).performClick();
        idle(0);
        assertEquals(1, QuickSettings.getFullScreenHideAction());
        assertEquals(View.GONE, service.floatButton.getVisibility());
        assertEquals(1, notifications());
        service.onFullScreenChanged(false);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());

        // Back declines: the stored 2 is read by the dismiss callback, so the button stays
        service.onFullScreenChanged(true);
        dialog = (FullScreenHideDialog) ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        idle(0);
        assertEquals(2, QuickSettings.getFullScreenHideAction());
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());

        // Cancel declines too
        service.onFullScreenChanged(true);
        dialog = (FullScreenHideDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_fullscreen_hide_cancel).performClick();
        idle(0);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // "don't ask again" applies the stored answer without a dialog
        QuickSettings.setNoHintForever(true);
        QuickSettings.setFullScreenHideAction(1);
        ShadowDialog.reset();
        service.onFullScreenChanged(true);
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, service.floatButton.getVisibility());
        // and the full-screen switch off never hides it
        service.onFullScreenChanged(false);
        QuickSettings.setFullScreenHideSwitch(false);
        service.onFullScreenChanged(true);
        idle(0);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertNotNull(PreferenceHelper.filesPath);
    }
}
