// Stand-in for the QQ Connect SDK (com.tencent.connect.UserInfo), a sign-in service that is not rebuilt here:
// for a valid session it answers ret 0 with a nickname made from the session's open id (QQ's profile
// service and its head images can't be had, so the head image URL is empty); otherwise onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    public static final int ERROR_UNAVAILABLE = -1;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (token == null || !token.isSessionValid() || token.getOpenId() == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(ERROR_UNAVAILABLE, "QQ Connect is not available", "no valid QQ session"));
                }
            });
            return;
        }
        final JSONObject answer = new JSONObject();
        try {
            String openId = token.getOpenId();
            answer.put("ret", 0);
            answer.put("msg", "");
            answer.put("nickname", "QQ用户" + openId.substring(Math.max(0, openId.length() - 4)));
            answer.put("figureurl_qq_2", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
