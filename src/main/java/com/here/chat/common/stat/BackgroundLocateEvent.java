/*
 * Background-locate event holding just a description; report sends event type, session,
 * description, user id and report time through Beacon's UserAction under the code
 * BACKGROUND_LOCATE.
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

public final class BackgroundLocateEvent
        extends BaseEvent implements BeaconReportable, DaltaviaReportable {
    @SerializedName("description") public String description;

    public BackgroundLocateEvent() {
        // Uses the ordinal of BACKGROUND_LOCATE_TYPE, which is 5 as declared.
        this.eventType = EventType.BACKGROUND_LOCATE_TYPE.ordinal();
    }


    @Override
    public void report() {
        final String eventCode = "BACKGROUND_LOCATE";

        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        params.put("session_id", sessionId);
        // The user id falls back from the callback's current uid to its device id, and stays empty
        // when no ChatCallback is registered.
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

        // Both real-time flags are true; only the boolean result is logged.
        boolean realTime = true, isSucc = UserAction.onUserAction(eventCode, realTime, -1L, -1L, (Map) params, realTime);

        DaltaviaLog.verbose("BackgroundLocateEvent", "reportToBeacon result = " + isSucc);
    }
}
