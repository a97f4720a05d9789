/*
 * Wraps one private SharedPreferences file as a process-wide singleton with boolean and int
 * accessors. The config copier uses it for per-file versions and its first-run flag.
 */
package com.tencent.offlinemap.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
	
	private static SharedPreferences prefs = null;
	private static SettingsStore instance = null;
	
	/**
	 * The first call needs a non-null context, and returns null if it is missing. Once prefs is
	 * set, later calls ignore their context argument.
	 */
	public static SettingsStore getInstance(Context context) {
		if(context == null && prefs == null) {
			return null;
		}
		if(prefs == null) {
			prefs = context.getSharedPreferences("tencent_offline_map_sdk_settings", android.content.Context.MODE_PRIVATE);
		}
		if(instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}
	
	private SettingsStore() {
		
	}
	
	/**
	 * commit writes synchronously before returning.
	 */
	public void putBoolean2(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
	
	public void putInt2(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
	
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	
	/**
	 * Returns 0 for an unknown URL, so any asset version above 0 counts as newer.
	 */
	public int getVersion(String url) {
		return prefs.getInt(url, 0);
	}
	
}
