/*
 * Each accepted start runs on its own thread, which calls download and then broadcasts the
 * outcome; download can also run directly on any caller's thread. onStartCommand refuses a key
 * already in DownloadRegistry, and the running count, guarded by finished and stopIfIdle, stops
 * the service when the last thread ends. A failed download keeps its .tmp file and its stored
 * total for the next try.
 */
package com.calbevex.common.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.allerex.quicktouch.abroad.util.NetworkUtils;
import com.calbevex.common.download.exception.NetworkUnavailableException;
import com.calbevex.common.download.exception.ServerErrorException;
import com.calbevex.common.download.store.DownloadPrefs;
import com.calbevex.simpletools.common.log.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a folder, one thread per download: the bytes go to "<path>.tmp", which is renamed to the
 * path when complete. A download that finds a .tmp file continues it with a Range request. While it runs it is in
 * DownloadRegistry.tasks with its progress; the total size is kept in DownloadPrefs. It sends the progress intent
 * it is given (extra "progress", 0-100) when the percentage moves, the success intent when done, and the failure
 * intent with extra "exception" (the exception's class) when it fails.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";
    /**
     * Keys written by createIntent and read back in onStartCommand; the three result intents
     * travel as parcelables.
     */
    private static final String EXTRA_URL = "download_url";
    private static final String EXTRA_DIR = "download_dir";
    private static final String EXTRA_ID = "download_id";
    private static final String EXTRA_VERSION = "download_version";
    private static final String EXTRA_SUCCESS = "download_success";
    private static final String EXTRA_FAILURE = "download_failure";
    private static final String EXTRA_PROGRESS = "download_progress";

    /**
     * Threads still working: raised per accepted start, lowered by finished().
     */
    private int running;

    public static String getTaskKey(String id, int version) {
        // Shared key of DownloadRegistry and DownloadPrefs: id "abc" at version 3 gives "abc_3".
        return id + "_" + version;
    }

    /** The file a download of this id and version ends up in. */
    public static String getFilePath(String dir, String id, int version) {
        // Same example gives <dir>/abc_3.zip, so a new version never continues an older version's
        // .tmp.
        return new File(dir, getTaskKey(id, version) + ".zip").getAbsolutePath();
    }

    public static Intent createIntent(Context context, String url, String localDir, String id, Intent success,
            Intent failure, Intent progress, int version) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_DIR, localDir);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_SUCCESS, success);
        intent.putExtra(EXTRA_FAILURE, failure);
        intent.putExtra(EXTRA_PROGRESS, progress);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restart without an intent, or a start without a URL, does no work but still stops the
        // service when nothing is running.
        if (intent == null || intent.getStringExtra(EXTRA_URL) == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        String id = intent.getStringExtra(EXTRA_ID);
        int version = intent.getIntExtra(EXTRA_VERSION, 0);
        String key = getTaskKey(id, version);
        // A key already downloading is ignored, and no broadcast answers the ignored start.
        if (DownloadRegistry.tasks.containsKey(key)) {
            return START_NOT_STICKY;
        }
        final DownloadTask task = new DownloadTask(key, intent.getStringExtra(EXTRA_URL),
                getFilePath(intent.getStringExtra(EXTRA_DIR), id, version));
        final Intent success = intent.getParcelableExtra(EXTRA_SUCCESS);
        final Intent failure = intent.getParcelableExtra(EXTRA_FAILURE);
        final Intent progress = intent.getParcelableExtra(EXTRA_PROGRESS);
        final Context context = getApplicationContext();
        // Registered before the thread starts, so a start arriving right after already sees the
        // key.
        DownloadRegistry.tasks.put(key, task);
        running++;
        new Thread("download " + key) {
            @Override
            public void run() {
                try {
                    download(context, task, progress);
                    // The task leaves the registry before success is sent, so receivers find it
                    // gone.
                    DownloadRegistry.tasks.remove(task.key);
                    if (success != null) {
                        context.sendBroadcast(success);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                    DownloadRegistry.tasks.remove(task.key);
                    if (failure != null) {
                        // A copy gets the extra, leaving the given intent unchanged; the value is
                        // the exception's Class, e.g. NetworkUnavailableException.class.
                        context.sendBroadcast(new Intent(failure).putExtra("exception", e.getClass()));
                    }
                }
                finished();
            }
        }.start();
        return START_NOT_STICKY;
    }

    private synchronized void finished() {
        running--;
        stopIfIdle();
    }

    private synchronized void stopIfIdle() {
        // <= 0 also stops a service that was started with nothing to do.
        if (running <= 0) {
            stopSelf();
        }
    }

    /**
     * Downloads task.url to task.path on the calling thread (through "<path>.tmp"), keeping task.progress and the
     * total size, and sending progress (when not null) as the percentage moves.
     */
    public static void download(Context context, DownloadTask task, Intent progress) throws IOException {
        // Checked before the file is touched, so an offline call leaves an existing .tmp as it is.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            throw new NetworkUnavailableException();
        }
        File tmp = new File(task.path + ".tmp");
        tmp.getParentFile().mkdirs();
        long have = tmp.exists() ? tmp.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // A stall past these timeouts throws and keeps the .tmp for a later Range request.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            // A 4xx answer instead makes getInputStream below throw an IOException.
            if (code >= 500) {
                throw new ServerErrorException(code);
            }
            in = connection.getInputStream();
            // Only 206 continues the .tmp; a plain 200 sends the whole file, so counting restarts
            // and the file is overwritten.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                have = 0;
            }
            long length = connection.getContentLength();
            // Content-Length covers only this answer: 1,000,000 saved plus 3,000,000 sent gives
            // 4,000,000; an unknown length gives -1.
            long total = length < 0 ? -1 : have + length;
            DownloadPrefs prefs = DownloadPrefs.getInstance(context);
            if (total > 0) {
                prefs.put(task.key, total);
            }
            out = new FileOutputStream(tmp, append);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                have += n;
                // 2,000,000 of 4,000,000 gives 50; with no total it stays 0, equal to a new task's
                // progress, so nothing is sent.
                int percent = total > 0 ? (int) (have * 100 / total) : 0;
                if (percent != task.progress) {
                    task.progress = percent;
                    if (progress != null) {
                        context.sendBroadcast(new Intent(progress).putExtra("progress", percent));
                    }
                }
            }
            // Closed before the rename so all bytes are written; nulled so finally does not close
            // it again.
            out.close();
            out = null;
            File file = new File(task.path);
            // An older file at the path is removed so the .tmp can take its name.
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot rename " + tmp);
            }
            // The stored total is kept only while a download is unfinished.
            prefs.remove(task.key);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }
}
