/*
 * Signs a user in through the WeChat open SDK, either interactively or silently from a stored
 * token, and reports a SnsLoginResult. Interactive login sends an auth request carrying a random
 * state. The SDK answer arrives through onActivityResult, which checks the state and hands the
 * code to exchangeCode. That Rx chain trades the code for a token, saves it, fetches the user info
 * and calls the listener. Silent login reads the saved token, refreshes it when expired and
 * fetches the user info. The api, listener, token and authState fields are shared across these
 * calls, so login(activity, listener) must run before onActivityResult.
 */
package com.here.chat.logic.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.gson.Gson
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.text.PrefUtils
import com.here.chat.logic.login.bean.UserInfo2 as SnsUserInfo
import com.here.chat.logic.login.bean.WxToken
import com.here.chat.logic.login.bean.WxUserInfo
import com.daltavia.utils.DaltaviaLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.Observable
import java.math.BigInteger
import java.security.SecureRandom
import java.util.HashMap
import java.util.concurrent.Callable

class WeixinLoginProvider : LoginPlatform() {
    /**
     * Created lazily by initApi and reused afterwards; methods that use api!! rely on initApi
     * having run first.
     */
    private var api: IWXAPI? = null
    private var listener: LoginListener? = null
    /**
     * Holds the token last saved or loaded; the result builders read it after the token step has
     * set it.
     */
    private var token: WxToken? = null
    /**
     * One-time value sent with the auth request and compared with the returned state; it is
     * cleared on every ERR_OK response.
     */
    private var authState: String? = null

    /**
     * Saves the exchanged token, then fetches the user info with it. A null token gives a default
     * WxUserInfo, which UserInfoMapper rejects if its openId is empty.
     */
    private class CodeExchangeMapper constructor(
        private val provider: WeixinLoginProvider,
        private val api: WeiXinApi
    ) : io.reactivex.functions.Function<Any, Observable<WxUserInfo>> {
        override fun apply(t: Any): Observable<WxUserInfo> {
            val wxToken = t as WxToken?
            return if (wxToken != null) {
                provider.saveToken(wxToken)
                fetchWeiXinUserInfo(api, wxToken)
            } else Observable.just(WxUserInfo())

        }
    }

    /**
     * Builds the result from the fetched user info and provider.token. The throw turns an empty
     * openId into an Rx error that LoginErrorConsumer reports.
     */
    private class UserInfoMapper constructor(private val provider: WeixinLoginProvider) : io.reactivex.functions.Function<Any, SnsLoginResult> {
        override fun apply(t: Any): SnsLoginResult {
            val wxUserInfo = t as WxUserInfo
            if (TextUtils.isEmpty(wxUserInfo.openId)) {
                throw LoginException(LoginException.ERROR_WEXIN_TOKEN_FRESH_FAILED)
            }
            val sns = SNSPlatform.WECHAT
            val token = provider.token
            return SnsLoginResult(sns, token, wxUserInfo as SnsUserInfo)
        }
    }

    /**
     * Compares expiresIn, an absolute millisecond time after saveToken, with the current time.
     * Past it, the token is refreshed with the refresh_token grant, saved and used. Otherwise the
     * stored token is used directly.
     */
    private class TokenRefreshMapper constructor(private val provider: WeixinLoginProvider) : io.reactivex.functions.Function<Any, Observable<WxUserInfo>> {
        override fun apply(t: Any): Observable<WxUserInfo> {
            val wxToken = t as WxToken
            val expiresTime = wxToken.expiresIn
            val weiXinApi = ApiClient2.createWeixinService(WeiXinApi::class.java)
            return if (System.currentTimeMillis() > expiresTime) {
                val params = HashMap<String, String>()
                params["appid"] = "YOUR_WX_APP_ID"
                params["grant_type"] = "refresh_token"
                params["refresh_token"] = wxToken.refreshToken!!
                weiXinApi.refreshWeiXinToken(params).flatMap({ refreshedToken ->
                    if (refreshedToken != null) {
                        provider.saveToken(refreshedToken)
                        fetchWeiXinUserInfo(weiXinApi, refreshedToken)
                    } else {
                        Observable.just(WxUserInfo())
                    }
                })
            } else fetchWeiXinUserInfo(weiXinApi, wxToken)
        }
    }

    /**
     * Success end of the exchangeCode chain; a listener cleared by logout means nothing is told.
     */
    private class LoginSuccessConsumer constructor(private val provider: WeixinLoginProvider) : io.reactivex.functions.Consumer<Any> {
        override fun accept(t: Any) {
            val snsLoginResult = t as SnsLoginResult
            provider.listener?.onSuccess(snsLoginResult)
        }
    }

    /**
     * Error end of the exchangeCode chain: logs the throwable and passes only its message to the
     * listener.
     */
    private class LoginErrorConsumer constructor(private val provider: WeixinLoginProvider) : io.reactivex.functions.Consumer<Any> {
        override fun accept(t: Any) {
            val error = t as Throwable
            DaltaviaLog.logException(TAG, error)

            provider.listener?.onError(error.message)
        }
    }

