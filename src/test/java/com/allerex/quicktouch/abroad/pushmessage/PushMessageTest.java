/*
 * Drives the push path end to end under Robolectric. receive sends GCM's RECEIVE broadcast, checks
 * that it started GcmIntentService, and runs that service's onHandleIntent directly; the posted
 * notifications are then read from the shadow NotificationManager. tap follows a notification's
 * content intent into NotifyControlActivity and answers what that activity started, so each test
 * checks where an open action leads. A StandInServer rooted in a temporary folder is started and
 * used as proxy before each test, serving the large icon and recording posted reports, and is
 * stopped afterwards.
 */
package com.allerex.quicktouch.abroad.pushmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.calbevex.easytouch.ui350.MainSplashActivity;
import com.calbevex.easytouch.ui350.SearchWebViewActivity;
import com.calbevex.easytouch.ui350.ThemePreviewActivity;
import com.calbevex.easytouch.ui350.ThemeShopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

/** A push from GCM: received, posted as a notification, opened where its action says, reported. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private StandInServer server;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void startServer() throws Exception {
        File root = Files.createTempDirectory("push").toFile();
        new File(root, "push").mkdirs();
        // The temporary root gets push/icon.png, a copy of a drawable PNG, which the first test
        // names as its large-icon URL on the server.
        Files.copy(Paths.get("src/main/res/drawable/ic_history_search.png"), new File(root, "push/icon.png").toPath());
        server = new StandInServer(root);
        server.start();
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopServer() {
        // Each test starts its own server in startServer, so this one is stopped and the proxy
        // cleared before the next.
        server.stop();
        StandInServer.clearProxy();
    }

    @Test
    public void pushIsNotifiedOpenedAndReported() throws Exception {
        // The two trailing arguments are one extra pair for receive: the key bar_icon and the
        // icon's URL on the server's push folder.
        receive("m1", "3", "http://example.org/sale", "bar_icon", "http://service.example:8899/push/icon.png");
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);   // once the large icon is in
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sale m1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Two themes free", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getLargeIcon());
        // open_ac 3 with a URL as target opens a VIEW intent on that URL.
        Intent opened = tap(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/sale", opened.getDataString());
        // Reports are posted asynchronously, so the test waits for both; the receive event comes
        // first and the click event second.
        waitFor(() -> server.posted("/push/report").size() == 2);
        List<String> reports = server.posted("/push/report");
        assertTrue(reports.get(0), reports.get(0).contains("msgid=m1&event=receive"));
        assertTrue(reports.get(1), reports.get(1).contains("msgid=m1&event=click"));
    }

    @Test
    public void eachActionOpensItsTarget() throws Exception {
        // open_ac 1 with no target opens MainSplashActivity as a launcher start.
        receive("a1", "1", null);
        Intent opened = tap(latest());
        assertEquals(MainSplashActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));

        // open_ac 2 names the activity class to open.
        receive("a2", "2", SearchWebViewActivity.class.getName());
        assertEquals(SearchWebViewActivity.class.getName(), tap(latest()).getComponent().getClassName());

        // open_ac 4 carries JSON custom data; a market key becomes a market details link for that
        // package id.
        receive("a3", "4", "{\"market\":\"com.example.game\"}");
        assertEquals("market://details?id=com.example.game", tap(latest()).getDataString());

        // A pushtheme key opens ThemeShopActivity, with the theme name and the message id as
        // extras.
        receive("a4", "4", "{\"pushtheme\":\"Ocean\"}");
        opened = tap(latest());
        assertEquals(ThemeShopActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Ocean", opened.getStringExtra("pushtheme_name"));
        assertEquals("a4", opened.getStringExtra("messageid"));

        // JSON with id, name and downloadUrl opens ThemePreviewActivity, with a PushTheme bean
        // holding that id and pushTheme_flag set.
        receive("a5", "4", "{\"id\":\"nine\",\"name\":\"Nine\",\"downloadUrl\":\"http://service.example:8899/theme/zip/nine.zip\"}");
        opened = tap(latest());
        assertEquals(ThemePreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("nine", ((PushTheme) opened.getSerializableExtra("themeBean")).id);
        assertTrue(opened.getBooleanExtra("pushTheme_flag", false));

        receive("a6", "4", "{\"colour\":\"blue\"}");   // custom data that names nothing: no notification
        assertNull(latest());

        // With message_type send_error, the notification's content intent goes straight to
        // ThemeShopActivity rather than through NotifyControlActivity, so it is read here without
        // tap.
        receive("a7", null, null, "message_type", "send_error");
        Notification error = latest();
        assertTrue(error.extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
        assertEquals(ThemeShopActivity.class.getName(), shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());

        receive("a8", null, null);   // no open action, then one outside 1-4: handled, nothing to open
        assertNull(latest());
        receive("a9", "5", "{\"title\":\"Hi\"}");
        assertNull(latest());

        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // NotifyControlActivity starts nothing and tap answers null.
        shadowOf(app).checkActivities(true);   // no app store on the device: the market link closes quietly
        receive("a10", "4", "{\"market\":\"com.example.game\"}");
        assertNull(tap(latest()));
    }

    @Test
    public void repeatedIdIsKeptOnceAndStillNotified() throws Exception {
        receive("same", "4", "{\"market\":\"com.example.game\"}");
        Thread.sleep(5);
        receive("same", "4", "{\"market\":\"com.example.game\"}");
        // Both receipts of the same id post a notification, while the stored last id stays "same";
        // only a different id replaces it.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        assertEquals("same", DownloadUtils.getLastMessageId());
        receive("next", "4", "{\"market\":\"com.example.game\"}");
        assertEquals("next", DownloadUtils.getLastMessageId());
    }

    /** GCM's RECEIVE broadcast; extra pairs may follow the message id, open_ac and ac_target. */
    private void receive(String msgId, String openAc, String target, String... more) {
        // The title is "Sale " plus the id and the content is always "Two themes free", which the
        // first test checks; a null open_ac or ac_target is put as a null extra.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("msgid", msgId).putExtra("title", "Sale " + msgId).putExtra("content", "Two themes free")
                .putExtra("open_ac", openAc).putExtra("ac_target", target);
        // more is read as key, value pairs, e.g. bar_icon followed by its URL.
        for (int i = 0; i < more.length; i += 2) {
            gcm.putExtra(more[i], more[i + 1]);
        }
        app.sendBroadcast(gcm);
        // Idling delivers the broadcast, whose receiver starts GcmIntentService; its intent is
        // then handled on this thread, so the message is fully processed before receive returns.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    /** The notification just posted (null when none); the tray is emptied for the next message. */
    private Notification latest() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // Cancelling everything means the next call sees only what the following receive posted,
        // so a message that posts nothing reads as null.
        notifications.cancelAll();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Opens the notification; answers what NotifyControlActivity started. */
    private static Intent tap(Notification n) {
        // The content intent is a PendingIntent whose saved intent must target
        // NotifyControlActivity, which finishes right after creation once it has started the real
        // target.
        Intent toControl = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotifyControlActivity.class.getName(), toControl.getComponent().getClassName());
        NotifyControlActivity control = Robolectric.buildActivity(NotifyControlActivity.class, toControl).create().get();
        assertTrue(control.isFinishing());
        // Null when the control activity started nothing.
        return shadowOf(control).getNextStartedActivity();
    }

    /**
     * Up to 500 checks 20 ms apart, about 10 seconds, idling the main looper each time so posted
     * callbacks can run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
