package com.tencent.xuanfeng.libInterface;

import android.content.Context;

import com.daltavia.utils.Stopwatch;

public final class HttpKernelInitTask implements Runnable {
    final DownloadManager manager;
    final Context context;

    public HttpKernelInitTask(DownloadManager downloadManager, Context context) {
        manager = downloadManager;
        this.context = context;
    }

    @Override
	public final void run() {
        Stopwatch stopwatch = new Stopwatch();
        // Runs initKernel off the caller's thread and logs how long the engine took to start.
        manager.initKernel();
        stopwatch.logElapsed(DownloadManager.LOG_TAG, "init http kernel", false);
    }
}
