/*
 * Runs the main settings screen of the floating touch tool: a list of setting rows that open other
 * screens, a switch that starts or stops EasyTouchService, and a collapsing app bar that fades two
 * title images in and out. On creation it also picks which ROM-specific rows and tips apply,
 * checks Google Play services, registers with GCM and posts the registration to a server, queues
 * theme downloads, and may show a contacts dialog. The Handler built in onCreate is the hub:
 * switch changes, badge updates, the delayed update check and the guide tip all arrive there as
 * messages and run on the main thread. Network and download work runs on plain threads and
 * AsyncTasks that post their results back through that handler. The handler must exist before
 * refreshBadge or any delayed message is sent, and the pause and stop flags set by the lifecycle
 * methods gate the update check.
 */
package com.calbevex.easytouch.ui350;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.analytics.agent.Analytics;
import com.device.id.util.UuidProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.UpdateInfo;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.allerex.quicktouch.abroad.util.AppFlags;
import com.allerex.quicktouch.abroad.util.EventReporter;
import com.allerex.quicktouch.abroad.util.IntervalUtils;
import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.allerex.quicktouch.abroad.util.PermissionUtils;
import com.allerex.quicktouch.abroad.util.RomUtils;
import com.allerex.quicktouch.abroad.util.ScreenshotPaths;
import com.allerex.quicktouch.abroad.messagenotification.filter.NotificationAppFilter;
import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;
import com.allerex.quicktouch.abroad.settings.DeviceHelper;
import com.allerex.quicktouch.abroad.settings.PanelSettings;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.settings.UpdateHelper;
import com.allerex.quicktouch.abroad.ui.ContactsDialog;
import com.nineoldandroids.animation.ObjectAnimator;
import com.rey.material.widget.Switch;
import com.calbevex.easytouch.Application;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.easytouch.UninstallActivity;
import com.calbevex.simpletools.common.BaseActivity;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens to its own app bar's scroll offset and receives the clicks of every setting row, telling
 * them apart by view id in onClick.
 */
