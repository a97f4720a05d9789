// Stand-in for the Beacon analytics SDK (com.tencent.beacon.event.UserAction), an outside report service that
// is not rebuilt here: events are accepted once initUserAction ran and are written to the log, not uploaded.
// The device id (QIMEI) is a random id made once and kept in the app's preferences.
package com.tencent.beacon.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public final class UserAction {
    private static final String TAG = "UserAction";
    private static volatile Context appContext;
    private static volatile String appKey;
    private static volatile String channelId;

    private UserAction() {
    }

    public static void initUserAction(Context context, String key) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appKey = key;
    }

    public static void setChannelID(String channel) {
        channelId = channel;
    }

    public static String getQIMEI() {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("please initUserAction first!");
        }
        SharedPreferences prefs = context.getSharedPreferences("beacon_stand_in", Context.MODE_PRIVATE);
        String qimei = prefs.getString("qimei", null);
        if (qimei == null) {
            qimei = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("qimei", qimei).apply();
        }
        return qimei;
    }

    /** Records one event; false if the SDK is not initialised or the event has no name. */
    public static boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
                                       Map<String, String> params, boolean isRealTime) {
        if (appContext == null || eventName == null || eventName.isEmpty()) {
            return false;
        }
        Log.i(TAG, "event " + eventName + " succeed=" + isSucceed + " app=" + appKey + " channel=" + channelId
                + " params=" + params);
        return true;
    }
}
