/*
 * Performs the global back, power-dialog and recents actions when the app sends a broadcast asking
 * for them. Below JELLY_BEAN_MR2 it also forwards notifications and window changes from a watched
 * set of packages to the app as broadcasts. The receiver registered in onCreate sends each command
 * action to a perform method, which returns 0 on failure so that a toast can be shown. The watched
 * package list and the on/off switch are static fields of NotificationAppFilter, shared by the
 * receiver, onAccessibilityEvent and updateServiceInfo. onServiceConnected initializes the filter
 * and applies the event settings, and later package changes call updateServiceInfo again.
 */
package com.calbevex.easytouch;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.EasyTouchMessage;
import com.allerex.quicktouch.abroad.messagenotification.access.NotificationAccess;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.util.ArrayList;

public class EasyTouchAccessibilityService extends AccessibilityService {
    private static final String TAG = EasyTouchAccessibilityService.class.getSimpleName();
    private Handler handler = new Handler();
    /**
     * Handles the command actions that onCreate registers; some actions are added only on certain
     * platform levels, so their branches can only run there.
     */
    BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_BACK".equals(action)) {
                    // A result of 0 covers both a refused action and a thrown exception, and
                    // either one shows the same error toast.
                    int success = performBack();
                    if (success == 0) {
                        Toast.makeText(getApplicationContext(), R.string.toast_error_back_key,
                                Toast.LENGTH_SHORT).show();
                    }
                } else if ("com.allerex.quicktouch.abroad.NOTIFY_APP_CHANGED".equals(action)) {
                    // This matches the version check in onCreate, which adds this action only
                    // below JELLY_BEAN_MR2.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // When a package is added, it is appended to the cached list without
                        // checking for duplicates, so the same name can appear twice. That does no
                        // harm to the contains checks. Any other change reloads the whole list
                        // from storage.
                        if (intent.getBooleanExtra("ACTION_PACKAGE_ADDED", false)) {
                            if (NotificationAppFilter.packages == null) {
                                NotificationAppFilter.packages = new ArrayList<String>();
                            }
                            NotificationAppFilter.packages.add(intent.getStringExtra("pkgName"));
                        } else {
                            loadNotifiedPackages();
                        }
                        // Reapplies the service info so the package restriction matches the list
                        // that was just changed.
                        updateServiceInfo();
                    }
                } else if ("com.allerex.quicktouch.abroad.ACTION_NOTIFICATION_SWITCH_CHANGED".equals(action)) {
                    // If the extra is missing, the switch defaults to on.
                    NotificationAppFilter.notificationSwitchOpen = intent.getBooleanExtra("isOpen", true);
                } else if ("com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_POWER".equals(action)) {
                    int success = performPower();
                    if (success == 0) {
                        Toast.makeText(getApplicationContext(), R.string.toast_error_power_key,
                                Toast.LENGTH_SHORT).show();
                    }
                } else if ("com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_RECENTS".equals(action)) {
                    // The result is ignored, so a failed recents action shows no toast, unlike
                    // back and power.
                    performRecents();
                }
            }
        }
    };
    // Returns 1 if the global action was performed, 0 otherwise.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int performBack() {
        int success = 0;
        try {
            // A false return from performGlobalAction and an exception both give 0; only a true
            // return gives 1.
            success = performGlobalAction(GLOBAL_ACTION_BACK) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(TAG, e);
        }
        return success;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int performPower() {
        int success = 0;
        try {
            success = performGlobalAction(GLOBAL_ACTION_POWER_DIALOG) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(TAG, e);
        }
        return success;
    }
    /**
     * Works like performBack and performPower but uses the recents screen action.
     */
    private int performRecents() {
        int success = 0;
        try {
            success = performGlobalAction(GLOBAL_ACTION_RECENTS) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(TAG, e);
        }
        return success;
    }
    public final void loadNotifiedPackages() {
        NotificationAppFilter.packages = NotificationAppFilter.loadPackages(getApplicationContext());
    }
    /**
     * Builds a fresh service info that listens only for notification and window-state events.
     * Applying it replaces the settings the service had before.
     */
    final void updateServiceInfo() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // The value is in milliseconds and sets the minimum gap between two events of the same
        // type that are delivered to the service.
        info.notificationTimeout = 100;
        // Restrict events to the watched packages, or receive all when none are set.
        if (NotificationAppFilter.packages != null && NotificationAppFilter.packages.size() > 0) {
            info.packageNames = NotificationAppFilter.packages.toArray(new String[NotificationAppFilter.packages.size()]);
        } else {
            info.packageNames = null;
        }
        this.setServiceInfo(info);
    }
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without text are dropped before any other check, so a notification with an empty
        // text list is never forwarded. Only the first text item is used as the message text.
        boolean valid = event != null &&
                event.getText().size() > 0;
        if (!valid) {
            return;
        }
        int eventType = event.getEventType();
        // The cast to String works only when the platform supplies the package name as a String.
        String pkgName = (String) event.getPackageName();
        CharSequence text = event.getText().get(0);
        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            // All three conditions must hold to continue: the switch is on, the list is loaded,
            // and the package is in the list. If any one fails, the notification is ignored.
            if (!NotificationAppFilter.notificationSwitchOpen || NotificationAppFilter.packages == null || !NotificationAppFilter.packages.contains(pkgName)) {
                return;
            }
            Parcelable parcelable = event.getParcelableData();
            if (parcelable instanceof Notification) {
                Notification notification = (Notification) parcelable;
                // NotificationAppFilter decides from the notification's flags whether this
                // notification is wanted.
                if (!NotificationAppFilter.acceptsFlags(notification.flags)) {
                    return;
                }
                EasyTouchMessage easyTouchMessage = new EasyTouchMessage();
                easyTouchMessage.text = text.toString();
                easyTouchMessage.packageName = pkgName;
                // The content intent and the timestamp travel with the message, so the app can
                // open the notification later.
                easyTouchMessage.pendingIntent = notification.contentIntent;
                easyTouchMessage.when = notification.when;
                try {
                    if (!TextUtils.isEmpty(pkgName)) {
                        boolean extractIcon = NotificationAppFilter.shouldExtractIcon(pkgName);
                        if (extractIcon) {
                            // Inflate the notification's content view and take the bitmap of its image views as icon.
                            ViewGroup contentView = (ViewGroup) notification.contentView.apply(getApplicationContext(), new RelativeLayout(getApplicationContext()));
                            if (contentView != null) {
                                // Only the direct children of the inflated root are checked. If
                                // several ImageViews hold bitmaps, the last one wins, because each
                                // one found overwrites the icon.
                                for (int i = 0; i < contentView.getChildCount(); i++) {
                                    View child = contentView.getChildAt(i);
                                    if (child instanceof ImageView) {
                                        if (((ImageView) child).getDrawable() != null) {
                                            Drawable drawable = ((ImageView) child).getDrawable();
                                            if (drawable instanceof BitmapDrawable) {
                                                easyTouchMessage.icon = ((BitmapDrawable) drawable).getBitmap();
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                    Intent intent = new Intent("com.allerex.quicktouch.abroad.action_capture_notification");
                    // Setting the package limits delivery to this app's own receivers.
                    intent.setPackage(getApplicationContext().getPackageName());
                    intent.putExtra("easytouchMessage", easyTouchMessage);
                    getApplicationContext().sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log(TAG, e);
                }
            }
        } else if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // A window change from a watched package tells the app that the package has come to
            // the foreground.
            if (!TextUtils.isEmpty(pkgName) && NotificationAppFilter.packages != null && NotificationAppFilter.packages.contains(pkgName)) {
                Intent startIntent = new Intent("com.allerex.quicktouch.abroad.action_notifyappstart");
                startIntent.setPackage(getPackageName());
                startIntent.putExtra("pkgName", pkgName);
                sendBroadcast(startIntent);
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Back and power are registered on every platform level. The other actions depend on the
        // checks that follow.
        IntentFilter commandFilter = new IntentFilter("com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_BACK");
        commandFilter.addAction("com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_POWER");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            commandFilter.addAction("com.allerex.quicktouch.abroad.NOTIFY_APP_CHANGED");
            commandFilter.addAction("com.allerex.quicktouch.abroad.ACTION_NOTIFICATION_SWITCH_CHANGED");
            NotificationAppFilter.access = NotificationAccess.getInstance();
            loadNotifiedPackages();
            NotificationAppFilter.notificationSwitchOpen = NotificationAccess.isNotificationSwitchOpen(
                    getApplicationContext());
        }
        // Recents is registered only on levels above M.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            commandFilter.addAction("com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_RECENTS");
        }
        // From TIRAMISU on, the receiver is not exported. On older levels, senders must instead
        // hold the command permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(commandReceiver, commandFilter, "com.allerex.quicktouch.abroad.permission.COMMAND", null);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This undoes the registration in onCreate, so the receiver does not outlive the service.
        this.unregisterReceiver(commandReceiver);
    }
    @Override
    public void onInterrupt() {}
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Filter setup and the custom service info apply only below JELLY_BEAN_MR2, the same level
        // range in which onCreate loads packages and registers the notification actions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationAppFilter.init(getApplicationContext());
            updateServiceInfo();
        }
    }
}
