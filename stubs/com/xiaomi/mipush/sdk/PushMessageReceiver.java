// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk.PushMessageReceiver): the base of the app's push
// receiver. A broadcast (MiPushClient.ACTION_RECEIVE_MESSAGE) names in EXTRA_TYPE what it carries, and goes to
// the matching callback: a pass-through message, a notification that arrived or was clicked (EXTRA_CONTENT,
// EXTRA_EXTRA), or a command result (EXTRA_COMMAND, EXTRA_ARGUMENTS, EXTRA_RESULT_CODE).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_TYPE = "mipush_type";
    public static final String EXTRA_CONTENT = "mipush_content";
    public static final String EXTRA_EXTRA = "mipush_extra";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_ARGUMENTS = "mipush_arguments";
    public static final String EXTRA_RESULT_CODE = "mipush_result_code";
    public static final int TYPE_PASS_THROUGH = 1, TYPE_ARRIVED = 2, TYPE_CLICKED = 3, TYPE_COMMAND = 4, TYPE_REGISTER = 5;

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        if (type == TYPE_COMMAND || type == TYPE_REGISTER) {
            MiPushCommandMessage command = new MiPushCommandMessage();
            command.setCommand(intent.getStringExtra(EXTRA_COMMAND));
            command.setResultCode(intent.getLongExtra(EXTRA_RESULT_CODE, 0));
            String[] args = intent.getStringArrayExtra(EXTRA_ARGUMENTS);
            if (args != null) {
                command.getCommandArguments().addAll(Arrays.asList(args));
            }
            if (type == TYPE_REGISTER) {
                onReceiveRegisterResult(context, command);
            } else {
                onCommandResult(context, command);
            }
            return;
        }
        MiPushMessage message = new MiPushMessage();
        message.setContent(intent.getStringExtra(EXTRA_CONTENT));
        Bundle extra = intent.getBundleExtra(EXTRA_EXTRA);
        if (extra != null) {
            for (String key : extra.keySet()) {
                message.getExtra().put(key, String.valueOf(extra.get(key)));
            }
        }
        if (type == TYPE_PASS_THROUGH) {
            onReceivePassThroughMessage(context, message);
        } else if (type == TYPE_ARRIVED) {
            onNotificationMessageArrived(context, message);
        } else if (type == TYPE_CLICKED) {
            onNotificationMessageClicked(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
