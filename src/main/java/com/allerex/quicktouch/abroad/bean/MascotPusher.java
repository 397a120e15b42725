package com.allerex.quicktouch.abroad.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allerex.quicktouch.abroad.ui.PromotionDialog;
import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * A pushed promotion ("mascot"): a title, a text, an optional picture and its buttons, shown in a
 * PromotionDialog over whatever is on screen. The message's custom data is a JSON object:
 * {"title":…, "text":…, "image": picture URL, "buttons":[{"text":…, "type": PromotionButton
 * actionType, "package":…, "class":…, "extra":…, "url":…, "fallback":…}]}.
 */
public class MascotPusher {
	private static final String TAG = MascotPusher.class.getSimpleName();

	public String title;
	public String text;
	/** The picture's URL; null when the promotion has none. The downloaded file is pref "pngPath". */
	public String imagePath;
	public ArrayList<PromotionButton> buttons = new ArrayList<PromotionButton>();

	public MascotPusher() {
	}

	/**
	 * Parses the custom data, downloads the picture off the calling thread, then shows the dialog
	 * on the main thread. Data that does not parse shows nothing.
	 */
	public void push(final Context context, String customData, final String id) {
		try {
			JSONObject json = new JSONObject(customData);
			title = json.optString("title");
			text = json.optString("text");
			String image = json.optString("image");
			imagePath = image.isEmpty() ? null : image;
			buttons = new ArrayList<PromotionButton>();
			JSONArray array = json.optJSONArray("buttons");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				PromotionButton button = new PromotionButton();
				button.text = item.optString("text");
				button.actionType = item.optInt("type");
				button.packageName = item.optString("package");
				button.className = item.optString("class");
				button.extra = item.optString("extra");
				button.url = item.optString("url");
				button.fallbackUrl = item.optString("fallback");
				buttons.add(button);
			}
		} catch (JSONException e) {
			ErrorLogger.log(TAG, e);
			return;
		}
		final Context appContext = context.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				if (imagePath != null) {
					PreferenceHelper.putString("pngPath", download(appContext, imagePath, id));
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						new PromotionDialog(appContext, MascotPusher.this).show();
					}
				});
			}
		}.start();
	}

	/** Saves the picture as files/mascot_<id>.png; returns its path, or "" when it fails. */
	private static String download(Context context, String url, String id) {
		File file = new File(context.getFilesDir(), "mascot_" + id + ".png");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			ErrorLogger.log(TAG, e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
