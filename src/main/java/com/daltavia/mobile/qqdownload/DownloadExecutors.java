package com.daltavia.mobile.qqdownload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Threads of the download manager: one ordered thread for database work, and a scheduler for
 * delayed engine calls.
 */
final class DownloadExecutors {
    final ExecutorService dbTaskPool = Executors.newSingleThreadExecutor();
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private static final class Holder {
        private static final DownloadExecutors instance = new DownloadExecutors();
    }

    static DownloadExecutors getInstance() {
        return Holder.instance;
    }

    Future<?> schedule(Runnable runnable, long delayMillis) {
        return scheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    void execute(Runnable runnable) {
        scheduler.execute(runnable);
    }
}
