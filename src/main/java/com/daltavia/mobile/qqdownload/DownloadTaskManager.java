package com.daltavia.mobile.qqdownload;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the app's own HTTP downloads (DaltaviaDownloadTask), one thread each, keyed by URL.
 */
final class DownloadTaskManager {
    Context context;
    QQDownloadManager downloader;
    final Map<String, DaltaviaDownloadTask> tasks = new ConcurrentHashMap<String, DaltaviaDownloadTask>();
    final ExecutorService executor = Executors.newCachedThreadPool();
}
