/*
 * Reports free space on external storage in whole megabytes from StatFs on the storage root, and
 * logs any failure and answers 0.
 */
package com.allerex.quicktouch.abroad.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.calbevex.simpletools.common.log.ErrorLogger;

@SuppressWarnings("deprecation")
public class StorageUtils {

    /** Free space on the external storage in MB; 0 when it cannot be read. */
    public static long getAvailableSize() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Before API 18 there is no byte count, so blocks times block size is used, widened to
            // long first so the product cannot overflow int.
            long bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBytes()
                    : (long) stat.getAvailableBlocks() * stat.getBlockSize();
            return bytes / (1024L * 1024L);
        } catch (Exception e) {
            ErrorLogger.log("StorageUtils", e);
            return 0;
        }
    }
}
