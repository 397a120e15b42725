/*
 * Runs the floating touch button and its panels as overlay windows and carries out the actions
 * bound to them. onCreate registers one receiver whose onCommand dispatches the app's broadcasts,
 * builds the button window and the panel window, applies the current theme and starts loading the
 * launcher list on a worker thread. Taps are counted on the main-thread handler to tell single,
 * double and triple taps apart, and each gesture or panel slot ends in performAction, which reads
 * its binding from QuickSettings. Opening a panel hides the button and animateOverlay brings it
 * back, unless hiddenToNotification says it is parked in the notification bar. Worker threads for
 * root commands, memory cleaning and screenshots post their view changes back through handler,
 * while the static appInfos and messageList are the lists the app's dialogs read.
 */
package com.calbevex.easytouch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.ActionItem;
import com.allerex.quicktouch.abroad.bean.AppInfo;
import com.allerex.quicktouch.abroad.bean.EasyTouchMessage;
import com.allerex.quicktouch.abroad.bean.ItemConfig;
import com.allerex.quicktouch.abroad.bean.SettingItem;
import com.allerex.quicktouch.abroad.broadcastreceiver.LockScreenAdmin;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;
import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationListDialog;
import com.allerex.quicktouch.abroad.notification.ShortcutSaver;
import com.allerex.quicktouch.abroad.settings.DeviceHelper;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.BlankActivity;
import com.allerex.quicktouch.abroad.ui.CleanMasterAnimGifView;
import com.allerex.quicktouch.abroad.ui.CleanMasterAnimNewView;
import com.allerex.quicktouch.abroad.ui.CleanMasterAnimOldView;
import com.allerex.quicktouch.abroad.ui.FloatImageButton;
import com.allerex.quicktouch.abroad.ui.FullScreenHideDialog;
import com.allerex.quicktouch.abroad.ui.LongClickPanelDialog;
import com.allerex.quicktouch.abroad.util.ApkUtils;
import com.allerex.quicktouch.abroad.util.HanziToPinyin;
import com.allerex.quicktouch.abroad.util.PinyinLetters;
import com.calbevex.easytouch.ui350.AdvanceSettingActivity;
import com.calbevex.easytouch.ui350.SearchWebViewActivity;
import com.calbevex.easytouch.ui350.SettingAcitivity;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The floating touch service: shows the float button over every screen, opens its panels, runs
 * the actions bound to the button's gestures and to the panel items, and keeps the captured
 * notifications and the launcher app list for the dialogs.
 */
public class EasyTouchService extends Service {
    /**
     * Shared log tag; helpers in this package such as CleanMemoryThread log under it as well.
     */
    static final String TAG = EasyTouchService.class.getSimpleName();

    /** Opens the panel given by the int extra "panel_id" (R.id.lay_main_custom or R.id.lay_favor). */
    public static final String ACTION_OPEN_TOUCH = "com.allerex.quicktouch.abroad.action_open_touch";
    /**
     * Handled by animateOverlay(false): the open panel closes at once, without the closing
     * animation, and the button comes back unless it is parked in the notification bar.
     */
    public static final String ACTION_CLOSE_TOUCH = "com.allerex.quicktouch.abroad.action_close_touch";
    /** Hides the float button (boolean extra "quickhide"). */
    public static final String ACTION_HIDE_FLOAT_BUTTON = "com.allerex.quicktouch.abroad.action_hide_float_button";
    /**
     * Same string as ACTION_HIDE_FLOAT_BUTTON, so both names reach the same branch of onCommand.
     */
    public static final String ACTION_HIDE_FLOATBUTTON = ACTION_HIDE_FLOAT_BUTTON;
    /**
     * Shows the float button again. Int extra "force_show": 1 shows it whatever hid it, 2 shows it
     * unless it is hidden in the notification bar or a panel is open; without it the button is
     * toggled.
     */
    public static final String ACTION_TOGGLE_FLOAT_BUTTON = "com.allerex.quicktouch.abroad.action_toggle_float_button";
    /**
     * Same string as ACTION_TOGGLE_FLOAT_BUTTON; sent without "force_show" it toggles rather than
     * only showing.
     */
    public static final String ACTION_SHOW_FLOATBUTTON = ACTION_TOGGLE_FLOAT_BUTTON;
    /**
     * Slot icons or actions changed: onCommand rebuilds both panels from storage, as it does for
     * ShortcutSaver.ACTION_SHORTCUT_CHANGED.
     */
    public static final String ACTION_SETTING_ICON_CHANGE = "com.allerex.quicktouch.abroad.action_setting_icon_change";
    /**
     * Apps were installed or removed: appInfos is rebuilt on a new thread and replaced in one
     * assignment when the list is complete.
     */
    public static final String ACTION_APP_LAUNCHER_CHANGED = "com.allerex.quicktouch.abroad.action_app_launcher_changed";
    /**
     * Handled by addDefaultFavorites, which acts only while the "AddETFavor" preference is true.
     */
    public static final String ACTION_ADD_FAVOR = "com.allerex.quicktouch.abroad.action_add_favor";
    /**
     * Reapplies the button's size and alpha, both panel alphas and the panel slots.
     */
    public static final String ACTION_CLIENT_RESUMED = "com.allerex.quicktouch.abroad.action_client_resumed";
    /** Extras "changetype" (int) and "theme" (the theme's name). */
    public static final String ACTION_THEME_CHANGED = "com.allerex.quicktouch.abroad.action_theme_changed";

    /**
     * Stops the service; onDestroy then removes its windows and the hide notification.
     */
    static final String ACTION_EXIT_PROCESS = "com.allerex.quicktouch.abroad.EXIT_PROCESS";
    /** Sent by the tap on the "back to screen" notifications (FloatGuideManager's and this service's). */
    static final String ACTION_NOTIFICATION_BUTTON_SHOW = "com.calbevex.easytouch.guide.notification.button.show";
    /**
     * Carries an EasyTouchMessage in extra "easytouchMessage"; an older copy of the same
     * notification is removed and the new one goes to the front of messageList.
     */
    static final String ACTION_CAPTURE_NOTIFICATION = "com.allerex.quicktouch.abroad.action_capture_notification";
    /**
     * Removes the message in extra "easytouchMessage" from messageList, matched by package and
     * notification id.
     */
    static final String ACTION_CANCEL_NOTIFICATION = "com.allerex.quicktouch.abroad.action_cancel_notification";
    /**
     * These three are sent only within this package, and only while EasyTouchAccessibilityService
     * is enabled (see sendAccessibilityCommand).
     */
    static final String ACTION_ACCESSIBILITY_BACK = "com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_BACK";
    static final String ACTION_ACCESSIBILITY_RECENTS = "com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_RECENTS";
    static final String ACTION_ACCESSIBILITY_POWER = "com.allerex.quicktouch.abroad.EASYTOUCH_ACCESSIBILITY_POWER";

    /**
     * Id of the notification shown while the button is hidden in the notification bar;
     * showNotification posts and cancels it under this id.
     */
    static final int NOTIFICATION_ID = 30003;
    /** Taps closer together than this count as one double or triple tap. */
    static final long MULTI_TAP_TIMEOUT = 300L;
    /** Smart hide: how long the button stays idle before it tucks half of itself behind its edge. */
    static final long SMART_HIDE_DELAY = 3000L;
    /**
     * The only message code handleMessage acts on; it opens the favourites panel.
     */
    static final int MSG_OPEN_SECOND_PANEL = 20;
    /**
     * Slots per panel page; fillSlots puts four in a row, so a page is two rows.
     */
    static final int SLOTS_PER_PAGE = 8;
    /**
     * Pages of the main panel; the prev and next buttons wrap modulo this, so prev from page 0
     * goes to page 1.
     */
    static final int MAIN_PAGES = 2;
    /**
     * Screen-off timeouts in milliseconds, in rising order, that nextTimeout steps through.
     */
    static final int[] TIMEOUTS = {15000, 30000, 60000, 120000, 600000};
    /**
     * Manual brightness values on the 0-255 scale, in rising order, that stepBrightness climbs.
     */
    static final int[] BRIGHTNESS_STEPS = {64, 128, 255};
    /**
     * Preference keys of the button's saved window position, written after a move or a rotation
     * and read when the button is created.
     */
    static final String PREF_FLOAT_X = "float_button_x";
    static final String PREF_FLOAT_Y = "float_button_y";

    /** The launcher apps without the hidden launchers; loaded off the main thread. */
    public static ArrayList<AppInfo> appInfos;
    /** The captured notifications, newest first. */
    public static ArrayList<EasyTouchMessage> messageList = new ArrayList<EasyTouchMessage>();

