package com.allerex.quicktouch.abroad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.calbevex.simpletools.common.log.ErrorLogger;
import com.calbevex.simpletools.common.prefs.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Files the app keeps: shortcut icons saved as PNG under a key in the files folder
 * (PreferenceHelper.filesPath), downloaded APKs, and whether external storage is mounted.
 */
public class ApkUtils {

    private static final String TAG = "ApkUtils";

    /** External storage is mounted and writable. */
    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The PNG file of the icon saved under key. */
    public static File getIconFile(Context context, String key) {
        String dir = PreferenceHelper.filesPath;
        if (dir == null && context != null) {
            dir = context.getFilesDir().getAbsolutePath();
        }
        return new File(dir, key + ".png");
    }

    /** Saves icon as a PNG under key, replacing an earlier one. */
    public static void saveIcon(Context context, Drawable icon, String key) {
        if (icon == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            Bitmap bitmap;
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, w, h);
                icon.draw(canvas);
            }
            File file = getIconFile(context, key);
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                }
            }
        }
    }

    /** The icon saved under key, or null when there is none. */
    public static Drawable loadIcon(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        File file = getIconFile(context, key);
        Bitmap bitmap = file.exists() ? BitmapUtils.loadBitmap(file.getAbsolutePath()) : null;
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Deletes the icon saved under key. */
    public static void deleteIcon(String key) {
        File file = getIconFile(null, key);
        if (file.exists() && !file.delete()) {
            ErrorLogger.log(TAG, new java.io.IOException("cannot delete " + file));
        }
    }

    /**
     * Where the APK downloaded from url is kept: its file name (the URL's last path segment, or
     * "update.apk") in the app's external "apk" folder, or in its files folder when external storage
     * is not mounted. The folder is created.
     */
    public static String getApkPath(Context context, String url) {
        String name = null;
        if (!TextUtils.isEmpty(url)) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "update.apk";
        }
        File dir = isSdcardAvailable() ? context.getExternalFilesDir("apk") : null;
        if (dir == null) {
            dir = new File(context.getFilesDir(), "apk");
        }
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
