package com.calbevex.easytouch.ui350;

import static com.calbevex.easytouch.ui350.ThemeDownloadTest.ThemeServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.allerex.quicktouch.abroad.download.DownloadUtils;
import com.calbevex.common.download.DownloadRegistry;
import com.calbevex.common.download.DownloadService;
import com.calbevex.common.download.DownloadTask;
import com.calbevex.common.download.exception.NetworkUnavailableException;
import com.calbevex.common.download.exception.ServerErrorException;
import com.calbevex.common.download.store.DownloadPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ThemeDownloadTest.ThemeServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadUtils utils = DownloadUtils.getInstance();

    @Before
    public void setUp() throws Exception {
        server = new ThemeDownloadTest.ThemeServer(folder.newFolder());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void statusFollowsServerInstallUseUpdatePauseAndDownload() throws Exception {
        server.offer("free:1:1", "bought:2:1");
        List<PushTheme> themes = utils.loadThemes(app);
        PushTheme free = themes.get(0);
        PushTheme bought = themes.get(1);
        assertEquals(1, free.status);
        assertEquals(2, bought.status);
        utils.enqueue(app, bought.downloadUrl, true);
        assertEquals(3, utils.getStatus(app, bought));
        utils.setCurrentTheme("bought");
        assertEquals(5, utils.getStatus(app, bought));
        bought.version = 2;
        assertEquals(4, utils.getStatus(app, bought));

        String key = DownloadService.getTaskKey("free", 1);
        DownloadRegistry.tasks.put(key, new DownloadTask(key, free.downloadUrl, ""));
        assertEquals(6, utils.getStatus(app, free));
        DownloadRegistry.tasks.remove(key);
        partial("free", 40, 100);
        assertEquals(7, utils.getStatus(app, free));
        // The preview reads a kept partial download as paused: bar at 40 % and the continue button.
        ThemePreviewActivity preview = open(free);
        assertEquals(View.GONE, preview.findViewById(R.id.tv_download).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.iv_download_continue).getVisibility());
        assertEquals(40, ((ProgressBar) preview.findViewById(R.id.pb_theme)).getProgress());
        // A theme that names no author at all (null fields) previews with the author rows hidden.
        free.author = free.authorName = free.authorHome = null;
        assertEquals(View.GONE, open(free).findViewById(R.id.tv_authorhome).getVisibility());
    }

    @Test
    public void failedDownloadsSayWhy() throws Exception {
        server.offer("ocean:2:1");
        server.write("theme/zip/ocean.zip.status", "500".getBytes());
        ThemePreviewActivity preview = open(utils.loadThemes(app).get(0));
        TextView button = (TextView) preview.findViewById(R.id.tv_download);
        button.performClick();
        Intent download = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> snackbar(preview).contains("The server failed to send Ocean"));
        waitFor(() -> "Download".equals(button.getText().toString()));

        // Without a network the preview does not start the download; one started anyway fails with the same words.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        button.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        waitFor(() -> snackbar(preview).contains("No network connection"));
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 2);
        waitFor(() -> failures().size() == 2);
        assertEquals(Arrays.asList(ServerErrorException.class, NetworkUnavailableException.class), failures());
    }

    @Test
    public void syncQueueFetchesDefaultsResumesInterruptedDownloadsAndBadgesNewThemes() throws Exception {
        server.offer("classic:2:1", "ocean:2:1");
        // First start: the default theme is queued, downloaded and installed; the download cache is set up.
        // The theme row's badge tells of themes not seen yet, until the shop is opened.
        ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).setup().get();
        waitFor(() -> utils.isCacheInitialized(app));
        View shopRow = main.findViewById(R.id.rl_activity_themeshop_title);
        waitFor(() -> ((ClientSettingItemView) shopRow).getRightIcon().getVisibility() == View.VISIBLE);
        shopRow.performClick();
        assertFalse(DownloadUtils.hasPendingDownloads(app));
        List<PushTheme> themes = utils.getCachedThemes(app);
        assertEquals(3, themes.get(0).status);
        assertTrue(utils.loadPending(app, false).isEmpty());

        // An interrupted download is queued at the next start and resumed at the one after.
        PushTheme ocean = themes.get(1);
        long size = new File(server.root, "theme/zip/ocean.zip").length();
        partial("ocean", 1000, size);
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        waitFor(() -> utils.loadPending(app, false).equals(Arrays.asList(ocean.downloadUrl)));
        Robolectric.buildActivity(ClientMainActivity.class).setup();
        waitFor(() -> utils.getStatus(app, ocean) == 3 && utils.loadPending(app, false).isEmpty());
        assertTrue(server.server.requests().contains("GET /theme/zip/ocean.zip"));
    }

    private ThemePreviewActivity open(PushTheme theme) {
        Intent intent = new Intent(app, ThemePreviewActivity.class).putExtra("themeBean", theme);
        return Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup().get();
    }

    /** A partial download of the theme's zip: the first bytes of the server's zip, and the total size. */
    private void partial(String id, int bytes, long total) throws Exception {
        File zip = new File(server.root, "theme/zip/" + id + ".zip");
        File tmp = new File(DownloadService.getFilePath(DownloadUtils.getThemeDir(), id, 1) + ".tmp");
        Files.write(tmp.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), bytes));
        DownloadPrefs.getInstance(app).put(DownloadService.getTaskKey(id, 1), total);
    }

    /** The exception classes of the download failures sent so far. */
    private List<Object> failures() {
        List<Object> exceptions = new ArrayList<Object>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.calbevex.intent.ACTION_THEME_DOWNLOAD_FAIL".equals(sent.getAction())) {
                exceptions.add(sent.getSerializableExtra("exception"));
            }
        }
        return exceptions;
    }

    private static String snackbar(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