    /**
     * The instance is read here only for the torch state; the other settings come from static
     * QuickSettings methods.
     */
    QuickSettings settings;
    /**
     * Main-looper handler: worker threads post their view changes through it, and tap dispatch,
     * smart hide and clean-result retries are delayed on it. Messages other than
     * MSG_OPEN_SECOND_PANEL are ignored.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_OPEN_SECOND_PANEL) {
                openPanel(R.id.lay_favor);
            }
        }
    };
    SurfaceHolder surfaceHolder;
    WindowManager windowManager;

    /**
     * Null before createFloatButton and after onDestroy; callers check for null, and
     * showFloatButton builds it again when there is none.
     */
    FloatImageButton floatButton;
    /**
     * Window params of the button with LEFT|TOP gravity, so x and y are its top-left corner on
     * screen; smart hide moves x so half the button is off screen.
     */
    WindowManager.LayoutParams floatParams;
    /**
     * One full-screen window holding the main, favourites and search layouts; it is added on first
     * open (panelAdded) and afterwards only shown or hidden.
     */
    View panelContainer;
    WindowManager.LayoutParams panelParams;
    boolean panelAdded;
    /**
     * Box of the main and favourites panels inside panelContainer, placed by the AbsoluteLayout
     * params set in createPanel.
     */
    View rootView;
    RelativeLayout searchBgLayout;
    View searchPanelLayout;
    /**
     * Untouchable full-screen window the clean animations are drawn in; created by the first clean
     * and kept until onDestroy.
     */
    AbsoluteLayout animLayer;
    /**
     * Which of lay_main_custom, lay_favor or search_panel is showing; animateOverlay uses it to
     * choose the view to animate or hide.
     */
    int currentPanelId = R.id.lay_main_custom;
    int mainPage;
    int offsetX;
    int offsetY;
    /** The screen size the float button's place was last set for (smart displacement). */
    int screenWidth;
    int screenHeight;
    /**
     * While true, a further animated close is ignored and afterPressAnimation skips the long-press
     * action; this class only reads it.
     */
    boolean animating;
    /**
     * Worked out on each long press: true when that gesture is bound to the favourites panel,
     * which keeps afterPressAnimation from running it as a plain action.
     */
    boolean secondPanelEnabled;
    LongClickPanelDialog overlayView;
    FullScreenHideDialog fullScreenHideDialog;
    /**
     * True while the button is parked in the notification bar; closing a panel then leaves the
     * button hidden.
     */
    boolean hiddenToNotification;
    /**
     * True when going full screen hid the button or raised the dialog asking what to do; leaving
     * full screen acts only when it is set.
     */
    boolean hiddenByFullScreen;
    /**
     * Taps seen since the last dispatch; dispatchTaps reads and clears it.
     */
    int tapCount;
    /**
     * Written by the clean thread and read on the main thread once that thread has ended; volatile
     * so the read sees the thread's last write.
     */
    volatile long cleanedBytes;
    /**
     * The latest clean thread; while it is alive, startClean ignores new requests and the result
     * display keeps waiting.
     */
    Thread cleanThread;
    /**
     * Result text of the last finished clean, shown as a toast or under the search panel's clean
     * button.
     */
    String lastCleanResult;

    /**
     * Posted MULTI_TAP_TIMEOUT after a tap that may be followed by more; each new tap removes it
     * first, so the wait counts from the last tap.
     */
    final Runnable tapDispatcher = new Runnable() {
        @Override
        public void run() {
            dispatchTaps();
        }
    };

    /**
     * Reposted by scheduleSmartHide whenever the button goes idle, and removed when it is touched.
     */
    final Runnable smartHideRunnable = new Runnable() {
        @Override
        public void run() {
            tuckFloatButton();
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; it runs on the main thread, so
     * onCommand may change views directly.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCommand(intent);
        }
    };

    // ---------------------------------------------------------------- life cycle

