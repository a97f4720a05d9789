/*
 * Builds the URL for fetching ad data. It picks a host from manifest meta-data, using the
 * alternate key while the AdManager singleton reports running, then appends install channel,
 * version code and package name as query parameters.
 */
package com.daltavia.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.daltavia.utils.DeviceInfo;

final class AdUrlBuilder {
    public static String buildAdUrl() {
        String baseUrl;
        Context context = AdManager.getInstance().context;
        // The hosts are settings (manifest meta-data AD_SERVER_ALT / AD_SERVER).
        if (AdManager.getInstance().running) {
            baseUrl = metaData(context, "AD_SERVER_ALT", "https://client.daltavia.org");
        } else {
            baseUrl = metaData(context, "AD_SERVER", "https://client.daltavia.com");
        }
        String channel = DeviceInfo.getInstallChannel(context);
        int versionCode = DeviceInfo.getVersionCode(context);
        String packageName = context.getPackageName();
        return baseUrl + String.format("/api/shuameandroid/adcloud/?versionName=%s&versionCode=%d&format=json&dataStatus=1&pkgName=%s", channel, Integer
                .valueOf(versionCode), packageName);
    }

    /**
     * Falls back to the default when the package lookup throws, the app has no meta-data bundle,
     * or the key is absent or not a string.
     */
    private static String metaData(Context context, String key, String defaultValue) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            String value = metaData == null ? null : metaData.getString(key);
            return value == null ? defaultValue : value;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }
}
