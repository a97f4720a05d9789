/*
 * Shared base of the stat events: every event gets a type, a delay, an ISO report timestamp and
 * the session id current at construction. toString lists which reporting interfaces the subclass
 * implements, plus every public field that carries @SerializedName.
 */
package com.here.chat.common.stat;

import com.google.gson.annotations.SerializedName;
import com.daltavia.reportsdk.ReportEvent;
import com.daltavia.utils.DeviceInfo;
import com.daltavia.utils.DaltaviaLog;

import java.lang.reflect.Field;

public class BaseEvent extends ReportEvent {
    private static final String TAG = BaseEvent.class.getSimpleName();

    @SerializedName("event_type") public int eventType;
    @SerializedName("delay") public long delay = 0;
    @SerializedName("reported_at") public String reportedAt = DeviceInfo.getIsoTimestamp();
    /**
     * Copied once when the event is built, so an event made before the manager's first session
     * refresh carries whatever session id the manager holds then, possibly null.
     */
    @SerializedName("session_id") public String sessionId = StatCommonDataManager.getInstance().sessionId;

    @Override
    public String toString() {
        StringBuilder msg = new StringBuilder();

        String clsName = this.getClass().getSimpleName();
        msg.append("[").append(clsName).append("]");
        msg.append(".Report to [");
        msg.append(this instanceof DaltaviaReportable ? "daltavia," : "no daltavia,");
        msg.append(this instanceof BeaconReportable ? "beacon," : "no beacon,");
        msg.append("] ");
        msg.append("content:[");

        Class<?> cls = this.getClass();
        // getFields returns public fields including inherited ones, so base fields appear too;
        // null values are skipped, and a field that fails to read is logged and skipped.
        for (Field f : cls.getFields()) {
            try {
                SerializedName sn;
                if ((sn = f.getAnnotation(SerializedName.class)) != null) {
                    Object v = f.get(this);
                    if (v != null) {
                        msg.append(sn.value()).append(":").append(v).append(",");
                    }
                }
            } catch (Exception e) {
                DaltaviaLog.logException(TAG, e);
            }
        }

        msg.append("]");

        return msg.toString();
    }
}
