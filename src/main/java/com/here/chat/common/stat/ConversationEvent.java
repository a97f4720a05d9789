/*
 * Conversation event carrying app and device details: version code, channel, Android version,
 * brand, model, device ids and network type. StatCommonDataManager.fillEvent fills whichever of
 * these are empty from its cache. report then sends them as strings through Beacon's UserAction
 * under the code CONVERSATION.
 */
package com.here.chat.common.stat;

import com.google.gson.annotations.SerializedName;
import com.daltavia.utils.DaltaviaLog;
import com.tencent.beacon.event.UserAction;

import java.util.HashMap;
import java.util.Map;

public final class ConversationEvent extends BaseEvent implements BeaconReportable {

    @SerializedName("version_code") public int versionCode;
    @SerializedName("channel") public String channel;
    @SerializedName("android_version") public String androidVersion;
    @SerializedName("brand") public String brand;
    @SerializedName("model") public String model;

    @SerializedName("imei") public String imei;
    @SerializedName("qimei") public String qimei;
    @SerializedName("mac_address") public String macAddress;

    @SerializedName("net_type") public String netType; // 2G/3G/4G/wifi/none

    /**
     * Takes BaseEvent's simple name, so this class's log lines are tagged BaseEvent.
     */
    private static final String TAG2 = BaseEvent.class.getSimpleName();

    public ConversationEvent() {
        eventType = EventType.CONVERSATION_EVENT_TYPE.ordinal();
    }


    /**
     * Description: report self
     */
    @Override
    public void report() {
        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        // String.valueOf turns a null session id into the text null, whereas the other events put
        // the raw value.
        params.put("session_id", String.valueOf(sessionId));
        params.put("version_code", String.valueOf(versionCode));
        params.put("channel", channel);
        params.put("android_version", androidVersion);
        params.put("brand", brand);
        params.put("model", model);
        params.put("imei", imei);
        params.put("qimei", qimei);
        params.put("mac_address", macAddress);
        params.put("net_type", netType);

        // Unlike the other events, no user id or report time is added here.
        boolean realTime = true;
        boolean isSucc = UserAction.onUserAction("CONVERSATION", realTime, -1L,
                -1L, (Map) params, realTime);

        DaltaviaLog.verbose(TAG2, "reportToBeacon result = " + isSucc);
    }
}
