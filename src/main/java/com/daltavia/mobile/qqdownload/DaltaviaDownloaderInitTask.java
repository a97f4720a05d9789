/*
 * Builds the manager's database and DownloadTaskManager, and links that task manager back to the
 * manager along with the application context. It then queues the loading of stored tasks.
 */
package com.daltavia.mobile.qqdownload;

import android.content.Context;

public final class DaltaviaDownloaderInitTask implements Runnable {
    final QQDownloadManager manager;
    final Context context;

    public DaltaviaDownloaderInitTask(QQDownloadManager downloadManager, Context context) {
        manager = downloadManager;
        this.context = context;
    }

    @Override
	public final void run() {
		manager.database = new DownloadDatabase(context);

		manager.daltaviaDownloader = new DownloadTaskManager();
		manager.daltaviaDownloader.context = context.getApplicationContext();
		manager.daltaviaDownloader.downloader = manager;

		// Queued last because DownloadTaskLoader reads manager.database, which must already be set
		// by this point.
		DownloadExecutors.getInstance().dbTaskPool.submit(new DownloadTaskLoader(manager));
	}
}
