/*
 * Concrete adapter that forwards init, task addition, removal and listener setting to the
 * QqDownloadManager singleton; the remaining interface methods are empty or return fixed values.
 */
package com.daltavia.mobile.qqdownload;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class QqDownloadProvider extends QqDownloadAdapter {
	private boolean wifiOnly = false;

	@Override
	public final boolean a(Context context, com.tencent.xuanfeng.libInterface.d taskContext) {
		// The wifi-only flag is always false here, and the config argument is unused.
		return QqDownloadManager.getInstance().init(context, wifiOnly);
	}

	@Override
	public final void b() {

	}

	@Override
	public final boolean a(Context context) {
		// Only clears the manager's downloader; later createTask calls return 0 until init runs
		// again.
		QqDownloadManager.getInstance().downloader = null;
		return true;
	}

	@Override
	public final int a(com.tencent.xuanfeng.libInterface.e task) {
		return QqDownloadManager.getInstance().startDownload(task);
	}

	@Override
	public final void b(String url) {

	}

	@Override
	public final void c(String url) {

	}

	@Override
	public final int a(String sourceUrl) {
		return 0;
	}

	@Override
	public final void c() {

	}

	// 文件列表为空时仅暂停任务；cancel 为 true 时同时删除本地文件
	@Override
	public final int removeTasks(String taskID, List<String> files, boolean cancel) {
		if (files != null && files.size() > 0) {
			if(cancel) {
				Iterator<String> i = files.iterator();
				while (i.hasNext()) {
					File file = new File(i.next());
					if(file.exists()) {
						// The delete result is ignored, and files that do not exist are skipped.
						file.delete();
					}
				}
			}
			// taskID is passed as the URL key for the manager's lookup; the result is 1 if a
			// matching task was removed, otherwise 0.
			return QqDownloadManager.getInstance().removeTask(taskID, cancel);
		} else {
			return QqDownloadManager.getInstance().pauseTask(taskID);
		}
	}

	@Override
	public final void setListener(DownloadResultListener _listener) {
		QqDownloadManager.getInstance().listener = _listener;
	}

	@Override
	public final boolean isAvailable() {
		return true;
	}

	@Override
	public final void d() {

	}

	@Override
	public final void e() {

	}

	@Override
	public final void a(boolean enable) {
		
	}

}
