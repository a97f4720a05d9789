// Stand-in for the Umeng push SDK (com.umeng.message): the base of the app's message handler. handleMessage is
// where a message arrives; one with a custom payload goes to dealWithCustomMessage.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    public void handleMessage(Context context, UMessage message) {
        if (message != null && message.custom != null) {
            dealWithCustomMessage(context, message);
        }
    }

    public void dealWithCustomMessage(Context context, UMessage message) {
    }
}