    @Override
    public IBinder onBind(Intent intent) {
        // Bound only so BIND_AUTO_CREATE keeps the service alive.
        return new Binder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: settings and windowManager must exist before the window builders use
        // them, and applyTheme comes after both builders because it skips a button or panel view
        // that is still null.
        settings = QuickSettings.getInstance();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter();
        String[] actions = {ACTION_OPEN_TOUCH, ACTION_CLOSE_TOUCH, ACTION_HIDE_FLOAT_BUTTON,
                ACTION_TOGGLE_FLOAT_BUTTON, ACTION_SETTING_ICON_CHANGE, ACTION_APP_LAUNCHER_CHANGED,
                ACTION_ADD_FAVOR, ACTION_CLIENT_RESUMED, ACTION_THEME_CHANGED, ACTION_EXIT_PROCESS,
                ACTION_NOTIFICATION_BUTTON_SHOW, ACTION_CAPTURE_NOTIFICATION, ACTION_CANCEL_NOTIFICATION,
                ShortcutSaver.ACTION_SHORTCUT_CHANGED};
        for (String action : actions) {
            filter.addAction(action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver from API
            // 33 on.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        createFloatButton();
        createPanel();
        // The theme name comes from DownloadUtils, so a recreated service shows the last chosen
        // theme again.
        applyTheme(DownloadUtils.getInstance().getCurrentTheme());
        // The launcher list queries the package manager and converts each label to pinyin, so it
        // is built off the main thread; appInfos stays null until it is done.
        new Thread() {
            @Override
            public void run() {
                appInfos = loadAppInfos(getApplicationContext());
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system recreates the service after killing it; the start intent is not
        // read, since commands arrive as broadcasts.
        return START_STICKY;
    }

    /**
     * Smart displacement: on a new screen size (rotation) the float button keeps its place
     * relative to the screen instead of its raw x/y.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Runs only with smart displacement on, a button present and a known old size; screenWidth
        // and screenHeight are 0 until createFloatButton sets them.
        if (QuickSettings.isSmartDisplacement() && floatButton != null && screenWidth > 0 && screenHeight > 0) {
            int size = QuickSettings.getDefaultSize(this);
            // Clamped first so a tucked button, with x at -size/2 or past width-size, is scaled
            // from its on-screen place.
            int x = Math.max(0, Math.min(floatParams.x, screenWidth - size));
            int y = Math.max(0, Math.min(floatParams.y, screenHeight - size));
            // Scales within the free range: on 1080x1920 with a 150-pixel button, x 930 (right
            // edge) becomes 930*(1920-150)/(1080-150) = 1770 on 1920x1080, still the right edge,
            // and y 600 becomes 600*930/1770 = 315. The "> size" checks avoid dividing by zero or
            // by a negative range.
            floatParams.x = screenWidth > size ? x * (width - size) / (screenWidth - size) : x;
            floatParams.y = screenHeight > size ? y * (height - size) / (screenHeight - size) : y;
            updateFloatWindow();
            PreferenceHelper.putInt(PREF_FLOAT_X, floatParams.x);
            PreferenceHelper.putInt(PREF_FLOAT_Y, floatParams.y);
            scheduleSmartHide();
        }
        // Kept even with smart displacement off, so the next rotation scales from the size then in
        // force.
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A failure is logged and ignored, so the windows below are still removed.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        // Drops pending tap dispatch, smart hide and posted tasks so none of them touch the
        // removed views.
        handler.removeCallbacksAndMessages(null);
        removeWindow(floatButton);
        // Nulled so callbacks that arrive after this see no button.
        floatButton = null;
        if (panelAdded) {
            removeWindow(panelContainer);
            panelAdded = false;
        }
        if (animLayer != null) {
            removeWindow(animLayer);
            animLayer = null;
        }
        if (fullScreenHideDialog != null && fullScreenHideDialog.isShowing()) {
            fullScreenHideDialog.dismiss();
        }
        // Cancels the hide notification, since no receiver is left to handle its tap.
        showNotification(false);
    }

    private void removeWindow(View view) {
        // A view that was never added, as when overlay permission is missing, makes removeView
        // throw; the error is only logged.
        if (view == null) {
            return;
        }
        try {
            windowManager.removeView(view);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    public static boolean isServiceRunning(Context context, String className) {
        // Delegates to NotificationGuideDialog's check for a running service with this class name.
        return NotificationGuideDialog.isServiceRunning(context, className);
    }

    static void showToast(Context context, int resId) {
        // Static so helper tasks can show a toast through whatever context they hold.
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    /** The overlay window type, by "Hide on the lock screen" as the app's other windows choose it. */
    static int overlayType() {
        // The button, the panel and the clean animation layer all take this type, so one setting
        // governs all three windows.
        return QuickSettings.getInstance().isHideWhenScreenOff() ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    // ---------------------------------------------------------------- broadcasts

    void onCommand(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (ACTION_OPEN_TOUCH.equals(action)) {
            // A missing "panel_id" opens the main panel; openPanel also maps any other unknown id
            // to it.
            openPanel(intent.getIntExtra("panel_id", R.id.lay_main_custom));
        } else if (ACTION_CLOSE_TOUCH.equals(action)) {
            animateOverlay(false);
        } else if (ACTION_HIDE_FLOAT_BUTTON.equals(action)) {
            // Posted rather than run at once; HideFloatButtonTask does the hiding on the handler.
            handler.post(new HideFloatButtonTask(this));
        } else if (ACTION_TOGGLE_FLOAT_BUTTON.equals(action)) {
            // Without "force_show" the default 0 makes toggleFloatButton toggle.
            toggleFloatButton(intent.getIntExtra("force_show", 0));
        } else if (ACTION_SETTING_ICON_CHANGE.equals(action) || ShortcutSaver.ACTION_SHORTCUT_CHANGED.equals(action)) {
            loadPanels();
        } else if (ACTION_APP_LAUNCHER_CHANGED.equals(action)) {
            // Same reload as in onCreate; readers keep the old list until the new one replaces
            // appInfos.
            new Thread() {
                @Override
                public void run() {
                    appInfos = loadAppInfos(getApplicationContext());
                }
            }.start();
        } else if (ACTION_ADD_FAVOR.equals(action)) {
            addDefaultFavorites();
        } else if (ACTION_CLIENT_RESUMED.equals(action)) {
            // The settings screens may have changed the size, the alphas or the panel items.
            applyFloatButtonSettings();
            // Both alphas are applied by posted tasks, while the slots are rebuilt at once.
            handler.post(new PanelAlphaTask(this));
            handler.post(new SearchPanelAlphaTask(this));
            loadPanels();
        } else if (ACTION_THEME_CHANGED.equals(action)) {
            applyTheme(intent.getStringExtra("theme"));
        } else if (ACTION_EXIT_PROCESS.equals(action)) {
            stopSelf();
        } else if (ACTION_NOTIFICATION_BUTTON_SHOW.equals(action)) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(30002);
            // With id 30002 cancelled above, this clears the service's own notification too; both
            // hide flags are reset so a later full-screen exit or panel close does not act on a
            // stale hidden state.
            showNotification(false);
            hiddenToNotification = false;
            hiddenByFullScreen = false;
            showFloatButton();
        } else if (ACTION_CAPTURE_NOTIFICATION.equals(action)) {
            EasyTouchMessage message = intent.getParcelableExtra("easytouchMessage");
            // Removing first means a notification posted again moves to the front instead of
            // appearing twice.
            if (message != null) {
                removeMessage(message);
                messageList.add(0, message);
            }
        } else if (ACTION_CANCEL_NOTIFICATION.equals(action)) {
            EasyTouchMessage message = intent.getParcelableExtra("easytouchMessage");
            if (message != null) {
                removeMessage(message);
            }
        }
    }

    /** Removes the message of the same app and notification id (the same notification). */
    static void removeMessage(EasyTouchMessage message) {
        // Walks backwards so removing an entry does not shift the ones still to be checked; all
        // copies of the notification go.
        for (int i = messageList.size() - 1; i >= 0; i--) {
            EasyTouchMessage old = messageList.get(i);
            if (TextUtils.equals(old.packageName, message.packageName) && old.notificationId == message.notificationId) {
                messageList.remove(i);
            }
        }
    }

    void toggleFloatButton(int forceShow) {
        // 1 also clears the notification-bar state and its notification before showing.
        if (forceShow == 1) {
            hiddenToNotification = false;
            showNotification(false);
            showFloatButton();
        } else if (forceShow == 2) {
            // 2 respects a parked button and an open panel, in which cases the button stays
            // hidden.
            if (!hiddenToNotification && !isPanelShowing()) {
                showFloatButton();
            }
        } else if (floatButton != null && floatButton.getVisibility() == View.VISIBLE) {
            // A visible button is hidden through the handler, as for ACTION_HIDE_FLOAT_BUTTON.
            handler.post(new HideFloatButtonTask(this));
        } else {
            showFloatButton();
        }
    }

    // ---------------------------------------------------------------- float button

    void createFloatButton() {
        floatButton = new FloatImageButton(this);
        // Not focusable, so keys go to the app below; LAYOUT_NO_LIMITS lets x go partly off screen
        // for smart hide.
        floatParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        floatParams.gravity = Gravity.LEFT | Gravity.TOP;
        int size = QuickSettings.getDefaultSize(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // On first run the button sits on the right edge a third of the way down: 1080x1920 with a
        // 150-pixel button gives (930, 640).
        floatParams.x = PreferenceHelper.getInt(PREF_FLOAT_X, screenWidth - size);
        floatParams.y = PreferenceHelper.getInt(PREF_FLOAT_Y, screenHeight / 3);
        // Size and alpha are applied before the window is added.
        applyFloatButtonSettings();
        floatButton.setOnTapListener(new FloatImageButton.OnTapListener() {
            @Override
            public void onTap() {
                onFloatButtonTap();
            }
        });
        floatButton.setOnLongPressListener(new FloatImageButton.OnLongPressListener() {
            @Override
            public void onLongPress() {
                onFloatButtonLongPress();
            }
        });
        floatButton.setOnMoveListener(new FloatImageButton.OnMoveListener() {
            @Override
            public void onMoved(int x, int y) {
                // With "place anywhere" on, x and y are saved exactly as dropped.
                if (!QuickSettings.isOptionalPosition()) {
                    // Without "place anywhere" the dropped button docks to the nearer side edge.
                    int size = QuickSettings.getDefaultSize(EasyTouchService.this);
                    int width = getResources().getDisplayMetrics().widthPixels;
                    // The button's centre picks the side: on a 1080-wide screen with size 150, x
                    // 400 (centre 475) goes to 0 and x 500 (centre 575) to 930; y stays where it
                    // was dropped.
                    x = x + size / 2 < width / 2 ? 0 : width - size;
                    floatParams.x = x;
                    updateFloatWindow();
                }
                // The snapped x is saved, so the button reappears docked after a restart.
                PreferenceHelper.putInt(PREF_FLOAT_X, x);
                PreferenceHelper.putInt(PREF_FLOAT_Y, y);
            }
        });
        floatButton.setOnHideListener(new FloatImageButton.OnHideListener() {
            @Override
            public void onHide() {
                // Only with the notification-bar setting on does hiding post the notification and
                // mark the button as parked.
                if (QuickSettings.isHideToNotificationBar()) {
                    showNotification(true);
                    hideToNotificationBar(EasyTouchService.this);
                }
            }
        });
        floatButton.setOnAlphaUpdateListener(new FloatImageButton.OnAlphaUpdateListener() {
            @Override
            public void onAlphaUpdate() {
                // The listener may fire after onDestroy has cleared the field.
                if (floatButton != null) {
                    floatButton.setButtonAlpha(QuickSettings.getAlpha());
                }
            }
        });
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Smart hide: a touch brings the tucked button fully back; idle again, it tucks.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Also cancels the pending tuck, so the button does not slide away under the
                    // finger.
                    untuckFloatButton();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    scheduleSmartHide();
                }
                // Not consuming the event leaves drag, tap and long-press handling to
                // FloatImageButton.
                return false;
            }
        });
        floatButton.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The button's window hears of system UI flag changes, which tells when an app on
                // top goes full screen or leaves it.
                onFullScreenChanged((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
            }
        });
        try {
            windowManager.addView(floatButton, floatParams);
        } catch (Exception e) {
            // No overlay permission: the service keeps running without its button.
            ErrorLogger.log(TAG, e);
        }
        // Starts the idle timer so a docked button tucks after SMART_HIDE_DELAY.
        scheduleSmartHide();
    }

