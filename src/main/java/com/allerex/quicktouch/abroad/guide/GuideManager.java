package com.allerex.quicktouch.abroad.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.FloatImageButton;
import com.allerex.quicktouch.abroad.util.PermissionUtils;
import com.calbevex.easytouch.Application;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.easytouch.ui350.EasyTouchSettings;
import com.calbevex.easytouch.ui350.GestureSelectActivity350;
import com.calbevex.easytouch.ui350.GuideGestureSettingActivity;
import com.calbevex.simpletools.common.log.ErrorLogger;

/**
 * The first-run guide. It shows the guide float button, opens the gesture list in guide mode and
 * points at the long-press row, opens the action picker in guide mode for the long press, and
 * when the picker has played its sequence it ends: the flags are cleared, its windows removed,
 * the guide is marked shown and the float button service is started.
 *
 * The guide screens report through broadcasts, which the receiver here follows:
 * item.height (the row's place) → point at it; select.show.end → open the picker;
 * edit.guesture.complete (the picker closed) → end; select.complete before the picker opened (the
 * user left the gesture page) → end. The guide notification's tap brings the guide button back.
 */
public class GuideManager {
    private static final String TAG = GuideManager.class.getSimpleName();

    public static final String ACTION_ITEM_HEIGHT = "com.calbevex.easytouch.guide.guesture.select.item.height";
    public static final String ACTION_SHOW_END = "com.calbevex.easytouch.guide.guesture.select.show.end";
    public static final String ACTION_SELECT_COMPLETE = "com.calbevex.easytouch.guide.guesture.select.complete";
    public static final String ACTION_EDIT_COMPLETE = "com.calbevex.easytouch.guide.edit.guesture.complete";
    public static final String ACTION_CLOSE = "com.calbevex.easytouch.guide.activity.close";
    public static final String ACTION_NOTIFICATION_BUTTON_SHOW = "com.calbevex.easytouch.guide.notification.button.show";

    /** The fade of the pointer over the long-press row; its second fade (800 ms) ends before the row's page reports show.end (1200 ms). */
    static final int ROW_POINTER_TIME_MS = 300;
    /** The gesture the guide sets: the long press. */
    static final int GUIDE_GESTURE_TYPE = 3;

    private static Context context;
    private static BroadcastReceiver receiver;
    /** Set once the picker has been opened; the gesture page closing before that ends the guide. */
    private static boolean pickerOpened;

    /**
     * Starts the guide unless it has been shown (or is running). Call it after starting the main
     * screen, so the guide's screens open above it. Answers whether the guide started.
     */
    public static boolean start(Context ctx) {
        if (EasyTouchSettings.isGuideRunning || QuickSettings.isGuideShown(ctx)) {
            return false;
        }
        context = ctx.getApplicationContext();
        setRunning(true);
        pickerOpened = false;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                handle(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ITEM_HEIGHT);
        filter.addAction(ACTION_SHOW_END);
        filter.addAction(ACTION_SELECT_COMPLETE);
        filter.addAction(ACTION_EDIT_COMPLETE);
        filter.addAction(ACTION_NOTIFICATION_BUTTON_SHOW);
        context.registerReceiver(receiver, filter);

        showFloatButton();

        Intent intent = new Intent(context, GuideGestureSettingActivity.class);
        intent.putExtra("from_where", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private static void setRunning(boolean running) {
        EasyTouchSettings.guideEnabled = running;
        EasyTouchSettings.isGuideShowing = running;
        EasyTouchSettings.isGuideRunning = running;
    }

    static void handle(Intent intent) {
        String action = intent.getAction();
        if (ACTION_ITEM_HEIGHT.equals(action)) {
            // Points at the middle of the long-press row (window coordinates); a wrapped overlay
            // needs no anchor view.
            int x = intent.getIntExtra("item_x", 0) + intent.getIntExtra("item_width", 0) / 2;
            int y = intent.getIntExtra("item_y", 0) + intent.getIntExtra("item_height", 0) / 2;
            // Without the overlay permission the guide goes on without its pointer.
            if (PermissionUtils.hasOverlayPermission(context)) {
                GuideOverlay.getInstance().show(context, null, x, y, true, ROW_POINTER_TIME_MS,
                        new GuideOverlay.GuideCallback() {
                            @Override
                            public void onFinish() {
                            }
                        });
            }
        } else if (ACTION_SHOW_END.equals(action)) {
            GuideOverlay.getInstance().removeOverlay();
            pickerOpened = true;
            Intent select = new Intent(context, GestureSelectActivity350.class);
            select.putExtra("type", GUIDE_GESTURE_TYPE);
            select.putExtra("from_where", 1);
            select.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(select);
        } else if (ACTION_SELECT_COMPLETE.equals(action)) {
            // The user left the gesture page before the guide moved on.
            if (!pickerOpened) {
                finish();
            }
        } else if (ACTION_EDIT_COMPLETE.equals(action)) {
            finish();
        } else if (ACTION_NOTIFICATION_BUTTON_SHOW.equals(action)) {
            FloatGuideManager manager = FloatGuideManager.getInstance(context);
            manager.cancelNotification();
            if (manager.floatButton != null) {
                manager.floatButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the guide float button at the right edge, halfway down, sized and faded as the real
     * one, with FloatGuideManager's listeners.
     */
    private static void showFloatButton() {
        FloatGuideManager manager = FloatGuideManager.getInstance(context);
        FloatImageButton button = new FloatImageButton(context);
        int size = QuickSettings.getDefaultSize(context);
        button.setButtonSize(size);
        button.setOnAlphaUpdateListener(new FloatGuideManager.AlphaUpdateForwarder(manager));
        button.setOnTapListener(new FloatGuideManager.NoOpTapListener(manager));
        button.setOnHideListener(new FloatGuideManager.HideToNotificationListener(manager));
        button.setOnLongPressListener(new FloatGuideManager.NoOpLongPressListener(manager));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = dm.widthPixels - size;
        params.y = dm.heightPixels / 2;
        manager.layoutParams = params;
        manager.floatButton = button;
        try {
            manager.windowManager.addView(button, params);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        manager.updateAlpha();
    }

    /**
     * Ends the guide: clears the flags (so guide screens and the overlay close themselves), closes
     * what is still open, removes the overlay, the guide button and its notification, marks the
     * guide shown and starts the float button service.
     */
    public static void finish() {
        if (context == null) {
            return;
        }
        setRunning(false);
        context.sendBroadcast(new Intent(ACTION_CLOSE));
        GuideOverlay.getInstance().removeOverlay();
        FloatGuideManager manager = FloatGuideManager.getInstance(context);
        manager.cancelNotification();
        manager.removeFloatButton();
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        receiver = null;
        QuickSettings.markGuideShown(context);
        context.startService(new Intent(context, EasyTouchService.class));
        Application.bindEventService(context);
    }
}
