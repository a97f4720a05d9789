// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in service that is not rebuilt here. It
// plays the WeChat app too, as on a phone that has it: sendReq(SendAuth.Req) asks the WeChat OAuth server at
// the app's weixin_api_base_url (stand-in: com.tencent.mm.standin.WeixinOAuthHandler) for a code for this
// install's WeChat user (made once, kept in the preferences), then opens the app's
// <package>.wxapi.WXEntryActivity with the answer (code, the request's state); handleIntent reads it back.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public final class WXAPIFactory {
    private static final String EXTRA_TYPE = "wx_resp_type";
    private static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    private static final String EXTRA_ERR_STR = "wx_resp_err_str";
    private static final String EXTRA_TRANSACTION = "wx_resp_transaction";
    private static final String EXTRA_CODE = "wx_resp_code";
    private static final String EXTRA_STATE = "wx_resp_state";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            final SendAuth.Req auth = (SendAuth.Req) req;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Intent answer = new Intent()
                            .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(EXTRA_TYPE, SendAuth.TYPE)
                            .putExtra(EXTRA_TRANSACTION, auth.transaction)
                            .putExtra(EXTRA_STATE, auth.state);
                    try {
                        answer.putExtra(EXTRA_CODE, authorize(auth)).putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                    } catch (Exception e) {
                        Log.w("WXAPIFactory", "WeChat authorize failed", e);
                        answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM).putExtra(EXTRA_ERR_STR, String.valueOf(e));
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            context.startActivity(answer);
                        }
                    });
                }
            }, "wechat-auth").start();
            return true;
        }

        /** The code that WeChat's OAuth server issues for this install's user, the app and the request. */
        private String authorize(SendAuth.Req req) throws Exception {
            int setting = context.getResources().getIdentifier("weixin_api_base_url", "string", context.getPackageName());
            String url = context.getString(setting) + "connect/oauth2/authorize?appid=" + enc(appId)
                    + "&scope=" + enc(req.scope) + "&state=" + enc(req.state) + "&user=" + enc(installUser());
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = conn.getResponseCode();
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                if (status != 200 || !json.has("code")) {
                    throw new IllegalStateException("authorize answered " + status + " " + json);
                }
                return json.getString("code");
            } finally {
                conn.disconnect();
            }
        }

        /** The WeChat user signed in on this install: made on the first request, then kept. */
        private String installUser() {
            SharedPreferences prefs = context.getSharedPreferences("wechat_standin", Context.MODE_PRIVATE);
            String user = prefs.getString("user", null);
            if (user == null) {
                user = UUID.randomUUID().toString();
                prefs.edit().putString("user", user).apply();
            }
            return user;
        }

        private static String enc(String value) throws Exception {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }

        @Override
        public void detach() {
        }
    }
}
