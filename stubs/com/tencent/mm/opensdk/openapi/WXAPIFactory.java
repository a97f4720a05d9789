// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk), a sign-in service that is not rebuilt here. This
// device has no WeChat app: isWXAppInstalled() is false, sendReq() sends nothing, and the next handleIntent()
// answers a request that was not sent with ERR_UNSUPPORT, so the app's login listener hears of it.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api();
    }

    private static final class Api implements IWXAPI {
        private BaseReq unsent;

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            unsent = req;
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseReq req = unsent;
            unsent = null;
            if (req == null || handler == null) {
                return false;
            }
            BaseResp resp;
            if (req instanceof SendAuth.Req) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = ((SendAuth.Req) req).state;
                resp = auth;
            } else {
                return false;
            }
            resp.errCode = BaseResp.ErrCode.ERR_UNSUPPORT;
            resp.errStr = "WeChat is not installed";
            resp.transaction = req.transaction;
            handler.onResp(resp);
            return true;
        }

        @Override
        public void detach() {
            unsent = null;
        }
    }
}
