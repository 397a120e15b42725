/*
 * Decodes a picture file in one pass at full size. Every failure, including running out of memory
 * on a large picture, is logged and returns null, and the stream is closed in all cases.
 */
package com.allerex.quicktouch.abroad.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.calbevex.simpletools.common.log.ErrorLogger;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    /** Decodes the picture file at path; null when the path is empty or the file does not decode. */
    public static Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            ErrorLogger.log(TAG, e);
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(TAG, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ErrorLogger.log(TAG, e);
                }
            }
        }
        return null;
    }
}
