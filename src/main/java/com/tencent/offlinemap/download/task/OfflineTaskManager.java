package com.tencent.offlinemap.download.task;

import android.content.Context;

import com.tencent.offlinemap.common.util.OfflineMapUtil;
import com.tencent.offlinemap.config.json.CityVerParser;
import com.tencent.offlinemap.core.download.engine.manager.DownloadManager;
import com.tencent.offlinemap.download.city.AbstractMapLoader;
import com.tencent.offlinemap.download.city.CityMapLoader;
import com.tencent.tencentmap.io.QStorageManager;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.net.NetManager;
import com.tencent.tencentmap.net.NetResponse;
import com.tencent.tencentmap.net.NetUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the offline city downloads: loads the task list from its source, downloads a task's package
 * (one at a time), has the source install it, and reports status and progress to the listeners.
 * Status codes: 0 default, 1 waiting, 2 downloading, 3 paused, 4 installing, 5 complete, 6 failed.
 */
public class OfflineTaskManager {
	public static final Object lock = new Object();

	public static final int STATUS_DEFAULT = 0, STATUS_WAITING = 1, STATUS_DOWNLOADING = 2, STATUS_PAUSE = 3,
			STATUS_SETUP = 4, STATUS_COMPLETE = 5, STATUS_FAIL = 6;

	/** Supplies the tasks and installs what was downloaded. */
	public interface TaskSource {
		List<OfflineData> getTasks() throws AbstractMapLoader.LoadException;

		void setWifiOnly(boolean wifiOnly);

		/** Installs a downloaded task; 0 means success, anything else is the failure code. */
		int indexOf(OfflineData task);

		/** Deletes the task's installed files and resets it. */
		void removeTask(OfflineData task);

		int getType();
	}

	public interface StateListener {
		void onReadyChanged(boolean isReady);
	}

	public interface TaskListener {
		void onStatusChanged(OfflineData task, int oldState, int errorCode);

		void onProgress(OfflineData task, long downloadedSize, long totalSize);

		void onTaskFinish(OfflineData task);

		void onTaskEnd(OfflineData task);
	}

	private static OfflineTaskManager instance;

	private final Context context;
	private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
	private final List<TaskListener> taskListeners = new CopyOnWriteArrayList<TaskListener>();
	private final List<OfflineData> tasks = new ArrayList<OfflineData>();
	private final Map<OfflineData, AtomicBoolean> running = new HashMap<OfflineData, AtomicBoolean>();
	private final ExecutorService downloader = Executors.newSingleThreadExecutor();
	private final ExecutorService remover = Executors.newSingleThreadExecutor();
	private TaskSource source;
	private NetRefreshThread refreshThread;
	private boolean ready;
	private int networkType = -1;

