package com.allerex.quicktouch.abroad.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * The app's one universal-image-loader, configured on first use: {@link #getLoader(Context)} hands it out for
 * views (the theme preview), {@link #load(String, Callback)} fetches one bitmap for code (the push large icon).
 */
public class ImageLoader {

    /** Receives the loaded bitmap, or null when the image could not be loaded. */
    public interface Callback {
        void onLoaded(String url, Bitmap bitmap);
    }

    private static ImageLoader instance;

    private final com.nostra13.universalimageloader.core.ImageLoader loader;

    private ImageLoader(Context context) {
        loader = getLoader(context);
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /** The universal-image-loader, configured once with memory and disk caches. */
    public static synchronized com.nostra13.universalimageloader.core.ImageLoader getLoader(Context context) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .threadPoolSize(3)
                    .build();
            loader.init(config);
        }
        return loader;
    }

    /** Loads url in the background and hands the bitmap (null on failure) to callback. */
    public void load(final String url, final Callback callback) {
        loader.loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callback.onLoaded(url, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.onLoaded(url, null);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callback.onLoaded(url, null);
            }
        });
    }
}
