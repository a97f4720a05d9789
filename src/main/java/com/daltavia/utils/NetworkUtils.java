/*
 * Answers connectivity questions from ConnectivityManager's active network: whether it is usable,
 * and which class it falls in, from NONE through WIFI and the 2G, 3G and 4G mobile types.
 * getNetworkTypeName() and isWifi() both call getNetworkType(), so each call queries the system
 * again. testNetwork() instead opens a real TCP connection and reports whether that connection
 * succeeded.
 */
package com.daltavia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 
 * 判断网络是否可用和获取网络类型
 * 
 */
public class NetworkUtils {

	private static final String TAG = NetworkUtils.class.getSimpleName();

	/**
	 * 判断网络是否可用
	 */
	public static boolean isNetworkUseable(Context context) {
		// Only an active network that is available and in DetailedState CONNECTED counts. One that
		// is available but still CONNECTING, for example, returns false after two warnings.
		boolean netWorkable = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
					netWorkable = true;
				} else {
					DaltaviaLog.warn(TAG, "network is available. but connect state is :" + info.getDetailedState());
					DaltaviaLog.warn(TAG, "so there is no network. maybe network not stable");
					netWorkable = false;
				}
			}
		}
		DaltaviaLog.verbose(TAG, "isNetworkUseable:" + netWorkable);
		return netWorkable;
	}

	public enum NetworkType {
		NONE, WIFI, MOBILE2G, MOBILE3G, MOBILE4G
	}

	/**
	 * 获取当前网络类型
	 */
	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stays NONE when there is no manager, no connected active network, or a type that is
		// neither Wi-Fi nor mobile.
		NetworkType result = NetworkType.NONE;
		if (connectivityManager != null) {
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					result = NetworkType.WIFI;
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					String subTypeName = info.getSubtypeName();
					DaltaviaLog.verbose(TAG, "Network getSubtypeName : " + subTypeName);
					int networkType = info.getSubtype();
					// Known subtypes map directly: GPRS or EDGE to 2G, UMTS or the HSPA variants
					// to 3G, and LTE to 4G.
					switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
						result = NetworkType.MOBILE2G;
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						result = NetworkType.MOBILE3G;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						result = NetworkType.MOBILE4G;
						break;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					default:
						// For an unknown subtype the name decides: "WCDMA" in any case gives 3G.
						// Any other name leaves the result NONE even though the network is
						// connected.
						if (subTypeName.equalsIgnoreCase("TD-SCDMA")
								|| subTypeName.equalsIgnoreCase("WCDMA")
								|| subTypeName.equalsIgnoreCase("CDMA2000")) {
							result = NetworkType.MOBILE3G;
						}
						break;
					}
					// Logs the raw subtype number after classification, for every mobile network.
					DaltaviaLog.verbose(TAG, "Network getSubtype : " + Integer.valueOf(networkType).toString());
				}
			}
			DaltaviaLog.verbose(TAG, "Network Type : " + result);
		}
		return result;
	}

	public static String getNetworkTypeName(Context context) {
		NetworkType type = getNetworkType(context);
		// Maps each enum value to its label, and "none" is also the starting value.
		String name = "none";
		if (type == NetworkType.NONE) {
			name = "none";
		} else if (type == NetworkType.WIFI) {
			name = "wifi";
		} else if (type == NetworkType.MOBILE2G) {
			name = "2G";
		} else if (type == NetworkType.MOBILE3G) {
			name = "3G";
		} else if (type == NetworkType.MOBILE4G) {
			name = "4G";
		}
		return name;
	}

	public static boolean isWifi(Context context) {
		return getNetworkType(context) == NetworkType.WIFI;
	}

	/**
	 * 判断网络连通性
	 */
	public static boolean testNetwork() {
		boolean isConnected = false;
		Socket socket = null;
		try {
			// A TCP connect to port 80 with a 10000 ms timeout, so this blocks the caller for up
			// to ten seconds and must not run on the main thread.
			// The host is a setting (system property daltavia.network.test.host, this machine by
			// default).
			InetSocketAddress isa = new InetSocketAddress(System.getProperty("daltavia.network.test.host", "127.0.0.1"), 80);
			socket = new Socket();
			socket.connect(isa, 10000);
			// getOutputStream() throws if the socket is not connected, and the catch below turns
			// that into false.
			socket.getOutputStream();
			isConnected = socket.isConnected();
		} catch (Exception e) {
			// Any failure, including a timeout or an unresolvable host, lands here and leaves
			// isConnected false.
			DaltaviaLog.warn(TAG, "network error when test network");
		} finally {
			// The socket is closed on every path, and a failure while closing is ignored.
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
		return isConnected;
	}
}