    /**
     * Starts interactive login; the outcome comes back later through onActivityResult.
     */
    override fun login(activity: Activity, listener: LoginListener) {
        initApi(activity)
        api!!.registerApp("YOUR_WX_APP_ID")
        val req = SendAuth.Req()
        req.scope = SCOPE
        // 130 random bits written in base 32 give a state of about 26 characters.
        val state = BigInteger(130, SecureRandom()).toString(32)
        authState = state
        req.state = state
        api!!.sendReq(req)
        // The listener is stored after sendReq, so it is in place before any response is handled.
        this.listener = listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        api!!.handleIntent(data, object : IWXAPIEventHandler {
            override fun onReq(baseReq: BaseReq) {}

            override fun onResp(baseResp: BaseResp) {
                // Only auth responses of type 1 are handled; anything else is ignored silently.
                if (baseResp is SendAuth.Resp && baseResp.getType() == 1) {
                    when (baseResp.errCode) {
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> listener?.onError("WX_ERR_AUTH_DENIED")
                        BaseResp.ErrCode.ERR_USER_CANCEL -> listener?.onCancel()
                        BaseResp.ErrCode.ERR_SENT_FAILED -> listener?.onError("WX_ERR_SENT_FAILED")
                        BaseResp.ErrCode.ERR_UNSUPPORT -> listener?.onError("WX_ERR_UNSUPPORT")
                        BaseResp.ErrCode.ERR_OK -> {
                            val resp = baseResp as SendAuth.Resp
                            val expectedState = authState
                            // Clearing the state before comparing lets each state match once, so a
                            // repeated response reports an auth error.
                            authState = null
                            if (expectedState != null && expectedState == resp.state) {
                                exchangeCode(this@WeixinLoginProvider, resp.code)
                            } else {
                                listener?.onError("WX_ERR_AUTH_ERROR")
                            }
                        }
                        else -> listener?.onError("WX_ERR_AUTH_ERROR")
                    }
                }
            }
        })
    }

    /**
     * Silent login from the persisted token, with no user interaction; errors travel through the
     * returned Observable.
     */
    override fun login(context: Context): Observable<SnsLoginResult> {
        initApi(context)
        return Observable.fromCallable(Callable<WxToken> {
            val tokenJson = PrefUtils.load("wei_xin_token")
            if (TextUtils.isEmpty(tokenJson)) {
                // An empty saved value ends the stream with ERROR_NO_WEXIN_TOKEN before any
                // network call.
                throw LoginException(LoginException.ERROR_NO_WEXIN_TOKEN, message = "no weixin token")
            }
            // Stored in the field so the map step below can put it into the result.
            token = Gson().fromJson(tokenJson, WxToken::class.java)
            token
        }).flatMap(TokenRefreshMapper(this)).map({ wxUserInfo ->
            if (TextUtils.isEmpty(wxUserInfo.openId)) {
                throw LoginException(LoginException.ERROR_NO_WEIXIN_OPENID, message = "fetch weixin userinfo failed")
            }
            val sns = SNSPlatform.WECHAT
            val token = this.token
            SnsLoginResult(sns, token, wxUserInfo as SnsUserInfo)
        })
    }

    /**
     * Creates the api if needed, then asks whether the app is installed.
     */
    override fun isAvailable(activity: Activity): Boolean {
        initApi(activity)
        return api!!.isWXAppInstalled
    }

    /**
     * The application context is used so the long-lived api holds no reference to the activity.
     */
    private fun initApi(context: Context) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context.applicationContext, "YOUR_WX_APP_ID")
        }
    }

    /**
     * Detaches the api but keeps the field set; the saved token stays in preferences.
     */
    override fun logout() {
        api?.detach()
        listener = null
    }

    /**
     * Example: expiresIn 7200 saved at time T ms becomes T + 7190 × 1000 ms, so TokenRefreshMapper
     * refreshes ten seconds before the real expiry.
     */
    private fun saveToken(token: WxToken) {
        // Turns the relative lifetime in seconds into an absolute expiry time, ten seconds early
        token.expiresIn = (System.currentTimeMillis() + (token.expiresIn - 10) * 1000)
        this.token = token
        PrefUtils.save("wei_xin_token", Gson().toJson(token))
    }

    companion object {
        private var SCOPE = "snsapi_userinfo"
        private val TAG = WeixinLoginProvider::class.java.simpleName

        /**
         * The !! checks throw if the token lacks an access token or openId. Inside the Rx chains
         * this becomes an error for the subscriber.
         */
        private fun fetchWeiXinUserInfo(api: WeiXinApi, token: WxToken?): Observable<WxUserInfo> {
            val params = HashMap<String, String>()
            params["access_token"] = token!!.accessToken!!
            params["openid"] = token.openId!!
            return api.getWeiXinUserInfo(params)
        }

        /**
         * Fire-and-forget exchange. The chain has no observeOn, so the listener is called on
         * whatever thread emits, not switched to the main thread.
         */
        private fun exchangeCode(provider: WeixinLoginProvider, code: String) {
            val params = HashMap<String, String>()
            params["appid"] = "YOUR_WX_APP_ID"
            params["secret"] = "YOUR_WX_APP_SECRET"
            params["code"] = code
            params["grant_type"] = "authorization_code"
            val weiXinApi = ApiClient2.createWeixinService(WeiXinApi::class.java)
            // The token request runs on the scheduler passed to subscribeOn; the consumers at the end
            // deliver success or failure to the listener.
            weiXinApi.getWeiXinToken(params)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMap(CodeExchangeMapper(provider, weiXinApi))
                    .map(UserInfoMapper(provider))
                    .subscribe(LoginSuccessConsumer(provider), LoginErrorConsumer(provider))

        }
    }
}
