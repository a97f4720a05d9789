package com.tencent.base.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.tencent.base.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

/** The device's current network, read from ConnectivityManager and TelephonyManager. */
public final class NetworkInfo2 {
    private static final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();
    private static volatile boolean receiverRegistered;

    private final NetworkType type;
    private final ServiceProvider provider;

    private NetworkInfo2(NetworkType type, ServiceProvider provider) {
        this.type = type;
        this.provider = provider;
    }

    private static NetworkInfo active() {
        Context c = AppContext.getContext();
        ConnectivityManager cm = c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static TelephonyManager telephony() {
        Context c = AppContext.getContext();
        return c == null ? null : (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void register(NetworkListener listener) {
        listeners.add(listener);
        if (!receiverRegistered && AppContext.getContext() != null) {
            receiverRegistered = true;
            AppContext.getContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (NetworkListener l : listeners) l.onNetworkChanged();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static NetworkInfo2 getCurrentNetwork() {
        return new NetworkInfo2(getType(), getProvider());
    }

    public static boolean isAvailable() {
        NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    public static NetworkType getType() {
        NetworkInfo info = active();
        if (info == null || !info.isConnected()) return NetworkType.NONE;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            default:
                return NetworkType.NONE;
        }
    }

    public static NetType getNetType() {
        switch (getType()) {
            case WIFI:
                return new NetType(NetType.Kind.WIFI);
            case ETHERNET:
                return new NetType(NetType.Kind.ETHERNET);
            case MOBILE: {
                NetworkInfo info = active();
                int sub = info == null ? 0 : info.getSubtype();
                switch (sub) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return new NetType(NetType.Kind.MOBILE_2G);
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return new NetType(NetType.Kind.MOBILE_4G);
                    default:
                        return new NetType(NetType.Kind.MOBILE_3G);
                }
            }
            default:
                return new NetType(NetType.Kind.NONE);
        }
    }

    public static boolean isWifi() {
        return getType() == NetworkType.WIFI;
    }

    public static boolean isMobile() {
        return getType() == NetworkType.MOBILE;
    }

    public static boolean isEthernet() {
        return getType() == NetworkType.ETHERNET;
    }

    /** A mobile network through a WAP gateway (its APN names "wap"). */
    public static boolean isWap() {
        String apn = getAccessPointName();
        return isMobile() && apn != null && apn.toLowerCase().contains("wap");
    }

    public static boolean hasProxy() {
        return com.tencent.base.os.Http.HttpProxy.current.getHost() != null;
    }

    public static String getAccessPointName() {
        NetworkInfo info = active();
        String extra = info == null ? null : info.getExtraInfo();
        return extra == null ? AccessPoint.NONE.getName() : extra;
    }

    public static String getBssid() {
        Object info = DeviceInfo.getWifiInfo(null);
        return info == null ? null : ((WifiInfo) info).getBSSID();
    }

    public static int getMobileSignalLevel() {
        return -1;
    }

    public static ServiceProvider getSimProvider() {
        TelephonyManager tm = telephony();
        return ServiceProvider.fromOperator(tm == null ? null : tm.getSimOperator());
    }

    public static ServiceProvider getLocalProvider() {
        TelephonyManager tm = telephony();
        return ServiceProvider.fromOperator(tm == null ? null : tm.getNetworkOperator());
    }

    public static ServiceProvider getProvider() {
        return getSimProvider();
    }

    public static String getProviderName() {
        return getProvider().getName();
    }

    public static String getNetworkTypeName() {
        return getType().name();
    }
}