public class ClientMainActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    /**
     * Sender ID passed to gcm.register in the background registration task in onCreate.
     */
    private static final String GOOGLE_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Static, so it outlives a single instance; holds the switch state last applied by the
     * msgSwitchChanged handler case, which compares each incoming state with it so that a message
     * repeating the current state does nothing.
     */
    private static Boolean lastSwitchState;
    static final String logTag = ClientMainActivity.class.getSimpleName();
    private boolean isPrepared;
    /**
     * Created in onCreate after the switch listener is attached; because onCreate runs on the main
     * thread, no switch change can post to it before it exists, and every later poster (worker
     * threads, dialog listeners, delayed runnables) relies on it being set.
     */
    Handler handler;
    private ClientSettingItemView touchEnableItem;
    private ImageView themeShopBadge;
    /**
     * Message codes handled by the handler; msgSwitchChanged carries the new switch state as a
     * Boolean in Message.obj, while the badge and update codes carry nothing.
     */
    private final int msgReserved3 = 3, msgReserved4 = 4, msgCheckUpdate = 5, msgShowBadge = 6, msgHideBadge = 7, msgSwitchChanged = 8;
    private final int msgGuideTip = 9;
    /**
     * Set by onPause and onStop, cleared by onResume, and read only when a msgCheckUpdate message
     * is handled, so an update check due while the screen is hidden is skipped.
     */
    private boolean isPaused = false, isStopped = false;
    /**
     * Assigned by the delayed runnable at the end of onCreate; onStop dismisses and clears it five
     * seconds later if it is still showing.
     */
    private ContactsDialog contactsDialog = null;

    /**
     * 标题栏是否已折叠
     */
    private boolean isToolbarCollapsed = false;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    Toolbar toolbar;
    private ImageView titleImageView;
    private ImageView iconImageView;
    /**
     * These fields are filled by the two registration paths in onCreate and read by postRequest
     * when it builds the JSON body; appContext must be set before the background registration task
     * runs.
     */
    GoogleCloudMessaging gcm;
    Context appContext;
    String regId;
    String appPackageName;
    String versionName;
    int versionCode;
    String uuid;
    /**
     * Stays -1 until a server reply with a "code" value arrives; RegIdUploadTask saves it as
     * "regcode", and on the next launch any saved value other than 0 makes onCreate upload again.
     */
    private int registrationCode = -1;

    /**
     * One preferences file named after this class holds the GCM state: "regid", "versioncode" and
     * "regcode".
     */
    private SharedPreferences getClassPreferences() {
        return getSharedPreferences(
                ClientMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Stores the id together with the current version code; onCreate compares that code on each
     * launch, so an app upgrade clears the cached id and forces a fresh registration. commit()
     * writes synchronously, which is acceptable here because the only caller runs in a background
     * task.
     */
    private void saveRegId(Context context, String regId) {
        final SharedPreferences prefs = getClassPreferences();
        int appVersion = getVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regid", regId);
        editor.putInt("versioncode", appVersion);
        editor.commit();
    }

    /**
     * Looks up this app's own package; NameNotFoundException is logged and rethrown unchecked, so
     * callers receive either a real code or a RuntimeException. Inside the registration AsyncTask
     * that exception lands in its catch block, leaving no id saved.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(logTag, e);
            throw new RuntimeException("Could not get version code: " + e);
        }
    }

    /**
     * Same lookup and failure behaviour as getVersionCode, unlike getAppVersionName, which returns
     * an empty string instead of throwing.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(logTag, e);
            throw new RuntimeException("Could not get version name: " + e);
        }
    }

    /**
     * Without an active connected network nothing is sent and no "regcode" is saved, so the stored
     * code keeps its old value and the upload is retried on a later launch.
     */
    final void uploadRegistration() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // The task posts the registration fields to this URL and, on completion, saves
            // whatever code the server returned.
            new RegIdUploadTask().execute("http://service.example:8899/user/gcm/upload");
        }
    }

    /**
     * Package name for the upload body; it fails the same way as getVersionCode.
     */
    private static String getAppPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(logTag, e);
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * 判断是否在顶部Activity
     */
    private boolean isTopActivity() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for only the single most recent task and compares its top activity's class name
            // with this class's full name. Any exception, including an empty task list, is logged
            // and yields false, which also keeps onCreate's first-run block from running.
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
            String topActivity = runningTaskInfos.get(0).topActivity.getClassName();
            return topActivity.equals("com.calbevex.easytouch.ui350.ClientMainActivity");
        } catch (Exception e) {
            ErrorLogger.log(logTag, e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns "" when the lookup fails; in onCreate's first-run block "" never equals the stored
     * default "1.0.0", so that failure counts as a version change.
     */
    private String getAppVersionName() {
        String versionName = "";
        PackageManager packageManager = getPackageManager();
        try {
            versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(logTag, e);
        }
        return versionName;
    }

    /**
     * Both views receive the same AlphaAnimation instance, so they always fade in the same
     * direction. setFillAfter keeps the end alpha after the animation finishes, while the views'
     * visibility property is left unchanged. For example, toStatus View.VISIBLE with 500 fades
     * both from 0 to 1 over half a second; duration 0 with View.INVISIBLE hides both at once.
     */
    private static void fadeViews(View viewIn, View viewOut, long duration, int toStatus) {
        AlphaAnimation animation;
        if (toStatus == View.VISIBLE) {
            animation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        viewIn.startAnimation(animation);
        viewOut.startAnimation(animation);
    }

    // Set & reset badge visible status
    private void refreshBadge(final Context context) {
        DownloadUtils downloader = DownloadUtils.getInstance();
        // With no network the badge is left as it is; otherwise the pending-download check runs on
        // a worker thread.
        if (NetworkUtils.isNetworkAvailable(context)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The answer goes back as a message because the badge view may only be
                        // changed on the main thread; the handler shows or hides the theme shop
                        // icon.
                        if (DownloadUtils.hasPendingDownloads(context)) {
                            handler.obtainMessage(msgShowBadge).sendToTarget();
                        } else {
                            handler.obtainMessage(msgHideBadge).sendToTarget();
                        }
                    } catch (Exception e) {
                        // Any failure is reported and logged, and the badge keeps its current
                        // state.
                        Analytics.report(context, e);
                        e.printStackTrace();
                        ErrorLogger.log(logTag, e);
                    }
                }
            }.start();
        }
    }

    /**
     * Shared by this method and getEnterCount in the "et_first_file" file; the values 0 (default),
     * 1 and 2 drive the first-run block in onCreate.
     */
    private static void saveEnterCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences(
                "et_first_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("num_enter_client", count);
        editor.commit();
    }

    private static int getEnterCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "et_first_file", MODE_PRIVATE);
        return prefs.getInt("num_enter_client", 0);
    }

    /**
     * Back from the overlay permission request without the permission, the screen closes. All other
     * results fall through to super. Throwables are caught so that super still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == PermissionUtils.REQUEST_OVERLAY_PERMISSION) {
                if (!PermissionUtils.hasOverlayPermission(this)) {
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(logTag, e);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the path is already in place for every PreferenceHelper
        // read that follows, including the flag lookups later in this method.
        PreferenceHelper.filesPath = getFilesDir().getAbsolutePath();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_client);
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);

        titleImageView = (ImageView) findViewById(R.id.main_textview_title);
        iconImageView = (ImageView) findViewById(R.id.iv_icon);
        // A zero-length fade with fill-after hides the title and icon images immediately; they
        // reappear only when onOffsetChanged sees the bar collapse.
        fadeViews(titleImageView, iconImageView, 0, View.INVISIBLE);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.activity_main_collapsing);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        // From here on every scroll of the app bar calls onOffsetChanged, which tracks the
        // collapsed state.
        appBarLayout.addOnOffsetChangedListener(this);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Both titles are set blank, leaving the bar's text empty whether expanded or
            // collapsed.
            collapsingToolbar.setTitle(" ");
            toolbar.setTitle("");
        }

        touchEnableItem = (ClientSettingItemView) findViewById(R.id.rl_assistant_touch_enable);
        ClientSettingItemView settingNotification = (ClientSettingItemView) findViewById(R.id.rl_activity_notification_setting_title);
        ClientSettingItemView customAction = (ClientSettingItemView) findViewById(R.id.rl_custom_action_setting);
        ClientSettingItemView themeShop = (ClientSettingItemView) findViewById(R.id.rl_activity_themeshop_title);
        ClientSettingItemView helpCenter = (ClientSettingItemView) findViewById(R.id.rl_help);
        ClientSettingItemView ratingSettings = (ClientSettingItemView) findViewById(R.id.rl_settings_rate);
        ClientSettingItemView advanceSetting = (ClientSettingItemView) findViewById(R.id.rl_setting_system_advanced);
        ClientSettingItemView settingInitial = (ClientSettingItemView) findViewById(R.id.rl_activity_setting_initial);
        ClientSettingItemView displaySetting = (ClientSettingItemView) findViewById(R.id.rl_setting_system_diaplay);

        // Decides whether the initial-setting row is shown, and later gates the first-run block;
        // the first matching branch wins: HTC with that helper app installed, an auto-start ROM on
        // a special device, a ROM version containing "v2" or "v3", or else EMUI, ColorOS or Flyme
        // 3, 4 or 5.
        boolean isEnabled = false;
        String romVersion = RomUtils.getRomVersion().toLowerCase();
        if (RomUtils.getManufacturer().contains("htc") && NotificationAppFilter.isAppInstalled(getApplicationContext(), "com.toolwiz.batterymaster.htc")) {
            isEnabled = true;
        } else if (RomUtils.isAutoStartRom() && RomUtils.isSpecialDevice(getApplicationContext())) {
            isEnabled = true;
        } else if (romVersion != null && (romVersion.contains("v2") || romVersion.contains("v3"))) {
            isEnabled = true;
        } else {
            String emuiVersion = RomUtils.getEmuiVersion();
            // 华为P6-C00上的EMUI1.6按无EMUI处理
            if (Build.MODEL.replace(" ", "").toLowerCase().contains("huaweiP6-C00".toLowerCase())
                    && !TextUtils.isEmpty(emuiVersion) && emuiVersion.contains("EMUI1.6")) {
                // Clearing the version makes the EMUI test below fail; for example, model "HUAWEI
                // P6-C00" becomes "huaweip6-c00" after removing spaces and lowercasing, which
                // contains the lowercased key.
                emuiVersion = null;
            }
            // Any one of these three ROM families enables the row.
            if (!TextUtils.isEmpty(emuiVersion) ||
                    RomUtils.isColorOs() || RomUtils.getFlymeVersion().contains("flymeos3")
                    || RomUtils.getFlymeVersion().contains("flymeos4")
                    || RomUtils.getFlymeVersion().contains("flyme5")) {
                isEnabled = true;
            }
        }
        settingInitial.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        // The theme shop row's right icon serves as the badge; the handler's show and hide cases
        // and onClick change its visibility.
        themeShopBadge = themeShop.getRightIcon();

        touchEnableItem.setOnClickListener(this);
        settingNotification.setOnClickListener(this);
        customAction.setOnClickListener(this);
        themeShop.setOnClickListener(this);
        helpCenter.setOnClickListener(this);
        ratingSettings.setOnClickListener(this);
        advanceSetting.setOnClickListener(this);
        settingInitial.setOnClickListener(this);
        displaySetting.setOnClickListener(this);
        // The saved state is applied to the switch before the listener is attached, so setting it
        // here does not post a change message.
        lastSwitchState = QuickSettings.getInstance().isAssistantTouchEnabled();
        touchEnableItem.getSwitch().setChecked(lastSwitchState);
        touchEnableItem.getSwitch().setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // Debounces rapid toggles: earlier pending changes are dropped and only the last
                // state is handled one second later. For example, on at 0 ms and off at 500 ms
                // leaves a single "off" message, handled at 1500 ms.
                handler.removeMessages(msgSwitchChanged);
                Message sMsg = handler.obtainMessage(msgSwitchChanged);
                sMsg.obj = checked;
                handler.sendMessageDelayed(sMsg, 1000L);
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case msgCheckUpdate:
                        // The update check runs only while the screen is neither paused nor
                        // stopped, and at most once a day.
                        if (!isPaused && !isStopped) {
                            // The key "check_version_update" with DAY_IN_MILLIS allows at most one
                            // automatic check per day; the manual check in the options menu marks
                            // the same key.
                            if (IntervalUtils.isIntervalElapsed("check_version_update", DateUtils.DAY_IN_MILLIS,
                                    System.currentTimeMillis())) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                            UpdateHelper.prepare();
                                            final UpdateInfo updateInfo = UpdateHelper
                                                    .checkUpdate(getApplicationContext());
                                            // The run is marked only after a check was actually
                                            // made, so an offline attempt does not use up the
                                            // day's check.
                                            IntervalUtils.markIntervalRun("check_version_update");
                                            if (updateInfo != null) {
                                                // The dialog needs the activity and the main thread,
                                                // so the result is posted back through the handler.
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        UpdateHelper.prepare();
                                                        UpdateHelper.showUpdateDialog(ClientMainActivity.this,
                                                                updateInfo);

                                                    }
                                                });

                                            }
                                        }

                                    }
                                }.start();
                            }

                        }
                        break;
                    case msgShowBadge:
                        themeShopBadge.setVisibility(View.VISIBLE);
                        break;
                    case msgHideBadge:
                        themeShopBadge.setVisibility(View.INVISIBLE);
                        break;
                    case msgSwitchChanged:
                        synchronized (ClientMainActivity.this) {
                            Boolean checked = (Boolean) message.obj;
                            // Only a state different from the last applied one starts or stops the
                            // service, so a debounced message that restores the original state
                            // changes nothing.
                            if (checked == null || lastSwitchState != checked) {
                                Intent intent = new Intent(getApplicationContext(), EasyTouchService.class);
                                if (checked) {
                                    // The extra tells the service that this start comes from
                                    // turning the switch on; the event service is bound after the
                                    // start.
                                    intent.putExtra("isSaveTouchEnable", true);
                                    getApplicationContext().startService(intent);
                                    Application.bindEventService(getApplicationContext());
                                    Analytics.onEvent(getApplicationContext(), "show_pannel");
                                } else {
                                    // Turning off unbinds the event service first and then stops
                                    // EasyTouchService, the reverse of the start order.
                                    Application.unbindEventService(getApplicationContext());
                                    getApplicationContext().stopService(intent);
                                    System.gc();
                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorLogger.log(logTag, e);
                                    }
                                    Analytics.onEvent(getApplicationContext(), "hide_pannel");
                                }
                                // The switch view, the stored setting and lastSwitchState are all
                                // brought to the same value, so later messages compare against it.
                                touchEnableItem.getSwitch().setChecked(checked);
                                QuickSettings.getInstance().setAssistantTouchEnabled(checked);
                                lastSwitchState = checked;
                                Analytics.onEvent(getApplicationContext(), "change_general");
                            }
                            break;
                        }
                    case msgGuideTip:
                        // Sent by onCreate 300 ms after asking for the overlay permission; 31 is
                        // the stage passed to the guide screen.
                        ETGuildTipActivity.start(getApplicationContext(), 31);
                        break;
                }

            }
        };

        // Runs only on eligible ROMs, when this screen is the top activity, and while the enter
        // count is not 2. If the count is 1 but the stored version name differs from the current
        // one, the count becomes 2 and the next block is skipped.
        if (isEnabled && isTopActivity() && getEnterCount(getApplicationContext()) != 2) {
            if (getEnterCount(getApplicationContext()) == 1) {
                SharedPreferences dialogTipPrefs = getSharedPreferences("preversion_dialog_tip", Context.MODE_PRIVATE);
                String saveVersionName = dialogTipPrefs.getString("preversion_dialog_tip", "1.0.0");
                String currentVersionName = getAppVersionName();
                if (!saveVersionName.equals(currentVersionName)) {
                    saveEnterCount(getApplicationContext(), 2);
                }
            }

            // A count still at 1 means the same version was seen on a previous launch: the count
            // becomes 2, the first run is recorded and the pop-up impression reported.
            if (getEnterCount(getApplicationContext()) == 1) {
                saveEnterCount(getApplicationContext(), 2);
                FirstRunHelper.recordFirstRun(getApplicationContext());
                EventReporter.report(getApplicationContext(), "init_setting", "Pop_up_impression");
            }
            // The same flag is read from two stores; only when both are false does the count go
            // back to 1, so a fresh install goes 0 to 1 on the first launch, and the impression
            // above repeats on each launch while neither flag is set.
            SharedPreferences prePreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
            boolean isFirstEnterPanel = prePreferences.getBoolean("first_login_in_panel", false);
            boolean isFirstLoginInPanel = PreferenceHelper.getBoolean("first_login_in_panel", false);
            if (!isFirstLoginInPanel && !isFirstEnterPanel) {
                saveEnterCount(getApplicationContext(), 1);
            }
            // The current version name is stored so the next launch can detect an upgrade.
            String newVersionName = getAppVersionName();
            SharedPreferences.Editor editor = getSharedPreferences("preversion_dialog_tip", Context.MODE_PRIVATE).edit();
            editor.putString("preversion_dialog_tip", newVersionName);
            editor.commit();
        }
        appContext = getApplicationContext();
        boolean isGooglePlayServiceSuccess = false;
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        int googlePlayServiceStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // SUCCESS enables GCM; a user-recoverable error leaves the screen running without GCM; any
        // other error calls finish(), which only schedules closing, so the rest of onCreate still
        // runs.
        switch (googlePlayServiceStatus) {
            case ConnectionResult.SUCCESS:
                isGooglePlayServiceSuccess = true;
                break;
            default:
                if (!GooglePlayServicesUtil.isUserRecoverableError(googlePlayServiceStatus)) {
                    finish();
                }
                break;
        }

        if (isGooglePlayServiceSuccess) {
            gcm = GoogleCloudMessaging.getInstance(this);
            SharedPreferences classPreferences = getClassPreferences();
            // An empty stored id means this device has not registered yet.
            String registrationId = classPreferences.getString("regid", "");
            if (registrationId.isEmpty()) {
                registrationId = "";
            } else {
                // 应用版本变化后需要重新注册
                int registeredVersion = classPreferences.getInt("versioncode", Integer.MIN_VALUE);
                versionCode = getVersionCode(this);
                if (registeredVersion != versionCode) {
                    registrationId = "";
                }
            }
            regId = registrationId;
            // gcm.register blocks on the network, so registration runs in an AsyncTask.
            if (regId.isEmpty()) {
                // Register in background
                @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        String msg;
                        try {
                            if (gcm == null) {
                                gcm = GoogleCloudMessaging.getInstance(appContext);
                            }
                            // Order matters: the id and the upload fields are filled before
                            // uploadRegistration, and the id is saved last. Any exception skips
                            // the save, so the next launch registers again.
                            regId = gcm.register(GOOGLE_PROJECT_ID);
                            msg = "Device registered, registration ID=" + regId;
                            appPackageName = getAppPackageName(appContext);
                            uuid = UuidProvider.getUuid(appContext);
                            versionCode = getVersionCode(appContext);
                            versionName = getVersionName(appContext);
                            uploadRegistration();
                            saveRegId(appContext, regId);
                        } catch (Exception ex) {
                            msg = "Error :" + ex.getMessage();
                            ErrorLogger.log(logTag, ex);
                        }
                        return msg;
                    }

                    @Override
                    protected void onPostExecute(String msg) {
                    }
                };
                // Starts the task; its three parameters are unused.
                task.execute(null, null, null);
            } else {
                // A saved code of 0 means the last upload got code 0 from the server; the default
                // -1 or any other code triggers another upload with the cached id.
                registrationCode = getClassPreferences().getInt("regcode", -1);
                if (registrationCode != 0) {
                    appPackageName = getAppPackageName(appContext);
                    uuid = UuidProvider.getUuid(appContext);
                    versionName = getVersionName(appContext);
                    uploadRegistration();
                }
            }
        }

        AppFlags.ready = true;

        HashMap<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("type", "main");
        Analytics.onEventWithParams(getApplicationContext(), "main_menu", eventMap);
        // Runs 400 ms after creation on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // EmotionUI_1.0 上该提示开关被重置为false.
                String emuiVersion = DeviceHelper.getInstance().getProperty("ro.build.version.emui");
                if (!TextUtils.isEmpty(emuiVersion)) {
                    // On that EMUI version the stored tip flag is forced back to false.
                    if ("EmotionUI_1.0".equalsIgnoreCase(emuiVersion)) {
                        SharedPreferences pre = getSharedPreferences("guild_config", Context.MODE_PRIVATE);
                        boolean isshow = pre.getBoolean("key_isalways_true", false);
                        if (isshow) {
                            pre.edit().putBoolean("key_isalways_true", false).commit();
                        }
                    }
                }
                QuickSettings.getInstance().isEnabledByDefault();
                boolean enabled;
                // Picks one ROM family in this order: auto-start ROM, MIUI, ColorOS, then Flyme 3,
                // 4 or 5. In each, the tip is shown only if a reboot was recorded and the tip is
                // still enabled; showing it clears the reboot flag and disables the tip, so it
                // appears once until both are set again.
                if (RomUtils.isAutoStartRom()) {
                    // Stays 0 when neither auto-start check matches, and then no tip is shown.
                    int stage = 0;
                    if (RomUtils.isPrimaryAutoStart(getApplicationContext())) {
                        stage = 101;
                    } else if (RomUtils.isSecondaryAutoStart(getApplicationContext())) {
                        stage = 102;
                    }
                    if (stage != 0) {
                        enabled = QuickSettings.getInstance().hasRebootReceived(getApplicationContext());
                        if (enabled) {
                            enabled = QuickSettings.getInstance().isAutoStartTipShow(getApplicationContext());
                            if (enabled) {
                                ETAutoStartTip.show(getApplicationContext(), stage);
                                QuickSettings.getInstance().setRebootReceived(getApplicationContext(), false);
                                QuickSettings.getInstance().disableAutoStartTip(getApplicationContext());
                            }
                        }
                    }
                } else if (RomUtils.getMiuiVersion() != null) {
                    enabled = QuickSettings.getInstance().hasRebootReceived(getApplicationContext());
                    if (enabled) {
                        enabled = QuickSettings.getInstance().isAutoStartTipShow(getApplicationContext());
                        if (enabled) {
                            ETAutoStartTip.show(getApplicationContext(), 20);
                            QuickSettings.getInstance().setRebootReceived(getApplicationContext(), false);
                            QuickSettings.getInstance().disableAutoStartTip(getApplicationContext());
                        }
                    }
                } else if (RomUtils.isColorOs()) {
                    enabled = QuickSettings.getInstance().hasRebootReceived(getApplicationContext());
                    if (enabled) {
                        enabled = QuickSettings.getInstance().isAutoStartTipShow(getApplicationContext());
                        if (enabled) {
                            // Newer ColorOS gets stage 22, older gets 21.
                            if (RomUtils.isColorOsNew()) {
                                ETAutoStartTip.show(getApplicationContext(), 22);
                            } else {
                                ETAutoStartTip.show(getApplicationContext(), 21);
                            }
                            QuickSettings.getInstance().setRebootReceived(getApplicationContext(), false);
                            QuickSettings.getInstance().disableAutoStartTip(getApplicationContext());
                        }
                    }
                } else if (RomUtils.getFlymeVersion().contains("flymeos4")
                        || RomUtils.getFlymeVersion().contains("flymeos3")
                        || RomUtils.getFlymeVersion().contains("flyme5")) {
                    enabled = QuickSettings.getInstance().hasRebootReceived(getApplicationContext());
                    if (enabled) {
                        enabled = QuickSettings.getInstance().isAutoStartTipShow(getApplicationContext());
                        if (enabled) {
                            ETAutoStartTip.show(getApplicationContext(), 23);
                            QuickSettings.getInstance().setRebootReceived(getApplicationContext(), false);
                            QuickSettings.getInstance().disableAutoStartTip(getApplicationContext());
                        }
                    }
                }
            }
        }, 400);
        // If the panel is not set up yet and a network is available, setup runs on a worker
        // thread; isPrepared is read again right after the thread starts.
        isPrepared = PanelSettings.isPanelInitialized(getApplicationContext());
        if (!isPrepared && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            new Thread() {
                @Override
                public void run() {
                    PanelSettings.initPanel(getApplicationContext());
                }
            }.start();
            isPrepared = PanelSettings.isPanelInitialized(getApplicationContext());
        }

        handler.sendEmptyMessageDelayed(msgReserved3, 300);
        // The update check fires 500 ms after creation and is skipped if the screen has been
        // paused or stopped by then.
        handler.sendEmptyMessageDelayed(msgCheckUpdate, 500);
        try {
            // Only Android M and later need the overlay permission at run time; the result comes
            // back in onActivityResult, which closes the screen if it was refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PermissionUtils.hasOverlayPermission(this)) {
                    PermissionUtils.requestOverlayPermission(this);
                    handler.sendEmptyMessageDelayed(msgGuideTip, 300);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.report(getApplicationContext(), e);
            ErrorLogger.log(logTag, e);
        } catch (Throwable e) {
            e.printStackTrace();
            Analytics.report(getApplicationContext(), e);
        }

        // If the touch tool was left enabled, each creation of this screen starts the service
        // again and rebinds the event service.
        if (QuickSettings.getInstance().isAssistantTouchEnabled()) {
            Intent intent = new Intent(getApplicationContext(), EasyTouchService.class);
            startService(intent);
            Application.bindEventService(getApplicationContext());
        }
        if (ScreenshotPaths.enabled) {
            if (!DownloadUtils.getInstance().isSyncDone(getApplicationContext())) {
                // Default items come as one comma-separated string; empty entries are skipped, so
                // "a,,b" enqueues only a and b.
                String[] defaultItems = DownloadUtils.getInstance().getDefaultItems().split("\\,");
                for (String defItem : defaultItems) {
                    if (!defItem.equals("")) {
                        DownloadUtils.getInstance().enqueue(getApplicationContext(), defItem, false);
                    }
                }
                // Marking the sync done makes this default enqueueing happen only once per
                // install.
                DownloadUtils.getInstance().markSyncDone(getApplicationContext());
            }
        }


        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        DownloadUtils downloader = DownloadUtils.getInstance();
                        // Downloads are refreshed first, then any pending URLs are queued in one
                        // call.
                        downloader.refreshDownloads(ClientMainActivity.this);

                        String[] pendingUrls = DownloadUtils.getPendingUrls(ClientMainActivity.this);
                        if (pendingUrls != null && pendingUrls.length > 0) {
                            DownloadUtils.getInstance().enqueueAll(ClientMainActivity.this, pendingUrls, false);
                        }

                        if (ScreenshotPaths.enabled) {
                            DownloadUtils util = DownloadUtils.getInstance();
                            ArrayList<String> themeItems = util.loadPending(getApplicationContext(), false);
                            // When the cache is not initialized, each pending item and each saved
                            // item is enqueued, dequeued and removed in turn; the cache is then
                            // cleared and the pending URLs, read again, are queued.
                            if (!util.isCacheInitialized(ClientMainActivity.this)) {
                                for (String url : themeItems) {
                                    DownloadUtils u = DownloadUtils.getInstance();
                                    u.enqueue(ClientMainActivity.this, url, false);
                                    u.dequeue(ClientMainActivity.this, url, false);
                                    u.removeItem(ClientMainActivity.this, url);
                                }

                                String[] allInstalledItems = DownloadUtils.getInstance().getSavedItems(ClientMainActivity.this).split("\\,");
                                for (String url : allInstalledItems) {
                                    DownloadUtils u = DownloadUtils.getInstance();
                                    u.enqueue(ClientMainActivity.this, url, false);
                                    u.dequeue(ClientMainActivity.this, url, false);
                                    u.removeItem(ClientMainActivity.this, url);
                                }
                                DownloadUtils.getInstance().clearCache(ClientMainActivity.this);
                                try {
                                    pendingUrls = DownloadUtils.getPendingUrls(ClientMainActivity.this);
                                    if (pendingUrls != null && pendingUrls.length > 0) {
                                        DownloadUtils.getInstance().enqueueAll(ClientMainActivity.this, pendingUrls, false);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Analytics.report(getApplicationContext(), e);
                                    ErrorLogger.log(logTag, e);
                                }
                            } else {
                                // With an initialized cache, the pending theme items are simply
                                // enqueued again.
                                for (String url : themeItems) {
                                    DownloadUtils.getInstance().enqueue(ClientMainActivity.this, url, false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Analytics.report(getApplicationContext(), e);
                        ErrorLogger.log(logTag, e);
                    }
                }
            }.start();
        }
        // Requires the handler created above, since the worker thread posts badge messages to it.
        refreshBadge(this);

        // The "StartFrom" editor is kept final because the contacts dialog's dismiss listener
        // writes through it later.
        SharedPreferences startFromPreferences = getSharedPreferences("StartFrom", MODE_PRIVATE);
        final SharedPreferences.Editor editor = startFromPreferences.edit();
        editor.putBoolean("isFromClient", true);
        editor.commit();

        // The contacts dialog is considered only while EasyTouchService is running.
        if (EasyTouchService.isServiceRunning(this,
                EasyTouchService.class.getName())) {
            final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            boolean isShowedContactDialog = startFromPreferences.getBoolean("shownContactsDialog", false);
            boolean isUpgraded = QuickSettings.isVersionUpgraded(this);
            // Without an upgrade, a dialog already shown once ends onCreate here; after an upgrade
            // it is shown again. The shown flag is saved before the dialog appears.
            if (!isUpgraded) {
                if (isShowedContactDialog) {
                    return;
                }
            }
            editor.putBoolean("shownContactsDialog", true);
            editor.commit();

            // A new Handler on the main thread shows the dialog one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built on the application context and shown first; its window
                    // then gets the full display width and top-left gravity.
                    contactsDialog = new ContactsDialog(getApplicationContext());
                    Window contactDialogWindow = contactsDialog.getWindow(); // 得到对话框窗口
                    contactsDialog.show();
                    WindowManager.LayoutParams lp = contactDialogWindow.getAttributes(); // 获取对话框当前的参数值
                    lp.width = wm.getDefaultDisplay().getWidth();
                    contactDialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
                    contactDialogWindow.setAttributes(lp);

                    contactsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Records that the dialog was dismissed, whatever way it closed.
                            editor.putBoolean("dialogHaveDismiss", true);
                            editor.commit();

                            boolean isHaveInitContactPanel = PreferenceHelper.getBoolean("isHaveInitContactPanel", false);
                            SharedPreferences prePreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                            boolean isHaveInitContactPanelinOther = prePreferences.getBoolean("isHaveInitContactPanel", false);
                            boolean checkUpdateFromOldVersion = QuickSettings.checkUpdateFromOldVersion(getApplicationContext());
                            // After an upgrade from an old version, a missing contact-panel flag
                            // in either store triggers the add-favourite step. Otherwise the step
                            // runs when the second-panel flag or the PreferenceHelper
                            // contact-panel flag is missing; it is skipped only when both are
                            // true.
                            if (checkUpdateFromOldVersion && (!isHaveInitContactPanel ||
                                    !isHaveInitContactPanelinOther)) {
                                PreferenceHelper.putBoolean("AddETFavor", true);
                                // The broadcast asking the service to add favourites goes out 500
                                // ms later through the activity's handler, after AddETFavor has
                                // been stored.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intentBroadcast = new Intent(EasyTouchService.ACTION_ADD_FAVOR);
                                        getApplicationContext().sendBroadcast(intentBroadcast);
                                    }
                                }, 500);

                            } else {
                                boolean isHaveInitSecondPanel = PreferenceHelper.getBoolean("isHaveInitSecondPanel", false);
                                if (!isHaveInitSecondPanel || !isHaveInitContactPanel) {
                                    PreferenceHelper.putBoolean("AddETFavor", true);
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intentBroadcast = new Intent(EasyTouchService.ACTION_ADD_FAVOR);
                                            getApplicationContext().sendBroadcast(intentBroadcast);
                                        }
                                    }, 500);
                                }
                            }
                        }
                    });
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing both flags lets an update-check message that arrives while the screen is
        // visible run.
        isPaused = false;
        isStopped = false;
        SharedPreferences prefs = getSharedPreferences("HelpDesk", Context.MODE_PRIVATE);
        prefs.getBoolean("NEWMESSAGES", false);
        // The badge is re-checked on every resume, so a download finished elsewhere is shown on
        // return.
        refreshBadge(this);
        // A fresh main-thread Handler sends the resumed broadcast two seconds later; it is not
        // cancelled on pause, so it fires even if the user has already left.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(EasyTouchService.ACTION_CLIENT_RESUMED);
                sendBroadcast(intent);
            }
        }, 2000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        // Five seconds after stopping, a contacts dialog still showing is dismissed and cleared,
        // even if the screen has started again in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (contactsDialog != null && contactsDialog.isShowing()) {
                    contactsDialog.dismiss();
                    contactsDialog = null;
                }
            }
        }, 5000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void rotateyAnimRun(View view) {
        // rotationX goes from 0 to 360 degrees in 500 ms; a repeat count of 2 plays it three
        // times, 1500 ms in all.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotationX", 0.0F, 360.0F).setDuration(500);
        animator.setRepeatCount(2);
        animator.start();
    }

    @Override
    public void onClick(View view) {
        int stage = 0;
        HashMap<String, String> eventMap = new HashMap<String, String>();
        int viewId = view.getId();
        if (viewId == R.id.rl_assistant_touch_enable) {
            // Toggling the switch goes through its listener, so a row tap gets the same one-second
            // debounce as touching the switch.
            touchEnableItem.getSwitch().toggle();

        } else if (viewId == R.id.rl_activity_notification_setting_title) {
            // Skipped while the notification guide is already showing, so a repeat tap does not
            // open the settings twice.
            if (!NotificationGuideDialog.isGuideShowing()) {
                NotificationGuideDialog.openNotificationSettings(getApplicationContext());
                eventMap.put("type", "main");
                Analytics.onEventWithParams(getApplicationContext(), "notice_setting", eventMap);
            }

        } else if (viewId == R.id.rl_custom_action_setting) {
            Activity activity = ClientMainActivity.this;
            Intent intent = new Intent(activity, GestureSettingActivity.class);
            startActivity(intent);

        } else if (viewId == R.id.rl_activity_themeshop_title) {
            startActivity(new Intent(ClientMainActivity.this, ThemeShopActivity.class));
            // The stored badge flag is cleared only if the badge was visible and a network is
            // available; the local icon is hidden either way.
            if (themeShopBadge.getVisibility() == View.VISIBLE && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                DownloadUtils.getInstance().setBadgeVisible(getApplicationContext(), false);
            }
            themeShopBadge.setVisibility(View.INVISIBLE);
            eventMap.put("type", "theme");
            Analytics.onEventWithParams(getApplicationContext(), "main_menu", eventMap);

        } else if (viewId == R.id.rl_help) {
            startActivity(new Intent(ClientMainActivity.this, WebViewHelpAcitivity.class));
            eventMap.put("type", "feedbackhelp");
            Analytics.onEventWithParams(getApplicationContext(), "main_menu", eventMap);

        } else if (viewId == R.id.rl_settings_rate) {
            // Nothing happens once the app has been rated.
            if (!RatingHelper.isRated()) {
                RatingHelper.showRating(getApplicationContext(), 0);
                eventMap.put("type", "mainmenu");
                Analytics.onEventWithParams(getApplicationContext(), "pop_praisebox", eventMap);
            }

        } else if (viewId == R.id.rl_setting_system_diaplay) {
            startActivity(new Intent(ClientMainActivity.this, DisplaySettingActivity.class));

        } else if (viewId == R.id.rl_setting_system_advanced) {
            startActivity(new Intent(ClientMainActivity.this, AdvanceSettingActivity.class));

        } else if (viewId == R.id.rl_activity_setting_initial) {
            // The stage passed to the initial-setting screen follows ROM checks in the same order
            // as the row's visibility test in onCreate, though the HTC branch here does not
            // require the helper app.
            String romVersion = RomUtils.getRomVersion().toLowerCase();
            if (RomUtils.getManufacturer().contains("htc")) {
                InitialSettingActivity.start(getApplicationContext(), 32);
            } else if (RomUtils.isAutoStartRom()) {
                if (RomUtils.isPrimaryAutoStart(getApplicationContext())) {
                    stage = 101;
                } else if (RomUtils.isSecondaryAutoStart(getApplicationContext())) {
                    stage = 102;
                }
                if (stage != 0) {
                    InitialSettingActivity.start(getApplicationContext(), stage);
                }
            } else if (romVersion != null && (romVersion.contains("v2") || romVersion.contains("v3"))) {
                // "v2" is tested first, so a version string containing both "v2" and "v3" gets
                // stage 103.
                if (romVersion.contains("v2")) {
                    InitialSettingActivity.start(getApplicationContext(), 103);
                } else if (romVersion.contains("v3")) {
                    InitialSettingActivity.start(getApplicationContext(), 104);
                }
            } else if (RomUtils.getEmuiVersion() != null) {
                InitialSettingActivity.start(getApplicationContext(), 20);
            } else if (RomUtils.isColorOs()) {
                if (RomUtils.isColorOsNew()) {
                    InitialSettingActivity.start(getApplicationContext(), 22);
                } else {
                    InitialSettingActivity.start(getApplicationContext(), 21);
                }
            } else if (RomUtils.getFlymeVersion().contains("flymeos3")
                    || RomUtils.getFlymeVersion().contains("flymeos4")
                    || RomUtils.getFlymeVersion().contains("flyme5")) {
                InitialSettingActivity.start(getApplicationContext(), 23);
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The collapse fraction is the offset's size over the total scroll range; for example,
        // range 300 and offset -270 give 0.9, so the images fade in. A range of 0 makes 0/0 NaN,
        // which fails the test and counts as expanded.
        final int scrollRange = appBarLayout.getTotalScrollRange();
        float percentage = Math.abs(verticalOffset) / (float) scrollRange;
        if (percentage >= 0.9f) {
            // The flag makes each fade run only on a change of state, not on every scroll step.
            if (!isToolbarCollapsed) {
                fadeViews(titleImageView, iconImageView, 500, View.VISIBLE);
            }
            isToolbarCollapsed = true;
        } else {
            if (isToolbarCollapsed) {
                fadeViews(titleImageView, iconImageView, 500, View.INVISIBLE);
            }
            isToolbarCollapsed = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen and is then still passed to super below.
            finish();
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed here and never reaches super.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_feedback) {
            // If no app can open the link, startActivity throws and a snackbar shows the error
            // instead.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("http://social.example/app"));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Snackbar.make(titleImageView, getString(R.string.error_starting_activity_unknow), Snackbar.LENGTH_LONG).show();
                ErrorLogger.log(logTag, e);
            }
        } else if (itemId == R.id.action_update) {
            // A manual check ignores the daily interval but marks it, so the automatic check waits
            // another day; both results are shown on the main thread through the handler.
            Thread job = new Thread() {
                @Override
                public void run() {
                    UpdateHelper.prepare();
                    final UpdateInfo updateInfo = UpdateHelper
                            .checkUpdate(getApplicationContext());
                    IntervalUtils.markIntervalRun("check_version_update");
                    if (updateInfo != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                UpdateHelper.prepare();
                                UpdateHelper.showUpdateDialog(
                                        ClientMainActivity.this,
                                        updateInfo
                                );
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Snackbar.make(toolbar,
                                        getString(R.string.version_newest),
                                        Snackbar.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            };
            // The job starts only with a network; the analytics event below is recorded either
            // way.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                Snackbar.make(toolbar, getString(R.string.checking_update),
                        Snackbar.LENGTH_LONG).show();
                job.start();
            } else {
                Snackbar.make(toolbar, getString(R.string.error_network_not_available),
                        Snackbar.LENGTH_LONG).show();
            }
            Analytics.onEvent(getApplicationContext(), "setting_system_more_update");
        } else if (itemId == R.id.action_about_us) {
            Intent intent = new Intent(getApplicationContext(), AboutUsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.action_uninstall) {
            UninstallActivity.start(getApplicationContext());
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private String postRequest(String requestUrl) throws IOException {
        HttpURLConnection connection = null;
        StringBuffer stringBuffer = new StringBuffer();
        // The connection allows up to 15 s to connect and 10 s per read.
        try {
            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.connect();
            // The body carries the registration fields gathered by onCreate together with the
            // download helper's country and language codes.
            JSONObject json = new JSONObject();
            json.put("uuid", uuid);
            json.put("regid", regId);
            json.put("packagename", appPackageName);
            json.put("versioncode", versionCode);
            json.put("versionname", versionName);
            json.put("countrycode", DownloadUtils.getInstance().getCountryCode());
            json.put("nativelang", DownloadUtils.getInstance().getNativeLanguage());
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            // The whole JSON text is sent as the value of a single form field named "content".
            String content = "content=" + json.toString();
            osw.write(content);
            osw.flush();
            osw.close();
            // Only a 200 reply is read; its "code" value becomes registrationCode. Any other
            // status, or a reply without "code", leaves the previous value in place.
            if (connection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), "UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                reader.close();
                json = new JSONObject(stringBuffer.toString());
                registrationCode = json.getInt("code");
            }

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(logTag, e);
        } catch (Throwable e) {
            // 其他错误同样忽略，返回已读取的内容
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Returns the reply text, or an empty string when nothing was read.
        return stringBuffer.toString();
    }

    /**
     * Posts the registration on a background thread and then, on the main thread, stores the
     * resulting code.
     */
    private final class RegIdUploadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String out = null;
            try {
                // Only the first URL is used.
                out = postRequest(urls[0]);
            } catch (IOException e) {
                e.printStackTrace();
                ErrorLogger.log(logTag, e);
            }
            return out;
        }

        @Override
        protected void onPostExecute(String jsonData) {
            super.onPostExecute(jsonData);
            // The field is saved whether or not the request succeeded, so a failed first upload
            // stores -1 and the next launch uploads again, while a reply with code 0 stops further
            // uploads until the id is renewed.
            saveRegistrationCode(appContext, registrationCode);
        }

        private void saveRegistrationCode(Context context, int code) {
            final SharedPreferences prefs = getClassPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("regcode", code);
            editor.commit();
        }
    }
}
