/*
 * Maps numeric event types to the event class that implements each one. The events store
 * ordinal(), and each constant's value equals its ordinal as declared, so from(ordinal) finds the
 * same constant; reordering the constants would break that match.
 */
package com.here.chat.common.stat;

import com.daltavia.reportsdk.ReportEvent;

public enum EventType {
    EMPTY_EVENT_TYPE(0, BaseEvent.class),
    CONVERSATION_EVENT_TYPE(1, ConversationEvent.class),
    ACTION_EVENT_TYPE(2, ActionEvent.class),
    EXCEPTION_EVENT_TYPE(3, ExceptionEvent.class),
    LOCATION_FRESH_TYPE(4, LocationFreshEvent.class),
    BACKGROUND_LOCATE_TYPE(5, ExceptionEvent.class),
    LOCATION_STEP_EVENT_TYPE(6, LocationStepEvent.class),
    PERMISSION_SETTING_TYPE(7, PermissionSettingEvent.class);

    private int mValue;
    private Class<? extends ReportEvent> mCls;
    private String mBatchKeyName;


    EventType(int value, Class<? extends ReportEvent> cls) {
        mValue = value;
        mCls = cls;
    }

    EventType(int value, Class<? extends ReportEvent> cls, String batchKeyName) {
        this(value, cls);
        this.mBatchKeyName = batchKeyName;
    }

    /**
     * Linear search over values(); an unknown number such as 9 yields EMPTY_EVENT_TYPE, not null.
     */
    public static EventType from(int value) {
        for (EventType eventType : values()) {
            if (eventType.mValue == value) {
                return eventType;
            }
        }
        return EMPTY_EVENT_TYPE;
    }

    public Class<? extends ReportEvent> getImplCls() {
        return mCls;
    }

    public String getBatchKeyName() {
        return mBatchKeyName;
    }
}
