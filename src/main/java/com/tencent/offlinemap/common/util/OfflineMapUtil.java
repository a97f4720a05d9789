package com.tencent.offlinemap.common.util;

import android.content.Context;

/**
 * Shared state of the offline-map module. The city version list is fetched from the setting
 * "offlinemap.cityver.url" (a system property), which points at this machine by default.
 */
public class OfflineMapUtil {
	private static final String DEFAULT_CITY_VER_URL = "http://127.0.0.1:8093/sdk_offline_city_ver.json";
	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static String getCityVerUrl() {
		return System.getProperty("offlinemap.cityver.url", DEFAULT_CITY_VER_URL);
	}
}
