/*
 * Forwards the system's notification posts and removals as broadcasts inside this app, using the
 * static state in NotificationAppFilter. onCreate loads that filter first, then registers a
 * receiver that can change it while the service runs. A saved app choice reloads the package list,
 * a switch change sets the flag from the intent, and the remove-all command cancels matching
 * notifications. A post is forwarded only after passing, in order, the package-and-switch check, a
 * null check, the flag check and a non-empty text check. A removal checks only the package list,
 * not the switch, so cancels still go out while capture is off.
 */
package com.allerex.quicktouch.abroad.messagenotification.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.allerex.quicktouch.abroad.bean.EasyTouchMessage;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * Captures notifications on API 18 and up (below that EasyTouchAccessibilityService does it):
 * a notification posted by a chosen app, when the feature is on and its flags pass, goes out as
 * action_capture_notification with the EasyTouchMessage extra "easytouchMessage"; its removal
 * goes out as action_cancel_notification with the same extra (package, id and tag).
 * command_removeall_notification clears the chosen apps' notifications from the status bar.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotifyAccessibilityForJBMR2 extends NotificationListenerService {
    private static final String TAG = NotifyAccessibilityForJBMR2.class.getSimpleName();

    public static final String ACTION_CAPTURE = "com.allerex.quicktouch.abroad.action_capture_notification";
    public static final String ACTION_CANCEL = "com.allerex.quicktouch.abroad.action_cancel_notification";
    public static final String COMMAND_REMOVE_ALL = "com.allerex.quicktouch.abroad.command_removeall_notification";
    /** Sent by the all-apps dialog once the chosen apps were saved. */
    static final String ACTION_SHOW_APP = "com.allerex.quicktouch.abroad.ACTION_SHOW_APP";
    static final String ACTION_SWITCH_CHANGED = "com.allerex.quicktouch.abroad.ACTION_NOTIFICATION_SWITCH_CHANGED";

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (COMMAND_REMOVE_ALL.equals(action)) {
                removeCapturedNotifications();
            } else if (ACTION_SHOW_APP.equals(action)) {
                NotificationAppFilter.refresh(getApplicationContext());
            } else if (ACTION_SWITCH_CHANGED.equals(action)) {
                // The flag is written from the sender's "isOpen" extra instead of being reloaded
                // from NotificationAccess; an intent without the extra turns capture on.
                NotificationAppFilter.notificationSwitchOpen = intent.getBooleanExtra("isOpen", true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationAppFilter.init(getApplicationContext());
        IntentFilter filter = new IntentFilter(COMMAND_REMOVE_ALL);
        filter.addAction(ACTION_SHOW_APP);
        filter.addAction(ACTION_SWITCH_CHANGED);
        // From API 33 a runtime receiver must say whether it is exported, and
        // RECEIVER_NOT_EXPORTED limits it to this app's broadcasts. Earlier versions instead
        // accept only senders holding the app's COMMAND permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter, "com.allerex.quicktouch.abroad.permission.COMMAND", null);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the receiver would otherwise stay registered on
        // a destroyed service.
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    /** Whether the filter takes this package's notifications. */
    static boolean isWatched(String pkg) {
        // packages is null until NotificationAppFilter has loaded it, and a null list counts as
        // not watched rather than throwing.
        return NotificationAppFilter.notificationSwitchOpen && NotificationAppFilter.packages != null
                && NotificationAppFilter.packages.contains(pkg);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        if (!isWatched(pkg)) {
            return;
        }
        Notification notification = sbn.getNotification();
        if (notification == null || !NotificationAppFilter.acceptsFlags(notification.flags)) {
            return;
        }
        CharSequence text = textOf(notification);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        EasyTouchMessage message = messageOf(sbn);
        message.text = text.toString();
        message.pendingIntent = notification.contentIntent;
        // A notification posted with when = 0 takes the system's post time, so every captured
        // message carries a time.
        message.when = notification.when != 0 ? notification.when : sbn.getPostTime();
        if (NotificationAppFilter.shouldExtractIcon(pkg)) {
            // Only the messaging packages in the filter's list get a notification icon; for other
            // apps the icon is left unset.
            message.icon = largeIconOf(notification);
        }
        send(ACTION_CAPTURE, message);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Unlike posting, this ignores the switch, so a removal is still reported after capture
        // was turned off.
        if (NotificationAppFilter.packages == null
                || !NotificationAppFilter.packages.contains(sbn.getPackageName())) {
            return;
        }
        send(ACTION_CANCEL, messageOf(sbn));
    }

    private static EasyTouchMessage messageOf(StatusBarNotification sbn) {
        EasyTouchMessage message = new EasyTouchMessage();
        message.packageName = sbn.getPackageName();
        message.notificationId = sbn.getId();
        message.tag = sbn.getTag();
        return message;
    }

    private void send(String action, EasyTouchMessage message) {
        Intent intent = new Intent(action);
        // Restricting the broadcast to this package keeps other apps from receiving the captured
        // text.
        intent.setPackage(getPackageName());
        intent.putExtra("easytouchMessage", message);
        sendBroadcast(intent);
    }

    /** "title: text" from the notification's extras, else its ticker text. */
    static CharSequence textOf(Notification notification) {
        // extras exist from API 19; on 18 the ticker text is all there is
        Bundle extras = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? notification.extras : null;
        // With both present the result is "title: text", e.g. title "Team" and text "Lunch?" give
        // "Team: Lunch?". With only the text, the text is returned, and without text the ticker is
        // used. Otherwise the title is returned, which may be null; onNotificationPosted drops an
        // empty or null result.
        CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence body = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TEXT);
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(body)) {
            return title + ": " + body;
        }
        if (!TextUtils.isEmpty(body)) {
            return body;
        }
        if (!TextUtils.isEmpty(notification.tickerText)) {
            return notification.tickerText;
        }
        return title;
    }

    private Bitmap largeIconOf(Notification notification) {
        try {
            // Below API 19, or when extras are absent, the legacy largeIcon field is the only
            // source.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || notification.extras == null) {
                return notification.largeIcon;
            }
            Parcelable large = notification.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
            if (large instanceof Bitmap) {
                return (Bitmap) large;
            }
            // From API 23 the large icon may be an Icon. Only one that loads as a BitmapDrawable
            // yields a bitmap; any other kind ends as null, and so does any failure while loading,
            // through the catch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && large instanceof Icon) {
                Drawable d = ((Icon) large).loadDrawable(this);
                if (d instanceof BitmapDrawable) {
                    return ((BitmapDrawable) d).getBitmap();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        return null;
    }

    private void removeCapturedNotifications() {
        try {
            StatusBarNotification[] active = getActiveNotifications();
            if (active == null) {
                return;
            }
            for (StatusBarNotification sbn : active) {
                // Only clearable notifications of chosen apps are cancelled; the switch is not
                // consulted here.
                if (sbn.isClearable() && NotificationAppFilter.packages != null
                        && NotificationAppFilter.packages.contains(sbn.getPackageName())) {
                    // From API 21 a notification is cancelled by its key; older versions use the
                    // package, tag and id form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getKey());
                    } else {
                        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }
}
