package com.tencent.wns.client.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.base.AppContext;

/** The client process's WNS settings, kept in the "wns_client_config" preferences. */
public final class ClientConfig {
    private static SharedPreferences.Editor editor;

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("wns_client_config", Context.MODE_PRIVATE);
    }

    private static synchronized SharedPreferences.Editor edit() {
        if (editor == null) editor = prefs().edit();
        return editor;
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void setLong(String key, long value) {
        edit().putLong(key, value);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static SharedPreferences.Editor putString(String key, String value) {
        return edit().putString(key, value);
    }

    public static SharedPreferences.Editor remove(String key) {
        return edit().remove(key);
    }

    public static boolean commit() {
        return edit().commit();
    }
}
