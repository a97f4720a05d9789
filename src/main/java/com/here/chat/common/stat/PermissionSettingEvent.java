/*
 * Records the device's permission and settings state as three int settings and two string
 * settings, named by their keys. report converts the ints to strings and sends all five, with
 * event type, session, user id and report time, through Beacon's UserAction under the code held in
 * eventCode. It is not DaltaviaReportable, so BaseEvent's instanceof check reports no daltavia.
 */
package com.here.chat.common.stat;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.chat.common.callback.ChatCallback;
import com.here.chat.common.support.ModuleRegistry;
import com.daltavia.utils.DaltaviaLog;
import com.tencent.beacon.event.UserAction;

import java.util.HashMap;
import java.util.Map;

/**
 * 允许程序自动启动
 * 应用白名单
 * APP网关分流
 * 手机网络
 * APP定位权限
 */
public final class PermissionSettingEvent  extends BaseEvent implements BeaconReportable {
    @SerializedName("auto_start_permission_setting")
    public int autoStartPermission;

    @SerializedName("app_white_permission_setting")
    public int appWhitePermission;

    @SerializedName("self_scheme_setting")
    public int selfSchemeSetting;

    @SerializedName("network_permission_setting")
    public String networkPermission;

    @SerializedName("location_permission_setting")
    public String locationPermission;

    public PermissionSettingEvent() {
        // Ordinal of PERMISSION_SETTING_TYPE, which is 7 as declared.
        this.eventType = EventType.PERMISSION_SETTING_TYPE.ordinal();
    }

    @Override
    public String toString() {
        // Replaces BaseEvent's reflective form with one key = value line per setting, leaving out
        // event type, session and report time; null strings print as null.
        return "auto_start_permission_setting = "
                + autoStartPermission
                + "\napp_white_permission_setting = "
                + appWhitePermission
                + "\nself_scheme_setting = "
                + selfSchemeSetting
                + "\nnetwork_permission_setting = "
                + networkPermission
                + "\nlocation_permission_setting = "
                + locationPermission;
    }

    @Override
    public void report() {
        final String eventCode = "LOCATION_FRESH";

        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        params.put("session_id", sessionId);
        // The user id falls back from the current uid to the device id, and stays empty without a
        // registered ChatCallback.
        String userId = "";
        final ChatCallback chatCallback = ModuleRegistry.findModule(ChatCallback.class);
        if (null != chatCallback) {
            userId = chatCallback.getCurrentUid();
            if (TextUtils.isEmpty(userId)) {
                userId = chatCallback.getDeviceId();
            }
        }

        // String.valueOf renders each int setting in decimal, so 1 becomes "1"; the two string
        // settings go in as they are, null included.
        params.put("auto_start_permission_setting", String.valueOf(autoStartPermission));
        params.put("app_white_permission_setting",  String.valueOf(appWhitePermission));
        params.put("self_scheme_setting",           String.valueOf(selfSchemeSetting));
        params.put("network_permission_setting",    networkPermission);
        params.put("location_permission_setting",   locationPermission);

        params.put("user_id",     userId);
        params.put("report_time", reportedAt);

        boolean realTime = true;
        // Both real-time flags are true; the result is only logged.
        boolean isSucc = UserAction.onUserAction(
                eventCode, realTime, -1L, -1L, (Map) params, realTime);

        DaltaviaLog.verbose("PermissionEvent", "reportToBeacon result = " + isSucc);
    }
}
