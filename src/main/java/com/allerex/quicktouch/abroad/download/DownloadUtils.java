package com.allerex.quicktouch.abroad.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.allerex.quicktouch.abroad.bean.PushTheme;
import com.calbevex.common.download.DownloadRegistry;
import com.calbevex.common.download.DownloadService;
import com.calbevex.common.download.DownloadTask;
import com.calbevex.common.download.store.DownloadPrefs;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;
import com.device.id.util.UuidProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Themes and the server: the theme list, downloads and installs (a theme is a zip unpacked into
 * getThemeDir()/&lt;id&gt;/), the theme in use, the theme sync that ClientMainActivity runs at start, the
 * theme-shop badge, and the push-message reports.
 *
 * The theme sync keeps a queue of theme zip URLs to fetch in the background (the default themes on the first
 * start, downloads that were interrupted) and the URLs of the themes installed ("saved"). refreshDownloads
 * fetches the theme list and then downloads and installs what is queued. The download cache (zips and partial
 * downloads in the theme folder, their sizes) is initialized once: until a marker file says so,
 * ClientMainActivity drops it (clearCache) together with the queue and saved records, then queues again what is
 * pending.
 */
public class DownloadUtils {

    private static final String TAG = "DownloadUtils";

    public static final String THEME_LIST_URL = "http://service.example:8899/theme/list";
    public static final String THEME_SYNC_URL = "http://service.example:8899/theme/sync";
    public static final String PUSH_REPORT_URL = "http://service.example:8899/push/report";
    public static final String CLICK_REPORT_URL = "http://service.example:8899/push/click";
    /** The themes every user gets on the first start (comma-separated zip URLs). */
    public static final String DEFAULT_ITEMS = "http://service.example:8899/theme/zip/classic.zip";

    public static final String ACTION_UNZIP_START = "com.calbevex.intent.ACTION_THEME_UPZIP_START";
    public static final int MSG_THEME_APPLIED = 10005;
    private static final long UNZIP_DELAY_MS = 300;

    private static final String KEY_CURRENT_THEME = "theme_current";
    private static final String KEY_VERSION = "theme_version_";
    private static final String KEY_QUEUE = "theme_queue";
    private static final String KEY_SAVED = "theme_saved";
    private static final String KEY_SEEN = "theme_seen";
    private static final String KEY_LIST = "theme_list";
    private static final String KEY_SYNC_DONE = "theme_sync_done";
    private static final String KEY_NOTIFY_FLAG = "push_notify_flag";
    private static final String KEY_LAST_MESSAGE = "push_last_msgid";
    private static final String CACHE_MARKER = ".initialized";

    private static DownloadUtils instance;

    public static synchronized DownloadUtils getInstance() {
        if (instance == null) {
            instance = new DownloadUtils();
        }
        return instance;
    }

    /** Makes sure the shared instance exists before the push reports use it. */
    public static void init() {
        getInstance();
    }

    // ---- where themes live ----

