/*
 * The static cache stays null until init; before that, get returns null and put does nothing, so
 * callers must handle a miss. All access is synchronized on the class. Because each entry is
 * weighed by byteCount, maxBytes is a byte budget, not an entry count.
 */
package com.allerex.quicktouch.abroad.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Process-wide LRU of app icons keyed by package name, bounded by an estimate of their bytes.
 * init creates it once; later calls keep the cache and its icons.
 */
public class IconCache {

    private static LruCache<String, Drawable> cache;

    public static synchronized void init(int maxBytes) {
        if (cache != null) {
            return;
        }
        // LruCache rejects a maximum size of 0 or less, so at least 1 is passed.
        cache = new LruCache<String, Drawable>(Math.max(maxBytes, 1)) {
            @Override
            protected int sizeOf(String key, Drawable value) {
                return byteCount(value);
            }
        };
    }

    public static synchronized Drawable get(String packageName) {
        if (cache == null || packageName == null) {
            return null;
        }
        return cache.get(packageName);
    }

    public static synchronized void put(String packageName, Drawable icon) {
        if (cache == null || packageName == null || icon == null) {
            return;
        }
        cache.put(packageName, icon);
    }

    static int byteCount(Drawable d) {
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b != null) {
                // Every entry counts for at least one byte, even an empty bitmap.
                return Math.max(b.getByteCount(), 1);
            }
        }
        int w = Math.max(d.getIntrinsicWidth(), 1);
        int h = Math.max(d.getIntrinsicHeight(), 1);
        // The estimate uses 4 bytes per ARGB pixel; a 48 by 48 icon counts 9216. A drawable
        // without an intrinsic size counts as 1 by 1, which is 4 bytes.
        return w * h * 4;
    }
}
