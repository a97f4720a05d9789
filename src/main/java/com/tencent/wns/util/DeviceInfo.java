/*
 * Builds an ampersand-separated key=value string describing the device, network and app: the
 * device part, then n=network type, then the system part. The device and system parts are built
 * once and reused, while the network part is rebuilt on each uncached call; the singleton
 * registers itself as a network listener so that a change forces this rebuild.
 */
package com.tencent.wns.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.base.AppContext;
import com.tencent.base.os.ShellExec;
import com.tencent.base.os.info.NetType;
import com.tencent.base.os.info.NetworkInfo2;
import com.tencent.base.os.info.NetworkListener;
import com.tencent.base.os.info.ScreenState;
import com.tencent.base.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceInfo implements NetworkListener {

	private static DeviceInfo INSTANCE = new DeviceInfo();

	private String cachedInfo = null;
	private String deviceInfo = null;
	private String systemInfo = null;

	private DeviceInfo() {
		NetworkInfo2.register(this);
	}

	public static synchronized DeviceInfo getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the cached string unless it is empty or forceUpdate is set; with no application
	 * context it returns the cached value, which may be null.
	 */
	public synchronized String getInfo(boolean forceUpdate) {
		if (cachedInfo != null && cachedInfo.length() > 0 && !forceUpdate) {
			return cachedInfo;
		}
		Context context = AppContext.getContext();
		if (context == null) {
			return cachedInfo;
		}

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		TelephonyManager telephonyManager = (TelephonyManager)AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		if (windowManager != null && windowManager.getDefaultDisplay() != null) {
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		}

		StringBuilder sb = new StringBuilder();
		String s = null;

		// device
		if (TextUtils.isEmpty(deviceInfo)) {
			StringBuilder deviceBuilder = new StringBuilder();
			// A null TelephonyManager or a refused device-id read is caught and recorded as i=N/A.
			try {
				s = telephonyManager.getDeviceId();
				deviceBuilder.append("i=").append(s).append('&');
			} catch (Exception e) {
				deviceBuilder.append("i=").append("N/A").append('&');
			}
			s = android.os.Build.MODEL;
			deviceBuilder.append("m=").append(s).append('&');
			s = android.os.Build.VERSION.RELEASE;
			deviceBuilder.append("o=").append(s).append('&');
			deviceBuilder.append("a=").append(android.os.Build.VERSION.SDK_INT).append('&');

			deviceInfo = deviceBuilder.toString();
		}
		NetType netType = NetworkInfo2.getNetType();
		// Network types not listed in the switch keep the default wan.
		String netString = "wan";
		switch (netType.type) {
		case MOBILE_2G:
			netString = "2g";
			break;
		case MOBILE_3G:
			netString = "3g";
			break;
		case MOBILE_4G:
			netString = "4g";
			break;
		case WIFI:
			netString = "wifi";
			break;
		case ETHERNET:
			netString = "ethernet";
			break;
		}
		sb.append("n=").append(netString).append('&');

		// system
		if (TextUtils.isEmpty(systemInfo)) {
			// Screen state, screen size and density are captured only on this first build, so
			// later forced updates do not refresh them.
			StringBuilder systemBuilder = new StringBuilder();
			systemBuilder.append("sc=").append(ScreenState.isScreenOn() ? 1 : 0)
					.append('&');
			systemBuilder.append("sd=").append(0).append('&');
			systemBuilder.append("p=").append(displayMetrics.widthPixels)
					.append('*').append(displayMetrics.heightPixels).append('&');

			s = android.os.Build.MANUFACTURER;
			systemBuilder.append("f=").append(s).append("&"); // 厂商
			s = String.valueOf(displayMetrics.density);
			systemBuilder.append("d=").append(s).append("&"); // 密度
			String pid = "pid=" + AppContext.getContext().getPackageName() + "&";
			systemBuilder.append(pid); // WnsPackageName

			systemBuilder.append("rom=");
			// 读取版本信息
			String romv = "";
			// getprop runs with a 1500 ms limit; if it yields nothing, rom= stays empty.
			String build = ShellExec.exec("getprop", 1500L); // 执行指令
			if (!StringUtil.isEmpty(build)) {
				Pattern pattern = Pattern
						.compile("\\[ro.build.description\\]:\\s*\\[.+?\\]");
				Matcher matcher = pattern.matcher(build);

				if (matcher.find()) {
					String matcherStr = matcher.group(0);
					if (!StringUtil.isEmpty(matcherStr)) {
						// Example: "[ro.build.description]: [x-user 9 AB12 release-keys]" splits
						// on whitespace into five tokens, so tokens 2 and 3 give romv "9,AB12";
						// fewer than four tokens leave it empty.
						String[] splitStr = matcherStr.split("\\s+");

						if (splitStr.length > 3) {
							romv = splitStr[2] + "," + splitStr[3];
						}
					}
				}

			}

			s = romv;
			systemBuilder.append(s).append("&");

			String sig = PackageSignature.getSignature(AppContext.getAppContext(),
					AppContext.getPackageName());
			systemBuilder.append("sig=").append(sig).append("&");

			systemInfo = systemBuilder.toString();
		}

		// Result shape:
		// i=...&m=...&o=...&a=..&n=wifi&sc=1&sd=0&p=1080*1920&f=...&d=...&pid=...&rom=...&sig=...&
		cachedInfo = deviceInfo + sb.toString() + systemInfo;

		return cachedInfo;
	}

	@Override
	public void onNetworkChanged() {
		// 网络状态改变时, 更新
		getInfo(true);
	}
}
