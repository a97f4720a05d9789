/*
 * Reads app and device identifiers from Android system services and PackageManager, and keeps some
 * of the results in static fields. getInstallChannel, getVersionCode and getVersionName refresh
 * their cached value on every call that has a context, and return the last cached value when the
 * context is null. getCachedVersionName and getCachedVersionCode query the package only while
 * their cached value is still empty or not positive, and they keep separate fields from the other
 * two version methods. getIsoTimestamp formats the current time in GMT.
 */
package com.daltavia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeviceInfo {
	private static final String deviceInfoTag = DeviceInfo.class.getSimpleName();
	private static Object cacheLock = new Object();
	private static boolean initialized = false;
	private static String cachedAppVersionName;
	private static int cachedAppVersionCode;
	private static String cachedVersionName;
	private static int cachedVersionCode;
	private static String cachedChannel;

	private DeviceInfo() {
	}

	public static String getMacAddress2(Context context){
		WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac=wifiMng.getConnectionInfo().getMacAddress();
		if (mac!=null) {
			// Trims the address, removes colons, dots and dashes, then lowercases it, so
			// "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
			mac=mac.trim().replace(":", "").replace(".","").replace("-", "");
			return mac.toLowerCase();
		}else{
			// A null MAC address gives an empty string, not null.
			return "";
		}
	}

	public static String getImei(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The value from getDeviceId is returned unchanged.
		String imei = tm.getDeviceId();  
		return imei;
	}

	public static String getImsi(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = tm.getSubscriberId();
		return imsi;
	}

	public static String getInstallChannel(Context context) { 
		if (context == null) 
			return cachedChannel; 
		PackageManager packageManager = context.getPackageManager(); 
		ApplicationInfo applicationInfo; 
		try { 
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0x00000080); 
			// If the application has no meta-data at all, "0" is cached and returned.
			if (applicationInfo.metaData == null) {
				return cachedChannel = "0";
			}
			cachedChannel = applicationInfo.metaData.getString("InstallChannel"); 
			if(cachedChannel == null){
				// Falls back to reading the key as an int when it is not stored as a string.
				// Bundle.getInt returns 0 for a missing key, so a missing key also gives "0", and
				// an integer value of 12 gives "12".
				cachedChannel = applicationInfo.metaData.getInt("InstallChannel") +"";
			}
		} catch (NameNotFoundException e) { 
			// On this path cachedChannel keeps its earlier value.
			e.printStackTrace(); 
		} 
		return cachedChannel;
	} 

	public static int getVersionCode(Context context) {
		if(context==null) return cachedVersionCode;
		PackageManager pm=context.getPackageManager();
		try {
			PackageInfo packageInfo=pm.getPackageInfo(context.getPackageName(), 0);
			// On failure the earlier cached code is kept, and it starts at 0.
			cachedVersionCode=packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			DaltaviaLog.logException(deviceInfoTag, e);
		}
		return cachedVersionCode;
	}

	public static String getVersionName(Context context) {
		if(context==null) return cachedVersionName;
		PackageManager pm=context.getPackageManager();
		try {
			PackageInfo packageInfo=pm.getPackageInfo(context.getPackageName(), 0);
			cachedVersionName=packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// cachedVersionName stays as it was on this path, and it starts as null.
			DaltaviaLog.error(deviceInfoTag, "our app not found maybe it's debuging");
		}
        return cachedVersionName;

	}

	public static String getIsoTimestamp() {
		SimpleDateFormat sdf = DateUtils.getFormat("yyyy-MM-dd'T'HH:mm:ss"); 
        // SimpleDateFormat is not thread-safe, so the lock keeps setTimeZone and format together
        // on this one instance. The pattern gives no fractional seconds and no zone suffix.
        synchronized(sdf){
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(new Date());
        }
	}

	public static String getCachedVersionName(Context context){
		// Once the value is non-empty, the package is never read again. A failed read leaves it
		// null, so the next call tries again.
		if (!TextUtils.isEmpty(cachedAppVersionName))
			return cachedAppVersionName;
		else {
			try {
	            // The context is only used when the cache is empty. A null context then throws
	            // NullPointerException, which the general catch handles, and the method returns
	            // the current cached value.
	            cachedAppVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	        } catch (NameNotFoundException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			return cachedAppVersionName;
		}
	}

	public static int getCachedVersionCode(Context context){
		// Only a positive value counts as cached, so a versionCode of 0 is fetched again on every
		// call.
		if (cachedAppVersionCode > 0){
			return cachedAppVersionCode;
		}else{
			try {
				cachedAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	        } catch (NameNotFoundException e) {
	            e.printStackTrace();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			return cachedAppVersionCode;
		}
	}
}
