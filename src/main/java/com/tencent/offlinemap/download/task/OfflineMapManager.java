/*
 * Acts as the city-map task source for OfflineTaskManager. It supplies the download list from a
 * CityMapLoader and installs a downloaded package. indexOf runs the install: it checks the file's
 * md5, unzips it into the city data directory, drops a stale patch, moves each unpacked file into
 * the map directory through OfflineMapHelper, and clears the map cache. removeTask reverses this
 * by deleting the city's .dat and .patch files and resetting the task's target fields. Renames and
 * cache clears use whatever map was last passed to setMap.
 */
package com.tencent.offlinemap.download.task;

import android.content.Context;
import android.util.Log;

import com.tencent.map.lib.util.StringUtil;
import com.tencent.map.lib.util.ZipUtil;
import com.tencent.offlinemap.cache.model.CacheItem;
import com.tencent.offlinemap.config.model.CityNode;
import com.tencent.offlinemap.core.download.engine.manager.DownloadManager;
import com.tencent.offlinemap.download.city.AbstractMapLoader;
import com.tencent.offlinemap.download.city.CityMapLoader;
import com.tencent.offlinemap.core.download.util.FileUtil;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.offlinemap.OfflineMapHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipException;

/**
 * 离线地图数据管理
 */
public class OfflineMapManager implements OfflineTaskManager.TaskSource {
	private static OfflineMapManager instance;
	private CityMapLoader store;

	private Context appContext;
	private TencentMap map;

	/**
	 * Lazy and unsynchronized. The first context wins, and later contexts are ignored.
	 */
	public static OfflineMapManager getInstance(Context context) {
		if (instance == null) {
			instance = new OfflineMapManager(context);
		}
		return instance;
	}

	private OfflineMapManager(Context context) {
		if (context == null) {
			throw new Error("context can not be null");
		}
		appContext = context.getApplicationContext();
		store = new CityMapLoader(context.getApplicationContext());
	}

	/** 设置引擎 */
	public void setMap(TencentMap map) {
		this.map = map;
		store.setMap(map);
	}

	/** 获取下载列表 */
	@Override
	public List<OfflineData> getTasks() throws AbstractMapLoader.LoadException {
		return store.loadDownloadList();
	}

	/** 不提供两种网络情况的下载策略 */
	@Override
	public void setWifiOnly(boolean wifiOnly) {
		// ignored
	}

	/** 下载完成回调 */
	@Override
	public synchronized int indexOf(OfflineData task) {
		// Tasks of any other type come back as result 1 without being touched.
		if (task.type != 1) {
			return 1;
		}

		// Result codes: 0 installed, 1 unzip failed, 2 empty file or failure after unzip, 3 md5
		// mismatch (computed md5 put in errorMsg), 4 file read failed, 5 no MD5 algorithm.
		int ret = 0;
		// 校验md5
		File file = new File(DownloadManager.getTaskFilePath(task));
		// With no expected md5, verification is skipped and the file goes straight to unzip.
		if (!StringUtil.isEmpty(task.md5)) {
			String calMd5 = null;
			try {
				calMd5 = Md5Util.computeMd5(file);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				task.errorMsg = Log.getStackTraceString(e);
				ret = 5;
				return ret;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					List<CacheItem> items = DownloadManager.getInstance(appContext).getCacheItems(task.downloadUrl);
					String extra = "url:" + task.downloadUrl + "\n";
					for (CacheItem cacheItem : items) {
						extra += "key:" + cacheItem.getKey() + " savepath:" + cacheItem.getSavePath() + "\n";
					}
					task.errorMsg = extra + task.errorMsg;
				} catch (Exception e2) {
				}
				task.errorMsg = Log.getStackTraceString(e);
				ret = 4;
				return ret;
			}
			// Case-insensitive, so upper- and lower-case hex digests match.
			if (!task.md5.equalsIgnoreCase(calMd5)) {
				task.errorMsg = calMd5;
				ret = 3;
				return ret;
			}

		}

		// 解压时出错返回1，解压之后出错返回2
		int errorRet = 1;
		try {
			if (!unzipPackage(file)) {
				ret = 2;
				return ret;
			}
			// Past this point the unzip has succeeded, so any exception maps to 2 instead of 1.
			errorRet = 2;

			// When the unpacked package brings no .patch file, the city's existing .patch in the
			// map directory is removed.
			if (!hasPatchFile(store.getCityDataDir())) {
				deletePatchFile(task);
			}
			if (!replaceCacheFiles(store.getCityDataDir())) {
				ret = 2;
				return ret;
			}
			// The archive is deleted only after its files are moved. Every earlier failure leaves
			// it on disk.
			file.delete();

			if (task.content instanceof CityNode) {
				((CityNode) task.content).visible = true;
			}
		} catch (Exception e) {
			task.errorMsg = Log.getStackTraceString(e);
			e.printStackTrace();
			ret = errorRet;
			return ret;
		}