    /** The folder themes are downloaded and unpacked into, ending in "/"; created when missing. */
    public static String getThemeDir() {
        File dir = new File(PreferenceHelper.filesPath, "themes");
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /** Where the themes of this app are installed (the theme folder). */
    public static String getThemeLocation(Context context) {
        return getThemeDir();
    }

    /** The key analytics maps put a theme id under. */
    public static String getAnalyticsKey(Context context) {
        return "theme_id";
    }

    public boolean containsImage(String dir, String id, String file) {
        File f = new File(new File(dir, id), file);
        return f.isFile() && f.length() > 0;
    }

    public boolean containsFile(String dir, String id, String file) {
        return new File(new File(dir, id), file).isFile();
    }

    private boolean hasThemeFiles(String dir, String id) {
        return (containsImage(dir, id, "theme_btn_pressed.png") || containsImage(dir, id, "theme_btn_pressed.jj"))
                && containsFile(dir, id, "strings.xml");
    }

    /** The theme is unpacked, at this version or a later one. */
    public boolean isInstalled(Context context, PushTheme theme) {
        return hasThemeFiles(getThemeDir(), theme.id) && PreferenceHelper.getInt(KEY_VERSION + theme.id, 0) >= theme.version;
    }

    /**
     * Unpacks the downloaded zip of theme into getThemeDir()/id/ (replacing an older version), on the calling
     * (worker) thread, after broadcasting ACTION_THEME_UPZIP_START. The preview shows its "installing" dialog on
     * that broadcast and dismisses it when this returns, so the unpacking starts a moment after the broadcast, once
     * the dialog is up: a dismissal that came first would leave the dialog showing. Returns whether it worked.
     */
    public boolean install(Context context, PushTheme theme) {
        context.sendBroadcast(new Intent(ACTION_UNZIP_START).putExtra("theme", theme));
        try {
            Thread.sleep(UNZIP_DELAY_MS);
        } catch (InterruptedException e) {
            ErrorLogger.log(TAG, e);
        }
        String themeDir = getThemeDir();
        File zip = new File(DownloadService.getFilePath(themeDir, theme.id, theme.version));
        File dir = new File(themeDir, theme.id);
        try {
            deleteTree(dir);
            unzip(zip, dir);
            zip.delete();
            PreferenceHelper.putInt(KEY_VERSION + theme.id, theme.version);
            if (!TextUtils.isEmpty(theme.downloadUrl)) {
                addTo(KEY_SAVED, theme.downloadUrl);
                removeFrom(KEY_QUEUE, theme.downloadUrl);
            }
            return true;
        } catch (IOException e) {
            ErrorLogger.log(TAG, e);
            deleteTree(dir);
            return false;
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            String root = dir.getCanonicalPath() + File.separator;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    // ---- the theme in use ----

    /** Frees the preview's images before the panel loads the new theme's. */
    public void prepareThemeChange() {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.clearMemoryCache();
        }
    }

    /**
     * Makes the installed theme themeId (in location) the current one and sends handler message 10005 with its
     * name; nothing happens when its files are missing. type is the kind of change (0: chosen in the shop).
     */
    public void applyTheme(int type, Handler handler, Context context, String location, String themeId) {
        if (!hasThemeFiles(location, themeId)) {
            ErrorLogger.log(TAG, new IOException("theme not installed: " + themeId));
            return;
        }
        setCurrentTheme(themeId);
        handler.obtainMessage(MSG_THEME_APPLIED, themeId).sendToTarget();
    }

    /** Keeps the theme the panel wears (its folder name; "" for the built-in look). */
    public void setCurrentTheme(String name) {
        PreferenceHelper.putString(KEY_CURRENT_THEME, name == null ? "" : name);
    }

    public String getCurrentTheme() {
        return PreferenceHelper.getString(KEY_CURRENT_THEME, "");
    }

    // ---- the theme list ----

    /** Fetches the server's theme list, keeps it for offline use and gives each theme its status here. */
    public List<PushTheme> loadThemes(Context context) throws IOException {
        String body = httpGet(THEME_LIST_URL);
        List<PushTheme> themes = parseThemes(body);
        PreferenceHelper.putString(KEY_LIST, body);
        for (PushTheme theme : themes) {
            theme.status = getStatus(context, theme);
        }
        return themes;
    }

    /** The theme list last fetched, with statuses, or an empty list. */
    public List<PushTheme> getCachedThemes(Context context) {
        List<PushTheme> themes = parseThemes(PreferenceHelper.getString(KEY_LIST, ""));
        for (PushTheme theme : themes) {
            theme.status = getStatus(context, theme);
        }
        return themes;
    }

    private static List<PushTheme> parseThemes(String body) {
        List<PushTheme> themes = new ArrayList<PushTheme>();
        if (TextUtils.isEmpty(body)) {
            return themes;
        }
        try {
            JSONArray array = new JSONObject(body).getJSONArray("themes");
            for (int i = 0; i < array.length(); i++) {
                themes.add(PushTheme.fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        }
        return themes;
    }

    /**
     * The status of a server theme on this device: 6 downloading, 7 paused (a partial download is kept), 5 in use,
     * 4 installed at an older version, 3 installed, else what the server says (1 free, 2 bought).
     */
    public int getStatus(Context context, PushTheme theme) {
        String key = DownloadService.getTaskKey(theme.id, theme.version);
        if (DownloadRegistry.tasks.containsKey(key)) {
            return 6;
        }
        String themeDir = getThemeDir();
        if (new File(DownloadService.getFilePath(themeDir, theme.id, theme.version) + ".tmp").exists()
                && (Long) DownloadPrefs.getInstance(context).get(key, 0L) > 0) {
            return 7;
        }
        if (hasThemeFiles(themeDir, theme.id)) {
            if (PreferenceHelper.getInt(KEY_VERSION + theme.id, 0) < theme.version) {
                return 4;
            }
            return theme.id.equals(getCurrentTheme()) ? 5 : 3;
        }
        return theme.status == 2 ? 2 : 1;
    }

    // ---- theme sync (ClientMainActivity) ----

    public boolean isSyncDone(Context context) {
        return PreferenceHelper.getBoolean(KEY_SYNC_DONE, false);
    }

    public void markSyncDone(Context context) {
        PreferenceHelper.putBoolean(KEY_SYNC_DONE, true);
    }

    public String getDefaultItems() {
        return DEFAULT_ITEMS;
    }

    /** Queues the zip url; with now, also downloads and installs it on the calling thread. */
    public void enqueue(Context context, String url, boolean now) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        addTo(KEY_QUEUE, url);
        if (now) {
            try {
                fetch(context, url, loadThemes(context));
            } catch (IOException e) {
                ErrorLogger.log(TAG, e);
            }
        }
    }

    public void enqueueAll(Context context, String[] urls, boolean now) {
        for (String url : urls) {
            enqueue(context, url, now);
        }
    }

    /** Takes url off the queue; with deleteFiles, its partial download is dropped too. */
    public void dequeue(Context context, String url, boolean deleteFiles) {
        removeFrom(KEY_QUEUE, url);
        if (deleteFiles) {
            for (PushTheme theme : getCachedThemes(context)) {
                if (url.equals(theme.downloadUrl)) {
                    new File(DownloadService.getFilePath(getThemeDir(), theme.id, theme.version) + ".tmp").delete();
                    DownloadPrefs.getInstance(context).remove(DownloadService.getTaskKey(theme.id, theme.version));
                }
            }
        }
    }

    /** The queued URLs; with clear, the queue is emptied as it is read. */
    public ArrayList<String> loadPending(Context context, boolean clear) {
        ArrayList<String> urls = new ArrayList<String>(read(KEY_QUEUE));
        if (clear) {
            PreferenceHelper.putString(KEY_QUEUE, "");
        }
        return urls;
    }

    /** The URLs of the themes the sync installed, comma-separated. */
    public String getSavedItems(Context context) {
        return TextUtils.join(",", read(KEY_SAVED));
    }

    /** Forgets url: off the queue and out of the saved themes. */
    public void removeItem(Context context, String url) {
        removeFrom(KEY_QUEUE, url);
        removeFrom(KEY_SAVED, url);
    }

    /** The download cache has been set up (clearCache ran) since the theme folder was made. */
    public boolean isCacheInitialized(Context context) {
        return new File(getThemeDir(), CACHE_MARKER).exists();
    }

    /**
     * Empties the download cache: the zips and partial downloads in the theme folder and their sizes (installed
     * themes stay); then marks the cache initialized.
     */
    public void clearCache(Context context) {
        File dir = new File(getThemeDir());
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    child.delete();
                }
            }
        }
        DownloadPrefs.getInstance(context).clear();
        try {
            new File(dir, CACHE_MARKER).createNewFile();
        } catch (IOException e) {
            ErrorLogger.log(TAG, e);
        }
    }

