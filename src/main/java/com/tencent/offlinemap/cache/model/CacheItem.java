package com.tencent.offlinemap.cache.model;

/** A downloaded file: the URL it came from and where it was saved. */
public class CacheItem {
	private final String key;
	private final String savePath;

	public CacheItem(String key, String savePath) {
		this.key = key;
		this.savePath = savePath;
	}

	public String getKey() {
		return key;
	}

	public String getSavePath() {
		return savePath;
	}
}
