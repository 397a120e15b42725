package com.allerex.quicktouch.abroad.settings;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.allerex.quicktouch.abroad.R;
import com.allerex.quicktouch.abroad.bean.UpdateInfo;
import com.allerex.quicktouch.abroad.ui.UpdateDialog;
import com.calbevex.simpletools.common.log.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the app's server whether a newer version exists and shows the update dialog for it.
 * <p>
 * The server answers GET UPDATE_URL?packagename=&lt;package&gt;&amp;versioncode=&lt;running code&gt; with
 * the newest version it offers, as JSON:
 * {"versioncode":12,"downloadurl":"http://…/app.apk","titles":["title","subtitle"],
 * "descriptions":["line 1\n","line 2\n"]}. It is an update only when "versioncode" is above the
 * running version code.
 */
public class UpdateHelper {
    private static final String TAG = UpdateHelper.class.getSimpleName();
    public static final String UPDATE_URL = "http://service.example:8899/app/update/check";

    /**
     * Gives the calling thread a Looper when it has none, so a Handler (the update dialog builds
     * one) can be made on it. On the main thread this does nothing.
     */
    public static void prepare() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    /**
     * Blocking: call it off the main thread. Returns the offered version when it is newer than
     * the running one, else null (also when the server cannot be reached or its answer does not
     * parse).
     */
    public static UpdateInfo checkUpdate(Context context) {
        HttpURLConnection connection = null;
        try {
            int versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            String requestUrl = Uri.parse(UPDATE_URL).buildUpon()
                    .appendQueryParameter("packagename", context.getPackageName())
                    .appendQueryParameter("versioncode", String.valueOf(versionCode))
                    .build().toString();
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            JSONObject json = new JSONObject(body.toString());
            UpdateInfo info = new UpdateInfo();
            info.versionCode = json.getInt("versioncode");
            if (info.versionCode <= versionCode) {
                return null;
            }
            info.downloadUrl = json.getString("downloadurl");
            JSONArray titles = json.optJSONArray("titles");
            for (int i = 0; titles != null && i < titles.length(); i++) {
                info.titles.add(titles.getString(i));
            }
            JSONArray descriptions = json.optJSONArray("descriptions");
            for (int i = 0; descriptions != null && i < descriptions.length(); i++) {
                info.descriptions.add(descriptions.getString(i));
            }
            return info;
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /** On the main thread. Does nothing once the activity is finishing. */
    public static void showUpdateDialog(Activity activity, UpdateInfo info) {
        if (activity.isFinishing()) {
            return;
        }
        new UpdateDialog(activity, R.style.UpdateDialogStyle, info).show();
    }
}
