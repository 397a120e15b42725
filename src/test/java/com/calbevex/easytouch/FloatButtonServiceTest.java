/*
 * Exercises EasyTouchService's float button and panel under Robolectric: dragging and docking, the
 * saved position, opening and closing panels by broadcast and by touch, hiding into a
 * notification, full-screen answers, the long-press guide's layout, and the window type. The
 * static helpers drive the service. touch() dispatches MotionEvents to service.floatButton, send()
 * broadcasts and then idles the main looper so receivers have run, and overlays() lists the views
 * added to the window manager. Settings are written through QuickSettings before the gesture or
 * broadcast they affect. Most checks read the service's fields floatButton, floatParams and
 * panelContainer directly.
 */
package com.calbevex.easytouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.BlankActivity;
import com.allerex.quicktouch.abroad.ui.FullScreenHideDialog;
import com.calbevex.easytouch.ui350.AdvanceSettingActivity;
import com.calbevex.easytouch.ui350.SettingAcitivity;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 3: the float button service shows, moves, hides and opens its panel. */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonServiceTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the views currently added to the window manager through Robolectric's shadow, so a
     * view leaves this list once its window is removed.
     */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then, which is how delayed
     * posts such as the smart-hide delay are reached without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle(0);
    }

    /**
     * Down time and event time are both now. The event is recycled right after dispatch, so no
     * view may keep it.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Holds the touch for 700 ms of looper time before lifting, long enough to count as a long
     * press. It then idles 400 ms so work posted on release runs.
     */
    static void longPress(EasyTouchService service) {
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        idle(700);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        idle(400);
    }

    /**
     * Down at (10, 10), one move, then up, so the button is expected to shift by (x - 10, y - 10).
     * For example, drag(service, -90, 90) moves it by -100 and +80.
     */
    static void drag(EasyTouchService service, int x, int y) {
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(service.floatButton, MotionEvent.ACTION_MOVE, x, y);
        touch(service.floatButton, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Taps are 100 ms apart. The final wait of MULTI_TAP_TIMEOUT lets the service settle how many
     * taps it saw before it acts.
     */
    static void tap(EasyTouchService service, int times) {
        for (int i = 0; i < times; i++) {
            touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
            touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
            idle(100);
        }
        idle(EasyTouchService.MULTI_TAP_TIMEOUT);
    }

    /**
     * Binds actionId, with an optional package, to the gesture type through
     * QuickSettings.saveClickAction.
     */
    static void bind(int gesture, int actionId, String pkg) {
        ActionItem item = new ActionItem();
        item.type = gesture;
        item.actionId = actionId;
        item.packageName = pkg;
        QuickSettings.saveClickAction(item);
    }

    /**
     * Counts the notifications currently posted, as the shadow NotificationManager holds them.
     */
    static int notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Each call takes one started activity off the shadow's queue, and returns null when none is
     * waiting.
     */
    static Intent nextStarted() {
        return shadowOf((Application) app()).getNextStartedActivity();
    }

    /**
     * Registers pkg.Main with a launcher intent filter and puts the label on both the activity and
     * the application, so a label lookup through either one finds it.
     */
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

    /**
     * Slots sit in rows of four inside the container; for example, index 6 is row 1, column 2.
     */
    static View slot(EasyTouchService service, int container, int index) {
        ViewGroup rows = service.panelContainer.findViewById(container);
        return ((ViewGroup) rows.getChildAt(index / 4)).getChildAt(index % 4);
    }

    static String label(EasyTouchService service, int container, int index) {
        return ((TextView) slot(service, container, index).findViewById(R.id.tv_label)).getText().toString();
    }

    /**
     * Sets the available memory that ActivityManager reports in its MemoryInfo.
     */
    static void setAvailableMemory(long bytes) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /**
     * Runs 30 rounds. Each round waits at most 3 s for cleanThread if one exists, then lets 50 ms
     * of real time and 100 ms of looper time pass, so work split between that thread and
     * main-looper posts can finish.
     */
    static void settle(EasyTouchService service) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            if (service.cleanThread != null) {
                service.cleanThread.join(3000);
            }
            Thread.sleep(50);
            idle(100);
        }
    }

    @Test
    public void floatButtonShowsMovesHidesAndOpensThePanel() throws Exception {
        ServiceController<EasyTouchService> controller = Robolectric.buildService(EasyTouchService.class).create();
        EasyTouchService service = controller.get();
        // Creating the service adds the float button's window at once.
        assertTrue(overlays().contains(service.floatButton));

        // dragged ("place anywhere" on), it stays where dropped, also after the service restarts
        QuickSettings.setOptionalPosition(true);
        // The start position that the drag and the restart are measured against.
        int x0 = service.floatParams.x, y0 = service.floatParams.y;
        drag(service, -90, 90);
        assertEquals(x0 - 100, service.floatParams.x);
        // Destroying the service removes every window it added. The recreated service must then
        // restore the dropped position.
        controller.destroy();
        assertTrue(overlays().isEmpty());
        controller = Robolectric.buildService(EasyTouchService.class).create();
        service = controller.get();
        assertEquals(x0 - 100, service.floatParams.x);
        assertEquals(y0 + 80, service.floatParams.y);

        // the panel opens and closes by broadcast
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH).putExtra("panel_id", R.id.lay_favor));
        // An explicit panel_id picks which panel shows; the button hides while the panel is open.
        assertTrue(overlays().contains(service.panelContainer));
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_favor).getVisibility());
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_CLOSE_TOUCH));
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // a tap opens the main panel; a tap beside it closes it with the animation
        tap(service, 1);
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_main_custom).getVisibility());
        service.panelContainer.performClick();
        // animating stays true during the close and is false after 1000 ms of looper time.
        assertTrue(service.animating);
        idle(1000);
        assertFalse(service.animating);
        assertEquals(View.GONE, service.panelContainer.getVisibility());
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // long press: the second-panel guide at the button, whose circle opens the favourites
        longPress(service);
        // The guide's circle opens the favourites on a long click, not a plain click.
        ShadowDialog.getLatestDialog().findViewById(R.id.circleView).performLongClick();
        idle(0);
        assertEquals(View.VISIBLE, service.panelContainer.findViewById(R.id.lay_favor).getVisibility());
        send(new Intent(EasyTouchService.ACTION_CLOSE_TOUCH));

        send(new Intent(EasyTouchService.ACTION_HIDE_FLOATBUTTON));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        // force_show 1 brings the hidden button back.
        send(new Intent(EasyTouchService.ACTION_SHOW_FLOATBUTTON).putExtra("force_show", 1));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // dropped on the bottom edge it hides into the notification bar; the notification brings it back
        QuickSettings.setHideToNotificationBar(true);
        // Dropping at y equal to the screen height puts the button on the bottom edge.
        int bottom = app().getResources().getDisplayMetrics().heightPixels;
        drag(service, 10, bottom);
        idle(0);
        assertEquals(View.GONE, service.floatButton.getVisibility());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's contentIntent does what a tap on it would: the button shows
        // and the notification is cancelled.
        shadowOf(nm).getNotification(EasyTouchService.NOTIFICATION_ID).contentIntent.send();
        idle(0);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());

        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    /**
     * Polls about 4 s of real time (200 rounds of 20 ms), idling the looper each round, for a
     * start that does not happen during the call itself. Returns null if nothing starts.
     */
    static Intent awaitStarted() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(20);
            idle(0);
            started = nextStarted();
        }
        return started;
    }

    /** Issue 13: the button and panel follow the general and advanced settings. */
    @Test
    public void floatButtonFollowsItsSettings() throws Exception {
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        int width = app().getResources().getDisplayMetrics().widthPixels;
        // The default button size, used for the docked and tucked x positions.
        int size = QuickSettings.getDefaultSize(app());
        // "place anywhere" off: dropped, it docks to the nearer side edge; on: it stays
        drag(service, 10 + width / 4 - service.floatParams.x, 10);
        // The drop lands at width / 4, on the left half, so the button docks to x 0.
        assertEquals(0, service.floatParams.x);
        // smart hide: idle, it tucks half behind its edge; a touch brings it back
        idle(EasyTouchService.SMART_HIDE_DELAY);
        // Tucked half behind the left edge: x is minus half the button size.
        assertEquals(-size / 2, service.floatParams.x);
        touch(service.floatButton, MotionEvent.ACTION_DOWN, 10, 10);
        // A down alone brings the button out again, before the up.
        assertEquals(0, service.floatParams.x);
        touch(service.floatButton, MotionEvent.ACTION_UP, 10, 10);
        QuickSettings.setOptionalPosition(true);
        drag(service, 40, 10);
        idle(EasyTouchService.SMART_HIDE_DELAY);
        // Left at x 30, off any edge, the button is not moved by smart hide.
        assertEquals(30, service.floatParams.x);
        QuickSettings.setOptionalPosition(false);
        // From x 30 this drop lands at 3/4 of the width, on the right half, so the button docks at
        // width - size.
        drag(service, 10 + width * 3 / 4 - 30, 10);
        assertEquals(width - size, service.floatParams.x);
        QuickSettings.setSmartHide(false);
        idle(EasyTouchService.SMART_HIDE_DELAY);
        // With smart hide off, the docked button stays put after the delay.
        assertEquals(width - size, service.floatParams.x);
        // smart displacement: turned to landscape, it keeps to the right edge
        QuickSettings.setSmartDisplacement(true);
        RuntimeEnvironment.setQualifiers("+land");
        // onConfigurationChanged is called directly with the new landscape configuration.
        service.onConfigurationChanged(app().getResources().getConfiguration());
        int landWidth = app().getResources().getDisplayMetrics().widthPixels;
        assertTrue(landWidth != width);
        assertEquals(landWidth - size, service.floatParams.x);

        // root lock and root screenshot without a working su fall back to the admin and the system capture
        QuickSettings.setLockScreenType(AdvanceSettingActivity.LOCK_TYPE_ROOT);
        service.performAction(ActionItem.ACTION_LOCK_SCREEN, null, null, false);
        // Nothing has started right after the call, so the admin screen arrives later and
        // awaitStarted polls for it.
        assertNull(nextStarted());
        assertEquals(DeviceAdminAddActivity.class.getName(), awaitStarted().getComponent().getClassName());
        QuickSettings.setScreenshotMode(AdvanceSettingActivity.SCREENSHOT_MODE_ROOT);
        service.performAction(ActionItem.ACTION_SCREENSHOT, null, null, true);
        idle(0);
        // The button is hidden while the capture runs, and is visible again once BlankActivity has
        // been started.
        assertEquals(View.GONE, service.floatButton.getVisibility());
        assertEquals(BlankActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());

        // the panel's settings button closes it and opens the settings hub
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH));
        service.panelContainer.findViewById(R.id.tv_panel_settings).performClick();
        Intent hub = nextStarted();
        assertEquals(SettingAcitivity.class.getName(), hub.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a service context, which has
        // no task of its own.
        assertTrue((hub.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, service.panelContainer.getVisibility());
    }

    @Test
    public void forceShowValues() {
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        // Without extras the toggle flips the button's visibility each time.
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        // 2 brings back a quick-hidden button, but not over an open panel
        send(new Intent(EasyTouchService.ACTION_HIDE_FLOAT_BUTTON).putExtra("quickhide", true));
        // force_show 2 restores a button hidden by quickhide.
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 2));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_OPEN_TOUCH));
        // With a panel open, force_show 2 leaves the button hidden.
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 2));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        service.animateOverlay(false);
        // hidden in the notification bar: 2 leaves it there, 1 brings it back
        service.showNotification(true);
        EasyTouchService.hideToNotificationBar(service);
        idle(0);
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 2));
        assertEquals(View.GONE, service.floatButton.getVisibility());
        send(new Intent(EasyTouchService.ACTION_TOGGLE_FLOAT_BUTTON).putExtra("force_show", 1));
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        // Zero notifications shows that force_show 1 also removed the notification-bar entry.
        assertEquals(0, notifications());
    }

    @Test
    public void fullScreenHideAnswers() {
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        service.onFullScreenChanged(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_fullscreen_hide_ok).performClick();
        idle(0);
        // Confirming the hide posts one notification; leaving full screen then shows the button
        // and removes that notification.
        assertEquals(1, notifications());
        service.onFullScreenChanged(false);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());

        // Back declines: 2 is stored before the dismiss callback reads it
        service.onFullScreenChanged(true);
        ((FullScreenHideDialog) ShadowDialog.getLatestDialog()).onBackPressed();
        idle(0);
        // Declining keeps the button visible and posts nothing.
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
        assertEquals(0, notifications());
        // A one-element array, because a lambda can only capture effectively final locals and the
        // count must change inside it.
        int[] dismissals = {0};
        FullScreenHideDialog asked = new FullScreenHideDialog(app(), () -> dismissals[0]++);
        asked.show();
        asked.onBackPressed();
        // Back on a dialog shown directly must fire the dismiss callback exactly once.
        assertEquals(1, dismissals[0]);   // one answer, one callback

        // "don't ask again" applies the stored answer without a dialog
        QuickSettings.setNoHintForever(true);
        QuickSettings.setFullScreenHideAction(1);
        // Resetting ShadowDialog makes the null check below prove that no new dialog appeared.
        ShadowDialog.reset();
        service.onFullScreenChanged(true);
        idle(0);
        assertNull(ShadowDialog.getLatestDialog());
        // With don't-ask set, the stored answer 1 is applied and hides the button.
        assertEquals(View.GONE, service.floatButton.getVisibility());
        // with the full-screen switch off nothing hides it
        service.onFullScreenChanged(false);
        // Leaving full screen restored the button first. With the switch off, entering full screen
        // again changes nothing.
        QuickSettings.setFullScreenHideSwitch(false);
        service.onFullScreenChanged(true);
        idle(0);
        assertEquals(View.VISIBLE, service.floatButton.getVisibility());
    }

    /** Issue 16: the long-press guide reads whole with the button at its default place, the right edge. */
    @Test
    public void longPressGuideReadsWholeAtTheRightEdge() {
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        longPress(service);
        // Extra looper time, so the guide is laid out before its Layout is read.
        idle(300);
        TextView ok = ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok);
        ViewGroup box = (ViewGroup) ok.getParent();
        TextView text = (TextView) box.getChildAt(0);
        CharSequence words = text.getText();
        Layout lines = text.getLayout();
        for (int i = 0; i < lines.getLineCount(); i++) {
            int end = lines.getLineEnd(i);
            // getLineEnd is exclusive, so the char before it is the line's last. Each line must
            // end at the end of the text or just after a space, which means no word is split
            // across lines.
            assertTrue("a word is broken at line " + i, end == words.length() || words.charAt(end - 1) == ' ');
        }
        float okText = Layout.getDesiredWidth(ok.getText(), ok.getPaint());
        // The OK label's unwrapped width plus the horizontal padding must fit in the button, so
        // the label is not clipped.
        assertTrue(ok.getWidth() >= ok.getPaddingLeft() + ok.getPaddingRight() + okText);
        // The box must lie fully inside its parent horizontally, even with the float button at the
        // right edge.
        assertTrue(box.getLeft() >= 0 && box.getRight() <= ((View) box.getParent()).getWidth());
    }

    /** Issue 16: the float button's window type follows "Hide on the lock screen", as the app's other windows. */
    @Test
    public void floatButtonWindowTypeFollowsHideOnTheLockScreen() {
        QuickSettings.setHideWhenScreenOff(true);
        ServiceController<EasyTouchService> controller = Robolectric.buildService(EasyTouchService.class).create();
        // With hide-on-lock-screen on, the button's window is TYPE_SYSTEM_ALERT; with it off, the
        // window is TYPE_SYSTEM_ERROR.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) controller.get().floatButton.getLayoutParams()).type);
        // The first service is destroyed so its window is gone before the second service adds its
        // own.
        controller.destroy();
        QuickSettings.setHideWhenScreenOff(false);
        EasyTouchService service = Robolectric.setupService(EasyTouchService.class);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                ((WindowManager.LayoutParams) service.floatButton.getLayoutParams()).type);
    }
}
