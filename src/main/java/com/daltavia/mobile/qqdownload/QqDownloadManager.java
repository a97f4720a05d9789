/*
 * Owns one process-wide downloader and the tasks made on it, keyed by integer id. startDownload
 * resumes a known task or builds one through createTask, which stores it in taskMap and queues it
 * via addTask. Pause and remove find tasks by URL. The anonymous taskListener is given to every
 * task and forwards engine events to the volatile listener, turning failure codes into status
 * numbers.
 */
package com.daltavia.mobile.qqdownload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.daltavia.utils.DeviceInfo;
import com.daltavia.utils.DaltaviaLog;
import com.tencent.halley.common.HalleyException;
import com.tencent.halley.downloader.b_2;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 下载引擎管理类
 */
public class QqDownloadManager {
	private static final String TAG = QqDownloadManager.class.getSimpleName();
	/**
	 * Null until init runs, and set back to null by the provider's reinit; while it is null,
	 * createTask and addTask only log and create nothing.
	 */
	com.tencent.halley.downloader.a_2 downloader; // 下载引擎
	/**
	 * Volatile because setListener writes it and engine callbacks read it without locking; every
	 * callback checks it for null first.
	 */
	volatile DownloadResultListener listener;

	private HashMap<Integer, b_2> taskMap = new HashMap<Integer, b_2>();

	private static final class SingletonHolder {
		private static QqDownloadManager instance = new QqDownloadManager();
	}

	public static QqDownloadManager getInstance() {
		return SingletonHolder.instance;
	}

	public final synchronized boolean init(final Context context, boolean bOnlyAllowWifiDownload) {
		long lUserID = 123456789;

		String strAppKey = getAppKey(context);
		String strChannel = DeviceInfo.getInstallChannel(context);
		com.tencent.halley.a_2.a(context, strAppKey, strChannel, lUserID + "");
		com.tencent.halley.a_2.a(bOnlyAllowWifiDownload);

		// The static configuration calls run before the downloader is fetched and started; the
		// method always returns true.
		downloader = com.tencent.halley.a_2.a();
		downloader.a();

		return true;
	}

	/**
	 * 读取app key
	 * 
	 * @param context
	 * @return
	 */
	private static String getAppKey(Context context) {
		PackageManager mPackageManager = context.getPackageManager();
		String appKey = "YOUR_APP_KEY";
		try {
			ApplicationInfo mApplicationInfo = mPackageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (mApplicationInfo.metaData != null) {
				// The metadata value under APPKEY_DENGTA wins; if metadata is absent, the key is
				// missing or the package lookup fails, the default string is returned.
				appKey = mApplicationInfo.metaData.getString("APPKEY_DENGTA", appKey);
			}

		} catch (PackageManager.NameNotFoundException e) {
			// 找不到时使用默认 key
		}

		return appKey;
	}

	private synchronized int createTask(com.tencent.xuanfeng.libInterface.e task) {
		int iRet = 0;
		b_2 downloadTask = null;
		try {
			if (downloader != null) {
				DownloadTaskParams taskParams = new DownloadTaskParams();
				taskParams.fileSize = task.fileSize;
				// Tasks are always created with type 0 and resumable false.
				taskParams.taskType = 0;
				taskParams.taskId = task.uiTaskID + "";
				taskParams.url = task.strUrl;
				taskParams.savePath = task.strPathName;
				taskParams.fileName = task.strFileName;
				taskParams.resumable = false;
				taskParams.callback = taskListener;
				downloadTask = downloader.a(taskParams.taskType, taskParams.taskId, taskParams.url,
						taskParams.savePath, taskParams.fileName, taskParams.callback, taskParams.fileSize);
				// Stored before addTask because addTask fetches the task from the map by id; an
				// existing entry with the same id is replaced.
				taskMap.put(task.uiTaskID, downloadTask);
				addTask(task.uiTaskID);
				// Returns 1 on creation and 0 when the downloader is null or HalleyException is
				// thrown; failures inside addTask are only logged.
				iRet = 1;
			} else {
				DaltaviaLog.error(TAG, "create downloadTask failed");
			}

		} catch (HalleyException e) {
			DaltaviaLog.error(TAG, "create downloadTask failed");
		}

		return iRet;
	}

	/**
	 * 暂停一个下载任务
	 * 
	 * @param url
	 * @return 成功 或失败
	 */
	public final synchronized int pauseTask(String url) {
		int iRet = 0;
		b_2 task = findTaskByUrl(url);
		if (task != null) {
			task.k();
			iRet = 1;
		} else {
			DaltaviaLog.error(TAG, "pause halleydownload task is failed");
		}
		return iRet;
	}

	/**
	 * 恢复一个下载任务
	 * 
	 * @param id
	 * @return 成功或失败
	 */
	private synchronized int resumeTask(int id) {
		try {
			b_2 task = taskMap.get(id);
			if (task != null) {
				task.l();
				return 1;
			}
		} catch (HalleyException e) {
			DaltaviaLog.error(TAG, "resume halleydownload task is failed");
		}

		return 0;
	}

