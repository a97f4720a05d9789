package com.tencent.tencentmap.mapsdk.maps.engine;

import android.os.Build;

/** Device parameters the engine is started with. */
public final class DeviceInfo {
    private DeviceInfo() {}

    public static String getParams() {
        return "os=android&osv=" + Build.VERSION.SDK_INT + "&model=" + Build.MODEL;
    }
}
