/*
 * Location-step event with a description, a step value and start and end times; report sends only
 * event type, session, description, user id and report time.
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
 * Sets eventType from LOCATION_STEP_EVENT_TYPE (6) and sends the
 * code "LOCATION_STEP".
 */
public class LocationStepEvent  extends BaseEvent implements BeaconReportable, DaltaviaReportable {
    private static final String TAG3 = LocationStepEvent.class.getSimpleName();

    @SerializedName("description") public String description;

    public int stepValue = -1;
    public Long startTime = -1L;
    public Long endTime = -1L;

    public LocationStepEvent() {
        eventType = EventType.LOCATION_STEP_EVENT_TYPE.ordinal();
    }


    /**
     * Description: report self
     */
    @Override
    public void report() {
        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        params.put("session_id", sessionId);
        // User id: the callback's uid, else its device id, else empty when no ChatCallback is
        // registered.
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

        // Both real-time flags are true; the result only reaches a verbose log.
        boolean realTime = true, isSucc = UserAction.onUserAction("LOCATION_STEP", realTime, -1L, -1L, (Map) params, realTime);

        DaltaviaLog.verbose(TAG3, "reportToBeacon result = " + isSucc);
    }
}
