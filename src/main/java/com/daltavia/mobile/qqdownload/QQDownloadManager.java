package com.daltavia.mobile.qqdownload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.daltavia.utils.DaltaviaLog;
import com.daltavia.utils.Stopwatch;
import com.tencent.xuanfeng.libInterface.e;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Download Manager
 */
public class QQDownloadManager implements DownloadResultListener, DownloadStatusListener {
	public static final String LOG_TAG = QQDownloadManager.class.getSimpleName();

	public QqDownloadAdapter engine;
	public Context context;
	DownloadDatabase database;
	DownloadTaskManager daltaviaDownloader;

	public TaskObserver settings;

	/**
	 * Copy-on-write so listeners can be added or removed while another thread iterates without a
	 * ConcurrentModificationException.
	 */
	List<DownloadStatusListener> listeners = new CopyOnWriteArrayList<DownloadStatusListener>();

	// 接口回调的默认listener
	public QQDownloaderListenerMgr defaultListener;
	private QQDownloaderListenerMgr callbackMgr;

	private PowerManager.WakeLock wakeLock;

	/**
	 * All task maps and id lists are plain collections, so they must only be touched while holding
	 * this object's monitor.
	 */
	private Map<Integer, DownloadTask> taskMap = new HashMap<Integer, DownloadTask>();

	private Map<FileType, List<Integer>> downloadingIds = new HashMap<FileType, List<Integer>>();
	private Map<FileType, List<Integer>> pendingIds = new HashMap<FileType, List<Integer>>();
	private Map<FileType, List<Integer>> finishedIds = new HashMap<FileType, List<Integer>>();
	private Map<FileType, List<Integer>> stoppedIds = new HashMap<FileType, List<Integer>>();

	boolean initialized = false;
	private boolean kernelInitialized = false;

	private static final long DELAY_CREATE_TASK = 2000L;

	// xuanfeng engine die check delay time
	private static final long EXPIRE_TIME = 40000L;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Holds the pending create or delete future per task id so a stop or delete can cancel a
	 * create that has not run yet.
	 */
	private Map<Integer, Future<?>> scheduledTasks = new ConcurrentHashMap<Integer, Future<?>>();

	private ScheduledFuture<?> watchdogFuture;

	/**
	 * Written from callbacks and read on scheduler threads, hence volatile; it spaces out engine
	 * calls after a completion.
	 */
	private volatile long lastCompleteTime;
	private long latestCallbackTime;
	private volatile FileType lastFileType = FileType.YYBAPK;

	public volatile boolean autoDownloadEnabled = false;

	private QQDownloadManager() {
	}

	public static QQDownloadManager getInstance() {
		// Lazy holder idiom: the single instance is created on first call, and class
		// initialization makes that thread-safe without locking.
		return Holder.instance;
	}

	/**
	 * Opens the task database and loads the stored tasks, then starts the QQ engine, each off the
	 * calling thread.
	 */
	public final synchronized void init(Context context) {
		if (this.context != null) {
			return;
		}
		this.context = context.getApplicationContext();
		engine = new QqDownloadProvider();
		defaultListener = new QQDownloaderListenerMgr() {
			@Override
			public Set<CALLBACK_TYPE> getCallbackTypes() {
				return java.util.EnumSet.noneOf(CALLBACK_TYPE.class);
			}

			@Override
			public void onStatusChanged(int taskId, DownloadStatus status) {
				for (DownloadStatusListener l : listenersOf(taskId)) l.onStatusChanged(taskId, status);
			}

			@Override
			public void onFinished(int taskId, String fileName) {
				for (DownloadStatusListener l : listenersOf(taskId)) l.onFinished(taskId, fileName);
			}

			@Override
			public void onProgress(int taskId, int progress, int speed) {
				DownloadTask task = taskMap.get(taskId);
				if (task != null) task.progress = progress;
				for (DownloadStatusListener l : listenersOf(taskId)) l.onProgress(taskId, progress, speed);
			}

			@Override
			public void onError(int taskId, int errorCode, String errorInfo) {
				for (DownloadStatusListener l : listenersOf(taskId)) l.onError(taskId, errorCode, errorInfo);
			}

			// The end of a task: 0 finishes it, any other code stops it with that result.
			@Override
			public void onSizeKnown(int taskId, long result) {
				DownloadTask task = taskMap.get(taskId);
				if (task != null) {
					task.resultCode = (int) result;
					task.status = result == 0 ? DownloadStatus.FINISHED : DownloadStatus.ERROR_STOPPED;
					if (result == 0) task.progress = 10000;
					classifyFile(task);
					persistTask(task);
					onStatusChanged(taskId, task.status);
				}
				for (DownloadStatusListener l : listenersOf(taskId)) l.onSizeKnown(taskId, result);
			}
		};
		DownloadExecutors.getInstance().dbTaskPool.submit(new DaltaviaDownloaderInitTask(this, this.context));
		DownloadExecutors.getInstance().execute(new HttpKernelInitTask(this, this.context));
	}

