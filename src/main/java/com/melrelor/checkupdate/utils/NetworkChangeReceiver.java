/*
 * Watches connectivity broadcasts and reports a single transition, Wi-Fi to mobile, to its
 * listener. It keeps the last seen NetworkType, starting from the type at construction, compares
 * each CONNECTIVITY_ACTION broadcast against it, and stores the new type after every change. The
 * wrapped BroadcastReceiver is not registered here; UpdateManager.start registers it and stop
 * unregisters it.
 */
package com.melrelor.checkupdate.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melrelor.checkupdate.utils.NetworkUtils.NetworkType;

public final class NetworkChangeReceiver {

    /**
     * 网络类型
     */
    NetworkType networkType;
    NetworkChangeListener listener;
    BroadcastReceiver receiver;
    {
        // The instance initializer runs before the constructor body, but the receiver reads
        // networkType only when a broadcast arrives, by which time the constructor has set it.
        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkType currentNetworkType = NetworkUtils
                            .getNetworkType();
                    // A repeated broadcast with an unchanged type does nothing.
                    if (networkType != currentNetworkType) {
                        // Only the Wi-Fi to mobile case calls the listener; the other branches are
                        // empty and just fall through to storing the new type.
                        if (networkType == NetworkType.NONE) {
                            if (currentNetworkType == NetworkType.MOBILE) {
                                // 无网络->手机网络
                            } else if (currentNetworkType == NetworkType.WIFI) {
                                // 无网络->wifi
                            }
                        } else if (networkType == NetworkType.MOBILE) {
                            if (currentNetworkType == NetworkType.NONE) {
                                // 手机网络->无网络
                            } else if (currentNetworkType == NetworkType.WIFI) {
                                // 手机网络->wifi
                            }
                        } else if (networkType == NetworkType.WIFI) {
                            if (currentNetworkType == NetworkType.NONE) {
                                // wifi->无网络
                            } else if (currentNetworkType == NetworkType.MOBILE) {
                                // wifi->手机网络
                                listener.onNetworkChanged();
                            }
                        }
                        // Updated on every change, so a sequence of Wi-Fi, then none, then mobile
                        // never reaches the listener.
                        networkType = currentNetworkType;
                    }
                }
            }
        };
    }

    public NetworkChangeReceiver(NetworkChangeListener listener) {
        // Seeds the previous type with the current state, so the first broadcast is compared
        // against it.
        networkType = NetworkUtils.getNetworkType();
        this.listener = listener;
    }

    public interface NetworkChangeListener {
        public void onNetworkChanged();
    }

}
