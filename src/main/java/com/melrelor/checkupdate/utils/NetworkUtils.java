/*
 * Classifies the device's active network as Wi-Fi, mobile or none, using the context held by
 * UpdateChecker. NetworkChangeReceiver calls it on each connectivity broadcast to detect
 * transitions.
 */
package com.melrelor.checkupdate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melrelor.checkupdate.UpdateChecker;

/**
 * 名称: 获取网络状态
 */
public final class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * 网络类型 enum
     */
    public enum NetworkType {
        /**
         * None
         */
        NONE(0),
        /**
         * WIFI
         */
        WIFI(1),
        /**
         * MOBILE
         */
        MOBILE(2);

        private NetworkType(int value) {
            this.value = value;
        }

        /**
         * Numeric code 0, 1 or 2 per constant, exposed through getValue.
         */
        private int value;

        public final int getValue() {
            return value;
        }

    }

    /**
     * 获取网络连接状态
     *
     * @return {@link NetworkType}
     */
    public static NetworkType getNetworkType() {
        // Stays NONE when there is no ConnectivityManager, no active network, or the active
        // network is not available.
        NetworkType networkType = NetworkType.NONE;
        final ConnectivityManager connectivityManager = (ConnectivityManager) UpdateChecker.getInstance().context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                int type = activeNetworkInfo.getType();
                // Any other active type, such as Ethernet, also maps to NONE.
                if (type == ConnectivityManager.TYPE_WIFI) {// wifi
                    networkType = NetworkType.WIFI;
                } else if (type == ConnectivityManager.TYPE_MOBILE) {// mobile
                    networkType = NetworkType.MOBILE;
                }
            }
        }
        return networkType;
    }
}
