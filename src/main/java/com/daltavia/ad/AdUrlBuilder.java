package com.daltavia.ad;

import android.content.Context;

import com.daltavia.utils.DeviceInfo;

/**
 * Builds the ad request URL; the host depends on AdManager's running flag, and the channel is sent
 * in the versionName parameter, not the app's version name.
 */
final class AdUrlBuilder {
    public static String buildAdUrl() {
        String baseUrl;
        if (AdManager.getInstance().running) {
            baseUrl = "https://client.daltavia.org";
        } else {
            baseUrl = "https://client.daltavia.com";
        }
        Context context = AdManager.getInstance().context;
        String channel = DeviceInfo.getInstallChannel(context);
        int versionCode = DeviceInfo.getVersionCode(context);
        String packageName = context.getPackageName();
        return baseUrl + String.format("/api/shuameandroid/adcloud/?versionName=%s&versionCode=%d&format=json&dataStatus=1&pkgName=%s", channel, Integer
                .valueOf(versionCode), packageName);
    }
}
