/*
 * Static helpers for the update flow: shared slots for the host's exit listener and update
 * callback, a file-existence check, a connectivity check and a storage-path lookup. The slots are
 * plain static fields, so MustUpdateActivity reads whatever value was set last when its onCreate
 * runs.
 */
package com.melrelor.checkupdate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.daltavia.utils.DaltaviaLog;
import com.melrelor.checkupdate.listener.ExitListener;
import com.melrelor.checkupdate.listener.UpdateCallback;

import java.io.File;

public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    private static UpdateCallback callback;
    /**
     * Must be set before MustUpdateActivity is created, because the activity reads it only once,
     * in onCreate.
     */
    private static ExitListener exitListener;

    public static void setCallback(UpdateCallback callback) {
        AppUtils.callback = callback;
    }

    public static void setExitListener(ExitListener exitListener) {
        AppUtils.exitListener = exitListener;
    }

    public static ExitListener getExitListener() {
        return exitListener;
    }

    public static boolean fileExists(String filePath) {
        // A missing file reports false; UpdateManager then deletes the finished task and downloads
        // again.
        File file = new File(filePath);
        return file.exists();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conn != null) {
            NetworkInfo[] networks = conn.getAllNetworkInfo();

            if (networks != null && networks.length > 0) {
                // Any listed network in CONNECTED state counts, not just the active one; the first
                // match is logged with its index and type name, and the search ends there.
                for (int n = 0; n < networks.length; n++) {
                    if (networks[n].getState() == NetworkInfo.State.CONNECTED) {
                        DaltaviaLog.debug(TAG, n + "===状态===" + networks[n].getState());
                        DaltaviaLog.debug(TAG, n + "===类型===" + networks[n].getTypeName());
                        return true;
                    }
                }
            }
        }
        // A missing ConnectivityManager or an empty network list also counts as offline.
        return false;
    }

    public static String getExternalStoragePath() {
        // When external storage is mounted, its root path is returned.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File sdDir = new File(Environment.getExternalStorageDirectory(), "abc.txt");
            if (sdDir.exists()) {
                return sdDir.getAbsolutePath();
            } else {
                return "不适用";
            }
        }
    }
}
