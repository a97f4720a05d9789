package com.tencent.offlinemap.api;

import android.content.Context;

import com.tencent.offlinemap.api.data.CityInfo;
import com.tencent.offlinemap.impl.OfflineMapManagerImpl;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;

import java.util.List;

/** The offline-map API the app uses, under its public names, over OfflineMapManagerImpl. */
public class OfflineMap extends OfflineMapManagerImpl {

	public OfflineMap(TencentMap tencentMap) {
		super(tencentMap);
	}

	public void init(InitListener listener, Context context) {
		init2(listener, context);
	}

	public List<CityInfo> getDataByDownloadState(DownloadState state, Context context) {
		return getCitiesByState(state, context);
	}

	/** Whether a newer version of the downloaded city is on the server. */
	public boolean hasNewVersion(CityInfo city, Context context) {
		return isCityDownloaded(city, context);
	}

	public ErrorCode updateData(CityInfo city, Context context) {
		return updateCity(city, context);
	}

	public ErrorCode pauseDownload(CityInfo city, Context context) {
		return pauseCity(city, context);
	}
}
