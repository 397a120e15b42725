package com.calbevex.common.download;

/** One running download: where it comes from, where it goes, and how far it is (0-100). */
public class DownloadTask {
    public final String key;
    public final String url;
    public final String path;
    public volatile int progress;

    public DownloadTask(String key, String url, String path) {
        this.key = key;
        this.url = url;
        this.path = path;
    }
}
