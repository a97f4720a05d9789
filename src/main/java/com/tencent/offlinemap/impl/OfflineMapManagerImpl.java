/*
 * Adapts the public offline-map API onto the OfflineTaskManager singleton. Each city request is
 * resolved to an OfflineData task by area code, then name, then pinyin, and tasks are mapped back
 * into new CityInfo objects for callers. init2 runs storage, network and config setup on a
 * background AsyncTask, then marks the instance inited and starts the task manager with the stored
 * map. City-level operations first pass checkPreconditions, which needs a non-null city and an
 * available network, plus over 150 MB of free storage for downloads and updates. Download
 * listeners are wrapped in TaskListener adapters kept in a map so the same adapter can be
 * unregistered later.
 */
package com.tencent.offlinemap.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.map.lib.thread.AsyncTask;
import com.tencent.map.lib.util.StringUtil;
import com.tencent.offlinemap.api.DeleteListener;
import com.tencent.offlinemap.api.DownloadListener;
import com.tencent.offlinemap.api.DownloadState;
import com.tencent.offlinemap.api.ErrorCode;
import com.tencent.offlinemap.api.InitListener;
import com.tencent.offlinemap.api.data.CityInfo;
import com.tencent.offlinemap.common.util.OfflineMapUtil;
import com.tencent.offlinemap.config.OfflineConfigManager;
import com.tencent.offlinemap.download.task.OfflineData;
import com.tencent.offlinemap.download.task.OfflineTaskManager;
import com.tencent.tencentmap.io.QStorageManager;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.net.NetManager;
import com.tencent.tencentmap.net.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OfflineMapManagerImpl implements OfflineMapManager {
	/**
	 * Both flags are read and written under this instance's lock; initializing blocks a second
	 * init2 while the background setup is still running.
	 */
	private boolean inited = false, initializing = false;
	/**
	 * Maps each public DownloadListener to the adapter registered for it, so
	 * removeDownloadListener can unregister that exact adapter and a repeated add is ignored.
	 */
	private HashMap<DownloadListener, OfflineTaskManager.TaskListener> downloadObservers;
	/**
	 * Passed to OfflineTaskManager.start during init and cleared by destroy; removeCity's delete
	 * callback only starts an update while this is non-null.
	 */
	private TencentMap tencentMap;
	/**
	 * Kept in a field so onInitFinished can remove the same listener object that the background
	 * step registered.
	 */
	private OfflineTaskManager.StateListener coreInitListener;
	
	
	public OfflineMapManagerImpl(TencentMap tencentMap) {
		this.tencentMap = tencentMap;
		downloadObservers = new HashMap<DownloadListener, OfflineTaskManager.TaskListener>();
	}
	
	
	@Override
	public void init2(final InitListener listener, final Context context) {
		synchronized (this) {
			// Repeat calls return silently, so the InitListener of a later call is never invoked
			// while an earlier init is running or done.
			if (inited || initializing) return;
			// 初始化 OfflineMapUtil
			OfflineMapUtil.init(context.getApplicationContext());
			
			synchronized (this) {
				initializing = true;
			}
			
			// doInBackground does the setup off the calling thread; onPostExecute then detaches
			// the temporary readiness listener.
			AsyncTask<Context, Void, Context> AsyncT = new AsyncTask<Context, Void, Context>() {
				
				@Override
				public void onPostExecute(Context result) {
					onInitFinished(result);
				}
				
				@Override
				protected Context doInBackground(Context... params) {
					return initInBackground(params);
				}
				
				
				protected Context initInBackground(Context... params) {
					// With no context passed, it returns null without touching the flags.
					if (null == params || params.length == 0)
						return null;
					
					Context context = params[0];
					
					// 以下初始化在子线程中进行
					QStorageManager.getInstance(context.getApplicationContext()).init();
					// Storage, network and config are set up in this order before the task manager
					// is started below.
					NetManager.getInstance().init(context);
					OfflineConfigManager.getInstance().updateOfflineConfig(context.getApplicationContext());
					
					// Forwards readiness changes of the task manager to the caller's InitListener;
					// it is registered before start is called, so a readiness change raised during
					// start reaches it.
					coreInitListener = new OfflineTaskManager.StateListener() {
						@Override
						public void onReadyChanged(boolean isReady) {
							if (null != listener) listener.onInited(isReady);
						}
					};
					OfflineTaskManager.getInstance(context.getApplicationContext()).addStateListener(coreInitListener);
					
					// The flags change and start runs while the outer instance is locked, so
					// isInited and destroy never see inited true with initializing still true.
					synchronized (OfflineMapManagerImpl.this) {
						inited = true;
						initializing = false;
						OfflineTaskManager.getInstance(context.getApplicationContext()).start(context.getApplicationContext(),tencentMap);
					}
					
					return context;
				}
				
				// Runs after the background step returns; from then on readiness changes no longer
				// reach the InitListener.
				public void onInitFinished(Context context) {
					OfflineTaskManager.getInstance(context.getApplicationContext()).removeStateListener(coreInitListener);
				}
			};
			
			AsyncT.execute(context);
		}
	}
	
	
	@Override
	public synchronized boolean isInited() {
		return inited;
	}
	
	
	@Override
	public void pauseAll(Context context){
		OfflineTaskManager.getInstance(context).refreshTasks();
	}

	@Override
	public synchronized void destroy(Context context) {
		// Only the flags and the map reference are reset; registered download listeners and the
		// task manager singleton stay as they are, and init2 must run again before further use.
		this.inited = false;
		this.initializing = false;
		this.tencentMap = null;
	}

	@Override
	public ErrorCode updateCity(final CityInfo city, final Context context) {
		// true requests the storage check, since an update can download the city again.
		ErrorCode preCond = checkPreconditions(city, true, context);
		if (preCond != ErrorCode.OK)
			return preCond;
		
		// Records the connection kind on the task manager: 0 for any non-Wi-Fi connection, 1 for
		// Wi-Fi; no connection at all returns ERROR_NET before any task is touched.
		NetworkInfo currentNetworkInfo = NetUtil.getNetworkInfo(context);
		
		//更新不能没有网络，否则不进行操作
		if (currentNetworkInfo == null) {
			return ErrorCode.ERROR_NET;
		}else if(currentNetworkInfo.getType()!= ConnectivityManager.TYPE_WIFI){	//非Wifi网络
			OfflineTaskManager.getInstance(context).setNetworkType(0);
		}else{
			OfflineTaskManager.getInstance(context).setNetworkType(1);//Wifi网络
		}
		
		//先找到对应的任务
		final OfflineData task = findTask(city, context);
		// A city with no matching task gives ERROR_DEFAULT here, while startDownload and pauseCity
		// return OK in that case.
		if (null == task){	//没找到任务
			return ErrorCode.ERROR_DEFAULT;
		}else{
			// Complete means status 5 (STATE_COMPLETE in toStatusCode) with the task file present;
			// removal then happens only if isCityDownloaded, which reads the task's isNewVersion
			// flag, is true, otherwise OK is returned with nothing changed.
			if (isTaskComplete(task,context)){
				if(isCityDownloaded(city,context)){
					//删除原有的离线文件
					deleteCityAsync(city, new DeleteListener() {
						@Override
						public void onDeleteFinish(boolean isSuccess) {
							
							// Runs once the asynchronous removal reports back; the task and its
							// files are then removed through the task manager whatever isSuccess
							// says.
							OfflineTaskManager.getInstance(context).removeTaskAndFiles(task);
						}
					}, context);
					return ErrorCode.OK;
				}else{
					return ErrorCode.OK;
				}
			}else{	//未下载完成，根据文件是否存在分别进行删除
				// For an incomplete task, an existing file leads to asynchronous removal; with no
				// file, the files and task are removed synchronously before returning.
				boolean exists = OfflineTaskManager.getInstance(context).isTaskFileExists(task);
				if (exists){
					deleteCityAsync(city, new DeleteListener() {
						@Override
						public void onDeleteFinish(boolean isSuccess) {
							
							OfflineTaskManager.getInstance(context).removeTaskAndFiles(task);
						}
					}, context);
					return ErrorCode.OK;
				}else{
					OfflineTaskManager.getInstance(context).deleteTaskFiles(task,true);
					OfflineTaskManager.getInstance(context).removeTaskAndFiles(task);
					return ErrorCode.OK;
				}
				
			}
		}

	}
	
	
	private boolean isTaskComplete(OfflineData task,Context context) {
		// Status 5 is the code toStatusCode gives STATE_COMPLETE; a null task counts as not
		// complete.
		return task != null && task.getStatus() == 5 && OfflineTaskManager.getInstance(context).isTaskFileExists(task);
	}
	
	@Override
	public ErrorCode startDownload(CityInfo city, Context context) {
		OfflineData task = null;
		// true requests the storage check, so a download is refused with ERROR_NO_STORAGE_SPACE
		// when 150 MB or less is free.
		ErrorCode preCond = checkPreconditions(city, true, context);
		if (preCond != ErrorCode.OK)
			return preCond;
		
		NetworkInfo currentNetworkInfo = NetUtil.getNetworkInfo(context);
		
		//下载不能没有网络，否则不进行操作
		if (currentNetworkInfo == null) {
			return ErrorCode.ERROR_NET;
		}
		else if(currentNetworkInfo.getType()!= ConnectivityManager.TYPE_WIFI)
		{	//非Wifi网络
			OfflineTaskManager.getInstance(context).setNetworkType(0);
		}else
		{
			OfflineTaskManager.getInstance(context).setNetworkType(1);//Wifi网络
		}
		
		//先找到对应的任务
		task = findTask(city, context);
		// A missing task still returns OK, so the code alone does not tell a started download from
		// an unknown city.
		if (task != null) {
			OfflineTaskManager.getInstance(context).startTask(task);
			return ErrorCode.OK;
		}else {
			return ErrorCode.OK;  //找不到对应的任务
		}
	}
	
	
	@Override
	public ErrorCode pauseCity(CityInfo city, Context context) {
		OfflineData task = null;
		// false skips the storage check; pausing needs only a non-null city and a network.
		ErrorCode preCond = checkPreconditions(city, false, context);
		if (preCond != ErrorCode.OK)
			return preCond;
		
		task = findTask(city, context);
		
		if (task != null) {
			OfflineTaskManager.getInstance(context).pauseTask(task);	//暂停该任务
			return ErrorCode.OK;
		}else {
			return ErrorCode.OK;   //找不到对应的任务
		}
	}
	
	
	@Override
	public ErrorCode deleteCity(CityInfo city, Context context) {
		OfflineData task = null;
		ErrorCode preCond = checkPreconditions(city, false, context);
		
		if (preCond != ErrorCode.OK)
			return preCond;
		
		task = findTask(city, context);
		// A missing task maps to ERROR_INPUT here before deleteCityAsync is attempted.
		if (task == null)
			return ErrorCode.ERROR_INPUT;
		
		// Returns once removal has been handed to the task manager; OK does not mean the files are
		// already gone.
		if (deleteCityAsync(city, null, context)) {
			return ErrorCode.OK;
		}else {
			return ErrorCode.ERROR_DEFAULT;
		}
	}
	
	
	@Override
	public boolean deleteCityAsync(final CityInfo city, final DeleteListener listener, final Context context) {
		ErrorCode preconditionError = checkPreconditions(city, false, context);
		if (preconditionError != ErrorCode.OK) {
			return false;
		}
		
		// The task is looked up again in the next call, so both lookups go through the task
		// manager.
		if (findTask(city, context) == null) {
			return false;
		}
		
		// The listener always receives true when the runnable runs; no failure result is passed
		// on.
		OfflineTaskManager.getInstance(context).removeTaskAsync(findTask(city, context), true, new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onDeleteFinish(true);
			}
		});
		
		return true;
	}
	
	
	@Override
	public boolean deleteCitiesAsync(final List<CityInfo> cities, final DeleteListener listener, final Context context) {

		// Only the network is checked; cities are not validated, and toTasks turns unmatched
		// cities into null entries and a null or empty list into null.
		if (!OfflineTaskManager.getInstance(context).onNetworkAvailable()) {
			return false;
		}
		
		OfflineTaskManager.getInstance(context).removeTasksAsync(toTasks(cities, context), true, new Runnable() {
			@Override
			public void run() {
				if(listener != null) listener.onDeleteFinish(true);
			}
		});
		return true;
	}
	
	@Override
	public ErrorCode removeCity(final CityInfo city, final Context context) {
		// Uses the storage check like updateCity, because the delete callback leads into
		// updateCity.
		ErrorCode preCond = checkPreconditions(city, true, context);
		
		if (preCond != ErrorCode.OK)
			return preCond;
		
		// The update runs in the delete callback after removal; it is skipped once destroy has
		// cleared tencentMap, and its ErrorCode is not returned to anyone.
		return deleteCityAsync(city, new DeleteListener() {
			@Override
			public void onDeleteFinish(boolean isSuccess) {
				if (tencentMap != null){
					updateCity(city, context);
				}
			}
		}, context) ? ErrorCode.OK : ErrorCode.ERROR_DEFAULT;
	}

	@Override
	public List<CityInfo> getAllCities(Context context) {
		// Null both when the network is unavailable and when there are no tasks, since toCityInfos
		// returns null for an empty list.
		return !OfflineTaskManager.getInstance(context).onNetworkAvailable() ? null : toCityInfos(OfflineTaskManager.getInstance(context).getAllTasks());
	}
	
	
	@Override
	public List<CityInfo> getCitiesByState(DownloadState state, Context context) {
		// The DownloadState becomes the task manager's numeric status, e.g. STATE_PAUSE becomes 3.
		return !OfflineTaskManager.getInstance(context).onNetworkAvailable() ? null :
				toCityInfos(OfflineTaskManager.getInstance(context).getTasksByState(toStatusCode(state)));
	}


	@Override
	public CityInfo getCityByName(String name, Context context) {
		// The name is matched against the task title, the area code against its tag and the pinyin
		// against its file name, as the find helpers below show.
		return !OfflineTaskManager.getInstance(context).onNetworkAvailable() ? null :toCityInfo(findTaskByName(name, context));
	}
	
	
	@Override
	public CityInfo getCityByAreaCode(String areaCode, Context context) {
		return !OfflineTaskManager.getInstance(context).onNetworkAvailable() ? null :toCityInfo(findTaskByAreaCode(areaCode, context));
	}


	@Override
	public CityInfo getCityByPinyin(String pinyin, Context context) {
		return !OfflineTaskManager.getInstance(context).onNetworkAvailable() ? null :toCityInfo(findTaskByPinyin(pinyin, context));
	}


	@Override
	public void addDownloadListener(final DownloadListener downloadListener, Context context) {
		// Null listeners and ones already registered are ignored, so each listener has at most one
		// adapter.
		if (downloadListener == null || downloadObservers.containsKey(downloadListener))
			return;
		
		OfflineTaskManager.TaskListener observer = new OfflineTaskManager.TaskListener() {
			@Override
			public void onStatusChanged(OfflineData task, int state, int errorCode) {
				downloadListener.onDownloadStatusChanged(toCityInfo(task), getTaskState(task), toDownloadState(state), errorCode);
			}
			
			@Override
			public void onProgress(OfflineData task, long downloadedSize, long totalSize) {
				downloadListener.onDownloadProgressChanged(toCityInfo(task), downloadedSize, totalSize);
			}
			
			@Override
			public void onTaskFinish(OfflineData task) {
				// A task that ends complete or failed is forwarded as a finish notification, and the
				// end event of a removed task as a delete notification.
				downloadListener.onDownloadFinish(toCityInfo(task), getTaskState(task));
			}

			@Override
			public void onTaskEnd(OfflineData task) {
				downloadListener.onDownloadDelete(toCityInfo(task));
			}
		};
		
		// The adapter is registered with the task manager before it is recorded in the map.
		OfflineTaskManager.getInstance(context).addTaskListener(observer);
		downloadObservers.put(downloadListener, observer);
	}
	
	
	@Override
	public void removeDownloadListener(final DownloadListener downloadListener, Context context) {
		if (downloadListener == null)
			return;

		// Removing from the map returns the adapter to unregister; a listener never added yields
		// null and nothing else happens.
		OfflineTaskManager.TaskListener observer = downloadObservers.remove(downloadListener);
		if (observer != null) {
			OfflineTaskManager.getInstance(context).removeTaskListener(observer);
		}
	}
	
	
	@Override
	public boolean isCityDownloaded(CityInfo city, Context context) {
		OfflineData task = null;

		if(city==null){
			return false;
		}
		// Same lookup order as findTask: area code, then name, then pinyin.
		if (!StringUtil.isEmpty(city.areaCode)) {
			task = findTaskByAreaCode(city.areaCode, context);
		}else if (!StringUtil.isEmpty(city.name)) {
			task = findTaskByName(city.name, context);
		}else if (!StringUtil.isEmpty(city.pinyin)) {
			task = findTaskByPinyin(city.pinyin, context);
		}
		if (task != null) {
			// Downloaded means the found task reports isNewVersion; a city with no matching task,
			// or with all three keys empty, is not downloaded.
			return task.isNewVersion() ;
		}

	
	
		return false;
	}
	
	
	@Override
	public void resumeAll(Context context){
		OfflineTaskManager.getInstance(context).checkNetwork();
	}


	/**
	 * 监测网络状态以及可用空间状况，确定是否允许操作
	 * 
	 * @param checkAvailableSpace	是否需要检测可用空间，下载和更新任务需要检查可用空间，而删除和暂停不需要检查
	 */
	private ErrorCode checkPreconditions(CityInfo city, boolean checkAvailableSpace, Context context) {
		// Checks run in order: a null city gives ERROR_INPUT, no network gives ERROR_DEFAULT, and
		// too little space gives ERROR_NO_STORAGE_SPACE.
		if (city == null)
			return ErrorCode.ERROR_INPUT;
		else if (!OfflineTaskManager.getInstance(context).onNetworkAvailable())
			return ErrorCode.ERROR_DEFAULT;	//无网络状态
		else if (checkAvailableSpace && !hasEnoughSpace(context))
			return ErrorCode.ERROR_NO_STORAGE_SPACE;

		return ErrorCode.OK;
	}
	
	
	private boolean hasEnoughSpace(Context context) {
		// 150 * 1024 * 1024 is 157,286,400 bytes; the storage must exceed it, so exactly that much
		// free space fails.
		return OfflineTaskManager.getInstance(context).getAvailableStorage() > 150 * 1024 * 1024;
	}


	private OfflineData findTask(CityInfo city, Context context) {
		OfflineData task = null;
		if(city==null){
			return null;
		}

		// Only the first non-empty key is used; e.g. a CityInfo with just name and pinyin set is
		// looked up by name and its pinyin is ignored, and with all three empty the result is
		// null.
		if (!StringUtil.isEmpty(city.areaCode)) {
			task =  findTaskByAreaCode(city.areaCode, context);
		}else if (!StringUtil.isEmpty(city.name)) {
			task =  findTaskByName(city.name, context);
		}else if (!StringUtil.isEmpty(city.pinyin)) {
			task =  findTaskByPinyin(city.pinyin, context);
		}

		return task;
	}


	private List<OfflineData> toTasks(List<CityInfo> cities, Context context) {
		if (cities == null || cities.isEmpty())
			return null;
		
		// One entry per city in input order, including nulls for cities without a task.
		List<OfflineData> tasks = new ArrayList<OfflineData>(cities.size());
		for (CityInfo city : cities) {
			tasks.add(findTask(city, context));
		}
		return tasks;
	}

	
	/**
	 * Builds a new CityInfo on each call, copying task.area into areaCode and targetSize into
	 * size.
	 */
	private CityInfo toCityInfo(OfflineData task) {
		if (task == null)
			return null;
		
		CityInfo city = new CityInfo();
		city.name = task.name;
		city.areaCode = task.area;
		city.pinyin = task.pinyin;
		city.size = task.targetSize;
		city.desc = task.description;
		city.releaseDate = task.releaseDate;
		return city;
	}


	private List<CityInfo> toCityInfos(List<OfflineData> tasks) {
		if (tasks == null || tasks.isEmpty())
			return null;
		
		// Null tasks in the list become null entries in the result.
		List<CityInfo> cities = new ArrayList<CityInfo>(tasks.size());
		for (OfflineData task : tasks) {
			cities.add(toCityInfo(task));
		}
		return cities;
	}
	
	
	/**
	 * Any unlisted state, including null, maps to 0, the same as STATE_DEFAULT.
	 */
	private int toStatusCode(DownloadState state) {
		if (state == DownloadState.STATE_DEFAULT)
			return 0;
		else if (state == DownloadState.STATE_WAITING)
			return 1;
		else if (state == DownloadState.STATE_DOWNLOADING)
			return 2;
		else if (state == DownloadState.STATE_PAUSE)
			return 3;
		else if (state == DownloadState.STATE_SETUP)
			return 4;
		else if (state == DownloadState.STATE_COMPLETE)
			return 5;
		else if (state == DownloadState.STATE_FAIL)
			return 6;

		return 0;
	}
	
	
	/**
	 * The inverse of toStatusCode; an unmatched code falls back to default.
	 */
	private DownloadState toDownloadState(int statusCode) {
		switch (statusCode) {
			case 0:
				return DownloadState.STATE_DEFAULT;
			case 1:
				return DownloadState.STATE_WAITING;
			case 2:
				return DownloadState.STATE_DOWNLOADING;
			case 3:
				return DownloadState.STATE_PAUSE;
			case 4:
				return DownloadState.STATE_SETUP;
			case 5:
				return DownloadState.STATE_COMPLETE;
			case 6:
				return DownloadState.STATE_FAIL;

			default:
				return DownloadState.STATE_DEFAULT;
			}
	}
	
	
	private DownloadState getTaskState(OfflineData task) {
		// A null task is reported as STATE_DEFAULT rather than read.
		if (task == null)
			return DownloadState.STATE_DEFAULT;
		
		return toDownloadState(task.getStatus());
	}
	
	
	/**
	 * Returns whatever the task manager finds for the title, or null when it finds nothing.
	 */
	private OfflineData findTaskByName(String name, Context context) {
		return OfflineTaskManager.getInstance(context).findTaskByTitle(name);
	}


	private OfflineData findTaskByAreaCode(String areaCode, Context context) {
		return OfflineTaskManager.getInstance(context).findTaskByTag(areaCode);
	}


	private OfflineData findTaskByPinyin(String pinyin, Context context) {
		return OfflineTaskManager.getInstance(context).findTaskByFileName(pinyin);
	}
}
