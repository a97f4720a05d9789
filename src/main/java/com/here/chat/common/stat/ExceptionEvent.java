/*
 * Exception event with a name, a description and a numeric code; report sends them with event
 * type, session, user id and report time through Beacon's UserAction under the code EXCEPTION.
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

public final class ExceptionEvent extends BaseEvent implements BeaconReportable, DaltaviaReportable {
    @SerializedName("exception_name") public String exceptionName;
    @SerializedName("exception_description")
    public String exceptionDescription;
    @SerializedName("exception_code") public int exceptionCode;

    public ExceptionEvent() {
        eventType = EventType.EXCEPTION_EVENT_TYPE.ordinal();
    }


    /**
     * Description: report self
     */
    @Override
    public void report() {
        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        params.put("session_id", sessionId);
        // The user id comes from the registered ChatCallback: its current uid, else its device id,
        // else empty.
        String userId = "";
        final ChatCallback chatCallback = ModuleRegistry.findModule(ChatCallback.class);
        if (null != chatCallback) {
            userId = chatCallback.getCurrentUid();
            if (TextUtils.isEmpty(userId)) {
                userId = chatCallback.getDeviceId();
            }
        }
        params.put("user_id", userId);
        // The exception description is sent twice, under description and under
        // exception_description.
        params.put("description", exceptionDescription);
        params.put("exception_name", exceptionName);
        params.put("exception_description", exceptionDescription);
        // Concatenating with an empty string gives the decimal code; for example, 404 becomes
        // "404".
        params.put("exception_code", this.exceptionCode + "");
        params.put("report_time", reportedAt);

        // Only the boolean result is kept, and only for a verbose log line.
        boolean realTime = true, isSucc = UserAction.onUserAction("EXCEPTION", realTime, -1L, -1L, (Map) params, realTime);

        DaltaviaLog.verbose("ActionEvent", "reportToBeacon result = " + isSucc);
    }
}
