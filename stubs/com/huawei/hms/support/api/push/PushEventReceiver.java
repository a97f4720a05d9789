// Stand-in for the Huawei HMS push SDK (com.huawei.hms.support.api.push.PushEventReceiver), which can't be
// had: the base of the app's push receivers. A broadcast goes, by its action, to onToken (ACTION_REGISTRATION:
// EXTRA_TOKEN, EXTRA_BELONG_ID), onPushMsg (ACTION_RECEIVE: EXTRA_MESSAGE bytes), onEvent (ACTION_EVENT:
// EXTRA_EVENT names a PushReceiver.Event) or onPushState (ACTION_STATE: EXTRA_STATE); the extras go along.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PushEventReceiver extends BroadcastReceiver {
    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.android.push.intent.CLICK";
    public static final String ACTION_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_BELONG_ID = "belongId";
    public static final String EXTRA_MESSAGE = "msg_data";
    public static final String EXTRA_EVENT = "event_type";
    public static final String EXTRA_STATE = "push_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        switch (intent.getAction()) {
            case ACTION_REGISTRATION:
                onToken(context, extras.getString(EXTRA_TOKEN), extras);
                break;
            case ACTION_RECEIVE:
                byte[] message = extras.getByteArray(EXTRA_MESSAGE);
                onPushMsg(context, message != null ? message : new byte[0], extras);
                break;
            case ACTION_EVENT:
                String event = extras.getString(EXTRA_EVENT);
                if (event != null) {
                    onEvent(context, PushReceiver.Event.valueOf(event), extras);
                }
                break;
            case ACTION_STATE:
                onPushState(context, extras.getBoolean(EXTRA_STATE));
                break;
            default:
                break;
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] message, Bundle extras) {
        return false;
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
