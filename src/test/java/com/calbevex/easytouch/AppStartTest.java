/*
 * Starts the app the way a launcher would and checks what appears. The splash activity hands over
 * to the main screen with its setting rows, and the Application class starts the float-button
 * service only under the right settings. Each test runs with StandInServer started in a temporary
 * directory and set as the proxy, and with overlay drawing allowed; the server and the proxy are
 * undone after the test. Native graphics mode lets save() render real pixels into PNG files.
 */
package com.calbevex.easytouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.settings.QuickSettings;
import com.calbevex.easytouch.ui350.ClientMainActivity;
import com.calbevex.easytouch.ui350.MainSplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import backend.StandInServer;

/**
 * Starts the app as the launcher does (also the README's start command): the manifest's launcher activity, with the
 * Application and the backend stand-in running. Leaves pictures of the main screen and of the float button's window in
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(Files.createTempDirectory("server").toFile());
        server.start();
        server.useAsProxy();
        // Overlay permission is granted up front; the second test turns it off to check that no
        // service is started then.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.clearProxy();
    }

    @Test
    public void launcherOpensTheMainScreenWithItsRows() throws Exception {
        // Application here is this package's own class, since android.app.Application is not
        // imported. The second test calls its onCreate directly.
        Application app = (Application) RuntimeEnvironment.getApplication();
        // With the guide marked as shown, the splash is expected to hand over to
        // ClientMainActivity.
        QuickSettings.markGuideShown(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainSplashActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainSplashActivity.class, launch).setup();
        // Five seconds of main-looper time lets any delayed start from the splash run before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ClientMainActivity.class.getName(), next.getComponent().getClassName());
        System.out.println("opened " + launch.getComponent().getShortClassName() + " -> " + next.getComponent().getShortClassName());

        // The main screen is built from the intent the splash sent, so whatever that intent
        // carries reaches it.
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int[] rows = {R.id.rl_assistant_touch_enable, R.id.rl_activity_notification_setting_title, R.id.rl_custom_action_setting,
                R.id.rl_activity_themeshop_title, R.id.rl_help, R.id.rl_settings_rate, R.id.rl_setting_system_advanced,
                R.id.rl_setting_system_diaplay};
        for (int row : rows) {
            assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
        }
        save(main.getWindow().getDecorView(), "main-screen.png");
    }

    @Test
    public void applicationStartsTheServiceWhenTheButtonIsOnAndTheGuideWasShown() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        QuickSettings.setAssistantTouchEnabled(true);
        QuickSettings.markGuideShown(app);
        // onCreate is called again because the runner created the Application before this test
        // wrote the settings it reads.
        app.onCreate();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(EasyTouchService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes no flags and start id 1. The float button is then expected
        // among the window manager's views.
        Robolectric.buildService(EasyTouchService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertTrue(windows.size() > 0);
        System.out.println("opened EasyTouchService: " + windows.size() + " overlay window(s)");
        save(windows.get(0), "float-button.png");

        // EMUI 3 or later, 10 included, starts it only with the overlay permission
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.0");
        // With the build property set and overlays denied, the same onCreate must start no
        // service. clearStartedServices keeps the earlier start from answering the check.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(app).clearStartedServices();
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void save(View view, String name) throws Exception {
        // A view that was never laid out has width 0. In that case 1080 by 1920 serves as an upper
        // bound for measuring, and the measured size is kept at least 1 because
        // Bitmap.createBitmap rejects a zero side.
        int w = view.getWidth() > 0 ? view.getWidth() : 1080;
        int h = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            w = Math.max(1, view.getMeasuredWidth());
            h = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The folder is relative to the working directory. mkdirs returns false once it exists,
        // and its result is not read.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality argument of 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screens/" + name);
    }
}
