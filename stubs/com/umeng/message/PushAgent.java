// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), an outside push service that can't be had;
// the one release Maven Central serves (com.umeng.umsdk:push 6.0.1) no longer lets the app set the message
// channel, which the app does. register() gives this app a device token (random, made once and kept in its
// preferences) and hands it to the callback on the main thread; messages go to the handler set here.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private String resourcePackageName;
    private String messageChannel;
    private UmengMessageHandler messageHandler;

    private PushAgent(Context context) {
        this.context = context;
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public String getResourcePackageName() {
        return resourcePackageName;
    }

    public void setResourcePackageName(String resourcePackageName) {
        this.resourcePackageName = resourcePackageName;
    }

    public void setMessageChannel(String channel) {
        this.messageChannel = channel;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public void register(final IUmengRegisterCallback callback) {
        final String token = deviceToken(true);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token);
            }
        });
    }

    /** The device token, or "" before register(). */
    public String getRegistrationId() {
        return deviceToken(false);
    }

    public void onAppStart() {
        Log.i("PushAgent", "app start, channel " + messageChannel + ", token " + getRegistrationId());
    }

    private synchronized String deviceToken(boolean create) {
        SharedPreferences prefs = context.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", "");
        if (token.isEmpty() && create) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).apply();
        }
        return token;
    }
}
