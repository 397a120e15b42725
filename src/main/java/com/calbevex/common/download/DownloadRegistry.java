package com.calbevex.common.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The downloads running now, by task key (DownloadService.getTaskKey). */
public class DownloadRegistry {
    public static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();
}