		// 更新成功改状态为超前显示的最新版本
		if (ret == 0 && !StringUtil.isEmpty(task.newFileName)) {
			// ret is always 0 here because each failure returned earlier. Without a newFileName,
			// the target fields stay as they were.
			task.targetFileName = task.newFileName;
			task.targetSize = task.newTargetSize;
			task.md5 = task.newMd5;
			task.downloadUrl = store.buildUrl(task.targetFileName);
			task.assDownloadUrls = store.buildBackupUrls(task.targetFileName);
			task.state = 1;
		}
		return ret;
	}

	/** 解压后目录中是否有patch文件 */
	private boolean hasPatchFile(String path) {
		// Only the top level of the directory is scanned.
		if (!StringUtil.isEmpty(path)) {
			File file = new File(path);
			File[] files = file.listFiles();
			if (files != null) {
				for (File onefile : files) {
					if (onefile.getName().endsWith(".patch")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** 删除地图目录下该城市的增量文件 */
	private void deletePatchFile(OfflineData task) {
		try {
			File dir = CityMapLoader.getMapDir();
			String fileName = task.pinyin + ".patch";
			File patchFile = new File(dir, fileName);
			if (patchFile.exists()) {
				patchFile.delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/** 解压离线包 */
	private boolean unzipPackage(File file) throws ZipException, IOException, Exception {
		// A null or zero-length file returns false, which indexOf reports as 2.
		if (file != null && file.length() > 0) {
			String cacheDir = store.getCityDataDir();
			FileUtil.createDirectory(cacheDir);
			ZipUtil.upZipFile(file, cacheDir);
			return true;
		}
		return false;
	}

	/** 用新的文件替换原有的文件 */
	private boolean replaceCacheFiles(String dir) throws IOException {
		File cacheDirFile = new File(dir);
		// A missing directory moves nothing, yet the cache is still cleared and true is returned.
		if (cacheDirFile.exists() && cacheDirFile.isDirectory()) {
			// 拿到城市数据目录下所有路径
			File[] cacheFiles = cacheDirFile.listFiles();
			String mapDir = CityMapLoader.getMapDir().getAbsolutePath();
			for (File cacheFile : cacheFiles) {
				if (cacheFile.isFile()) {
					String from = cacheFile.getAbsolutePath();
					// For example, dataDir/abc.dat goes to mapDir/abc.dat, with
					// mapDir/abc.dat.temp as the temp path.
					String to = mapDir + File.separator + cacheFile.getName();
					renameFile(from, to, to + ".temp");
				}
			}
		}
		// 清除地图缓存并重绘
		OfflineMapHelper.clearMapCacheAndRender(map);
		return true;
	}

	/** 重命名 */
	private void renameFile(String oldFilePath, String newFilePath, String tempFilePath) {
		OfflineMapHelper.renameOfflineFile(map, oldFilePath, newFilePath, tempFilePath);
		// The temp path is deleted after every rename attempt.
		new File(tempFilePath).delete();
	}

	/** 移除下载任务，同时删除本地文件 */
	@Override
	public void removeTask(OfflineData task) {
		if (task == null) {
			return;
		}

		deleteLocalFiles(task);
		// 将任务还原到原始状态
		task.setNewVersion(false);
		task.curVersion = 0;
		task.downloadProgress = 0;
		// Stage 0 reverts to the current-version file, and any other stage to the new-version
		// file. Both mark state 1 and rebuild the URLs from the chosen name.
		if (task.stage == 0) {
			task.targetFileName = task.curFileName;
			task.targetSize = task.curTargetSize;
			task.md5 = task.curMd5;
			task.state = 1;
		} else {
			task.targetFileName = task.newFileName;
			task.targetSize = task.newTargetSize;
			task.md5 = task.newMd5;
			task.state = 1;
		}
		task.downloadUrl = store.buildUrl(task.targetFileName);
		task.assDownloadUrls = store.buildBackupUrls(task.targetFileName);
		// 还原所有下载信息
		if (task.content instanceof CityNode) {
			((CityNode) task.content).visible = false;
		}
	}

	private void deleteLocalFiles(OfflineData task) {
		File dir;
		try {
			dir = CityMapLoader.getMapDir();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		deleteDataFiles(task, dir);
	}

	/** 删除下载的dat数据文件和增量patch文件 */
	public static void deleteDataFiles(OfflineData task, File dir) {
		// 删除dat
		String fileName = task.pinyin + ".dat";
		File dataFile = new File(dir, fileName);
		if (dataFile.exists()) {
			dataFile.delete();
		}
		// 删除patch文件
		String patchName = task.pinyin + ".patch";
		File patchFile = new File(dir, patchName);
		if (patchFile.exists()) {
			patchFile.delete();
		}
	}

	/** 对外提供类型 */
	@Override
	public int getType() {
		// Matches the type check in indexOf, which installs only type 1 tasks.
		return 1;
	}

}
