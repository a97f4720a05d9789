/*
 * Restores saved download tasks at startup. A database row is deleted when it has no file path or
 * nothing on disk to back it. A row whose result and progress show completion is marked finished,
 * and a row that was active is moved to a killed state. The remaining tasks go to the manager in
 * one map, and only then is the manager flagged as initialized.
 */
package com.daltavia.mobile.qqdownload;

import android.text.TextUtils;

import com.daltavia.utils.DaltaviaLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DownloadTaskLoader implements Runnable {
    final QQDownloadManager manager;

    DownloadTaskLoader(QQDownloadManager downloadManager) {
        manager = downloadManager;
    }

    @Override
	public final void run() {
        final List<DownloadTask> tasks = manager.database.queryAllTasks();

        final Map<Integer, DownloadTask> downloadFiles = new HashMap<Integer, DownloadTask>();
        for (DownloadTask task : tasks) {
        	if (TextUtils.isEmpty(task.filePath)) {
        		manager.database.deleteTask(task.getTaskId());
        		continue;
        	} else {
        		boolean exist = false;

        		// A task is kept if it is complete (progress 10000) with its final file present,
        		// if it has a temp file, or if it is still pending and has no file yet.
        		if (task.progress == 10000 && new File(task.filePath).exists()) {
        			exist = true;
        		} else if (new File(task.getTempPath()).exists()) {
        			exist = true;
        		} else if (task.status == DownloadStatus.PENDING) {
					exist = true; //pending的不判断文件是否存在
				}

				if (!exist) {
        			manager.database.deleteTask(task.getTaskId());
					continue;
				}
			}

			if (task.resultCode == 0 && task.progress == 10000
					&& task.status != DownloadStatus.FINISHED) {
				task.status = DownloadStatus.FINISHED;//结果正确并且进度正确那么状态为FINISHED
				manager.database.updateTask(task);
			}

			if (task.status == DownloadStatus.DOWNLOADING || task.status == DownloadStatus.VALIDATING) {
				// 如果下载任务在killed的时候状态为DOWNLOADING，数据库更新为DOWNLOADING状态停止
				task.status = DownloadStatus.KILLED_STOPPED;
				manager.database.updateTask(task);
			} else if (task.status == DownloadStatus.PENDING) {
				// 如果下载任务在killed的时候状态为PENDING，则更新数据库为PENDING状态停止
				task.status = DownloadStatus.KILLED_PENDING;
				manager.database.updateTask(task);
			}

			// The map is keyed by task id, so a duplicate id keeps the row that comes later.
			downloadFiles.put(task.getTaskId(), task);

			DaltaviaLog.verbose(QQDownloadManager.LOG_TAG, "load download tasks from db. downloadFile:" + task.toString());
		}

		// All tasks are added in one call after the loop, so the manager never receives a partly
		// filtered set.
		manager.addTasks(downloadFiles);

		// Set last and under the manager's lock, so it becomes true only after addTasks has
		// returned.
		synchronized (manager) {
			manager.initialized = true;
		}
    }
}