    /** Fetches the theme list, then downloads and installs each queued theme (on the calling thread). */
    public void refreshDownloads(Context context) throws IOException {
        List<PushTheme> themes = loadThemes(context);
        for (String url : loadPending(context, false)) {
            fetch(context, url, themes);
        }
    }

    private void fetch(Context context, String url, List<PushTheme> themes) {
        PushTheme theme = null;
        for (PushTheme t : themes) {
            if (url.equals(t.downloadUrl)) {
                theme = t;
            }
        }
        if (theme == null) {
            removeFrom(KEY_QUEUE, url);
            return;
        }
        if (isInstalled(context, theme)) {
            removeFrom(KEY_QUEUE, url);
            addTo(KEY_SAVED, url);
            return;
        }
        String key = DownloadService.getTaskKey(theme.id, theme.version);
        if (DownloadRegistry.tasks.containsKey(key)) {
            return;
        }
        DownloadTask task = new DownloadTask(key, url, DownloadService.getFilePath(getThemeDir(), theme.id, theme.version));
        DownloadRegistry.tasks.put(key, task);
        try {
            DownloadService.download(context, task, null);
        } catch (IOException e) {
            ErrorLogger.log(TAG, e);
            return;
        } finally {
            DownloadRegistry.tasks.remove(key);
        }
        install(context, theme);
    }

