// Stand-in for the analytics SDK's event API (com.tencent.beacon.event.UserAction): keeps the
// reported events in memory on this device and sends nothing.
package com.tencent.beacon.event;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UserAction {
    /** One reported event. */
    public static final class Event {
        public final String name;
        public final boolean success;
        public final Map<String, String> params;

        Event(String name, boolean success, Map<String, String> params) {
            this.name = name;
            this.success = success;
            this.params = params;
        }
    }

    private static String appKey;
    private static String channelId;
    private static String qimei;
    private static final List<Event> events = new ArrayList<>();

    private UserAction() {
    }

    public static synchronized void initUserAction(Context context, String key) {
        appKey = key;
        if (qimei == null) {
            qimei = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static synchronized void setChannelID(String channel) {
        channelId = channel;
    }

    /** The device id the service would assign; before initUserAction it fails as the SDK does. */
    public static synchronized String getQIMEI() {
        if (appKey == null) {
            throw new IllegalStateException("please initUserAction first!");
        }
        return qimei;
    }

    public static synchronized boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
                                                    Map<String, String> params, boolean isRealTime) {
        if (appKey == null) {
            return false;
        }
        events.add(new Event(eventName, isSucceed, params == null ? new HashMap<String, String>() : new HashMap<>(params)));
        return true;
    }

    /** The events reported so far in this process. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
