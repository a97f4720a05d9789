/*
 * Lazily created singleton that wraps one private SharedPreferences file. The file is opened from
 * UpdateChecker's context, so that context must exist before first use. It stores the product name
 * used as the download file name; MustUpdateActivity also writes download progress and the
 * downloadCut flag directly through prefs.
 */
package com.melrelor.checkupdate.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melrelor.checkupdate.UpdateChecker;

/**
 * 名称: prefs管理器-单例
 */
public class PrefsManager {

    private static final String TAG = PrefsManager.class.getSimpleName();
    private static boolean enabled = true;
    private static boolean paused = false;
    private static boolean cancelled = false;
    private static PrefsManager instance = null; // 实例
    public SharedPreferences prefs; // sp文件

    private PrefsManager() {
        prefs = UpdateChecker.getInstance().context.getSharedPreferences("rootgenius_prefs",
                Context.MODE_PRIVATE);
    }

    public static PrefsManager getInstance() {
        // Checked again inside the lock, so two threads that both pass the first check still
        // create only one instance.
        if (null == instance) {
            synchronized (PrefsManager.class) {
                if (null == instance)
                    instance = new PrefsManager();
            }
        }
        return instance;
    }

    public static void setProductName(String productName) {
        PrefsManager instance = PrefsManager.getInstance();
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString("product_name", productName);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * 获取可以作为文件名的产品名称
     *
     * @return String
     */
    public static String getProductName() {
        String string = PrefsManager.getInstance().getString("product_name");
        return (TextUtils.isEmpty(string)) ? PrefsManager.getInstance().getString("product_name") : string;
    }

    public final int getInt(String key) {
        // Missing keys read as 0.
        return prefs.getInt(key, 0);
    }

    private String getString(String key) {
        // Missing keys read as an empty string.
        return prefs.getString(key, "");
    }
}
