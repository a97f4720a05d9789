package com.daltavia.ad;

import android.content.Context;

import com.daltavia.utils.DeviceInfo;

/**
 * Holds the device data that ad reports carry.
 */
final class ReportManager {
    static final String TAG = ReportManager.class.getSimpleName();
    Context context;
    final DeviceInfoReport commonData = new DeviceInfoReport();

    private static final class InstanceHolder {
        static final ReportManager instance = new ReportManager();
    }

    static ReportManager getInstance() {
        return InstanceHolder.instance;
    }

    void initCommonData(Context context) {
        commonData.setEventType(EventType.DEVICE_INFO);
        commonData.channel = DeviceInfo.getInstallChannel(context);
        commonData.product = context.getPackageName();
        commonData.versionCode = DeviceInfo.getVersionCode(context);
    }
}
