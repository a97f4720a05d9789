// Stand-in for the QQ Connect SDK (com.tencent.tauth.Tencent), a sign-in service that is not rebuilt here.
// login() answers as the QQ app does when the user agrees: the listener's onComplete gets this install's
// open id (made once, kept in the preferences), a fresh access token and its lifetime. The session (open id,
// access token, expiry) is kept for real in the app's preferences.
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

import java.security.SecureRandom;

public class Tencent {
    static final long TOKEN_SECONDS = 90L * 24 * 3600;
    private static final SecureRandom RANDOM = new SecureRandom();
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
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", installOpenId());
            answer.put("access_token", randomHex(16));
            answer.put("expires_in", String.valueOf(TOKEN_SECONDS));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
        return 0;
    }

    /** The QQ user's open id for this app on this install: made on the first sign-in, then kept. */
    private String installOpenId() {
        SharedPreferences prefs = prefs(token.getAppId());
        String openId = prefs.getString("install_openid", null);
        if (openId == null) {
            openId = randomHex(16).toUpperCase();
            prefs.edit().putString("install_openid", openId).apply();
        }
        return openId;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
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