	private synchronized List<DownloadStatusListener> listenersOf(int taskId) {
		List<DownloadStatusListener> result = new ArrayList<DownloadStatusListener>(listeners);
		DownloadTask task = taskMap.get(taskId);
		if (task != null && task.listener != null && !result.contains(task.listener)) {
			result.add(task.listener);
		}
		return result;
	}

	/**
	 * 初始化http下载器
	 */
	final void initKernel() {
		engine.init(context, null);

		engine.setListener(this);

		synchronized (this) {
			kernelInitialized = true;
		}
	}

	/**
	 * Lists are created on first access, so callers never see null for a file type.
	 */
	private static List<Integer> getOrCreateIdList(Map<FileType, List<Integer>> map, FileType type) {
		List<Integer> ids = map.get(type);
		if (ids == null) {
			ids = new ArrayList<Integer>();

			map.put(type, ids);
		}

		return ids;
	}

	private List<Integer> downloadingIdsFor(FileType type) {
		return getOrCreateIdList(downloadingIds, type);
	}

	private List<Integer> pendingIdsFor(FileType type) {
		return getOrCreateIdList(pendingIds, type);
	}

	private List<Integer> finishedIdsFor(FileType type) {
		return getOrCreateIdList(finishedIds, type);
	}

	private List<Integer> stoppedIdsFor(FileType type) {
		return getOrCreateIdList(stoppedIds, type);
	}

	final synchronized void addTasks(Map<Integer, DownloadTask> tasks) {
		taskMap.putAll(tasks);

		for (int i : tasks.keySet()) {
			DownloadTask task = tasks.get(i);
			classifyFile(task);
		}
	}

	public static boolean isHalley(String filePath) {
		// True only for the exact string "halley"; null and empty give false.
		return !TextUtils.isEmpty(filePath) && filePath.equals("halley") ? true : false;
	}

	final synchronized Context getContext() {
		return context;
	}

	public final void addListener(DownloadStatusListener listener) {
		listeners.add(listener);
	}

	public final void removeListener(DownloadStatusListener listener) {
		listeners.remove(listener);
	}

