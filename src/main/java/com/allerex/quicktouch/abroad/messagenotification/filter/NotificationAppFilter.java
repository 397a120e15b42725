package com.allerex.quicktouch.abroad.messagenotification.filter;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;

import com.allerex.quicktouch.abroad.messagenotification.access.NotificationAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The in-memory filter the capturing services read: the chosen packages and the feature switch.
 * refresh reloads it from NotificationAccess after the choice changed.
 */
public class NotificationAppFilter {

    public static ArrayList<String> packages;
    public static boolean notificationSwitchOpen = true;
    public static NotificationAccess access;

    /**
     * Messaging packages whose notification picture is the sender's; their icon is taken from
     * the notification itself, every other app shows its own icon.
     */
    static final List<String> ICON_FROM_NOTIFICATION = Arrays.asList("com.android.mms",
            "com.android.contacts", "com.android.dialer", "com.lewa.PIM");

    public static void init(Context context) {
        access = NotificationAccess.getInstance();
        refresh(context);
    }

    public static void refresh(Context context) {
        packages = loadPackages(context);
        notificationSwitchOpen = NotificationAccess.isNotificationSwitchOpen(context);
    }

    public static ArrayList<String> loadPackages(Context context) {
        return NotificationAccess.getSelectedApps(context);
    }

    /** The stored choice, as a new list the caller may change. */
    public static ArrayList<String> getNotifyApps(Context context) {
        return loadPackages(context);
    }

    public static boolean containsApp(Context context, String pkg) {
        return getNotifyApps(context).contains(pkg);
    }

    /** Whether the filter captures this package (loaded on first use). */
    public static boolean isAppEnabled(Context context, String pkg) {
        if (packages == null) {
            packages = loadPackages(context);
        }
        return packages.contains(pkg);
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Ongoing and no-clear notifications (music, downloads, foreground services) are not captured. */
    public static boolean acceptsFlags(int flags) {
        return (flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE)) == 0;
    }

    public static boolean shouldExtractIcon(String pkg) {
        return ICON_FROM_NOTIFICATION.contains(pkg);
    }
}
