/*
 * Keeps one shared manager that owns the window manager and a floating guide button, and swaps
 * that button for a notification. When the button reports a hide, HideToNotificationListener calls
 * GuideUtils.onFloatButtonHide, then showNotification posts a notification with id 30002 and hides
 * the button. cancelNotification clears that same id. The alpha listener forwards to updateAlpha,
 * which reads the stored alpha from QuickSettings. floatButton starts null: updateAlpha uses it
 * without a check, while the hide and remove paths check for null first.
 */
package com.allerex.quicktouch.abroad.guide;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.FloatImageButton;
import com.allerex.quicktouch.abroad.util.GuideUtils;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * 管理引导悬浮按钮及其通知
 *
 */
public class FloatGuideManager {
    private static final String TAG = FloatGuideManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static FloatGuideManager instance;
    public FloatImageButton floatButton = null;
    public Context context;
    public WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the manager.
     */
    Handler handler = new Handler();


    private FloatGuideManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Only the first call's context is kept; getInstance(a) followed by getInstance(b) returns the
     * same manager, still holding a.
     */
    public static FloatGuideManager getInstance(Context context) {
        if (instance == null) instance = new FloatGuideManager(context);
        return instance;
    }

    public final void updateAlpha() {
        // The stored alpha is raised by 25 before use, so a stored 200 becomes 225 on the button
        // background.
        int alpha = QuickSettings.getInstance().getAlpha() + 25;
        // floatButton must already hold a view here, or this line throws.
        Drawable background = floatButton.getFloatButton().getBackground();
        background.setAlpha(alpha);
    }

    public final void showNotification() {
        Intent intent = new Intent("com.calbevex.easytouch.guide.notification.button.show");
        // The current time in milliseconds, cut to an int, gives each call its own request code.
        // FLAG_UPDATE_CURRENT refreshes a matching pending intent instead of making a second one.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification);
        Bitmap remote = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        builder.setLargeIcon(remote);
        builder.setContentTitle(context.getResources().getString(R.string.easy_touch_in_here));
        builder.setContentText(context.getResources().getString(R.string.click_here_back_to_screen));
        builder.setContentIntent(contentIntent);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setTicker(context.getResources().getString(R.string.easy_touch_in_here));
        // With auto-cancel off, tapping the notification leaves it in place until
        // cancelNotification removes it.
        builder.setAutoCancel(false);
        Notification notification = builder.build();
        if (notification != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(30002, notification);
        }
        // The button is hidden only after the notification is posted, so the notification stands
        // in for it.
        hideFloatButton();
    }

    public final void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id, 30002, that showNotification posts under.
        notificationManager.cancel(30002);
    }

    public final void hideFloatButton() {
        // The null check makes this a no-op before a button exists. GONE hides the view but leaves
        // it attached to the window manager.
        if (floatButton != null)
            floatButton.setVisibility(View.GONE);
    }

    /**
     * Synchronized so two callers cannot remove the same view. The field is cleared only after
     * removeView succeeds, so a second call does nothing; if removeView throws, the field keeps
     * its view and the error is logged.
     */
    public final synchronized void removeFloatButton() {
        try {
            if (windowManager != null) {
                try {
                    if (floatButton != null) {
                        windowManager.removeView(floatButton);
                        floatButton = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log(TAG, e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(TAG, e);
        }
    }

    /**
     * Lets the button trigger updateAlpha whenever its alpha needs refreshing.
     */
    public static final class AlphaUpdateForwarder implements FloatImageButton.OnAlphaUpdateListener {
        final FloatGuideManager guideManager;

        public AlphaUpdateForwarder(final FloatGuideManager guideManager) {
            this.guideManager = guideManager;
        }

        @Override
        public void onAlphaUpdate() {
            this.guideManager.updateAlpha();
        }
    }

    /**
     * A tap on the guide button is accepted but has no effect.
     */
    public static final class NoOpTapListener implements FloatImageButton.OnTapListener {
        final FloatGuideManager guideManager;

        public NoOpTapListener(final FloatGuideManager guideManager) {
            this.guideManager = guideManager;
        }

        @Override
        public void onTap() {
        }
    }

    /**
     * Order matters here: GuideUtils runs first, then showNotification, which also hides the
     * button.
     */
    public static final class HideToNotificationListener implements FloatImageButton.OnHideListener {
        final FloatGuideManager guideManager;

        public HideToNotificationListener(final FloatGuideManager guideManager) {
            this.guideManager = guideManager;
        }

        @Override
        public void onHide() {
            GuideUtils.onFloatButtonHide(this.guideManager.context);
            this.guideManager.showNotification();
        }
    }

    /**
     * A long press on the guide button is ignored.
     */
    public static final class NoOpLongPressListener implements FloatImageButton.OnLongPressListener {
        final FloatGuideManager guideManager;

        public NoOpLongPressListener(final FloatGuideManager guideManager) {
            this.guideManager = guideManager;
        }

        @Override
        public void onLongPress() {
        }
    }
}