    void updateFloatWindow() {
        // Throws when the window was never added; the error is only logged.
        try {
            windowManager.updateViewLayout(floatButton, floatParams);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
    }

    void scheduleSmartHide() {
        // Removing first keeps at most one tuck pending, counted from the latest call.
        handler.removeCallbacks(smartHideRunnable);
        handler.postDelayed(smartHideRunnable, SMART_HIDE_DELAY);
    }

    /** Smart hide: the idle button docked to a side edge tucks half of itself behind it. */
    void tuckFloatButton() {
        // Does nothing with smart hide off or the button hidden.
        if (!QuickSettings.isSmartHide() || floatButton == null || floatButton.getVisibility() != View.VISIBLE) {
            return;
        }
        int size = QuickSettings.getDefaultSize(this);
        int width = getResources().getDisplayMetrics().widthPixels;
        // On a 1080-wide screen with size 150, x 0 becomes -75 and x 930 becomes 1005, half the
        // button past the edge; a button away from both edges is left alone.
        if (floatParams.x <= 0) {
            floatParams.x = -size / 2;
        } else if (floatParams.x >= width - size) {
            floatParams.x = width - size / 2;
        } else {
            return;
        }
        updateFloatWindow();
    }

    /** Brings a tucked button fully back on the screen. */
    void untuckFloatButton() {
        handler.removeCallbacks(smartHideRunnable);
        int size = QuickSettings.getDefaultSize(this);
        // Clamps into 0..width-size, so -75 goes back to 0 and 1005 to 930; a button already on
        // screen is not moved.
        int x = Math.max(0, Math.min(floatParams.x, getResources().getDisplayMetrics().widthPixels - size));
        if (x != floatParams.x) {
            floatParams.x = x;
            updateFloatWindow();
        }
    }

    /** Size from QuickSettings.getDefaultSize, idle alpha from getAlpha(). */
    void applyFloatButtonSettings() {
        if (floatButton == null) {
            return;
        }
        floatButton.setButtonSize(QuickSettings.getDefaultSize(this));
        floatButton.setButtonAlpha(QuickSettings.getAlpha());
    }

    void showFloatButton() {
        if (floatButton == null) {
            createFloatButton();
        }
        floatButton.setVisibility(View.VISIBLE);
        // Back to the idle alpha each time it is shown, then the idle timer restarts.
        floatButton.setButtonAlpha(QuickSettings.getAlpha());
        scheduleSmartHide();
    }

    void onFloatButtonTap() {
        tapCount++;
        handler.removeCallbacks(tapDispatcher);
        // Waits for a further tap only while a longer tap gesture has an action.
        int maxTaps = 1;
        // With triple tap bound, the first and second taps wait 300 ms for another and the third
        // dispatches at once; with only double tap bound, the second dispatches at once; with
        // neither, each tap dispatches at once as a single tap.
        if (QuickSettings.getClickAction(4).actionId != ActionItem.ACTION_NONE) {
            maxTaps = 3;
        } else if (QuickSettings.getClickAction(2).actionId != ActionItem.ACTION_NONE) {
            maxTaps = 2;
        }
        // With triple tap bound, two taps followed by 300 ms without a third run the double-tap
        // binding.
        if (tapCount >= maxTaps) {
            dispatchTaps();
        } else {
            handler.postDelayed(tapDispatcher, MULTI_TAP_TIMEOUT);
        }
    }

    void dispatchTaps() {
        int taps = tapCount;
        // Cleared before the action runs, so taps during the action start a new count.
        tapCount = 0;
        handler.removeCallbacks(tapDispatcher);
        // Gesture types: 1 tap, 2 double tap, 4 triple tap (3 is the long press).
        performGesture(taps == 1 ? 1 : taps == 2 ? 2 : 4);
    }

    /**
     * The long press plays the button's press animation; at its end SecondPanelAnimatorListener
     * (SecondPanelAnimationListener before API 11) shows the second-panel guide while it is
     * pending, and otherwise the long-press action runs.
     */
    void onFloatButtonLongPress() {
        if (floatButton == null) {
            return;
        }
        // Worked out on each long press, so a binding changed in the settings takes effect at
        // once.
        secondPanelEnabled = QuickSettings.getClickAction(3).actionId == ActionItem.ACTION_FAVOR_PANEL;
        // offsetX and offsetY are refreshed against the button's current place.
        updateOffsets();
        View button = floatButton.getFloatButton();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // API 11 and later: the button shrinks to 80% and back in 200 ms.
            ObjectAnimator press = ObjectAnimator.ofPropertyValuesHolder(button,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.8f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.8f, 1f));
            press.setDuration(200);
            // Added before the adapter below, so it is told of the end first.
            press.addListener(new SecondPanelAnimatorListener(this));
            press.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    afterPressAnimation();
                }
            });
            press.start();
        } else {
            // Before API 11: 100 ms down to 80% around the centre and 100 ms back by one reverse
            // repeat; this animation takes one listener, so the action is posted 250 ms later,
            // after it ends.
            ScaleAnimation press = new ScaleAnimation(1f, 0.8f, 1f, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            press.setDuration(100);
            press.setRepeatCount(1);
            press.setRepeatMode(Animation.REVERSE);
            press.setAnimationListener(new SecondPanelAnimationListener(this));
            button.startAnimation(press);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    afterPressAnimation();
                }
            }, 250);
        }
    }

    /** Runs the long-press action unless the second-panel guide took over. */
    void afterPressAnimation() {
        if (!animating && !secondPanelEnabled) {
            performGesture(3);
        }
    }

    /** Keeps rootView's place + (offsetX, offsetY) equal to the float button's place. */
    void updateOffsets() {
        // Nothing to measure before createPanel has run.
        if (rootView == null || floatParams == null) {
            return;
        }
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) rootView.getLayoutParams();
        // Button at (930, 640) and rootView at (90, 384) give offsets (840, 256).
        offsetX = floatParams.x - lp.x;
        offsetY = floatParams.y - lp.y;
    }

    // ---------------------------------------------------------------- full screen and notification bar

    /** Called when an app on top enters or leaves full screen. */
    void onFullScreenChanged(boolean fullScreen) {
        if (fullScreen) {
            // Going full screen with the switch off, or with no visible button, changes nothing.
            if (!QuickSettings.isFullScreenHideSwitch() || floatButton == null
                    || floatButton.getVisibility() != View.VISIBLE) {
                return;
            }
            // A remembered choice: action 1 parks the button in the notification bar and other
            // non-zero actions do nothing; with no remembered choice the dialog asks, unless it is
            // already showing.
            if (QuickSettings.isNoHintForever() && QuickSettings.getFullScreenHideAction() != 0) {
                if (QuickSettings.getFullScreenHideAction() == 1) {
                    hiddenByFullScreen = true;
                    showNotification(true);
                    hideToNotificationBar(this);
                }
            } else if (fullScreenHideDialog == null || !fullScreenHideDialog.isShowing()) {
                // Set before the dialog shows, so leaving full screen later is handled.
                hiddenByFullScreen = true;
                fullScreenHideDialog = new FullScreenHideDialog(this, new FullScreenHideDismissCallback(this));
                fullScreenHideDialog.show();
            }
        } else if (hiddenByFullScreen) {
            // Leaving full screen clears the flag; the button returns only when it was parked in
            // the notification bar.
            hiddenByFullScreen = false;
            if (hiddenToNotification) {
                hiddenToNotification = false;
                showNotification(false);
                showFloatButton();
            }
        }
    }

    /** Posts (true) or cancels (false) the notification whose tap brings the button back. */
    void showNotification(boolean show) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(ACTION_NOTIFICATION_BUTTON_SHOW);
        // Limited to this package, so only this app's receivers get the tap, which onCommand
        // handles as ACTION_NOTIFICATION_BUTTON_SHOW.
        intent.setPackage(getPackageName());
        // FLAG_UPDATE_CURRENT reuses one pending intent for request code 0 across repeated posts.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notify_float);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_float));
        builder.setContentTitle(getString(R.string.notify_float_hidden_title));
        builder.setContentText(getString(R.string.notify_float_hidden_text));
        builder.setContentIntent(contentIntent);
        // Ongoing keeps it from being swiped away; a tap dismisses it through auto-cancel and
        // sends the broadcast.
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    /** Hides the float button into the notification bar (the notification is posted apart). */
    static void hideToNotificationBar(EasyTouchService service) {
        // Set before animateOverlay(false), which would otherwise show the button again after
        // closing the panel.
        service.hiddenToNotification = true;
        service.animateOverlay(false);
        service.handler.post(new HideFloatButtonTask(service));
    }

    /** After a torch toggle on a device without flash: tells so and closes the panel. */
    static void notifyNoFlashlight(EasyTouchService service) {
        showToast(service.getApplicationContext(), R.string.toast_str_noflashlight);
        // Closes the open panel with its animation, or only brings the button back when no panel
        // is open.
        service.animateOverlay(true);
    }

    // ---------------------------------------------------------------- panels

    void createPanel() {
        // Inflated without a parent; the window manager attaches it in addPanelWindow.
        panelContainer = LayoutInflater.from(this).inflate(R.layout.layout_float_panel, null);
        rootView = panelContainer.findViewById(R.id.panel_root);
        searchBgLayout = panelContainer.findViewById(R.id.search_bg);
        searchPanelLayout = panelContainer.findViewById(R.id.search_panel);
        // Gone until openPanel adds the window and shows it.
        panelContainer.setVisibility(View.GONE);
        panelParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        panelParams.gravity = Gravity.LEFT | Gravity.TOP;
        // A tap outside the panel or Back closes it.
        panelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOverlay(true);
            }
        });
        searchBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOverlay(true);
            }
        });
        // Clickable panels consume taps inside them, so only taps on the background reach the
        // closing listeners.
        rootView.setClickable(true);
        searchPanelLayout.setClickable(true);
        // Focusable in touch mode so requestFocus in openPanel hands it the Back key.
        panelContainer.setFocusableInTouchMode(true);
        panelContainer.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    animateOverlay(true);
                    return true;
                }
                return false;
            }
        });
        panelContainer.findViewById(R.id.tv_main_page_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds MAIN_PAGES - 1 instead of subtracting 1 to stay non-negative: page 0 goes
                // to (0 + 1) % 2 = 1.
                mainPage = (mainPage + MAIN_PAGES - 1) % MAIN_PAGES;
                loadMainPanel();
            }
        });
        panelContainer.findViewById(R.id.tv_main_page_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPage = (mainPage + 1) % MAIN_PAGES;
                loadMainPanel();
            }
        });
        panelContainer.findViewById(R.id.tv_panel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchPanel();
            }
        });
        panelContainer.findViewById(R.id.tv_panel_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel closes at once before the settings screen starts; NEW_TASK is needed
                // to start an activity from a service.
                animateOverlay(false);
                Intent intent = new Intent(getApplicationContext(), SettingAcitivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(intent);
            }
        });
        panelContainer.findViewById(R.id.tv_search_box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(ActionItem.ACTION_SEARCH, null, v, true);
            }
        });
        panelContainer.findViewById(R.id.btn_search_clean).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the search-panel clean, with SearchCleanMemoryThread and the search end
                // callbacks, animated from this button.
                startClean(v, true, true);
            }
        });
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int panelWidth = getResources().getDimensionPixelSize(R.dimen.width_float_panel);
        // Centred across and a fifth down: a 900-pixel panel on 1080x1920 gives x 90 and y 384; a
        // panel wider than the screen starts at 0.
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(panelWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, Math.max(0, (screenWidth - panelWidth) / 2),
                getResources().getDisplayMetrics().heightPixels / 5);
        rootView.setLayoutParams(lp);
        // Fills the slots once now; openPanel reloads them on each open.
        loadPanels();
    }

    boolean isPanelShowing() {
        // False until the panel window has been added.
        return panelAdded && panelContainer.getVisibility() == View.VISIBLE;
    }

    private void addPanelWindow() {
        if (!panelAdded) {
            try {
                // On failure panelAdded stays false and the next open tries again.
                windowManager.addView(panelContainer, panelParams);
                panelAdded = true;
            } catch (Exception e) {
                ErrorLogger.log(TAG, e);
            }
        }
    }

    /** Opens the panel R.id.lay_main_custom or R.id.lay_favor and hides the float button. */
    void openPanel(int panelId) {
        // Any id but lay_favor opens the main panel, so a stale or missing id still opens one.
        if (panelId != R.id.lay_favor) {
            panelId = R.id.lay_main_custom;
        }
        // The window is added on the first open only; later opens just show it.
        addPanelWindow();
        currentPanelId = panelId;
        // Rebuilt on each open so the slots reflect the latest stored apps and toggle states.
        loadPanels();
        panelContainer.findViewById(R.id.lay_main_custom).setVisibility(panelId == R.id.lay_main_custom ? View.VISIBLE : View.GONE);
        panelContainer.findViewById(R.id.lay_favor).setVisibility(panelId == R.id.lay_favor ? View.VISIBLE : View.GONE);
        searchBgLayout.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
        // A closing animation leaves the view at scale 0.3 and alpha 0; without the reset a reopen
        // with animations off would stay invisible.
        resetAnimatedView(rootView);
        panelContainer.setVisibility(View.VISIBLE);
        // Takes focus so the Back key reaches the key listener.
        panelContainer.requestFocus();
        updateOffsets();
        if (floatButton != null) {
            floatButton.setVisibility(View.GONE);
        }
        handler.post(new PanelAlphaTask(this));
        startOpenAnimation(rootView);
    }

    /** The search panel: a search box and a memory clean over the dimmed screen. */
    void openSearchPanel() {
        addPanelWindow();
        // Hides whichever panel view is current; when that is already search_panel, it is made
        // visible again just below.
        panelContainer.findViewById(currentPanelId).setVisibility(View.GONE);
        rootView.setVisibility(View.GONE);
        // So animateOverlay closes the search layout rather than rootView.
        currentPanelId = R.id.search_panel;
        searchPanelLayout.setVisibility(View.VISIBLE);
        resetAnimatedView(searchPanelLayout);
        searchBgLayout.setVisibility(View.VISIBLE);
        panelContainer.setVisibility(View.VISIBLE);
        if (floatButton != null) {
            floatButton.setVisibility(View.GONE);
        }
        handler.post(new PanelAlphaTask(this));
        // The search panel applies both the panel and the search alpha through posted tasks.
        handler.post(new SearchPanelAlphaTask(this));
        startOpenAnimation(searchPanelLayout);
    }

    private static void resetAnimatedView(View view) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    private void startOpenAnimation(View view) {
        if (QuickSettings.isVibrateOpenEnabled()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // A 30 ms buzz when the setting is on.
                vibrator.vibrate(30);
            }
        }
        if (QuickSettings.isAnimOpenEnabled()) {
            // Grows from 30% to full size while fading in, over getAnimDuration.
            ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", 0.3f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.3f, 1f),
                    PropertyValuesHolder.ofFloat("alpha", 0f, 1f))
                    .setDuration(QuickSettings.getAnimDuration()).start();
        }
    }

    /**
     * Closes the open panel, with the closing animation (PanelCloseAnimatorListener hides it and
     * brings the float button back at its end) or at once. With no panel open it only brings the
     * button back.
     */
    void animateOverlay(boolean animate) {
        if (!isPanelShowing()) {
            if (!hiddenToNotification) {
                showFloatButton();
            }
            return;
        }
        if (animate && QuickSettings.isAnimOpenEnabled()) {
            // A close already running is left to finish; the second request is dropped.
            if (animating) {
                return;
            }
            // The view opened last: the search layout or rootView.
            View panel = currentPanelId == R.id.search_panel ? searchPanelLayout : rootView;
            ObjectAnimator close = ObjectAnimator.ofPropertyValuesHolder(panel,
                    PropertyValuesHolder.ofFloat("scaleX", 1f, 0.3f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f, 0.3f),
                    PropertyValuesHolder.ofFloat("alpha", 1f, 0f));
            close.setDuration(QuickSettings.getAnimDuration());
            close.addListener(new PanelCloseAnimatorListener(this));
            close.start();
        } else {
            // Without animation, the current view and the whole container are hidden at once.
            panelContainer.findViewById(currentPanelId).setVisibility(View.GONE);
            panelContainer.setVisibility(View.GONE);
            if (!hiddenToNotification) {
                showFloatButton();
            }
        }
    }

    void loadPanels() {
        // Nothing to fill before createPanel has run.
        if (panelContainer == null) {
            return;
        }
        loadMainPanel();
        loadFavorPanel();
    }

    /** The storage key of a main-panel slot's app: "favor_main_<page>_<position>". */
    static String mainSlotKey(int page, int position) {
        // Returns only the part after "favor_": readers prepend "favor_" or "favor_acname_", so
        // page 1, position 3 is stored under "favor_main_1_3".
        return "main_" + page + "_" + position;
    }

    /** The storage key of a favourites slot: "favor_0_0_<position>" (QuickSettings.saveFavorite). */
    static String favorSlotKey(int position) {
        // Position 5 gives "0_0_5", read as "favor_0_0_5" and "favor_acname_0_0_5".
        return "0_0_" + position;
    }

    /** The ShortcutSaver position of a main-panel slot. */
    static int shortcutPosition(int page, int position) {
        // Page 1, position 3 gives 11; onSlotLongClick passes the same number to the activity
        // chooser.
        return page * SLOTS_PER_PAGE + position;
    }

    /**
     * The eight slots of main-panel page `page`: the first page from loadDefaultSettings, the
     * others from loadSettingsByPage(0, page). An activity shortcut (ShortcutSaver) or an app put
     * on the slot (AllAppsDialog.showFromPanel) takes the place of the stored action.
     */
    static ArrayList<ItemConfig> loadMainPage(int page) {
        ArrayList<SettingItem> stored = page == 0 ? QuickSettings.loadDefaultSettings()
                : QuickSettings.loadSettingsByPage(0, page);
        ArrayList<ItemConfig> items = new ArrayList<ItemConfig>();
        for (SettingItem setting : stored) {
            ItemConfig item = new ItemConfig();
            item.id = setting.position;
            item.page = page;
            item.action = setting.action;
            // Each slot's saved progress lives under "main_panel_<page>_<id>", 0 when absent.
            item.progress = PreferenceHelper.getInt("main_panel_" + page + "_" + item.id, 0);
            String shortcutKey = ShortcutSaver.keyOf(shortcutPosition(page, setting.position));
            String appKey = mainSlotKey(page, setting.position);
            // An activity shortcut with a stored package wins over an app put on the slot;
            // otherwise the app key is used.
            if (!TextUtils.isEmpty(PreferenceHelper.getString("favor_" + shortcutKey, ""))) {
                item.key = shortcutKey;
            } else {
                item.key = appKey;
            }
            String pkg = PreferenceHelper.getString("favor_" + item.key, "");
            // A stored package under either key turns the slot into an app launcher, replacing the
            // stored action.
            if (!TextUtils.isEmpty(pkg)) {
                item.packageName = pkg;
                item.className = PreferenceHelper.getString("favor_acname_" + item.key, "");
                item.action = ActionItem.ACTION_OPEN_APP;
            }
            items.add(item);
        }
        return items;
    }

    /** The eight favourites slots, each empty or an app stored under "favor_0_0_<position>". */
    static ArrayList<ItemConfig> loadFavorites() {
        ArrayList<ItemConfig> items = new ArrayList<ItemConfig>();
        // Positions 1 to 8; a slot with no stored package keeps ItemConfig's default action.
        for (int i = 1; i <= SLOTS_PER_PAGE; i++) {
            ItemConfig item = new ItemConfig();
            item.id = i;
            item.key = favorSlotKey(i);
            String pkg = PreferenceHelper.getString("favor_" + item.key, "");
            if (!TextUtils.isEmpty(pkg)) {
                item.packageName = pkg;
                item.className = PreferenceHelper.getString("favor_acname_" + item.key, "");
                item.action = ActionItem.ACTION_OPEN_APP;
            }
            items.add(item);
        }
        return items;
    }

    void loadMainPanel() {
        ((TextView) panelContainer.findViewById(R.id.tv_main_page_indicator)).setText((mainPage + 1) + "/" + MAIN_PAGES);
        // The indicator shows page 0 as "1/2".
        fillSlots(panelContainer.findViewById(R.id.ll_main_slots), loadMainPage(mainPage), false);
    }

    void loadFavorPanel() {
        fillSlots(panelContainer.findViewById(R.id.ll_favor_slots), loadFavorites(), true);
    }

    private void fillSlots(LinearLayout container, ArrayList<ItemConfig> items, boolean favor) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // Positions 0 and 4 start a new row, so eight items make two rows of four.
            if (i % 4 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Inflated against the row for its layout params, but attached by the addView below.
            View slot = inflater.inflate(R.layout.item_panel_slot, row, false);
            bindSlot(slot, items.get(i), favor);
            row.addView(slot);
        }
    }

    private void bindSlot(final View slot, final ItemConfig item, final boolean favor) {
        ImageView icon = slot.findViewById(R.id.icon);
        TextView label = slot.findViewById(R.id.tv_label);
        slot.setTag(item);
        // An app slot shows the app; an unbound slot shows the add icon; any other action shows
        // its catalogue icon, name and on/off state.
        if (item.action == ActionItem.ACTION_OPEN_APP && !TextUtils.isEmpty(item.packageName)) {
            icon.setImageDrawable(loadSlotIcon(item));
            label.setText(loadSlotLabel(item));
        } else if (item.action == ActionItem.ACTION_NONE) {
            icon.setImageResource(R.drawable.ic_panel_add);
            label.setText(R.string.panel_slot_add);
        } else {
            ActionItem action = new ActionItem();
            action.actionId = item.action;
            icon.setImageDrawable(action.getIcon(this));
            label.setText(action.getName(this));
            slot.setSelected(isActionOn(item.action));
        }
        slot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSlotClick(v, item, favor);
            }
        });
        slot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click, so no click follows it.
                onSlotLongClick(item, favor);
                return true;
            }
        });
    }

    private Drawable loadSlotIcon(ItemConfig item) {
        // Order: the icon saved for the slot's key, then the chosen activity's icon, then the
        // app's, then a generic icon when the package is gone.
        Drawable saved = ApkUtils.loadIcon(this, "favor_icon_" + item.key);
        if (saved != null) {
            return saved;
        }
        PackageManager pm = getPackageManager();
        try {
            if (!TextUtils.isEmpty(item.className)) {
                return pm.getActivityIcon(new ComponentName(item.packageName, item.className));
            }
            return pm.getApplicationIcon(item.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(TAG, e);
            return getResources().getDrawable(R.drawable.ic_action_open_app);
        }
    }

    private CharSequence loadSlotLabel(ItemConfig item) {
        PackageManager pm = getPackageManager();
        try {
            if (!TextUtils.isEmpty(item.className)) {
                // Same order for the label, falling back to the package name when the package is
                // gone.
                return pm.getActivityInfo(new ComponentName(item.packageName, item.className), 0).loadLabel(pm);
            }
            return pm.getApplicationInfo(item.packageName, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(TAG, e);
            return item.packageName;
        }
    }

    void onSlotClick(View slot, ItemConfig item, boolean favor) {
        if (item.action == ActionItem.ACTION_OPEN_APP && !TextUtils.isEmpty(item.packageName)) {
            // The panel closes at once; a stored activity is started directly, and when that fails
            // or none is stored, LaunchAppTask starts the app by package.
            animateOverlay(false);
            if (!TextUtils.isEmpty(item.className)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(item.packageName, item.className));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                    return;
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                }
            }
            handler.post(new LaunchAppTask(this, item));
        } else if (item.action == ActionItem.ACTION_NONE) {
            // An empty slot: choose its app.
            animateOverlay(false);
            // A favourites slot is filled under its own key; a main slot also passes its
            // ItemConfig and page.
            if (favor) {
                AllAppsDialog.showWithKey(getApplicationContext(), item.key);
            } else {
                AllAppsDialog.showFromPanel(getApplicationContext(), item.key, item, item.page);
            }
        } else {
            // The slot view is passed so a toggle can show its new state on it.
            performAction(item.action, null, slot, true);
        }
    }

    /**
     * Main panel: puts an activity shortcut on the slot (AppActivitySelectActivity, request 1003).
     * Favourites: empties the slot.
     */
    void onSlotLongClick(ItemConfig item, boolean favor) {
        if (favor) {
            // Only a filled slot is cleared; saving nulls empties it and the favourites panel is
            // rebuilt.
            if (!TextUtils.isEmpty(item.packageName)) {
                QuickSettings.saveFavorite(this, 0, 0, item.id, null, null);
                loadFavorPanel();
            }
            return;
        }
        animateOverlay(false);
        Intent intent = new Intent(this, AppActivitySelectActivity.class);
        intent.putExtra("request", 1003);
        // The slot as one number, page times 8 plus position, the same number loadMainPage uses to
        // look up the shortcut.
        intent.putExtra("position", shortcutPosition(item.page, item.id));
        intent.putExtra("title", getString(R.string.title_choose_activity));
        // NEW_TASK is needed to start an activity from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * ACTION_ADD_FAVOR: once asked to (pref "AddETFavor"), an empty favourites panel gets the
     * first launcher apps.
     */
    void addDefaultFavorites() {
        if (!PreferenceHelper.getBoolean("AddETFavor", false)) {
            return;
        }
        // Cleared first, so the request is handled once even if the panel already has apps.
        PreferenceHelper.putBoolean("AddETFavor", false);
        // Any filled slot aborts, so apps the user already chose are never overwritten.
        for (ItemConfig item : loadFavorites()) {
            if (!TextUtils.isEmpty(item.packageName)) {
                return;
            }
        }
        // The background list may not be ready yet; it is then built here on the main thread.
        ArrayList<AppInfo> apps = appInfos != null ? appInfos : loadAppInfos(this);
        int position = 1;
        for (AppInfo app : apps) {
            // Fills positions 1 to 8 in list order, skipping this app itself.
            if (position > SLOTS_PER_PAGE) {
                break;
            }
            ActivityInfo info = app.resolveInfo.activityInfo;
            if (info.packageName.equals(getPackageName())) {
                continue;
            }
            QuickSettings.saveFavorite(this, 0, 0, position++, info.packageName, info.name);
        }
        PreferenceHelper.putBoolean("isHaveInitSecondPanel", true);
        loadFavorPanel();
    }

    /**
     * The launcher activities, one per package, without those hidden in QuickSettings'
     * hidden-launcher table.
     */
    static ArrayList<AppInfo> loadAppInfos(Context context) {
        ArrayList<AppInfo> result = new ArrayList<AppInfo>();
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        ArrayList<ComponentName> hidden = QuickSettings.getHiddenAppLaunchers(context);
        ArrayList<String> packages = new ArrayList<String>();
        for (ResolveInfo app : apps) {
            ComponentName component = new ComponentName(app.activityInfo.packageName, app.activityInfo.name);
            // The first launcher activity of a package is kept and later ones dropped; a hidden
            // activity is skipped without blocking another activity of the same package.
            if (hidden.contains(component) || packages.contains(app.activityInfo.packageName)) {
                continue;
            }
            packages.add(app.activityInfo.packageName);
            AppInfo info = new AppInfo();
            info.resolveInfo = app;
            info.label = app.loadLabel(pm).toString().trim();
            // Lower-cased pinyin initials and full pinyin of the label are stored with each app.
            info.initials = PinyinLetters.getInitials(HanziToPinyin.convert(info.label)).toLowerCase();
            info.fullPinyin = PinyinLetters.getFullPinyin(HanziToPinyin.convert(info.label)).toLowerCase();
            result.add(info);
        }
        return result;
    }

    /**
     * Shows the theme's pictures (DownloadUtils.getThemeDir()/name/) on the float button
     * (theme_btn_pressed.png, or .jj) and the panel (panel_bg.png) when the theme has them.
     */
    void applyTheme(String name) {
        // A null or empty name leaves the current pictures unchanged.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        File dir = new File(DownloadUtils.getThemeDir(), name);
        File buttonImage = new File(dir, "theme_btn_pressed.png");
        // Falls back to the .jj name when there is no .png.
        if (!buttonImage.exists()) {
            buttonImage = new File(dir, "theme_btn_pressed.jj");
        }
        // A missing picture leaves that view as it was, so a theme may replace only one of the
        // two.
        if (floatButton != null && buttonImage.exists()) {
            ((ImageView) floatButton.getFloatButton()).setImageDrawable(
                    new BitmapDrawable(getResources(), BitmapFactory.decodeFile(buttonImage.getAbsolutePath())));
        }
        File panelImage = new File(dir, "panel_bg.png");
        if (rootView != null && panelImage.exists()) {
            rootView.setBackgroundDrawable(
                    new BitmapDrawable(getResources(), BitmapFactory.decodeFile(panelImage.getAbsolutePath())));
        }
    }

    // ---------------------------------------------------------------- actions

    void performGesture(int type) {
        // Type 1 is a tap, 2 a double tap, 3 the long press, 4 a triple tap; the float button is
        // the view, so toggles show their state on it.
        ActionItem item = QuickSettings.getClickAction(type);
        performAction(item.actionId, item.packageName, floatButton, false);
    }

    /** Whether a toggle action is on now; it is shown as the slot's selected state. */
    boolean isActionOn(int actionId) {
        Context ctx = getApplicationContext();
        // A check that throws is logged and counts as off, as does any action without an on/off
        // state.
        try {
            switch (actionId) {
                case ActionItem.ACTION_WIFI:
                    return QuickSettings.isWifiEnabled(ctx);
                case ActionItem.ACTION_BLUETOOTH:
                    return QuickSettings.isBluetoothEnabled();
                case ActionItem.ACTION_MOBILE_DATA:
                    return QuickSettings.isMobileDataEnabled(ctx);
                case ActionItem.ACTION_ROTATE:
                    return QuickSettings.isAccelerometerRotationOn(ctx);
                case ActionItem.ACTION_AIRPLANE:
                    return QuickSettings.isAirplaneModeOn(ctx);
                case ActionItem.ACTION_GPS:
                    return QuickSettings.isGpsEnabled(ctx);
                case ActionItem.ACTION_SYNC:
                    return QuickSettings.isMasterSyncAutomatically();
                case ActionItem.ACTION_FLASHLIGHT:
                    return settings.isTorchOn();
                case ActionItem.ACTION_BRIGHTNESS:
                    return QuickSettings.isAutoBrightnessOn(ctx);
                case ActionItem.ACTION_RINGER:
                    // Vibrate and silent both count as on.
                    return QuickSettings.getRingerMode(ctx) != AudioManager.RINGER_MODE_NORMAL;
            }
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        return false;
    }

    /**
     * Runs one action of the catalogue, for a gesture (view is the float button) or a panel item
     * (view is the item, which shows a toggle's new state as selected).
     */
    void performAction(int actionId, String packageName, View view, boolean fromPanel) {
        Context ctx = getApplicationContext();
        // With no view, a new unattached View takes the setSelected calls, so no branch needs a
        // null check.
        View target = view != null ? view : new View(this);
        switch (actionId) {
            case ActionItem.ACTION_NONE:
                break;
            case ActionItem.ACTION_MAIN_PANEL:
                openPanel(R.id.lay_main_custom);
                break;
            case ActionItem.ACTION_FAVOR_PANEL:
                openPanel(R.id.lay_favor);
                break;
            case ActionItem.ACTION_HOME:
                animateOverlay(false);
                // The panel closes at once before the home screen starts.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(home);
                break;
            case ActionItem.ACTION_BACK:
                animateOverlay(false);
                sendAccessibilityCommand(ACTION_ACCESSIBILITY_BACK);
                break;
            case ActionItem.ACTION_RECENTS:
                animateOverlay(false);
                sendAccessibilityCommand(ACTION_ACCESSIBILITY_RECENTS);
                break;
            case ActionItem.ACTION_POWER:
                animateOverlay(false);
                sendAccessibilityCommand(ACTION_ACCESSIBILITY_POWER);
                break;
            case ActionItem.ACTION_LOCK_SCREEN:
                animateOverlay(false);
                lockScreen();
                break;
            case ActionItem.ACTION_FLASHLIGHT:
                // The torch switch runs on its own thread.
                new Thread(new FlashlightToggleTask(this)).start();
                break;
            case ActionItem.ACTION_CLEAN_MEMORY:
                // A gesture passes false as iconMode and a panel slot passes true; neither is the
                // search panel.
                startClean(target, fromPanel, false);
                break;
            case ActionItem.ACTION_AIRPLANE:
                // The new state is the opposite of the current one; AirplaneModeTask runs its root
                // commands off the main thread and posts the outcome.
                new Thread(new AirplaneModeTask(this, !QuickSettings.isAirplaneModeOn(ctx), target)).start();
                break;
            case ActionItem.ACTION_GPS:
                // Same pattern for GPS through GpsTask.
                new Thread(new GpsTask(this, !QuickSettings.isGpsEnabled(ctx), target)).start();
                break;
            case ActionItem.ACTION_WIFI:
                QuickSettings.setWifiEnabled(ctx, !QuickSettings.isWifiEnabled(ctx));
                // Reads the state back rather than assuming the change worked, so a refused change
                // shows as unchanged.
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_BLUETOOTH:
                QuickSettings.setBluetoothEnabled(!QuickSettings.isBluetoothEnabled());
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_MOBILE_DATA:
                QuickSettings.setMobileDataEnabled(ctx, !QuickSettings.isMobileDataEnabled(ctx));
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_ROTATE:
                QuickSettings.setAutoRotate(ctx, !QuickSettings.isAccelerometerRotationOn(ctx));
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_SYNC:
                QuickSettings.setMasterSyncAutomatically(!QuickSettings.isMasterSyncAutomatically());
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_BRIGHTNESS:
                stepBrightness(ctx);
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_RINGER:
                int mode = QuickSettings.getRingerMode(ctx);
                // Cycles normal, vibrate, silent, normal; any other mode goes to normal.
                QuickSettings.setRingerMode(ctx, mode == AudioManager.RINGER_MODE_NORMAL ? AudioManager.RINGER_MODE_VIBRATE
                        : mode == AudioManager.RINGER_MODE_VIBRATE ? AudioManager.RINGER_MODE_SILENT
                        : AudioManager.RINGER_MODE_NORMAL);
                target.setSelected(isActionOn(actionId));
                break;
            case ActionItem.ACTION_TIMEOUT:
                // E.g. 30000 ms becomes 60000, shown as 60 seconds in the toast.
                int timeout = nextTimeout(QuickSettings.getScreenOffTimeout(ctx));
                QuickSettings.setScreenOffTimeout(ctx, timeout);
                Toast.makeText(ctx, getString(R.string.toast_screen_timeout, timeout / 1000), Toast.LENGTH_SHORT).show();
                break;
            case ActionItem.ACTION_SCREENSHOT:
                // Root mode uses screencap; otherwise API 21 and later use the system capture
                // through a posted task, and older devices get nothing.
                if (QuickSettings.getScreenshotMode() == AdvanceSettingActivity.SCREENSHOT_MODE_ROOT) {
                    animateOverlay(false);
                    takeRootScreenshot(fromPanel);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animateOverlay(false);
                    // The panel and the gesture post different capture tasks.
                    handler.post(fromPanel ? new PanelScreenshotTask(this) : new ScreenshotTask(this));
                }
                break;
            case ActionItem.ACTION_NOTIFICATIONS:
                animateOverlay(false);
                if (messageList == null || messageList.isEmpty()) {
                    // Nothing captured yet: the guide tells how to choose the apps to capture.
                    handler.post(new NotificationGuideTask(this));
                } else {
                    NotificationListDialog.open(ctx);
                }
                break;
            case ActionItem.ACTION_SEARCH:
                animateOverlay(false);
                // NEW_TASK is needed to start the search screen from a service.
                Intent search = new Intent(ctx, SearchWebViewActivity.class);
                search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(search);
                break;
            case ActionItem.ACTION_OPEN_APP:
                animateOverlay(false);
                // An app gesture with no package shows the start-error toast.
                if (TextUtils.isEmpty(packageName)) {
                    handler.post(new StartErrorToastTask(this));
                } else {
                    handler.post(new LaunchAppTask(this, new ItemConfig(packageName)));
                }
                break;
        }
    }

    private void startActivitySafely(Intent intent) {
        // Any start failure is logged and answered with the start-error toast on the handler.
        try {
            startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
            handler.post(new StartErrorToastTask(this));
        }
    }

    static int nextTimeout(int current) {
        // The first entry above the current value: 30000 gives 60000, 45000 gives 60000, and
        // 600000 or more wraps to 15000.
        for (int t : TIMEOUTS) {
            if (t > current) {
                return t;
            }
        }
        return TIMEOUTS[0];
    }

    /** Automatic, then 25%, 50% and 100%, then automatic again. */
    static void stepBrightness(Context ctx) {
        // Automatic goes to manual 64; 64 goes to 128, 100 also to 128, 128 to 255; 255 turns
        // automatic back on and keeps 255 as the manual level.
        if (QuickSettings.isAutoBrightnessOn(ctx)) {
            QuickSettings.setAutoBrightness(ctx, false);
            QuickSettings.setScreenBrightness(ctx, BRIGHTNESS_STEPS[0]);
            return;
        }
        int current = QuickSettings.getScreenBrightness(ctx);
        for (int step : BRIGHTNESS_STEPS) {
            if (step > current) {
                QuickSettings.setScreenBrightness(ctx, step);
                return;
            }
        }
        QuickSettings.setAutoBrightness(ctx, true);
        QuickSettings.setScreenBrightness(ctx, current);
    }

    boolean isAccessibilityEnabled() {
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName component = new ComponentName(this, EasyTouchAccessibilityService.class);
        // The setting lists enabled services as flattened component names; both the full and the
        // short form are accepted.
        return enabled.contains(component.flattenToString()) || enabled.contains(component.flattenToShortString());
    }

    /** Back, recents and the power menu go through EasyTouchAccessibilityService. */
    void sendAccessibilityCommand(String action) {
        if (isAccessibilityEnabled()) {
            Intent intent = new Intent(action);
            // Sent only to this package's receivers; without the service enabled the user is sent
            // to the accessibility settings instead.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } else {
            showToast(getApplicationContext(), R.string.toast_enable_accessibility);
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(intent);
        }
    }

    /** Lock-screen type 0 (root): the power key through su, else (and when su fails) the device administrator. */
    void lockScreen() {
        if (QuickSettings.getLockScreenType() == AdvanceSettingActivity.LOCK_TYPE_ROOT) {
            new Thread() {
                @Override
                public void run() {
                    // The root call runs off the main thread; any result but 1 falls back to the
                    // device administrator on the main thread.
                    if (DeviceHelper.runRootCommand("input keyevent 26") != 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                lockScreenByAdmin();
                            }
                        });
                    }
                }
            }.start();
            return;
        }
        lockScreenByAdmin();
    }

    void lockScreenByAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, LockScreenAdmin.class);
        // lockNow needs an active administrator; without one, or when it refuses, the screen
        // asking to enable it opens.
        if (dpm.isAdminActive(admin)) {
            try {
                dpm.lockNow();
                return;
            } catch (SecurityException e) {
                ErrorLogger.log(TAG, e);
            }
        }
        Intent intent = new Intent(this, DeviceAdminAddActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(intent);
    }

    /**
     * Screenshot mode 0 (root): with the button hidden, after getScreenshotDelay(), "screencap -p"
     * through su into the screenshot folder; when su fails, the system's capture (BlankActivity).
     */
    void takeRootScreenshot(final boolean fromPanel) {
        // The button is hidden first so it is not in the picture; the delay below also gives the
        // hide time to happen.
        handler.post(new HideFloatButtonTask(this));
        new Thread() {
            @Override
            public void run() {
                try {
                    // Sleeps on the worker thread, so the main thread stays free while the button
                    // hides.
                    Thread.sleep(QuickSettings.getScreenshotDelay());
                } catch (InterruptedException e) {
                    ErrorLogger.log(TAG, e);
                }
                File file = BlankActivity.newScreenshotFile(getApplicationContext());
                // No file means no capture; success is a root command result of 1.
                final boolean done = file != null
                        && DeviceHelper.runRootCommand("screencap -p \"" + file.getAbsolutePath() + "\"") == 1;
                if (done && QuickSettings.isScreenshotVoiceEnabled()) {
                    // The shutter sound plays only after a successful capture with the sound
                    // setting on.
                    new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                }
                // The outcome returns to the main thread before the button is touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 1 brings the button back whatever hid it, also clearing the
                        // notification-bar state.
                        toggleFloatButton(1);
                        // A failed root capture falls back to the system capture on API 21 and
                        // later.
                        if (!done && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            handler.post(fromPanel ? new PanelScreenshotTask(EasyTouchService.this)
                                    : new ScreenshotTask(EasyTouchService.this));
                        }
                    }
                });
            }
        }.start();
    }

    // ---------------------------------------------------------------- memory clean

    /**
     * Starts the clean thread (SearchCleanMemoryThread for the search panel, CleanMemoryThread
     * otherwise) and plays the clean animation over the target: the ring (API 21+), the fan
     * (API 14+) or the frames.
     */
    void startClean(View target, boolean iconMode, boolean searchPanel) {
        // One clean at a time: a request while the thread runs is ignored.
        if (cleanThread != null && cleanThread.isAlive()) {
            return;
        }
        cleanThread = searchPanel ? new SearchCleanMemoryThread(this) : new CleanMemoryThread(this);
        // The thread starts before the animation, so freeing runs while the animation plays.
        cleanThread.start();
        // Built by the first clean and kept; FLAG_NOT_TOUCHABLE lets touches pass through to the
        // screen below.
        if (animLayer == null) {
            animLayer = new AbsoluteLayout(this);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            try {
                windowManager.addView(animLayer, lp);
            } catch (Exception e) {
                ErrorLogger.log(TAG, e);
            }
        }
        int[] location = new int[2];
        // The animation starts at the target's place on screen.
        target.getLocationOnScreen(location);
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, location[0], location[1]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CleanMasterAnimNewView anim = new CleanMasterAnimNewView(this);
            animLayer.addView(anim, lp);
            // The target stays disabled until its end callback: CleanNewAnimEndCallback enables it
            // again, and on the search panel showCleanResult2 enables the clean button.
            target.setEnabled(false);
            // The search panel gets its own end callbacks; the others lead to showCleanResult.
            anim.animateFrom(target, iconMode, location, searchPanel
                    ? new SearchCleanNewAnimEndCallback(this, true) : new CleanNewAnimEndCallback(this, target));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CleanMasterAnimOldView anim = new CleanMasterAnimOldView(this);
            animLayer.addView(anim, lp);
            anim.animateFrom(target, iconMode, location, searchPanel
                    ? new SearchCleanOldAnimEndCallback(this, true) : new CleanOldAnimEndCallback(this));
        } else {
            CleanMasterAnimGifView anim = new CleanMasterAnimGifView(this);
            animLayer.addView(anim, lp);
            anim.animateFrom(target, iconMode, location, searchPanel
                    ? new SearchCleanGifEndCallback(this, true) : new CleanGifEndCallback(this));
        }
    }

    /** The freed memory as text, read after the clean thread ended. */
    String cleanResultText() {
        // Zero freed bytes gives the "best" message instead of a size.
        if (cleanedBytes > 0) {
            return getString(R.string.clean_result_freed, Formatter.formatFileSize(this, cleanedBytes));
        }
        return getString(R.string.clean_result_best);
    }

    /**
     * While the clean thread still runs, runs retry again 100 ms later and answers false; else removes the clean
     * animation, keeps the result text and answers true.
     */
    private boolean cleanResultReady(Runnable retry) {
        // If the animation ends while the thread still frees storage, the check repeats every 100
        // ms until the thread ends, then the result is read.
        if (cleanThread != null && cleanThread.isAlive()) {
            handler.postDelayed(retry, 100);
            return false;
        }
        if (animLayer != null) {
            // Removes the clean animation views from the layer, leaving the layer window in place.
            animLayer.removeAllViews();
        }
        lastCleanResult = cleanResultText();
        return true;
    }

    /** After the clean animation: tells how much memory was freed. */
    void showCleanResult() {
        // Retries itself through the handler until the thread ends, then toasts the text.
        if (cleanResultReady(new Runnable() {
            @Override
            public void run() {
                showCleanResult();
            }
        })) {
            Toast.makeText(getApplicationContext(), lastCleanResult, Toast.LENGTH_SHORT).show();
        }
    }

    /** After the clean animation on the search panel: the result goes under its clean button. */
    void showCleanResult2() {
        // Same waiting as showCleanResult, but the text goes under the search panel's clean
        // button.
        if (!cleanResultReady(new Runnable() {
            @Override
            public void run() {
                showCleanResult2();
            }
        })) {
            return;
        }
        ((TextView) panelContainer.findViewById(R.id.tv_search_clean_result)).setText(lastCleanResult);
        // Enabled again here, since startClean disabled it on API 21 and later.
        View button = panelContainer.findViewById(R.id.btn_search_clean);
        button.setEnabled(true);
    }
}
