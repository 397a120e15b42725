/*
 * Follows captured notifications from end to end: the access guide, the choice of apps to capture,
 * the listener service feeding EasyTouchService.messageList, and the list dialog that opens,
 * swipes and clears entries. grantAccess() writes the secure setting and reports the listener as
 * running. post() builds a StatusBarNotification, registers it as active, hands it to the listener
 * and idles the looper so the service sees it. The second test checks the access states, the
 * accessibility check, the flag rules and how the listener reloads its app filter.
 */
package com.calbevex.easytouch;

import static com.calbevex.easytouch.LauncherApps.install;
import static com.calbevex.easytouch.LauncherApps.sent;
import static com.calbevex.easytouch.LauncherApps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.accessibility.AccessibilityGuideHelper;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.bean.EasyTouchMessage;
import com.allerex.quicktouch.abroad.messagenotification.access.NotificationAccess;
import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.allerex.quicktouch.abroad.messagenotification.service.NotifyAccessibilityForJBMR2;
import com.allerex.quicktouch.abroad.settings.QuickSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CapturedNotificationsTest {
    /**
     * The listener's class name, written both into the secure setting and into the running-service
     * list.
     */
    private static final String LISTENER = NotifyAccessibilityForJBMR2.class.getName();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        install(app, "com.example.chat", "Chat");
        install(app, "com.example.mail", "Mail");
        install(app, "com.example.news", "News");
        // messageList is static on EasyTouchService, so entries left by another test would change
        // the counts here.
        EasyTouchService.messageList.clear();
    }

    /** Notification access on, and the listener service running. */
    private void grantAccess() {
        // This app's entry comes second, after a ':' separator, so a check that stopped at the
        // first entry would not find it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "other.app/other.Listener:" + app.getPackageName() + "/" + LISTENER);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app.getPackageName(), LISTENER);
        // The listener is also reported as a running service for this app's package.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
    }

    private StatusBarNotification post(NotifyAccessibilityForJBMR2 listener, String pkg, int id,
            String text, int flags, PendingIntent open) {
        // The title is Ann; the service is expected to show an entry as "Ann: " followed by the
        // text.
        Notification n = new Notification.Builder(app, "c").setContentTitle("Ann")
                .setContentText(text).setContentIntent(open).build();
        // Extra flags are OR-ed in after build; this is how the ongoing post gets
        // FLAG_ONGOING_EVENT.
        n.flags |= flags;
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification is added as active first, so getActiveNotifications and the later clear
        // see it, and then it is announced to the listener.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        return sbn;
    }

    private static ListView openList(EasyTouchService service) {
        // Raises gesture type 1, which the first test binds to ACTION_NOTIFICATIONS, so the list
        // opens only after that binding is saved.
        service.performGesture(1);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.notification_listview);
    }

    /** Guide, app choice, capture, list from action 17, open, swipe away, clear, button back. */
    @Test
    public void captureListOpenSwipeAndClear() throws Exception {
        // access off: the guide asks for it and leads to the settings
        NotificationGuideDialog.openNotificationSettings(app);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.str_guide_notification_request_title),
                ((TextView) guide.findViewById(R.id.tv_guide_title)).getText());
        // The right button starts GuideBlankActivity and dismisses the guide.
        guide.findViewById(R.id.btn_guide_right).performClick();
        assertEquals("com.allerex.quicktouch.abroad.ui.GuideBlankActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(guide.isShowing());

        // access on: the same row opens the app choice; two apps are chosen
        grantAccess();
        NotificationGuideDialog.openNotificationSettings(app);
        Intent choose = shadowOf(app).getNextStartedActivity();
        assertEquals(AddAppNotificationActivity.class.getName(), choose.getComponent().getClassName());
        Robolectric.buildActivity(AddAppNotificationActivity.class, choose).setup();
        AllAppsDialog d = (AllAppsDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> d.appList.getAdapter() != null);
        // Every app row except News is clicked, so chat and mail are chosen, in list order.
        for (int i = 0; i < d.appList.getAdapter().getCount(); i++) {
            Object item = d.appList.getAdapter().getItem(i);
            if (item instanceof AppInfo && !"News".equals(((AppInfo) item).label)) {
                d.appList.getAdapter().getView(i, null, d.appList).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        d.findViewById(R.id.all_app_select_ok).performClick();
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), NotificationAccess.getSelectedApps(app));

        // the service keeps what the listener captures: chosen apps, clearable, one per notification
        EasyTouchService service = Robolectric.buildService(EasyTouchService.class).create().get();
        NotifyAccessibilityForJBMR2 listener = Robolectric.buildService(NotifyAccessibilityForJBMR2.class).create().get();
        // The broadcast's action is what sent() looks for after the tap, to show this entry's
        // intent was sent.
        PendingIntent openChat = PendingIntent.getBroadcast(app, 1, new Intent("test.OPEN_CHAT"),
                PendingIntent.FLAG_IMMUTABLE);
        post(listener, "com.example.chat", 7, "hello", 0, openChat);
        post(listener, "com.example.news", 1, "headline", 0, null);
        post(listener, "com.example.mail", 3, "mail 1", 0, null);
        post(listener, "com.example.mail", 4, "syncing", Notification.FLAG_ONGOING_EVENT, null);
        post(listener, "com.example.mail", 3, "mail 2", 0, null);
        post(listener, "com.example.chat", 8, "hi", 0, null);
        // Six posts leave three entries. News is not a chosen app, the ongoing mail post is not
        // kept, and the second post with mail id 3 takes the place of the first, so index 1 reads
        // "Ann: mail 2".
        assertEquals(3, EasyTouchService.messageList.size());
        assertEquals("Ann: mail 2", EasyTouchService.messageList.get(1).text);

        // action 17 on the float button opens the list; a tap sends the notification's intent
        ActionItem tap = new ActionItem();
        // Type 1 is the gesture that openList raises through performGesture(1).
        tap.type = 1;
        tap.actionId = ActionItem.ACTION_NOTIFICATIONS;
        QuickSettings.saveClickAction(tap);
        ListView list = openList(service);
        assertEquals(3, list.getAdapter().getCount());
        // As the OPEN_CHAT broadcast proves, position 2 holds chat's id 7 entry, the only one
        // given a content intent. Opening it removes it, leaving 2 entries.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("test.OPEN_CHAT") != null);
        assertEquals(2, EasyTouchService.messageList.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // a row swiped sideways goes away
        list = openList(service);
        View first = list.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        // A sideways drag across the first row's middle. It goes down at x 10, moves every 30 px
        // from 40 to 250 with event time equal to x, and lifts at 250 at time 300.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 40; x <= 250; x += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 250, y, 0));
        // Half a second of looper time lets the removal posted by the swipe run before the counts
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, EasyTouchService.messageList.size());
        assertEquals(1, list.getAdapter().getCount());

        // clear all: the list empties, the chosen apps' notifications leave the status bar, the
        // dialog closes and the float button comes back
        shadowOf(app).clearBroadcastIntents();
        // The broadcast log was cleared just before, so the ACTION_SHOW_FLOATBUTTON read below
        // comes from this clear.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EasyTouchService.messageList.isEmpty());
        // What may stay in the status bar: the unchosen news post, and mail's id 4, which is not
        // clearable because it is ongoing.
        for (StatusBarNotification left : listener.getActiveNotifications()) {
            assertTrue(left.getPackageName().equals("com.example.news") || !left.isClearable());
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, sent(EasyTouchService.ACTION_SHOW_FLOATBUTTON).getIntExtra("force_show", 0));
    }

    /** Access answers, the app filter and its switch. */
    @Test
    public void accessAnswersAndFilterRules() throws Exception {
        // Access states as traced here: 0 before any request, 1 once asked but with access off, 2
        // with access on.
        assertEquals(0, NotificationAccess.checkAccessState(app));
        NotificationAccess.setRequestState(app, 1);
        // Only another app's listener is enabled, so access stays off.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "other.app/other.L");
        assertFalse(NotificationAccess.isNotificationAccessEnabled(app));
        assertEquals(1, NotificationAccess.checkAccessState(app));
        NotificationGuideDialog.showResponseGuide(app);   // only asked for: no "access is on" guide
        assertNull(ShadowDialog.getLatestDialog());
        grantAccess();
        assertTrue(NotificationAccess.isNotificationAccessEnabled(app));
        assertEquals(2, NotificationAccess.checkAccessState(app));
        // With access on, the response guide opens with its own title.
        NotificationGuideDialog.showResponseGuide(app);
        assertEquals(app.getString(R.string.str_guide_notification_response_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_guide_title)).getText());

        String service = EasyTouchAccessibilityService.class.getName();
        assertFalse(AccessibilityGuideHelper.isAccessibilityServiceEnabled(app, app.getPackageName(), service));
        // Both the global switch and the service-list entry are written before the check answers
        // true.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + service);
        assertTrue(AccessibilityGuideHelper.isAccessibilityServiceEnabled(app, app.getPackageName(), service));

        // A notification flagged no-clear or foreground is refused; auto-cancel alone passes.
        assertTrue(NotificationAppFilter.acceptsFlags(Notification.FLAG_AUTO_CANCEL));
        assertFalse(NotificationAppFilter.acceptsFlags(Notification.FLAG_NO_CLEAR));
        assertFalse(NotificationAppFilter.acceptsFlags(Notification.FLAG_FOREGROUND_SERVICE));

        // the listener reads the filter when created, and again when the choice or the switch changes
        NotificationAccess.saveSelectedApps(app, new ArrayList<>(Arrays.asList("com.example.chat")));
        // The listener loads the saved choice when it is created.
        NotifyAccessibilityForJBMR2 listener = Robolectric.buildService(NotifyAccessibilityForJBMR2.class).create().get();
        assertTrue(NotificationAppFilter.isAppEnabled(app, "com.example.chat"));
        NotificationAccess.saveSelectedApps(app, new ArrayList<>(Arrays.asList("com.example.mail")));
        // This broadcast makes the listener reload the choice, so mail replaces chat.
        app.sendBroadcast(new Intent("com.allerex.quicktouch.abroad.ACTION_SHOW_APP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotificationAppFilter.isAppEnabled(app, "com.example.mail"));
        assertFalse(NotificationAppFilter.isAppEnabled(app, "com.example.chat"));
        // With the switch turned off by broadcast, a post from a chosen app sends no capture
        // broadcast.
        app.sendBroadcast(new Intent("com.allerex.quicktouch.abroad.ACTION_NOTIFICATION_SWITCH_CHANGED")
                .putExtra("isOpen", false));
        shadowOf(Looper.getMainLooper()).idle();
        post(listener, "com.example.mail", 1, "hi", 0, null);
        assertNull(sent("com.allerex.quicktouch.abroad.action_capture_notification"));

        // a removal is announced by package and id
        NotificationAppFilter.notificationSwitchOpen = true;
        // The switch was set back on directly through the static field, without a broadcast. The
        // notification is posted and then removed, and the cancel broadcast carries its id 9
        // inside an EasyTouchMessage extra.
        listener.onNotificationRemoved(post(listener, "com.example.mail", 9, "hi", 0, null));
        assertEquals(9, ((EasyTouchMessage) sent("com.allerex.quicktouch.abroad.action_cancel_notification")
                .getParcelableExtra("easytouchMessage")).notificationId);
    }
}
