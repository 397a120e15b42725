/*
 * Checks that FetchSettingsThread leaves an activity's searchUrl as it was when the settings
 * request fails or its body is a JSON null. setUp makes a temporary server root, starts a
 * StandInServer over it and routes the app's traffic through it as a proxy. tearDown stops the
 * server and clears that proxy. The failing case is a "500" written to a ".status" file beside the
 * config path, and the empty case is a config body of "null".
 */
package com.calbevex.easytouch.ui350;

import static org.junit.Assert.assertEquals;

import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import backend.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The search settings fetch when the app's server (the stand-in, reached through the proxy) fails or
 * answers nothing: the current settings stay. SearchTest covers the served config.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchConfigFetchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private File config;

    @Before
    public void setUp() throws Exception {
        // Only the search directory is created here. The config file itself is written later, in
        // the second case.
        File root = tmp.newFolder("server");
        config = new File(root, "search/config");
        config.getParentFile().mkdirs();
        server = new StandInServer(root);
        server.start();
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
        // clearProxy is static, so it undoes useAsProxy as a separate step after this server
        // instance stops.
        StandInServer.clearProxy();
    }

    private static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void failedOrEmptyAnswersKeepTheCurrentSettings() throws Exception {
        // get() without setup() runs no lifecycle, so the activity starts no requests of its own.
        // That is why request 0 can only be the config GET.
        SearchWebViewActivity activity = Robolectric.buildActivity(SearchWebViewActivity.class).get();
        activity.searchUrl = "kept";

        write(new File(config.getPath() + ".status"), "500");
        // run() rather than start() makes the fetch finish on the test thread before the asserts
        // read its result.
        new FetchSettingsThread(activity).run();
        assertEquals("kept", activity.searchUrl);
        assertEquals("GET /search/config", server.requests().get(0));

        new File(config.getPath() + ".status").delete();
        write(config, "null");
        new FetchSettingsThread(activity).run();
        assertEquals("kept", activity.searchUrl);
        // A null answer stores no expiry, so the -1 default comes back.
        assertEquals(-1L, PreferenceHelper.getLong("expire", -1L));
        // Exactly one request per run: neither case retries.
        assertEquals(2, server.requests().size());
    }
}