    /** The zip URLs of kept themes whose download was interrupted (a partial file is left), or null. */
    public static String[] getPendingUrls(Context context) {
        List<PushTheme> themes = getInstance().getCachedThemes(context);
        if (themes.isEmpty()) {
            return null;
        }
        List<String> urls = new ArrayList<String>();
        for (PushTheme theme : themes) {
            if (theme.status == 7) {
                urls.add(theme.downloadUrl);
            }
        }
        return urls.toArray(new String[urls.size()]);
    }

    /** Reports to the server that these themes are installed (true) or removed (false). */
    public void syncThemes(Context context, String[] ids, boolean installed) throws IOException {
        httpPost(THEME_SYNC_URL, "uuid=" + encode(UuidProvider.getUuid(context)) + "&themes="
                + encode(TextUtils.join(",", ids)) + "&installed=" + installed);
    }

    /** Marks the theme as new to the user (true) or seen (false); new themes light the theme-shop badge. */
    public void updateThemeFlag(Context context, String id, boolean isNew) {
        if (isNew) {
            removeFrom(KEY_SEEN, id);
        } else {
            addTo(KEY_SEEN, id);
        }
    }

    // ---- theme-shop badge ----

    /** Fetches the theme list (network; worker thread): true when it has themes the user has not seen yet. */
    public static boolean hasPendingDownloads(Context context) throws IOException {
        List<PushTheme> themes = getInstance().loadThemes(context);
        Set<String> seen = read(KEY_SEEN);
        for (PushTheme theme : themes) {
            if (!seen.contains(theme.id)) {
                return true;
            }
        }
        return false;
    }

    /** Hiding the badge marks every theme of the kept list as seen; showing it marks them all new again. */
    public void setBadgeVisible(Context context, boolean visible) {
        if (visible) {
            PreferenceHelper.putString(KEY_SEEN, "");
            return;
        }
        for (PushTheme theme : getCachedThemes(context)) {
            addTo(KEY_SEEN, theme.id);
        }
    }

    // ---- push messages ----

    public static String getReportUrl() {
        return CLICK_REPORT_URL;
    }

    /** Posts a push message event ("click", "download") to the server. */
    public static void reportMessage(Context context, String messageId, String event) throws IOException {
        httpPost(PUSH_REPORT_URL, "uuid=" + encode(UuidProvider.getUuid(context)) + "&msgid=" + encode(messageId)
                + "&event=" + encode(event));
    }

    public void reportPushMessage(Context context, String messageId, String event) throws IOException {
        reportMessage(context, messageId, event);
    }

    /** Posts a promotion button click (tag) to url. */
    public static void reportClick(Context context, String url, String tag) throws IOException {
        httpPost(url, "uuid=" + encode(UuidProvider.getUuid(context)) + "&tag=" + encode(tag));
    }

    /** Keeps whether a theme push is waiting to be opened (set when it arrives, cleared when it is opened). */
    public static void setNotifyFlag(Context context, boolean flag) {
        PreferenceHelper.putBoolean(KEY_NOTIFY_FLAG, flag);
    }

    public static String getLastMessageId() {
        return PreferenceHelper.getString(KEY_LAST_MESSAGE, "");
    }

    public static void saveLastMessageId(String messageId) {
        PreferenceHelper.putString(KEY_LAST_MESSAGE, messageId);
    }

    public Object getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public Object getNativeLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // ---- helpers ----

    private static Set<String> read(String key) {
        Set<String> items = new LinkedHashSet<String>();
        for (String item : PreferenceHelper.getString(key, "").split(",")) {
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items;
    }

    private static synchronized void addTo(String key, String item) {
        Set<String> items = read(key);
        if (items.add(item)) {
            PreferenceHelper.putString(key, TextUtils.join(",", items));
        }
    }

    private static synchronized void removeFrom(String key, String item) {
        Set<String> items = read(key);
        if (items.remove(item)) {
            PreferenceHelper.putString(key, TextUtils.join(",", items));
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String httpPost(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(form);
            writer.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
