/*
 * Behaviour event for analytics. The caller sets page and action enums, numeric page and action
 * ids and a description, and report sends them as a string map through Beacon's UserAction under a
 * name built from the two enum names. The user id is the current uid from the registered
 * ChatCallback, else its device id, else empty when no callback is registered.
 */
package com.here.chat.common.stat;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.chat.common.callback.ChatCallback;
import com.here.chat.common.support.ModuleRegistry;
import com.here.chat.stat.StatConstants;
import com.daltavia.utils.DaltaviaLog;
import com.tencent.beacon.event.UserAction;

import java.util.HashMap;
import java.util.Map;

public final class ActionEvent extends BaseEvent implements BeaconReportable, DaltaviaReportable {
    @SerializedName("page_id") public int pageId;
    @SerializedName("action_id") public int actionId;


    // 页面标识
    public StatConstants.Pages page;

    // 行为标识
    public Enum action;

    // 行为描述
    @SerializedName("description") public String description;

    public ActionEvent() {
        eventType = EventType.ACTION_EVENT_TYPE.ordinal();
    }


    /**
     * Description: report self
     */
    @Override
    public void report() {
        Map<String, String> params = new HashMap<>();

        params.put("event_type", String.valueOf(eventType));
        params.put("session_id", sessionId);
        String userId = "";
        final ChatCallback chatCallback = ModuleRegistry.findModule(ChatCallback.class);
        if (null != chatCallback) {
            userId = chatCallback.getCurrentUid();
            if (TextUtils.isEmpty(userId)) {
                userId = chatCallback.getDeviceId();
            }
        }
        params.put("user_id", userId);
        params.put("page_id", String.valueOf(pageId));
        params.put("action_id", String.valueOf(actionId));
        params.put("description", description);
        params.put("report_time", reportedAt);

        DaltaviaLog.verbose("ActionEvent", "report to beacon map: " + params);

        // Both boolean flags are passed as true; the call result is only logged, and a failure is
        // not retried.
        boolean realTime = true, isSucc = UserAction.onUserAction(buildActionName(), realTime, -1L, -1L, (Map) params, realTime);

        DaltaviaLog.verbose("ActionEvent", "reportToBeacon result = " + isSucc);
    }

    @NonNull
    private String buildActionName() {
        return "ACTION_" + page.name() + "_" + action.name();
    }

    @Override
    public String toString() {
        String baseToStr = super.toString();
        return "[action name:" + buildActionName() + "] " + baseToStr;
    }
}
