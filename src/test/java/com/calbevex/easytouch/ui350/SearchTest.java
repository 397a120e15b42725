/*
 * Drives SearchWebViewActivity against a StandInServer serving files from a temporary directory:
 * two hot-word lists of 24 entries each and a search config. Tests build the activity with
 * setup(), then poll with waitFor, which idles the main looper between sleeps so results posted by
 * background fetches get applied. search() opens the history popup, types, confirms and returns
 * the URL of the ACTION_VIEW intent. history() reads the comma-terminated string kept under
 * "history" in the "network_url" preferences. The settings fetch depends on the stored "expire"
 * and "last_time" values and on network state.
 */
package com.calbevex.easytouch.ui350;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.ui.CustomAutoCompleteView;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.StandInServer;

/** The search screen: hot words from the server, the history popup, the URL a search opens, the settings' expiry. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The built-in search prefix, used by any activity that has not applied a fetched config. Each
     * query is appended form-encoded after "q=".
     */
    private static final String DEFAULT_SEARCH = "https://yz.m.sm.cn/s?by=hot&from=YOUR_PARTNER_ID&q=";
    private StandInServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        root = Files.createTempDirectory("search").toFile();
        write("rest", hotWords("word"));   // the built-in hot-word URL, http://api.m.sm.cn/rest?...
        write("hot2", hotWords("fresh"));  // the hot-word URL the search config names
        // With this config, a search for "gamma" is expected to become searchUrl + "&" + searchKey
        // + "=" + word, that is ".../s?by=cfg&kw=gamma". Its expire of 7200 replaces the stored
        // 3600.
        write("search/config", new JSONObject().put("searchUrl", "http://service.example:8899/s?by=cfg").put("searchKey", "kw")
                .put("hotUrl", "http://service.example:8899/hot2").put("baseUrl", "http://service.example:8899/")
                .put("expire", 7200).toString());
        server = new StandInServer(root);
        server.start();
        server.useAsProxy();
        PreferenceHelper.putLong("expire", 3600);   // no fetch of the settings unless a test says so
    }

    @After
    public void stopServer() {
        server.stop();
        StandInServer.clearProxy();
    }

    @Test
    public void hotWordsHistoryAndSearches() throws Exception {
        // setup() runs onCreate, which starts the hot-word load from the built-in URL served by
        // the "rest" file.
        SearchWebViewActivity a = Robolectric.buildActivity(SearchWebViewActivity.class).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.gridView);
        // The grid shows 8 of the 24 served words.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
        List<String> first = titles(grid);
        assertTrue(((EditText) a.findViewById(R.id.searchtext)).getHint().toString().startsWith("word"));

        a.findViewById(R.id.refresh).performClick();   // the request goes out once the rotation ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second GET /rest, plus titles that differ from the first eight, shows that the refresh
        // loaded and displayed a new set.
        waitFor(() -> count("GET /rest") == 2 && !titles(grid).equals(first));
        assertEquals(8, grid.getAdapter().getCount());

        assertEquals(DEFAULT_SEARCH + "alpha", search(a, "alpha"));
        assertEquals(DEFAULT_SEARCH + "beta", search(a, "beta"));
        // The popup lists history newest first, so "beta", searched last, comes before "alpha".
        ListView list = openPopup(a).getListView();
        assertEquals("[beta, alpha]", historyRows(list).toString());
        list.getAdapter().getView(1, null, list).findViewById(R.id.itemend).performClick();   // delete "alpha"
        assertEquals("[beta]", historyRows(list).toString());
        // The deletion is written through to preferences, and the stored string keeps its trailing
        // comma.
        assertEquals("beta,", history(a));

        // Clicking a hot-word cell opens the built-in prefix plus the cell's title, such as
        // "word2", not the "url" field served with it.
        View cell = grid.getAdapter().getView(2, null, grid);
        cell.performClick();
        assertEquals(DEFAULT_SEARCH + ((TextView) cell.findViewById(R.id.hotword_title)).getText(),
                shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void historyOrderAndTheUrlBuilt() throws Exception {
        SearchWebViewActivity a = Robolectric.buildActivity(SearchWebViewActivity.class).setup().get();
        // Six entries are stored, but the popup is expected to show only the first five.
        a.getSharedPreferences("network_url", 0).edit().putString("history", "f,e,d,c,b,a,").commit();
        CustomAutoCompleteView popup = openPopup(a);
        assertEquals("[f, e, d, c, b]", historyRows(popup.getListView()).toString());   // five, newest first
        popup.findViewById(R.id.custom_auto_complete_confirm_btn).performClick();      // empty: nothing kept or opened
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("f,e,d,c,b,a,", history(a));

        search(a, "c");   // already there: neither repeated nor moved
        assertEquals("f,e,d,c,b,a,", history(a));
        // Form encoding: the space becomes "+", "&" becomes "%26" and "é" becomes its UTF-8 bytes
        // "%C3%A9".
        assertEquals(DEFAULT_SEARCH + "a+b%26c%C3%A9", search(a, "a b&cé"));
        // A new word is prepended, and the older entries keep their order.
        assertEquals("a b&cé,f,e,d,c,b,a,", history(a));
    }

    @Test
    public void settingsAreFetchedAgainOnceExpiredAndNotOffline() throws Exception {
        // Seconds, matching the units stored under "last_time" and "expire".
        long now = System.currentTimeMillis() / 1000L;
        PreferenceHelper.putLong("expire", 3600);
        PreferenceHelper.putLong("last_time", now - 4000);   // last opened 4000 s ago
        SearchWebViewActivity a = Robolectric.buildActivity(SearchWebViewActivity.class).setup().get();
        // 4000 s exceeds the stored 3600 s expiry, so onCreate fetches the config. The wait ends
        // once searchUrl holds the served value.
        waitFor(() -> "http://service.example:8899/s?by=cfg".equals(a.searchUrl));
        assertEquals(7200, PreferenceHelper.getLong("expire", 0));
        GridView grid = (GridView) a.findViewById(R.id.gridView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 8);
        assertEquals("http://service.example:8899/s?by=cfg&kw=gamma", search(a, "gamma"));
        // Only requests made after this point are searched, so the refresh is the one that must
        // hit /hot2.
        int asked = server.requests().size();   // the first load may have gone out before the settings came
        a.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The refresh uses the config's hotUrl, whose words start with "fresh", instead of the
        // built-in hot-word URL.
        waitFor(() -> server.requests().subList(asked, server.requests().size()).contains("GET /hot2")
                && titles(grid).get(0).startsWith("fresh"));

        SearchWebViewActivity again = Robolectric.buildActivity(SearchWebViewActivity.class).setup().get();
        GridView shown = (GridView) again.findViewById(R.id.gridView);   // opened again within expire: no fetch
        waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 8);
        // Across both opens there is exactly one config GET.
        assertEquals(1, count("GET /search/config"));

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is what the activity sees as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        // 9000 s exceeds even the fetched 7200 s expiry, so being offline is the only thing that
        // can stop a fetch here.
        PreferenceHelper.putLong("last_time", now - 9000);
        int before = server.requests().size();
        SearchWebViewActivity offline = Robolectric.buildActivity(SearchWebViewActivity.class).setup().get();
        GridView saved = (GridView) offline.findViewById(R.id.gridView);
        assertEquals(titles(shown), titles(saved));   // the list last loaded, and its hint, kept
        assertEquals(((EditText) again.findViewById(R.id.searchtext)).getHint().toString(),
                ((EditText) offline.findViewById(R.id.searchtext)).getHint().toString());
        offline.findViewById(R.id.refresh).performClick();
        // Offline, refresh starts no rotation animation.
        assertNull(offline.findViewById(R.id.refresh).getAnimation());
        // This new activity fetched nothing, so it searches with the built-in prefix even though a
        // config was fetched earlier in the test.
        assertEquals(DEFAULT_SEARCH + "delta", search(offline, "delta"));
        // Gives any stray background request time to reach the server before the count is
        // compared.
        Thread.sleep(300);
        assertEquals(before, server.requests().size());

        // opened offline with no list saved, then refreshed once the network is back
        app.getSharedPreferences("wordlist", 0).edit().clear().commit();
        // With the "wordlist" preferences cleared and no network, there is nothing to show, so the
        // grid has no adapter at all.
        SearchWebViewActivity empty = Robolectric.buildActivity(SearchWebViewActivity.class).setup().get();
        GridView none = (GridView) empty.findViewById(R.id.gridView);
        assertNull(none.getAdapter());
        shadowOf(network).setActiveNetworkInfo(online);
        // Once the network is back, one refresh on the same activity is enough to fill the grid
        // with 8 words.
        empty.findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> none.getAdapter() != null && none.getAdapter().getCount() == 8);
    }

    private CustomAutoCompleteView openPopup(SearchWebViewActivity a) {
        View field = a.findViewById(R.id.searchtext);
        shadowOf(a).setCurrentFocus(field);   // Robolectric's getCurrentFocus answers only what is set here
        field.performClick();
        // The popup is found as the newest PopupWindow across the whole application, not through
        // the activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.CustomAutoCompleteView);
    }

    /** Types word in the popup and confirms; answers the URL of the browser intent it opens. */
    private String search(SearchWebViewActivity a, String word) throws Exception {
        CustomAutoCompleteView popup = openPopup(a);
        ((EditText) popup.findViewById(R.id.custom_auto_complete_tv)).setText(word);
        popup.findViewById(R.id.custom_auto_complete_confirm_btn).performClick();
        Intent[] opened = new Intent[1];
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes the
        // intent it returns, so it is read only once.
        waitFor(() -> (opened[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // Confirming a search is expected to dismiss the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        return opened[0].getDataString();
    }

    private static List<String> historyRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemtext)).getText().toString());
        }
        return rows;
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Grid items are HotWord objects, and the comparison uses their titles.
            titles.add(((SearchWebViewActivity.HotWord) grid.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static String history(SearchWebViewActivity a) {
        return a.getSharedPreferences("network_url", 0).getString("history", "");
    }

    private long count(String request) {
        // A prefix match, so anything after the path, such as a query string, does not affect the
        // count.
        return server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms sleep plus looper idling, about 10 s, before the test fails.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // idle() runs tasks already due on the main thread without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static String hotWords(String prefix) throws Exception {
        JSONArray words = new JSONArray();
        // Titles run from prefix0 to prefix23, so the two lists can be told apart by prefix.
        for (int i = 0; i < 24; i++) {
            words.put(new JSONObject().put("title", prefix + i).put("url", "s?q=" + prefix + i));
        }
        return words.toString();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
