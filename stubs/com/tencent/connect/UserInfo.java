// Stand-in for the QQ Connect SDK (com.tencent.connect.UserInfo), a sign-in service that is not rebuilt here:
// the QQ user-info service can't be reached, so the request ends in the listener's onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    public static final int ERROR_UNAVAILABLE = -1;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String detail = token == null || !token.isSessionValid() ? "no valid QQ session" : "QQ user info service unavailable";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_UNAVAILABLE, "QQ Connect is not available", detail));
            }
        });
    }
}