	/**
	 * 根据下载URL从下载列表中移除该下载任务
	 * 
	 * @param url
	 * @param removeFile
	 *            是否同时删除文件
	 */
	public final synchronized int removeTask(String url, boolean removeFile) {
		int iRet = 0;
		b_2 task = findTaskByUrl(url);
		if (task != null) {
			downloader.a(task, removeFile);
			// The map key comes from parsing the string returned by task.b() as an int.
			taskMap.remove(Integer.parseInt(task.b()));
			iRet = 1;
		}
		return iRet;
	}

	/**
	 * 启动下载：已有任务且本地文件存在时恢复，否则重新创建任务
	 * 
	 * @param info
	 * @return
	 */
	public final synchronized int startDownload(com.tencent.xuanfeng.libInterface.e info) {
		int ret = 0;
		// Example: for a known id with path /sdcard/d and name a.apk, the task is removed and
		// recreated only if none of a.apk, a.apk.temp and a.apk.bdcfg exists there; if any one of
		// them is present, resumeTask runs instead.
		if (SingletonHolder.instance.hasTask(info.uiTaskID)) {
			String localFileName = info.strPathName + "/" + info.strFileName;
			File localFile = new File(localFileName);
			File tempFile = new File(localFileName + ".temp");
			File config = new File(localFileName + ".bdcfg");
			if (!localFile.exists() && !tempFile.exists() && !config.exists()) {
				SingletonHolder.instance.removeTask(info.strUrl, false);
				ret = SingletonHolder.instance.createTask(info);
			} else {
				ret = SingletonHolder.instance.resumeTask(info.uiTaskID);
			}
		} else {
			ret = SingletonHolder.instance.createTask(info);
		}
		return ret;
	}

	private synchronized boolean hasTask(int taskId) {
		return taskMap.containsKey(taskId);
	}

	private synchronized b_2 findTaskByUrl(String url) {

		Iterator<b_2> iterator = taskMap.values().iterator();

		while (iterator.hasNext()) {
			b_2 task = iterator.next();
			// This is a linear scan in HashMap iteration order, so when several tasks share a URL,
			// which one is returned is not defined.
			if (task.c().equals(url)) {
				return task;
			}
		}

		return null;
	}

	private synchronized void addTask(int id) {
		b_2 task = taskMap.get(id);
		try {
			if (downloader != null && task != null) {
				downloader.a(task);
			} else {
				DaltaviaLog.error(TAG, "halleydownload or downloadTask is null ,addTask failed");
			}
		} catch (HalleyException ex) {
			DaltaviaLog.logException(TAG, ex);
		}
	}

	/**
	 * 任务监听类
	 */
	private DownloadListenerAdapter taskListener = new DownloadListenerAdapter() {
		// 探测完成
		@Override
		public final void onTaskDetectedSubloop(b_2 task) {
			DaltaviaLog.debug(TAG, "onTaskDetectedSubloop filesize = " + task.d());
			if (listener != null) {
				listener.notifyResult(Integer.parseInt(task.b()), task.d());
			}
		}

		// 启动任务
		@Override
		public final void onTaskStartedSubloop() {
			DaltaviaLog.debug(TAG, "onTaskStartedSubloop");
		}

		// 任务进度回调
		@Override
		public final void onTaskReceivedSubloop(b_2 task) {
			DaltaviaLog.debug(TAG, "onTaskReceivedSubloop : percent = " + task.f());
			if (listener != null) {
				// 进度以万分比表示
				int percent = Math.round(task.e() * 1.0f / task.d() * 10000);
				listener.onTaskProgress(Integer.parseInt(task.b()), percent, task.o());
			}
		}

		// 任务完成回调
		@Override
		public final void onTaskCompletedSubloop(b_2 task) {
			DaltaviaLog.debug(TAG, "onTaskCompletedSubloop code =" + task.m());

			if (listener != null) {
				listener.onTaskStatus(Integer.parseInt(task.b()), 0L);
			}
		}

		// 任务失败
		@Override
		public final void onTaskFailedSubloop(b_2 task) {
			DaltaviaLog.debug(TAG, "onTaskFailedSubloop error_code = " + task.m() + "error_info = " + task.n()
					+ "error_url = " + task.c());

			if (listener != null) {
				// Engine code -12 becomes status 11 plus an error-info callback with code 11 and
				// the string from task.j(); -15 and -16 both become status 8; any other code is
				// passed through unchanged as the status.
				if (task.m() == -12) {
					listener.onTaskStatus(Integer.parseInt(task.b()), 11L);
					listener.onTaskErrorInfo(Integer.parseInt(task.b()), 11, task.j());
				} else if (task.m() == -16) {
					listener.onTaskStatus(Integer.parseInt(task.b()), 8L);
				} else if (task.m() == -15) {
					listener.onTaskStatus(Integer.parseInt(task.b()), 8L);
				} else {
					listener.onTaskStatus(Integer.parseInt(task.b()), task.m());
				}

			}
		}

		// 任务暂停
		@Override
		public final void onTaskCancelled(b_2 task) {
			DaltaviaLog.debug(TAG, "onTaskPausedSubloop");
			if (listener != null) {
				listener.onTaskStatus(Integer.parseInt(task.b()), 1L);
			}
			
		}
	};
}
