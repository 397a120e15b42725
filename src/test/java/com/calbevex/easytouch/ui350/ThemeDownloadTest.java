/*
 * Runs the theme flow end to end. ThemeServer writes a theme list and one zip per theme under a
 * temporary root served by StandInServer. The shop lists the theme, the preview starts a download,
 * and the test builds DownloadService itself from the recorded service intent. It then checks that
 * the theme's files are installed and that the running EasyTouchService panel wears them,
 * including after a restart. ThemeServer.waitFor moves the main looper clock forward in 100 ms
 * steps, so callbacks posted by background threads and delayed UI updates run. External storage is
 * mounted and given StatFs stats before any download.
 */
package com.calbevex.easytouch.ui350;

import static com.calbevex.easytouch.ui350.ThemeDownloadTest.ThemeServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.calbevex.common.download.DownloadService;
import com.calbevex.easytouch.EasyTouchService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.StandInServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ThemeServer server;

    @Before
    public void setUp() throws Exception {
        server = new ThemeServer(folder.newFolder());
        // "ocean:1:1" gives id "ocean", status 1 and version 1, listed under the name "Ocean".
        server.offer("ocean:1:1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers total, free and available block counts of 100000 for the storage directory, so
        // space checks against it find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shopPreviewDownloadInstallApplyAndKeepAfterRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The panel service is created but not started. It stays running until destroy() below.
        ServiceController<EasyTouchService> panel = Robolectric.buildService(EasyTouchService.class).create();

        // The shop lists the server's theme with its status; a tap opens the preview.
        ThemeShopActivity shop = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
        ListView list = (ListView) shop.findViewById(R.id.lv_theme_shop);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ocean", text(row, R.id.tv_shop_theme_name));
        // Status 1 is shown as "Free" in the shop, and the same word appears on the preview's
        // button.
        assertEquals("Free", text(row, R.id.tv_shop_theme_status));
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(shop).getNextStartedActivity();
        ThemePreviewActivity preview = Robolectric.buildActivity(ThemePreviewActivity.class, open).setup().get();
        TextView button = (TextView) preview.findViewById(R.id.tv_download);
        assertEquals("Free", button.getText().toString());

        // Download: the bar shows, progress goes up to 100, the zip is installed and the button offers to apply.
        button.performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.pb_theme).getVisibility());
        // Started services are only recorded here, not run. The test takes the intent and runs it
        // with startCommand (flags 0, start id 1).
        Intent download = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> "Apply".equals(button.getText().toString()));
        List<Integer> progress = new ArrayList<Integer>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.allerex.quicktouch.abroad.ACTION_THEME_DOWNLOAD_PROGRESS".equals(sent.getAction())) {
                progress.add(sent.getIntExtra("progress", -1));
            }
        }
        // Because random bytes barely compress, the 96 KB filler keeps the zip large enough for
        // several progress broadcasts. The last one must be 100.
        assertTrue(progress.toString(), progress.size() > 3 && progress.get(progress.size() - 1) == 100);
        String dir = DownloadUtils.getThemeDir();
        assertTrue(new File(dir, "ocean/theme_btn_pressed.png").isFile());
        // The ".tmp" file at the download path for id "ocean", version 1, is gone once the
        // download is installed.
        assertFalse(new File(DownloadService.getFilePath(dir, "ocean", 1) + ".tmp").exists());

        // Apply: the button says "In use" and the running panel wears the theme's pictures.
        button.performClick();
        waitFor(() -> "In use".equals(button.getText().toString()));
        // A theme in use cannot be applied again, so the button is disabled.
        assertFalse(button.isEnabled());
        waitFor(() -> themed(panel.get()));

        // Restart: the panel comes back in the theme, and the shop shows it in use.
        panel.destroy();
        // A newly created service must show the theme without waiting, so the choice is read from
        // stored state.
        assertTrue(themed(Robolectric.buildService(EasyTouchService.class).create().get()));
        ThemeShopActivity again = Robolectric.buildActivity(ThemeShopActivity.class).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.lv_theme_shop);
        assertEquals("In use", text(list2.getAdapter().getView(0, null, list2), R.id.tv_shop_theme_status));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The float button and the panel show the theme's 1x1 pictures. */
    private static boolean themed(EasyTouchService service) throws Exception {
        // Private fields are read by reflection. getFloatButton is also called by reflection
        // because the field's type is not referenced here.
        Object floatButton = field(service, "floatButton");
        ImageView button = (ImageView) floatButton.getClass().getMethod("getFloatButton").invoke(floatButton);
        View panel = (View) field(service, "rootView");
        // Both the float button's drawable and the panel's background must be bitmaps one pixel
        // wide, which the shop's zip provides.
        return button.getDrawable() instanceof BitmapDrawable && panel.getBackground() instanceof BitmapDrawable
                && ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth() == 1
                && ((BitmapDrawable) panel.getBackground()).getBitmap().getWidth() == 1;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the fields must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The stand-in server with a theme list and theme zips, for the theme tests. */
    static class ThemeServer {
        /**
         * ZIP_URL plus id plus ".zip" names the same file that zip() writes under theme/zip/ in
         * the root.
         */
        static final String ZIP_URL = "http://service.example:8899/theme/zip/";
        /**
         * The bytes written into every ".png" entry of each theme zip.
         */
        static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

        final File root;
        final StandInServer server;

        ThemeServer(File root) throws Exception {
            this.root = root;
            server = new StandInServer(root);
            server.start();
            // From here on, the app's requests go to this server.
            server.useAsProxy();
        }

        void stop() {
            server.stop();
            StandInServer.clearProxy();
        }

        /** Offers themes given as "id:status:version", each with a zip holding the theme's files. */
        void offer(String... themes) throws Exception {
            StringBuilder list = new StringBuilder("{\"themes\":[");
            for (String t : themes) {
                String[] p = t.split(":");
                // Upper-cases only the first letter: "ocean" becomes "Ocean".
                String name = Character.toUpperCase(p[0].charAt(0)) + p[0].substring(1);
                // The opening text {"themes":[ is 11 characters, so no comma goes before the first
                // theme. Each later theme finds the length above 12 and gets one. Status and
                // version are written unquoted, as JSON numbers.
                list.append(list.length() > 12 ? "," : "").append("{\"id\":\"").append(p[0]).append("\",\"name\":\"")
                        .append(name).append("\",\"status\":").append(p[1]).append(",\"version\":").append(p[2])
                        .append(",\"downloadUrl\":\"").append(ZIP_URL).append(p[0]).append(".zip\",\"authorName\":\"Ann\"}");
                zip(p[0]);
            }
            // Closes the array and the object, then writes the list under "theme/list".
            write("theme/list", list.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        }

        void zip(String id) throws Exception {
            File file = new File(root, "theme/zip/" + id + ".zip");
            file.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
                // The two ".png" entries get PNG, "strings.xml" gets a one-string resources file,
                // and "filler.bin" gets random bytes.
                for (String name : new String[] {"theme_btn_pressed.png", "panel_bg.png", "strings.xml", "filler.bin"}) {
                    out.putNextEntry(new ZipEntry(name));
                    if (name.endsWith(".png")) {
                        out.write(PNG);
                    } else if (name.endsWith(".xml")) {
                        out.write("<resources><string name=\"name\">x</string></resources>".getBytes(StandardCharsets.UTF_8));
                    } else {
                        byte[] noise = new byte[96 * 1024];
                        // A fixed seed makes the filler, and so the zip, the same on every run.
                        new Random(1).nextBytes(noise);
                        out.write(noise);
                    }
                }
            }
        }

        void write(String path, byte[] data) throws Exception {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }

        /** Runs the main looper (and its clock) until condition holds (background threads post to it), at most 20 s. */
        static void waitFor(Callable<Boolean> condition) throws Exception {
            // The deadline is measured in real time, while each loop also advances the looper's
            // clock.
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                // idleFor moves the clock forward 100 ms and runs every task due by then,
                // including delayed posts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                // The deadline is checked after the condition, so a condition that holds on the
                // last round still passes.
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
            }
        }
    }
}
