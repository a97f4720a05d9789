// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent), a sign-in service that is not rebuilt here.
// Sign-in needs the QQ app, which this stand-in has not: login() ends in the listener's onError. The session
// (open id, access token, expiry) is kept for real in the app's preferences.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int ERROR_NO_QQ_APP = -1;
    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, final IUiListener listener, boolean qrcode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_NO_QQ_APP, "QQ sign-in is not available", "no QQ app on this device"));
            }
        });
        return ERROR_NO_QQ_APP;
    }

    /** Results come only from the QQ app's screens, which this device has not: nothing to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void releaseResource() {
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
        prefs(token.getAppId()).edit()
                .putString("openid", token.getOpenId())
                .putString("access_token", accessToken)
                .putLong("expires_at", token.getExpireTimeMillis())
                .apply();
    }

    /** The saved session of appId, or null if none was saved. */
    public JSONObject loadSession(String appId) {
        SharedPreferences prefs = prefs(appId);
        if (!prefs.contains("access_token")) {
            return null;
        }
        try {
            JSONObject session = new JSONObject();
            session.put("openid", prefs.getString("openid", null));
            session.put("access_token", prefs.getString("access_token", null));
            session.put("expires_at", prefs.getLong("expires_at", 0));
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean checkSessionValid(String appId) {
        JSONObject session = loadSession(appId);
        return session != null && session.optLong("expires_at") > System.currentTimeMillis();
    }

    public void initSessionCache(JSONObject session) {
        if (session != null) {
            token.setOpenId(session.optString("openid", null));
            long left = (session.optLong("expires_at") - System.currentTimeMillis()) / 1000;
            token.setAccessToken(session.optString("access_token", null), String.valueOf(left));
        }
    }

    private SharedPreferences prefs(String appId) {
        return context.getSharedPreferences("qq_connect_" + appId, Context.MODE_PRIVATE);
    }
}
