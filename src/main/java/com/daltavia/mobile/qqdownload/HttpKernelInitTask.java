/*
 * Initializes the manager's HTTP kernel on whatever thread runs this task. It logs the time taken
 * by initKernel alone under the manager's log tag.
 */
package com.daltavia.mobile.qqdownload;

import android.content.Context;

import com.daltavia.utils.Stopwatch;

public final class HttpKernelInitTask implements Runnable {
    final QQDownloadManager manager;
    final Context context;

    public HttpKernelInitTask(QQDownloadManager downloadManager, Context context) {
        manager = downloadManager;
        this.context = context;
    }

    @Override
	public final void run() {
        Stopwatch stopwatch = new Stopwatch();
        manager.initKernel();
        stopwatch.logElapsed(QQDownloadManager.LOG_TAG, "init http kernel", false);
    }
}