	public static OfflineTaskManager getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				instance = new OfflineTaskManager(context.getApplicationContext());
			}
			return instance;
		}
	}

	private OfflineTaskManager(Context context) {
		this.context = context;
	}

	/** Fetches the city version list, loads the tasks and reports ready; a second call only reloads. */
	public void start(Context context, TencentMap map) {
		OfflineMapManager mapManager = OfflineMapManager.getInstance(context);
		mapManager.setMap(map);
		source = mapManager;
		fetchCityVersionList();
		boolean loaded = loadTasks();
		synchronized (lock) {
			ready = loaded;
			if (refreshThread == null) {
				refreshThread = new NetRefreshThread(this.context);
				refreshThread.setDaemon(true);
				refreshThread.start();
			}
		}
		for (StateListener listener : stateListeners) {
			listener.onReadyChanged(loaded);
		}
	}

	/** Replaces the city version file with the server's copy when the server gives a valid one. */
	private void fetchCityVersionList() {
		if (!onNetworkAvailable()) {
			return;
		}
		try {
			NetResponse response = NetManager.getInstance().doGet(OfflineMapUtil.getCityVerUrl(), "androidsdk");
			if (response == null || response.data == null) {
				return;
			}
			CityVerParser.parse(response.data);
			File file = CityMapLoader.getCityVersionFile();
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(response.data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean loadTasks() {
		List<OfflineData> loaded;
		try {
			loaded = source.getTasks();
		} catch (AbstractMapLoader.LoadException e) {
			e.printStackTrace();
			return false;
		}
		if (loaded == null) {
			return false;
		}
		synchronized (lock) {
			tasks.clear();
			tasks.addAll(loaded);
		}
		return true;
	}

	public void addStateListener(StateListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	public void addTaskListener(TaskListener listener) {
		taskListeners.add(listener);
	}

	public void removeTaskListener(TaskListener listener) {
		taskListeners.remove(listener);
	}

	/** Starts again the tasks that wait for the network, once it is there. */
	public void checkNetwork() {
		if (!onNetworkAvailable()) {
			return;
		}
		for (OfflineData task : getTasksByState(STATUS_WAITING)) {
			startTask(task);
		}
	}

	/** Stops every download and reloads the task list (partly downloaded cities come back paused). */
	public void refreshTasks() {
		synchronized (lock) {
			for (AtomicBoolean cancel : running.values()) {
				cancel.set(true);
			}
			running.clear();
		}
		if (source != null) {
			loadTasks();
		}
	}

	/** 0 mobile network, 1 Wi-Fi. */
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	public void startTask(final OfflineData task) {
		if (task == null) {
			return;
		}
		final AtomicBoolean cancel = new AtomicBoolean();
		synchronized (lock) {
			if (running.containsKey(task) || task.getStatus() == STATUS_COMPLETE) {
				return;
			}
			running.put(task, cancel);
		}
		setStatus(task, STATUS_WAITING, 0);
		downloader.execute(new Runnable() {
			@Override
			public void run() {
				runTask(task, cancel);
			}
		});
	}

	private void runTask(final OfflineData task, AtomicBoolean cancel) {
		if (cancel.get()) {
			return;
		}
		setStatus(task, STATUS_DOWNLOADING, 0);
		int result;
		try {
			result = DownloadManager.getInstance(context).download(task, new DownloadManager.ProgressListener() {
				@Override
				public void onProgress(long downloaded, long total) {
					task.downloadProgress = total > 0 ? (int) (downloaded * 100 / total) : 0;
					for (TaskListener listener : taskListeners) {
						listener.onProgress(task, downloaded, total > 0 ? total : task.targetSize);
					}
				}
			}, cancel);
		} catch (IOException e) {
			// unreachable server: wait for the next network check
			task.errorMsg = e.toString();
			finish(task, cancel, STATUS_WAITING, 0);
			return;
		}
		if (result == DownloadManager.RESULT_CANCELLED) {
			return;
		}
		if (result != DownloadManager.RESULT_OK) {
			finish(task, cancel, STATUS_FAIL, result);
			return;
		}
		setStatus(task, STATUS_SETUP, 0);
		int installed = source.indexOf(task);
		if (installed == 0) {
			task.curVersion = task.targetVersion;
			task.setNewVersion(false);
			finish(task, cancel, STATUS_COMPLETE, 0);
		} else {
			finish(task, cancel, STATUS_FAIL, installed);
		}
	}

	private void finish(OfflineData task, AtomicBoolean cancel, int status, int errorCode) {
		synchronized (lock) {
			if (running.get(task) != cancel) {
				return;
			}
			running.remove(task);
		}
		setStatus(task, status, errorCode);
		if (status != STATUS_WAITING) {
			for (TaskListener listener : taskListeners) {
				listener.onTaskFinish(task);
			}
		}
	}

	private void setStatus(OfflineData task, int status, int errorCode) {
		int old = task.getStatus();
		task.setStatus(status);
		for (TaskListener listener : taskListeners) {
			listener.onStatusChanged(task, old, errorCode);
		}
	}

	private boolean cancel(OfflineData task) {
		synchronized (lock) {
			AtomicBoolean cancel = running.remove(task);
			if (cancel != null) {
				cancel.set(true);
			}
			return cancel != null;
		}
	}

	public void pauseTask(OfflineData task) {
		if (task != null && cancel(task)) {
			setStatus(task, STATUS_PAUSE, 0);
		}
	}

	/** The update path: drops the task's files and downloads it afresh. */
	public void removeTaskAndFiles(OfflineData task) {
		if (task == null) {
			return;
		}
		cancel(task);
		deleteTaskFiles(task, false);
		if (source != null) {
			source.removeTask(task);
		}
		task.setStatus(STATUS_DEFAULT);
		startTask(task);
	}

	/** Whether the downloaded package or the installed data of the task is on disk. */
	public boolean isTaskFileExists(OfflineData task) {
		if (task == null) {
			return false;
		}
		if (new File(DownloadManager.getTaskFilePath(task)).exists()) {
			return true;
		}
		try {
			return new File(CityMapLoader.getMapDir(), task.pinyin + ".dat").exists();
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	/** Deletes the downloaded package, and with withData also the installed data files. */
	public void deleteTaskFiles(OfflineData task, boolean withData) {
		if (task == null) {
			return;
		}
		new File(DownloadManager.getTaskFilePath(task)).delete();
		if (withData) {
			try {
				OfflineMapManager.deleteDataFiles(task, CityMapLoader.getMapDir());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public void removeTaskAsync(final OfflineData task, final boolean deleteFiles, final Runnable done) {
		List<OfflineData> list = new ArrayList<OfflineData>();
		list.add(task);
		removeTasksAsync(list, deleteFiles, done);
	}

	/** Stops and resets the tasks (deleting their files when asked) off the caller's thread; null entries are skipped. */
	public void removeTasksAsync(final List<OfflineData> list, final boolean deleteFiles, final Runnable done) {
		remover.execute(new Runnable() {
			@Override
			public void run() {
				if (list != null) {
					for (OfflineData task : list) {
						if (task == null) {
							continue;
						}
						cancel(task);
						if (deleteFiles) {
							deleteTaskFiles(task, true);
						}
						if (source != null) {
							source.removeTask(task);
						}
						setStatus(task, STATUS_DEFAULT, 0);
						for (TaskListener listener : taskListeners) {
							listener.onTaskEnd(task);
						}
					}
				}
				if (done != null) {
					done.run();
				}
			}
		});
	}

	public boolean onNetworkAvailable() {
		return NetUtil.getNetworkInfo(context) != null;
	}

	public List<OfflineData> getAllTasks() {
		synchronized (lock) {
			return new ArrayList<OfflineData>(tasks);
		}
	}

	public List<OfflineData> getTasksByState(int status) {
		List<OfflineData> result = new ArrayList<OfflineData>();
		for (OfflineData task : getAllTasks()) {
			if (task.getStatus() == status) {
				result.add(task);
			}
		}
		return result;
	}

	public OfflineData findTaskByTitle(String name) {
		for (OfflineData task : getAllTasks()) {
			if (name != null && name.equals(task.name)) {
				return task;
			}
		}
		return null;
	}

	public OfflineData findTaskByTag(String areaCode) {
		for (OfflineData task : getAllTasks()) {
			if (areaCode != null && areaCode.equals(task.area)) {
				return task;
			}
		}
		return null;
	}

	public OfflineData findTaskByFileName(String pinyin) {
		for (OfflineData task : getAllTasks()) {
			if (pinyin != null && pinyin.equals(task.pinyin)) {
				return task;
			}
		}
		return null;
	}

	/** Free bytes where the map data is stored. */
	public long getAvailableStorage() {
		File dir = new File(QStorageManager.getInstance(context).getMapPath());
		return dir.exists() ? dir.getUsableSpace() : context.getFilesDir().getUsableSpace();
	}
}
