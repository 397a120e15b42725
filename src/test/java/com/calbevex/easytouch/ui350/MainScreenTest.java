/*
 * Robolectric tests for the main screen, its splash entry, update checks and push registration,
 * run against a local HTTP server. setUp starts StandInServer on a fresh temp directory and routes
 * the app's traffic through it as a proxy. Files written under that directory serve as responses,
 * and a sibling .status file, used by offer and the download checks, sets the HTTP status. Overlay
 * permission is granted and the guide marked shown, so each test starts on the plain main screen.
 * The helpers drain the started-activity queue, search views for text, and advance the main
 * looper; waitFor also sleeps in real time for work on other threads.
 */
package com.calbevex.easytouch.ui350;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.messagenotification.dialog.NotificationGuideDialog;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.allerex.quicktouch.abroad.ui.ContactsDialog;
import com.allerex.quicktouch.abroad.ui.UpdateDialog;
import com.allerex.quicktouch.abroad.util.ApkUtils;
import com.allerex.quicktouch.abroad.util.IntervalUtils;
import com.calbevex.easytouch.EasyTouchService;
import com.calbevex.easytouch.UninstallActivity;
import com.rey.material.widget.Switch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

/** The main screen: launch, switch, rows, menu, update check, GCM registration, overlay permission. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Path the registration upload is posted to; server.posted returns the bodies in arrival
     * order.
     */
    private static final String UPLOAD = "/user/gcm/upload";
    private StandInServer server;
    /**
     * Document root the server reads from; tests write response files and .status overrides under
     * it.
     */
    private File root;
    private Application app;

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("server").toFile();
        server = new StandInServer(root);
        server.start();
        // Proxying lets requests to the app's own host names, such as the download URL's, reach
        // this server.
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is on by default; without it the main screen asks for it first, as
        // the overlay test checks after turning it off.
        ShadowSettings.setCanDrawOverlays(true);
        // Marks the guide as shown so the splash opens only the main screen; the first-launch test
        // clears this again.
        QuickSettings.markGuideShown(app);
    }

    @After
    public void tearDown() {
        server.stop();
        // The proxy is cleared after the server stops, so later tests do not route to a stopped
        // server.
        StandInServer.clearProxy();
    }

    @Test
    public void launcherOpensMainScreenWhoseSwitchRowsAndMenuWork() throws Exception {
        // The server offers version 2 while the app reports versioncode 1 in its upload, so the
        // automatic check finds a newer version.
        offer(2);
        Robolectric.buildActivity(MainSplashActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ClientMainActivity.class.getName(), next.getComponent().getClassName());
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class, next).setup().get();
        assertEquals(EasyTouchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the daily update check finds version 2 on the server and shows the dialog
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        // The title is the first entry of offer's titles array. The description joins the
        // descriptions array with no separator: "Faster." and "Fixes." give "Faster.Fixes.".
        assertEquals("Quick Touch 2", ((TextView) dialog.findViewById(R.id.tv_update_title)).getText().toString());
        assertEquals("Faster.Fixes.", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        dialog.dismiss();

        // GCM: the new token is uploaded and the server's code stored
        waitFor(() -> !server.posted(UPLOAD).isEmpty());
        // The upload body is form-encoded as content= followed by JSON; uploaded strips that
        // prefix before parsing.
        JSONObject upload = uploaded(0);
        assertEquals(1, upload.getInt("versioncode"));
        assertEquals(app.getPackageName(), upload.getString("packagename"));
        SharedPreferences prefs = app.getSharedPreferences("ClientMainActivity", Context.MODE_PRIVATE);
        // regcode is absent at first (read as -1 here) and becomes 0 once the server's answer is
        // stored; the stored regid must be the one that was sent.
        waitFor(() -> prefs.getInt("regcode", -1) == 0);
        assertEquals(upload.getString("regid"), prefs.getString("regid", null));

        // the row toggles the switch: off stops the service
        ClientSettingItemView touchRow = (ClientSettingItemView) main.findViewById(R.id.rl_assistant_touch_enable);
        touchRow.performClick();
        // Switch changes take effect after a delay (see the quick-toggle test), so 1500 ms of fake
        // time passes before the stopped service is checked.
        idle(1500);
        assertEquals(EasyTouchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(touchRow.getSwitch().isChecked());
        assertFalse(QuickSettings.isAssistantTouchEnabled());

        // Drains the activities started so far, so each clickRow reads only the intent its own
        // click starts.
        started();
        assertEquals(GestureSettingActivity.class.getName(), clickRow(main, R.id.rl_custom_action_setting).getComponent().getClassName());
        View badge = ((ClientSettingItemView) main.findViewById(R.id.rl_activity_themeshop_title)).getRightIcon();
        // The badge is made visible by hand; opening the theme shop must hide it as INVISIBLE, not
        // GONE.
        badge.setVisibility(View.VISIBLE);
        assertEquals(ThemeShopActivity.class.getName(), clickRow(main, R.id.rl_activity_themeshop_title).getComponent().getClassName());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(WebViewHelpAcitivity.class.getName(), clickRow(main, R.id.rl_help).getComponent().getClassName());
        assertEquals(DisplaySettingActivity.class.getName(), clickRow(main, R.id.rl_setting_system_diaplay).getComponent().getClassName());
        assertEquals(AdvanceSettingActivity.class.getName(), clickRow(main, R.id.rl_setting_system_advanced).getComponent().getClassName());
        // Rate opens the store page for this package and marks the app as rated. A second click
        // starts nothing, so clickRow returns null.
        assertEquals("market://details?id=" + app.getPackageName(), clickRow(main, R.id.rl_settings_rate).getDataString());
        assertTrue(RatingHelper.isRated());
        assertNull(clickRow(main, R.id.rl_settings_rate));
        main.findViewById(R.id.rl_activity_notification_setting_title).performClick();
        // The dialog appears through posted work, so the looper runs for 100 ms first.
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof NotificationGuideDialog);

        // Menu items are clicked through the activity's shadow, and each resulting intent is read
        // with next.
        ShadowActivity menu = shadowOf(main);
        menu.clickMenuItem(R.id.action_feedback);
        assertEquals("http://social.example/app", next().getDataString());
        menu.clickMenuItem(R.id.action_about_us);
        assertEquals(AboutUsActivity.class.getName(), next().getComponent().getClassName());
        menu.clickMenuItem(R.id.action_uninstall);
        Intent uninstall = next();
        assertEquals(UninstallActivity.class.getName(), uninstall.getComponent().getClassName());
        // Building UninstallActivity must itself start the system delete request for this package.
        Robolectric.buildActivity(UninstallActivity.class, uninstall).setup();
        Intent delete = next();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + app.getPackageName(), delete.getDataString());
        // nothing opens the feedback page: a Snackbar says so
        shadowOf(app).checkActivities(true);
        menu.clickMenuItem(R.id.action_feedback);
        idle(100);
        // shows walks the whole decor view tree, so the Snackbar text is found wherever it is
        // attached.
        assertTrue(shows(main, app.getString(R.string.error_starting_activity_unknow)));
    }

    @Test
    public void firstLaunchOpensTheGuideAboveTheMainScreen() {
        // Clearing the show_guide preferences makes the splash treat this launch as the first one.
        app.getSharedPreferences("show_guide", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildActivity(MainSplashActivity.class).setup();
        List<Intent> opened = started(); // the latest first: the guide opened after the main screen
        assertEquals(GuideGestureSettingActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals(1, opened.get(0).getIntExtra("from_where", 0));
        assertEquals(ClientMainActivity.class.getName(), opened.get(1).getComponent().getClassName());
    }

    @Test
    public void quickTogglesApplyOnlyTheLastValueAfterOneSecond() {
        // Starts enabled so the first net change is to off.
        QuickSettings.setAssistantTouchEnabled(true);
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        idle(100);
        // Drops service starts from opening the screen, so later asserts see only what the toggles
        // cause.
        shadowOf(app).clearStartedServices();
        Switch sw = ((ClientSettingItemView) main.findViewById(R.id.rl_assistant_touch_enable)).getSwitch();
        // The switch changes three times, 300 ms apart: off, on, off. Only the last value should
        // apply, one second after it. At 900 ms nothing has stopped and the setting is still on;
        // by 1100 ms the service is stopped and the setting is off.
        sw.setChecked(false);
        idle(300);
        sw.setChecked(true);
        idle(300);
        sw.setChecked(false);
        idle(900);
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(QuickSettings.isAssistantTouchEnabled());
        idle(200);
        assertEquals(EasyTouchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(QuickSettings.isAssistantTouchEnabled());

        // on then off within a second ends where it began: nothing is started or stopped
        sw.setChecked(true);
        idle(300);
        sw.setChecked(false);
        // On at time t, off at t + 300 ms. After 1500 ms the last value equals the starting state
        // (off), so neither a start nor a stop is recorded.
        idle(1500);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());

        // the row turns it on: the service is started with the extra and bound
        main.findViewById(R.id.rl_assistant_touch_enable).performClick();
        idle(1500);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EasyTouchService.class.getName(), start.getComponent().getClassName());
        // The start intent carries isSaveTouchEnable as true, and the screen also binds to the
        // service.
        assertTrue(start.getBooleanExtra("isSaveTouchEnable", false));
        assertTrue(QuickSettings.isAssistantTouchEnabled());
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void updateByHandShowsTheDialogOnlyForANewerVersion() throws Exception {
        // Marking the interval as just run suppresses the automatic check at launch, so no update
        // request appears in the first second.
        IntervalUtils.markIntervalRun("check_version_update");
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        idle(1000);
        assertEquals(0, updateRequests());

        offer(2);
        // A manual update first shows the checking message, then the dialog. The request carries
        // this package and versioncode 1.
        shadowOf(main).clickMenuItem(R.id.action_update);
        idle(100);
        assertTrue(shows(main, app.getString(R.string.checking_update)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        assertTrue(server.requests().contains("GET /app/update/check?packagename=" + app.getPackageName() + "&versioncode=1"));

        // Download fetches the served APK with progress, then starts its install; a download answered 500 fails
        byte[] apk = new byte[20000];
        // A fixed seed gives the same 20000 random bytes on every run, written where the download
        // URL's path is served from.
        new Random(7).nextBytes(apk);
        Files.write(new File(root, "app/qt.apk").toPath(), apk);
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.down_bt).performClick();
        // The dialog closes when the download ends. Its progress bar's max and progress both equal
        // the byte count, 20000, and the text reads 100%.
        waitFor(() -> !dialog.isShowing());
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.down_pb);
        assertEquals(apk.length, bar.getMax());
        assertEquals(apk.length, bar.getProgress());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.down_tv)).getText().toString());
        // ApkUtils maps the download URL to a local path. The saved file must match the served
        // bytes exactly, and the install intent must point at that file.
        String path = ApkUtils.getApkPath(app, "http://service.example:8899/app/qt.apk");
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + path, install.getDataString());
        assertEquals(app.getString(R.string.updatedialog_success), ShadowToast.getTextOfLatestToast());
        // A .status of 500 makes the download fail. The dialog from a new check must then report
        // failure and start no install.
        Files.write(new File(root, "app/qt.apk.status").toPath(), "500".getBytes(StandardCharsets.UTF_8));
        shadowOf(main).clickMenuItem(R.id.action_update);
        // Waits for a new dialog instance, because the first dialog stays the latest until the new
        // check answers.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.down_bt).performClick();
        waitFor(() -> app.getString(R.string.updatedialog_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next());
        // Number of dialogs shown so far; the two newest-version cases below must not add one.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // the same version, and a server error, both read as "newest"
        offer(1);
        shadowOf(main).clickMenuItem(R.id.action_update);
        waitFor(() -> shows(main, app.getString(R.string.version_newest)));
        // A 500 on the check itself must also read as newest.
        Files.write(new File(root, "app/update/check.status").toPath(), "500".getBytes(StandardCharsets.UTF_8));
        int asked = updateRequests();
        // The wait requires the request count to rise, so the newest text is checked after a fresh
        // request rather than taken from the previous check.
        idle(4000);
        shadowOf(main).clickMenuItem(R.id.action_update);
        waitFor(() -> updateRequests() > asked && shows(main, app.getString(R.string.version_newest)));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // no network: said at once, nothing asked
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the message appears at once and the request count stays
        // unchanged.
        int before = updateRequests();
        shadowOf(main).clickMenuItem(R.id.action_update);
        idle(500);
        assertTrue(shows(main, app.getString(R.string.error_network_not_available)));
        assertEquals(before, updateRequests());
    }

    @Test
    public void cachedRegistrationIsReusedWhileTheVersionCodeMatches() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("ClientMainActivity", Context.MODE_PRIVATE);
        // Cached registration: an id, versioncode 1 matching the running app, and a nonzero
        // regcode, so the cached id is uploaded again unchanged.
        prefs.edit().putString("regid", "cached-id").putInt("versioncode", 1).putInt("regcode", 5).commit();
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        waitFor(() -> server.posted(UPLOAD).size() == 1);
        assertEquals("cached-id", uploaded(0).getString("regid"));
        // The server's answer sets regcode to 0.
        waitFor(() -> prefs.getInt("regcode", -1) == 0);

        // once the server took it (code 0), later launches send nothing
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        // Allows 1500 ms for any upload; the count staying at 1 shows that none was sent.
        idle(1500);
        assertEquals(1, server.posted(UPLOAD).size());

        // after an app update the id is registered again, with the running version code
        prefs.edit().putInt("versioncode", 0).commit();
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        waitFor(() -> server.posted(UPLOAD).size() == 2);
        JSONObject upload = uploaded(1);
        assertNotEquals("cached-id", upload.getString("regid"));
        assertEquals(1, upload.getInt("versioncode"));
        // The check compares the captured JSON with prefs inside the wait, because the prefs are
        // written after the upload returns.
        waitFor(() -> upload.optString("regid").equals(prefs.getString("regid", "")) && prefs.getInt("versioncode", 0) == 1);
    }

    @Test
    public void initialSettingRowShowsOnlyOnListedRoms() {
        ClientMainActivity plain = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        // Without the ROM property, the initial-setting row is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.rl_activity_setting_initial).getVisibility());

        // With this system property overridden, the row appears, and clicking it starts
        // InitialSettingActivity with stage 20.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_4.1");
        ClientMainActivity emui = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        assertEquals(View.VISIBLE, emui.findViewById(R.id.rl_activity_setting_initial).getVisibility());
        // Drains earlier starts so clickRow reads only the row's intent.
        started();
        Intent initial = clickRow(emui, R.id.rl_activity_setting_initial);
        assertEquals(InitialSettingActivity.class.getName(), initial.getComponent().getClassName());
        assertEquals(20, initial.getIntExtra("stage", 0));
    }

    @Test
    public void overlayPermissionIsAskedForAndItsAbsenceClosesTheScreen() {
        // Without overlay permission, the screen requests it for a result with code 10001. Within
        // about 400 ms it also starts ETGuildTipActivity with stage 31.
        ShadowSettings.setCanDrawOverlays(false);
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(10001, request.requestCode);
        idle(400);
        assertTrue(started().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(ETGuildTipActivity.class.getName()) && i.getIntExtra("stage", 0) == 31));
        // A cancelled result while permission is still denied finishes the screen.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());

        ClientMainActivity granted = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        request = shadowOf(granted).getNextStartedActivityForResult();
        // Permission is granted before the result arrives, so RESULT_OK keeps the second screen
        // open.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(granted).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(granted.isFinishing());
    }

    @Test
    public void contactsDialogShowsOnceWhileTheServiceRunsAndItsDismissalAddsFavourites() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, EasyTouchService.class);
        // The shadow ActivityManager reports the service as running, the condition this test's
        // dialog depends on.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        idle(1500);
        Dialog contacts = ShadowDialog.getLatestDialog();
        assertTrue(contacts instanceof ContactsDialog);
        // The dialog window spans the full display width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, contacts.getWindow().getAttributes().width);
        contacts.findViewById(R.id.btn_contacts_ok).performClick();
        // OK dismisses the dialog, and within 600 ms a broadcast asks the service to add
        // favourites.
        idle(600);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> EasyTouchService.ACTION_ADD_FAVOR.equals(i.getAction())));

        Robolectric.buildActivity(ClientMainActivity.class).setup();
        idle(1500);
        // A second launch shows no new dialog: the latest is still the first one.
        assertEquals(contacts, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rebootShowsTheAutoStartTipOnceOnMiui() {
        // A boot broadcast received by the app records the reboot flag.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertTrue(QuickSettings.hasRebootReceived(app));
        // With this ROM property set, opening the main screen consumes the flag: afterwards both
        // the reboot flag and the tip flag read false.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        idle(500);
        assertFalse(QuickSettings.hasRebootReceived(app));
        assertFalse(QuickSettings.isAutoStartTipShow(app));
    }

    /**
     * Writes the JSON the update check returns, with the given versioncode and titles and
     * descriptions the dialog shows. It also deletes any .status override so the check answers
     * normally again.
     */
    private void offer(int versionCode) throws Exception {
        File f = new File(root, "app/update/check");
        f.getParentFile().mkdirs();
        new File(root, "app/update/check.status").delete();
        Files.write(f.toPath(), ("{\"versioncode\":" + versionCode + ",\"downloadurl\":\"http://service.example:8899/app/qt.apk\","
                + "\"titles\":[\"Quick Touch " + versionCode + "\",\"Downloading\"],\"descriptions\":[\"Faster.\",\"Fixes.\"]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private int updateRequests() {
        // Counts every recorded request line that contains the check path, whatever its query.
        return (int) server.requests().stream().filter(r -> r.contains("/app/update/check")).count();
    }

    private JSONObject uploaded(int index) throws Exception {
        String body = server.posted(UPLOAD).get(index);
        // Asserts the form field name before parsing the remainder as JSON.
        assertTrue(body.startsWith("content="));
        return new JSONObject(body.substring("content=".length()));
    }

    /**
     * Clicks a view and returns the next started activity, or null when the click started none;
     * callers drain older intents first with started.
     */
    private Intent clickRow(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return next();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Empties the started-activity queue and returns every intent, in the order
     * getNextStartedActivity yields them.
     */
    private List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        for (Intent i = next(); i != null; i = next()) {
            all.add(i);
        }
        return all;
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares with any CharSequence, so styled text matches too; the recursion
        // covers nested groups at any depth.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle(long ms) {
        // Advances the main looper's fake clock by ms, running the delayed posts that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds, each sleeping 20 ms of real time and advancing 20 ms of fake looper
        // time, about five seconds of each, for work that finishes on other threads. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
