package com.tencent.offlinemap.impl;

import android.content.Context;

import com.tencent.offlinemap.api.DeleteListener;
import com.tencent.offlinemap.api.DownloadListener;
import com.tencent.offlinemap.api.DownloadState;
import com.tencent.offlinemap.api.ErrorCode;
import com.tencent.offlinemap.api.InitListener;
import com.tencent.offlinemap.api.data.CityInfo;

import java.util.List;

/**
 * Every operation takes a Context because the implementation resolves its task manager singleton
 * per call; call init2 first and check isInited before using the city operations.
 */
public interface OfflineMapManager {


	/**
	 * 初始化OfflineMapManager对象，必须在使用城市下载功能之前调用一次
	 * @param initListener 初始化回调
	 * @param context Android应用上下文
	 * 
	 * */
	public void init2(InitListener initListener, Context context);
	
	/**
	 * 判断OfflineMapManager对象是否初始化完成。
	 * @return OfflineMapManager对象是否初始化完成
	 * 
	 * */
	public boolean isInited();
	
	/**
	 * 暂停所有下载任务
	 *
	 * @param context    Android应用上下文
	 */
	public void pauseAll(Context context);
	
	/**
	 * 重置初始化状态，
	 * 注意：该接口执行后，如果想再次使用，就需要重新调用init2方法进行初始化
	 */
	public void destroy(Context context);
	
	/**
	 * 更新下载某个城市
	 *
	 * @param city    仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param context Android应用上下文
	 * @return 操作结果错误码
	 */
	public ErrorCode updateCity(CityInfo city, Context context);
	
	/**
	 * 下载某个城市
	 *
	 * @param city    仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param context Android应用上下文
	 * @return 操作结果错误码
	 */
	public ErrorCode startDownload(CityInfo city, Context context);
	
	/**
	 * 暂停某个城市的下载
	 *
	 * @param city    仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param context Android应用上下文
	 * @return 操作结果错误码
	 */
	public ErrorCode pauseCity(CityInfo city, Context context);
	
	/**
	 * 删除已下载的某个城市
	 *
	 * @param city    仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param context Android应用上下文
	 * @return 操作结果错误码
	 */
	public ErrorCode deleteCity(CityInfo city, Context context);
	
	/**
	 * 异步删除某个城市
	 *
	 * @param city           仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param deleteListener 删除变化回调
	 * @param context        Android应用上下文
	 * @return 是否可以删除此城市
	 */
	public boolean deleteCityAsync(CityInfo city, DeleteListener deleteListener, Context context);
	
	/**
	 * 异步删除多个城市
	 *
	 * @param cities         多个城市对象列表
	 * @param deleteListener 删除变化回调，可以为null
	 * @param context        Android应用上下文
	 * @return 是否可以删除
	 */
	public boolean deleteCitiesAsync(List<CityInfo> cities, DeleteListener deleteListener, Context context);
	
	/**
	 * 删除某个城市后重新更新
	 *
	 * @param city    仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param context Android应用上下文
	 * @return 操作结果错误码
	 */
	public ErrorCode removeCity(CityInfo city, Context context);
	
	/**
	 * 获取所有的地市下载信息
	 *
	 * @param context Android应用上下文
	 * @return 所有城市的信息
	 */
	public List<CityInfo> getAllCities(Context context);
	
	/**
	 * 获取某个特定状态的地市
	 *
	 * @param state   地市的下载状态
	 * @param context Android应用上下文
	 * @return 特定状态的城市
	 */
	public List<CityInfo> getCitiesByState(DownloadState state, Context context);
	
	/**
	 * 通过名称获取某个城市
	 *
	 * @param name    城市的名称
	 * @param context Android应用上下文
	 * @return 某个城市的信息
	 */
	public CityInfo getCityByName(String name, Context context);
	
	/**
	 * 通过地区码获取某个城市的信息
	 *
	 * @param areaCode 地区码
	 * @param context  Android应用上下文
	 * @return 某个城市的信息
	 */
	public CityInfo getCityByAreaCode(String areaCode, Context context);
	
	/**
	 * 通过城市拼音获取某个城市的信息
	 *
	 * @param pinyin  城市拼音
	 * @param context Android应用上下文
	 * @return 某个城市的信息
	 */
	public CityInfo getCityByPinyin(String  pinyin, Context context);
	
	/**
	 * 添加某个下载观察者
	 *
	 * @param downloadListener 异步下载观察者
	 * @param context          Android应用上下文
	 */
	public void addDownloadListener(DownloadListener downloadListener, Context context);
	
	/**
	 * 移除某个下载观察者
	 *
	 * @param downloadListener 异步下载观察者
	 * @param context          Android应用上下文
	 */
	public void removeDownloadListener(DownloadListener downloadListener, Context context);
	
	/**
	 * 判断某个城市是否已经下载好离线地图
	 *
	 * @param city    仅需要城市名称和地区码这两个参数，其他参数可以不填
	 * @param context Android应用上下文
	 * @return 判断某个城市是否已经下载好离线地图
	 */
	public boolean isCityDownloaded(CityInfo city, Context context);
	
	/**
	 * 恢复所有的下载
	 *
	 * @param context Android应用上下文
	 */
	public void resumeAll(Context context);
}
