/*
 * Location-refresh event holding a description; report sends event type, session id, description,
 * user id and report time through Beacon's UserAction under LOCATION_FRESH.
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

public final class LocationFreshEvent  extends BaseEvent implements BeaconReportable, DaltaviaReportable {
    @SerializedName("description") public String description;

    public LocationFreshEvent() {
        // Ordinal of LOCATION_FRESH_TYPE, which is 4 as declared.
        this.eventType = EventType.LOCATION_FRESH_TYPE.ordinal();
    }

    /**
     * Description: report self
     */
    @Override
    public void report() {
        final String eventCode = "LOCATION_FRESH";

        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        params.put("session_id", sessionId);
        // Starts empty and is replaced by the callback's uid, or by its device id when the uid is
        // empty, only if a ChatCallback is registered.
        String userId = "";
        final ChatCallback chatCallback = ModuleRegistry.findModule(ChatCallback.class);
        if (null != chatCallback) {
            userId = chatCallback.getCurrentUid();
            if (TextUtils.isEmpty(userId)) {
                userId = chatCallback.getDeviceId();
            }
        }

        params.put("description", description);

        params.put("user_id", userId);

        params.put("report_time", reportedAt);

        // Both real-time flags are true; a false result is logged but not retried.
        boolean realTime = true, isSucc = UserAction.onUserAction(eventCode, realTime, -1L, -1L, (Map) params, realTime);

        DaltaviaLog.verbose("LocationFreshEvent", "reportToBeacon result = " + isSucc);
    }
}
