package com.tencent.wns.service;

import android.content.Intent;

import com.tencent.base.AppContext;
import com.tencent.wns.client.data.PushMessage;
import com.tencent.wns.log.WnsLogger;

/** Hands pushes to the app's PushService (intent action "wns.push.to.<package>", type 1 batch). */
public final class PushDispatcher {
    public static void dispatch(PushMessage[] messages) {
        String pkg = AppContext.getPackageName();
        Intent intent = new Intent(String.format("wns.push.to.%s", pkg));
        intent.setPackage(pkg);
        intent.putExtra("push.type", 1);
        intent.putExtra("push.count", messages.length);
        for (int i = 0; i < messages.length; i++) {
            intent.putExtra("push.time" + i, messages[i].time);
            intent.putExtra("push.data" + i, messages[i].data);
            intent.putExtra("push.msgtag" + i, messages[i].msgTag);
        }
        try {
            AppContext.startService(intent);
        } catch (Exception e) {
            WnsLogger.error("PushDispatcher", "push service start failed", e);
        }
    }
}
