package com.tencent.offlinemap.api;

import com.tencent.offlinemap.api.data.CityInfo;

/** Observer of city downloads. */
public interface DownloadListener {
	void onDownloadStatusChanged(CityInfo city, DownloadState state, DownloadState oldState, int reason);

	void onDownloadProgressChanged(CityInfo city, long curSize, long totalSize);

	void onDownloadFinish(CityInfo city, DownloadState state);

	void onDownloadDelete(CityInfo city);
}