	private synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QQDownloaderWakeLock");
			wakeLock.acquire();
		} else {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
	}

	private synchronized void enqueueDownload(DownloadTask task, DownloadStatusListener listener) {
		FileType fileType = task.fileType;

		// Limited file types queue once the downloading count reaches getMaxDownloadCount(), e.g.
		// with a max of 2 a third task goes to pending.
		if (downloadingIdsFor(fileType).size() >= fileType.getMaxDownloadCount()) {
			List<Integer> ids = pendingIdsFor(fileType);
			if (task instanceof PackageFile) {
				DaltaviaLog.verbose(LOG_TAG, "download file[" + fileType.toString() + "," + ((PackageFile) task).getPackageName() + "] is added to pendinglist. pending list size is " + ids.size() + " before add this task");
			} else {
				DaltaviaLog.verbose(LOG_TAG, "download file[" + fileType.toString() + "] is added to pendinglist. pending list size is " + ids.size() + " before add this task");
			}

			// 先将下载任务加入pending列表
			int taskId = task.getTaskId();
			taskMap.put(taskId, task);

			task.listener = listener;

			task.status = DownloadStatus.PENDING;
			classifyFile(task);
			saveDownloadFile(task);

			onStatusChanged(taskId, task.status);
		} else {
			startDownload(task, listener);
		}
	}

	private void saveDownloadFile(final DownloadTask task) {
		submitTask(new Runnable() {

			@Override
			public final void run() {
				// Keeps the stored retry count when the row exists, so re-adding a task does not
				// reset it.
				DownloadTask oldDownloadFile = database.queryTask(task.taskId);
				if (oldDownloadFile != null) {
					task.retryCount = oldDownloadFile.retryCount;
					database.updateTask(task);
				} else {
					QQDownloadManager.this.database.db.insert("download_files", null, DownloadDatabase.toContentValues(task));
				}
			}
		});
	}

	private synchronized void startDownload(DownloadTask task, DownloadStatusListener listener) {
		File file = new File(task.filePath);

		e info = new e();

		// RomDownloadTask does not pass its total size to the engine.
		if (!(task instanceof RomDownloadTask)) {
			info.fileSize = task.totalSize;
		}

		info.strUrl = task.getUrl();
		info.strPathName = file.getParent();
		info.strFileName = file.getName();
		info.timeoutSecond = 15;
		info.uiTaskID = task.getTaskId();

		if (task instanceof PackageFile) {
			PackageFile packageFile = (PackageFile) task;
			DaltaviaLog.verbose(LOG_TAG, "add download task to downloading list app package:" + packageFile.getPackageName()
					+ " taskID:" + info.uiTaskID + ";url:" + task.getUrl());
		} else {
			DaltaviaLog.verbose(LOG_TAG, "add download task to downloading list taskID:" + info.uiTaskID + ";path:" + task.filePath
					+ ";url:" + task.getUrl());
		}

		saveDownloadFile(task);

		taskMap.put(task.getTaskId(), task);

		task.listener = listener;

		int taskId = task.getTaskId();

		task.status = DownloadStatus.DOWNLOADING;

		// Adds one byte to the downloaded count each time a download starts.
		task.downloadedBytes += 1;

		classifyFile(task);
		persistTask(task);

		onStatusChanged(taskId, task.status);

		// A non-empty file already at the target path is reported as finished with progress 1000
		// and result 0, and no engine task is created.
		if (file.exists() && file.length() > 0) {
			onFinished(taskId, task.filePath);
			onProgress(taskId, 1000, 0);
			onSizeKnown(taskId, 0);
		} else {
			scheduleCreateTask(task, info);
		}
	}

	private synchronized void scheduleCreateTask(final DownloadTask task, final e info) {
		Runnable createTask = new Runnable() {
			@Override
			public final void run() {
				DaltaviaLog.verbose(LOG_TAG, "schedule to create task in schedule thread");

				scheduledTasks.remove(task.getTaskId());

				long currentTime = System.currentTimeMillis();
				long diff = currentTime - lastCompleteTime;
				// A new engine task waits until at least 2000 ms have passed since the last
				// completion, or 3000 ms if that completion was a ROM.
				long delay = lastFileType == FileType.ROM ? DELAY_CREATE_TASK + 1000L : DELAY_CREATE_TASK;
				if (diff <= delay) {
					DaltaviaLog.verbose(LOG_TAG, "compare latest complete task time diff < " + delay + ". diff:" + diff + " delay " + delay +
							" to create download task");

					// Up to 99 ms of random jitter so several waiting tasks do not all retry at
					// the same moment.
					int randomDelay = new Random(System.currentTimeMillis()).nextInt(100);
					// Reschedules itself and replaces the stored future so a later cancel still
					// reaches the newest run.
					Future<?> future = DownloadExecutors.getInstance().schedule(this, delay + randomDelay);
					scheduledTasks.put(task.getTaskId(), future);
					return;
				} else {
					DaltaviaLog.verbose(LOG_TAG, "compare latest complete task time diff > " + delay + ". diff:" + diff + " create download task");

					try {
						// Checks interruption before calling the engine so that a cancel from
						// scheduleDelete stops the create.
						if (Thread.interrupted()) {
							throw new InterruptedException("create task is canceled");
						}

						Stopwatch stopwatch = new Stopwatch();

						int taskId;

						if (task.downloaderType == DownloaderType.QQDOWNLOADER) {
							taskId = engine.addTask(info);

							scheduleWatchdog();
							if (task instanceof PackageFile) {
								DaltaviaLog.verbose(LOG_TAG, "create xuanfeng download task.  taskId:" + task.getTaskId()
										+ " file type:" + task.fileType + " pkg:" + ((PackageFile) task).getPackageName());
							} else {
								DaltaviaLog.verbose(LOG_TAG, "create xuanfeng download task.  taskId:" + task.getTaskId()
										+ " file type:" + task.fileType);
							}
						} else {
							DownloadTaskManager manager = daltaviaDownloader;
							DaltaviaDownloadTask downloadTask = new DaltaviaDownloadTask(manager.context, info, manager.downloader);
							manager.tasks.put(info.strUrl, downloadTask);
							manager.executor.submit(downloadTask);
							taskId = info.uiTaskID;
							DaltaviaLog.verbose(LOG_TAG, "create daltavia download task.  taskId:" + task.getTaskId()
									+ " file type:" + task.fileType);
						}

						if (task instanceof  PackageFile) {
							stopwatch.logElapsed(LOG_TAG, "create xuanfeng task for " + ((PackageFile) task).getPackageName(), true);
						} else {
							stopwatch.logElapsed(LOG_TAG, "create xuanfeng task ", true);
						}

						// A non-positive id means the engine refused the task; it is reported as
						// finished with result code 10002.
						if (taskId <= 0) {
							DaltaviaLog.error(LOG_TAG, "create download task error . error code : " + taskId);
							onFinished(task.getTaskId(), task.filePath);
							onSizeKnown(task.getTaskId(), 10002L);
						}
					} catch (InterruptedException e) {
						DaltaviaLog.debug(LOG_TAG, "create task is canceled. download file: "
								+ task.toString());
					}
				}
			}
		};

		// The future is stored under the task id so scheduleDelete can cancel it.
		Future<?> future = DownloadExecutors.getInstance().schedule(createTask, 2L);

		scheduledTasks.put(task.getTaskId(), future);
	}

	/**
	 * xuanfeng engine die check task
	 * 在创建下载任务之后启动, 每隔一段时间检查下载回调是否正常, 如果不正常则重新初始化下载引擎并重启正在下载的任务
	 */
	private synchronized void scheduleWatchdog() {
		// Only one watchdog runs at a time; a finished or cancelled one is replaced.
		if (watchdogFuture == null || watchdogFuture.isDone()) {
			Runnable watchdogTask = new Runnable() {
				@Override
				public final void run() {
					if (!hasActiveXuanfengTask()) {
						DaltaviaLog.verbose(LOG_TAG, "we have no qqdownload task. " +
								"so cancel watchdog task for check qqdownloader die");
						watchdogFuture.cancel(true);
						return;
					}

					long currentTime = System.currentTimeMillis();
					long diff = currentTime - latestCallbackTime;
					// No callback for more than 40000 ms while engine tasks are downloading counts
					// as a dead engine.
					if (diff > EXPIRE_TIME) {
						DaltaviaLog.debug(LOG_TAG, "qqdownloader is died. so reinit qqdownloader and restart all download tasks");
						DaltaviaLog.verbose(LOG_TAG, "currentTime:" + currentTime + "; " +
								"latestCallbackTime:" + latestCallbackTime + "; " +
								"diff:" + diff);

						// This takes the ids out of the downloading lists first, so addTask does
						// not see them as already running and skip them.
						List<Integer> restartTasks = collectRestartTasks();
						if (restartTasks.isEmpty()) {
							DaltaviaLog.verbose(LOG_TAG, "we have no qqdownload task. so no need to reinit qqdownloader");
							watchdogFuture.cancel(true);
							return;
						}

						// 初始化腾讯下载器
						Stopwatch stopwatch1 = new Stopwatch();

						DaltaviaLog.verbose(LOG_TAG, "reinit qqdownloader");
						// After reinit, initKernel sets this manager as the listener again.
						engine.reinit(context);
						initKernel();

						stopwatch1.logElapsed(LOG_TAG, "reinit qqdownloader", false);

						stopwatch1.reset().startTime = System.currentTimeMillis();

						restartTasks(restartTasks);

						stopwatch1.logElapsed(LOG_TAG, "restart all download tasks", false);

						// The watchdog stops after a restart; the restarted tasks schedule a new
						// one when they create engine tasks.
						watchdogFuture.cancel(true);
					} else {
						DaltaviaLog.verbose(LOG_TAG, "qqdownloader is not die. " +
								"currentTime:" + currentTime + "; " +
								"latestCallbackTime:" + latestCallbackTime + "; " +
								"diff:" + diff);
					}
				}
			};

			watchdogFuture = DownloadExecutors.getInstance().scheduler.
					scheduleAtFixedRate(watchdogTask, EXPIRE_TIME, EXPIRE_TIME, TimeUnit.MILLISECONDS);
		} else {
			DaltaviaLog.verbose(LOG_TAG, "already scheduled xuanfeng engine die check task. no need to schedule again.");
		}
	}

	private synchronized void restartTasks(List<Integer> restartTasks) {
		DaltaviaLog.verbose(LOG_TAG, "restartAllDownloadTask");

		for (int downloadTaskId : restartTasks) {
			DownloadTask downloadFile = taskMap.get(downloadTaskId);

			if (downloadFile != null) {
				DaltaviaLog.verbose(LOG_TAG, "restart download task for file:" + downloadFile);

				// addTask skips tasks still in a downloading or pending list, which is why
				// collectRestartTasks removes them first.
				addTask(downloadFile, downloadFile.listener);
			}
		}
	}

	/**
	 * 把正在下载的任务记录下来准备稍后调用addTask
	 *
	 * @return 需要重新开始下载的文件列表
	 */
	private synchronized List<Integer> collectRestartTasks() {
		List<Integer> restartTaskIds = new ArrayList<Integer>();

		for (List<Integer> downloadingIdList : downloadingIds.values()) {
			List<Integer> needRestartTaskIds = new ArrayList<Integer>();
			for (int downloadTaskId : downloadingIdList) {
				DownloadTask downloadFile = taskMap.get(downloadTaskId);

				if (downloadFile != null && downloadFile.status == DownloadStatus.DOWNLOADING &&
						downloadFile.downloaderType == DownloaderType.QQDOWNLOADER) {
					DaltaviaLog.verbose(LOG_TAG, "download task need to be restarted. file:" + downloadFile);
					needRestartTaskIds.add(downloadTaskId);
					restartTaskIds.add(downloadTaskId);
				}
			}

			// Removal happens after the loop, which avoids changing the list while iterating over
			// it.
			downloadingIdList.removeAll(needRestartTaskIds);
		}

		return restartTaskIds;
	}

	/**
	 * 检查是否有正在下载并使用腾讯下载器的任务
	 */
	private synchronized boolean hasActiveXuanfengTask() {
		for (List<Integer> downloadingIdList : downloadingIds.values()) {
			for (int downloadTaskId : downloadingIdList) {
				DownloadTask downloadFile = taskMap.get(downloadTaskId);

				if (downloadFile != null && downloadFile.status == DownloadStatus.DOWNLOADING &&
						downloadFile.downloaderType == DownloaderType.QQDOWNLOADER) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public final synchronized void onFinished(int taskId, final String fileName) {
		latestCallbackTime = System.currentTimeMillis();

		// A registered callbackMgr only receives the event if it subscribed to that callback type;
		// otherwise defaultListener gets it.
		boolean isExecCbFun = (callbackMgr != null) && (callbackMgr.getCallbackTypes().contains(QQDownloaderListenerMgr.CALLBACK_TYPE.ON_FILE_NAME));
		if(isExecCbFun){
			callbackMgr.onFinished(taskId, fileName);
		}else{
			defaultListener.onFinished(taskId, fileName);
		}
	}

	@Override
	public final synchronized void onProgress(int taskId, int progress, int speed) {
		latestCallbackTime = System.currentTimeMillis();

		DownloadTask downloadFile = taskMap.get(taskId);
		// Late progress for unknown or stopped tasks is dropped.
		if (downloadFile == null || downloadFile.status == DownloadStatus.STOPPED) {
			return;
		}

		boolean isExecCbFun = (callbackMgr != null) && (callbackMgr.getCallbackTypes().contains(QQDownloaderListenerMgr.CALLBACK_TYPE.ON_TASK_INFO));
		long currentTime = System.currentTimeMillis();
		downloadFile.lastTime = currentTime;

		boolean isValidAppTaskProgress = engine.isAvailable();
		// When the engine reports itself unavailable, progress is multiplied by 10, e.g. 55
		// becomes 550.
		int appProgress = isValidAppTaskProgress ? progress : progress * 10;
		if (isExecCbFun) {
            callbackMgr.onProgress(taskId, appProgress, speed);
        }else{
            defaultListener.onProgress(taskId, appProgress, speed);
        }
	}

	/**
	 * 供业务层调用获取文件信息
	 */
	public final synchronized DownloadTask getFile(int taskId) {
		DownloadTask downloadFile = taskMap.get(taskId);

		// A finished task whose file is gone is treated as absent, so the isPending, isFinished
		// and related checks also return false for it.
		if (downloadFile != null && downloadFile.status == DownloadStatus.FINISHED
				&& !new File(downloadFile.filePath).exists()) {
			return null;
		}
		return downloadFile;
	}

	@Override
	public final synchronized void onSizeKnown(int taskId, final long size) {
		final int id = taskId;

		DownloadTask downloadFile = taskMap.get(taskId);
		if (downloadFile == null) {
			return;
		}
		DaltaviaLog.verbose(LOG_TAG, "download task complete taskId:" + taskId + "; resultCode:" + size + " file url:" + downloadFile.getUrl());

		// Completion time is recorded even for stopped tasks so the create and delete backoff
		// still works.
		lastCompleteTime = System.currentTimeMillis();
		latestCallbackTime = System.currentTimeMillis();
		lastFileType = downloadFile.fileType;

		if (downloadFile.status == DownloadStatus.STOPPED) {
			return;
		}

		removeFromDownloading(downloadFile);

		boolean isExecCbFun = (callbackMgr != null) && (callbackMgr.getCallbackTypes().contains(QQDownloaderListenerMgr.CALLBACK_TYPE.ON_COMPLETE));
		if(isExecCbFun){
			callbackMgr.onSizeKnown(id,size);
		}else{
			defaultListener.onSizeKnown(id, size);
		}

		// Frees a download slot; the wake lock is only released when no pending task was started.
		if (!startNextPending(downloadFile.fileType)) {
			releaseWakeLockIfIdle();
		}
	}

	/**
	 * Adds the id to the list matching its status; callers must remove it from its old list first
	 * or it appears in two lists.
	 */
	final synchronized void classifyFile(DownloadTask task) {
		if (task.status == DownloadStatus.FINISHED) {
			finishedIdsFor(task.fileType).add(task.taskId);
		} else if (task.status.isStopped()) {
			DaltaviaLog.verbose(LOG_TAG, "add file to stopped file queue : " + task.taskId);
			stoppedIdsFor(task.fileType).add(task.taskId);
		} else if (task.status == DownloadStatus.DOWNLOADING || task.status == DownloadStatus.VALIDATING) {
			downloadingIdsFor(task.fileType).add(task.taskId);
		} else if (task.status == DownloadStatus.PENDING) {
			pendingIdsFor(task.fileType).add(task.taskId);
		}
	}

	private synchronized boolean startNextPending(FileType fileType) {
		if (downloadingIdsFor(fileType).size() < fileType.getMaxDownloadCount()) {
			List<Integer> ids = pendingIdsFor(fileType);
			if (!ids.isEmpty()) {
				int taskId = ids.get(0);
				DownloadTask downloadFile = taskMap.get(taskId);

				removeFromPending(downloadFile);

				if (downloadFile instanceof PackageFile) {
					DaltaviaLog.verbose(LOG_TAG, "start pending download task pkg:" + ((PackageFile) downloadFile).getPackageName());
				}
				addTask(downloadFile, downloadFile.listener);

				return true;
			} else {
				DaltaviaLog.verbose(LOG_TAG, "there is no pending tasks for file type: " + fileType + ". " +
						"no need to start pending tasks");
			}
		} else {
			// Returns true when no slot is free, so the caller keeps the wake lock.
			return true;
		}

		return false;
	}

	private synchronized void releaseWakeLockIfIdle() {
		Set<Map.Entry<FileType, List<Integer>>> entries = downloadingIds.entrySet();
		for (Map.Entry<FileType, List<Integer>> entry : entries) {
			if (!downloadingIds.get(entry.getKey()).isEmpty()) {
				return;
			}
		}

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Cancels any queued create for this task before queueing the delete.
	 */
	private synchronized void scheduleDelete(final DownloadTask task, final List<String> paths, final boolean del) {
		Future<?> future = scheduledTasks.get(task.getTaskId());
		if (future != null) {
			DaltaviaLog.verbose(LOG_TAG, "download file is scheduled to create download task. so just cancel it");
			future.cancel(true);
		}

		Runnable delTask = new Runnable() {
			@Override
			public final void run() {
				// Deletion is dropped if the task was restarted before this ran.
				if (task.status != DownloadStatus.STOPPED && task.status != DownloadStatus.AUTO_STOPPED) {
					DaltaviaLog.verbose(LOG_TAG, "download task is not paused. so return.");
					return;
				}

				long currentTime = System.currentTimeMillis();
				long diff = currentTime - lastCompleteTime;
				// Engine removal waits until 500 ms after the last completion, plus up to 99 ms
				// jitter.
				if (diff <= 500L) {
					DaltaviaLog.verbose(LOG_TAG, "compare latest complete task time diff < 500. diff:" + diff + " " +
							"delay 500 to del download task");

					int randomDelay = new Random(System.currentTimeMillis()).nextInt(100);
					DownloadExecutors.getInstance().schedule(this, 500L + randomDelay);
					return;
				} else {
					DaltaviaLog.verbose(LOG_TAG, "compare latest complete task time diff > 500. diff:" + diff +
							" del download task");

					if (task.downloaderType == DownloaderType.QQDOWNLOADER) {
						Stopwatch stopwatch = new Stopwatch();

						engine.removeTasks(task.getUrl(), paths, del);

						stopwatch.logElapsed(LOG_TAG, "del xuan feng task", false);
					} else {
						DownloadTaskManager manager = daltaviaDownloader;
						String url = task.getUrl();
						if (manager.tasks.containsKey(url)) {
							DaltaviaDownloadTask downloadTask = manager.tasks.get(url);
							downloadTask.cancelled = true;
							if (downloadTask.connection != null) {
								downloadTask.connection.disconnect();
							}
							if (downloadTask.thread != null) {
								downloadTask.thread.interrupt();
							}
							manager.tasks.remove(url);
						}
					}
				}
			}
		};

		Future<?> future2 = DownloadExecutors.getInstance().schedule(delTask, 0L);

		scheduledTasks.put(task.getTaskId(), future2);
	}

	final synchronized int resolveTaskId(DownloadTask file) {
		int taskId;

		// Packages still carrying the default name are renamed from the archive's real package,
		// and the task is stored again under its new id; the id depends on the name.
		if (file instanceof PackageFile && ((PackageFile) file).getPackageName().startsWith(PackageFile.DEFAULT_PACKAGE_NAME)) {
			int oldTaskId = file.getTaskId();

			String packageName = null;
			PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(file.filePath, 0);
			if (pkgInfo != null) {
				packageName = pkgInfo.packageName;
			}

			((PackageFile) file).setPackageName(packageName);

			taskMap.remove(oldTaskId);
			taskId = file.getTaskId();

			taskMap.put(taskId, file);
		} else {
			taskId = file.taskId;
		}

		return taskId;
	}

	private synchronized void removeFromDownloading(DownloadTask downloadFile) {
		downloadingIdsFor(downloadFile.fileType).remove(Integer.valueOf(downloadFile.getTaskId()));
	}

	private synchronized void removeFromPending(DownloadTask downloadFile) {
		pendingIdsFor(downloadFile.fileType).remove(Integer.valueOf(downloadFile.getTaskId()));
	}

	private synchronized void removeFromStopped(DownloadTask downloadFile) {
		stoppedIdsFor(downloadFile.fileType).remove(Integer.valueOf(downloadFile.getTaskId()));
	}

	private void removeFromFinished(DownloadTask downloadFile) {
		finishedIdsFor(downloadFile.fileType).remove(Integer.valueOf(downloadFile.getTaskId()));
	}

	@Override
	public final synchronized void notifyResult(final int taskId, final long offset) {
		DownloadTask downloadFile = getFile(taskId);
		if (downloadFile != null) {
			downloadFile.offset = offset;

		}
	}

	@Override
	public final synchronized void onError(final int taskId, final int errorCode, final String desc) {
		latestCallbackTime = System.currentTimeMillis();

		boolean isExecCbFun = (callbackMgr != null) && (callbackMgr.getCallbackTypes().contains(QQDownloaderListenerMgr.CALLBACK_TYPE.ON_STORAGE_INFO));
		if (isExecCbFun) {
            callbackMgr.onError(taskId,errorCode,desc);
        }else{
            defaultListener.onError(taskId,errorCode,desc);
        }
	}

	@Override
	public final synchronized void onStatusChanged(int taskId, DownloadStatus status) {

		boolean isExecCbFun = (callbackMgr != null) && (callbackMgr.getCallbackTypes().contains(QQDownloaderListenerMgr.CALLBACK_TYPE.ON_STATUS_CHANGE));
		if (isExecCbFun) {
		    callbackMgr.onStatusChanged(taskId,status);
		}else{
			defaultListener.onStatusChanged(taskId,status);
		}
	}

	private boolean cleanupTaskFiles(int taskId, final DownloadTask downloadFile, final List<String> paths) {
		boolean update = true;

		// Only downloading and finished tasks need an engine delete; stopped tasks have their
		// files removed here directly.
		if (isPending(taskId)) {
			// 任务未开始下载
			downloadFile.status = DownloadStatus.STOPPED;
		} else if (isDownloading(taskId)) {
			downloadFile.status = DownloadStatus.STOPPED;
			scheduleDelete(downloadFile, paths, true);
			if (!startNextPending(downloadFile.fileType)) {
				releaseWakeLockIfIdle();
			}
		} else if (isFinished(downloadFile.taskId)) {
			downloadFile.status = DownloadStatus.STOPPED;
			scheduleDelete(downloadFile, paths, true);
		} else if (isStopped(downloadFile.taskId)) {
			for (String path : paths) {
				new File(path).delete();
			}
			// Returns false for stopped or unknown tasks so no status change is reported.
			update = false;
		}

		return update;
	}

	/**
	 * 删除下载任务的时候停止下载，删除文件
	 */
	public final synchronized void deleteTask(final int taskId) {
		final DownloadTask downloadFile = taskMap.get(taskId);

		if (downloadFile != null) {
			List<String> paths = new ArrayList<String>();
			paths.add(downloadFile.filePath);
			paths.add(downloadFile.getTempPath());

			String tempConfigFilePath = null;

			if (!TextUtils.isEmpty(downloadFile.filePath)) {
				// The name of the engine's config file depends on whether a temp file was used.
				tempConfigFilePath = downloadFile.useTempFile ? downloadFile.filePath + ".bdcfg" : downloadFile.filePath + ".tmp.qdlc";
			}

			paths.add(tempConfigFilePath);

			boolean update = cleanupTaskFiles(taskId, downloadFile, paths);

			DaltaviaLog.verbose(LOG_TAG, "deleteDownloadByTaskId for task :  " + taskId
					+ " file name:" + downloadFile.fileName
					+ " update status: " + update);
			// The id is removed from every list because the task may be in any one of them.
			taskMap.remove(taskId);

			removeFromDownloading(downloadFile);
			removeFromPending(downloadFile);
			removeFromStopped(downloadFile);
			removeFromFinished(downloadFile);

			DaltaviaLog.verbose(LOG_TAG, "after deleteDownloadByTaskId. stopped task list: " + stoppedIdsFor(FileType.YYBAPK));

			if (update) {
				onStatusChanged(taskId, downloadFile.status);
			}

			submitTask(new Runnable() {
				@Override
				public final void run() {
					QQDownloadManager.this.database.deleteTask(taskId);
				}
			});

			if (!startNextPending(downloadFile.fileType)) {
				releaseWakeLockIfIdle();
			}
		}
	}

	public final synchronized void stopTask(int taskId) {
		stopTaskInternal(false, taskId);
	}

	private synchronized void stopTaskInternal(boolean auto, int taskId) {
		DownloadTask downloadFile = taskMap.get(taskId);

		if (downloadFile != null) {
			DaltaviaLog.verbose(LOG_TAG, "try to stop download task. file name :" + downloadFile.fileName);

			DownloadStatus stoppedStatus = auto ? DownloadStatus.AUTO_STOPPED : DownloadStatus.STOPPED;

			// Only pending and downloading tasks can be stopped; others are left unchanged.
			if (isPending(taskId)) {
				downloadFile.status = stoppedStatus;

				removeFromPending(downloadFile);
				classifyFile(downloadFile);
				persistTask(downloadFile);

				onStatusChanged(taskId, downloadFile.status);
			} else if (isDownloading(taskId)) {
				downloadFile.status = stoppedStatus;

				removeFromDownloading(downloadFile);
				classifyFile(downloadFile);
				persistTask(downloadFile);

				onStatusChanged(taskId, downloadFile.status);

				Stopwatch stopwatch = new Stopwatch();

				// Null paths with false only remove the engine task and keep the partial files for
				// a later resume.
				scheduleDelete(downloadFile, null, false);

				if (!startNextPending(downloadFile.fileType)) {
					releaseWakeLockIfIdle();
				}
				stopwatch.logElapsed(LOG_TAG, "delete xuanfent task ", true);
			}
		}
	}

	private synchronized boolean isInDownloadingList(DownloadTask downloadFile) {
		return downloadingIdsFor(downloadFile.fileType).contains(downloadFile.getTaskId());
	}

	private synchronized boolean isInPendingList(DownloadTask downloadFile) {
		if (downloadFile.fileType.needLimitDownload()) {
			return pendingIdsFor(downloadFile.fileType).contains(downloadFile.getTaskId());
		} else {
			return false;
		}
	}

	private synchronized void stopTasks(List<Integer> pendingFiles) {
		if (pendingFiles != null && !pendingFiles.isEmpty()) {
			// Iterates over a copy because stopTaskInternal removes ids from the list being
			// walked.
			List<Integer> copies = new ArrayList<Integer>(pendingFiles);
			for (int taskId : copies) {
				stopTaskInternal(true, taskId);
			}
		}
	}

	private synchronized void autoStopPending() {
		Set<Map.Entry<FileType, List<Integer>>> entries = pendingIds.entrySet();
		for (Map.Entry<FileType, List<Integer>> entry : entries) {
			stopTasks(pendingIdsFor(entry.getKey()));
		}
	}

	private synchronized void autoStopDownloading() {
		Set<Map.Entry<FileType, List<Integer>>> entries = downloadingIds.entrySet();
		for (Map.Entry<FileType, List<Integer>> entry : entries) {
			stopTasks(downloadingIdsFor(entry.getKey()));
		}
	}

	public final synchronized void autoStopAll() {
		DaltaviaLog.verbose(LOG_TAG, "auto stop all download");
		// Pending tasks are stopped first; otherwise stopping the downloads would promote them
		// into free slots.
		autoStopPending();
		autoStopDownloading();
	}

	private synchronized boolean isDownloading(int taskId) {
		DownloadTask downloadFile = getFile(taskId);
		if (downloadFile != null) {
			return downloadFile.status == DownloadStatus.DOWNLOADING;
		}
		return false;
	}

	public final synchronized int findChildTaskId(int parentId) {
		for (DownloadTask downloadFile : taskMap.values()) {
			if (downloadFile instanceof RomDownloadTask) {
				RomDownloadTask rom = (RomDownloadTask) downloadFile;
				if (parentId == rom.parentTaskId) {
					return rom.getTaskId();
				}
			}
		}

		// -1 means no RomDownloadTask has this parent.
		return -1;
	}

	private synchronized boolean isStopped(int taskId) {
		DownloadTask downloadFile = getFile(taskId);
		return downloadFile != null && downloadFile.status.isStopped();
	}

	private synchronized boolean isPending(int taskId) {
		DownloadTask downloadFile = getFile(taskId);
		if (downloadFile != null) {
			return downloadFile.status == DownloadStatus.PENDING;
		}
		return false;
	}

	private synchronized boolean isFinished(int taskId) {
		DownloadTask downloadFile = getFile(taskId);
		return downloadFile != null && downloadFile.status == DownloadStatus.FINISHED;
	}

	/**
	 * 下载管理， 添加下载任务需要先生成DownloadTask
	 *
	 * @return 任务id, 返回任务id后，真正的任务将会被加入到下载任务队列
	 */
	public final synchronized int addTask(DownloadTask task, DownloadStatusListener listener) {
		// Returns 0 for a null task or a missing path, which covers both null and the literal
		// "null".
		if (task == null) {
			return 0;
		}

		String filePath = task.filePath;
		// Read again on every add, so the current auto-download setting decides the temp-file
		// format.
		task.useTempFile = autoDownloadEnabled;
		task.startTime = System.currentTimeMillis();

		if (TextUtils.isEmpty(filePath) || filePath.equals("null")) {
			return 0;
		}

		acquireWakeLock();

		int taskId = task.getTaskId();

		// Adding a task that is already queued or running only replaces its listener.
		if (isInDownloadingList(task) || isInPendingList(task)) {
			// 单独针对正在下载的任务，需要更新listener对象
			task.listener = listener;
			return taskId;
		}

		if (isFinished(taskId)) {
			removeFromFinished(task);
		}

		if (task.status.isStopped()) {
			removeFromStopped(task);
		}

		if (task.lastUpdateTime == 0) {
			task.lastUpdateTime = System.currentTimeMillis();
		}

		if (task.fileType.needLimitDownload()) {
			enqueueDownload(task, listener);
		} else {
			startDownload(task, listener);
		}

		return taskId;
	}

	public final void persistTask(final DownloadTask downloadFile) {
		submitTask(new Runnable() {
			@Override
			public final void run() {
				QQDownloadManager.getInstance().database.updateTask(downloadFile);
			}
		});
	}

	private static void submitTask(Runnable runnable) {
		DownloadExecutors.getInstance().dbTaskPool.submit(runnable);
	}

	public static void post(Runnable runnable) {
		DownloadExecutors.getInstance().execute(runnable);
	}

	private static final class Holder {
		private static QQDownloadManager instance = new QQDownloadManager();
	}
}
