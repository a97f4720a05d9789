package com.here.chat.logic.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.BindWnsWidReq
import com.here.chat.common.hereapi.bean.VerifyRequest
import com.here.chat.common.hereapi.bean.CustomMessageData
import com.here.chat.common.hereapi.bean.LoginInfoBean
import com.here.chat.common.hereapi.bean.PhoneRegionBean
import com.here.chat.common.hereapi.bean.UserData
import com.here.chat.common.hereapi.bean.UserInfo2
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.text.PrefUtils
import com.here.chat.common.text.PrefsManager
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.share.QqAppConfig
import com.here.chat.ui.LoginActivity
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMManager
import com.tencent.tauth.Tencent
import com.tencent.wns.client.inte.WnsServiceHolder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The session of the signed-in user: server user info (uid, hdid, phone, nick name, avatar), the
 * SNS platform used, the device id, block info and the IM login started from it. The session is
 * kept in prefs, so offlineLogin restores it without the network; the API token is kept by
 * ApiClient2.
 */
object LoginManager {

    private const val TAG = "LoginManager"
    private const val KEY_USER = "login_user_info"
    private const val KEY_PLATFORM = "login_sns_platform"
    private const val KEY_LAST_LOGIN = "last_login_success_time"
    private const val KEY_DEVICE_ID = "login_device_id"

    interface LoginListener {
        fun onCancel()
        fun onSwitchToMyApp()
        fun onSwitchToSnsPlatform()
        fun onLoginSuccess()
        fun onLoginFailed(errorMsg: String?)
    }

    /** What LoginActivity shows for a blocked account; time is the end in ms as text, null = no end. */
    class BlockInfo(val reason: String?, val time: String?, val appeal: String?)

    private var context: Context? = null
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<LoginListener>()
    private var userInfo: UserInfo2? = null
    private var platform: SNSPlatform? = null
    private var loginPlatform: LoginPlatform? = null
    private var blockInfo: BlockInfo? = null
    // told of a new avatar URL (UserCenterActivity); nothing registers one yet
    private val headImgListener: ((String?) -> Unit)? = null
    @Volatile
    private var connecting = false

    val uid: String
        @JvmName("uidValue") get() = getUid()

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
        loadSession()
    }

    private fun loadSession(): Boolean {
        val json = PrefUtils.getString(KEY_USER)
        val saved = if (json.isEmpty()) null else try {
            gson.fromJson(json, UserInfo2::class.java)
        } catch (e: Exception) {
            null
        }
        if (saved?.uid.isNullOrEmpty()) {
            return false
        }
        userInfo = saved
        platform = SNSPlatform.values().firstOrNull { it.name == PrefUtils.getString(KEY_PLATFORM) }
        context?.let { PrefsManager.init(saved!!.uid, it) }
        return true
    }

    private fun saveSession(info: UserInfo2, snsPlatform: SNSPlatform?) {
        userInfo = info
        platform = snsPlatform
        PrefUtils.putString(KEY_USER, gson.toJson(info))
        PrefUtils.putString(KEY_PLATFORM, snsPlatform?.name ?: "")
        PrefUtils.putLong(KEY_LAST_LOGIN, System.currentTimeMillis())
        context?.let { PrefsManager.init(info.uid, it) }
    }

    fun getUid(): String = userInfo?.uid ?: ""

    fun getHdId(): String = userInfo?.hdid ?: ""

    fun getPhone(): String = userInfo?.phoneNumber ?: ""

    fun getNickName(): String = userInfo?.nickName ?: ""

    fun getAccountName(): String = getNickName()

    fun setNickName(name: String) {
        userInfo?.let {
            it.nickName = name
            saveSession(it, platform)
        }
    }

    fun getUserInfo(): UserInfo2? = userInfo

    fun getHeadImgUrl(): String? = userInfo?.headImgUrl

    fun getAvatarUrl(): String? = getHeadImgUrl()

    fun getAvatar(): String? = getHeadImgUrl()

    fun getHeadUrl(): String? = getHeadImgUrl()

    fun getIconUrl(): String? = getHeadImgUrl()

    fun getHeadImgListener(): ((String?) -> Unit)? = headImgListener

    @Synchronized
    fun getDeviceId(): String {
        var id = PrefUtils.getString(KEY_DEVICE_ID)
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            PrefUtils.putString(KEY_DEVICE_ID, id)
        }
        return id
    }

    fun getLastLoginSuccessTime(): Long = PrefUtils.getLong(KEY_LAST_LOGIN, 0L)

    fun getBlockInfo(): BlockInfo? = blockInfo

    fun setBlockedMessage(info: CustomMessageData.BlockInfo?) {
        blockInfo = BlockInfo(info?.desc, null, info?.intro)
    }

    fun isLoggedIn(): Boolean = getUid().isNotEmpty()

    fun isLogin(): Boolean = isLoggedIn()

    fun hasLocalUser(): Boolean = PrefUtils.getString(KEY_USER).isNotEmpty()

    fun isQqLogin(): Boolean = platform == SNSPlatform.QQ

    /** As LoginActivity and SplashActivity read it: true once the account holds its phone number. */
    fun isPhoneNumberRequired(): Boolean = getPhone().isNotEmpty()

    /** Whether the device's location service is on (GPS or network provider). */
    fun isLocationEnabled(): Boolean {
        val lm = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun isConnected(): Boolean = IMSDKManager.getLoginStatus() == IMSDKManager.LOGIN_STATUS.LOGIN

    fun isConnecting(): Boolean = connecting

    fun addListener(listener: LoginListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: LoginListener) {
        listeners.remove(listener)
    }

    private fun createPlatform(snsPlatform: SNSPlatform): LoginPlatform =
            if (snsPlatform == SNSPlatform.QQ) QqLoginPlatform() else WeixinLoginProvider()

    /** Interactive SNS login (when the platform's app is there), then server and IM login; the outcome goes to the listeners. */
    fun login(activity: Activity, snsPlatform: SNSPlatform) {
        platform = snsPlatform
        val sns = createPlatform(snsPlatform)
        loginPlatform = sns
        if (!sns.isAvailable(activity)) {
            listeners.forEach { it.onLoginFailed(null) }
            return
        }
        listeners.forEach { it.onSwitchToSnsPlatform() }
        sns.login(activity, object : com.here.chat.logic.login.LoginListener {
            override fun onCancel() {
                listeners.forEach { it.onCancel() }
            }

            override fun onSuccess(result: SnsLoginResult) {
                listeners.forEach { it.onSwitchToMyApp() }
                serverLogin(result)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ listeners.forEach { it.onLoginSuccess() } }, { e ->
                            DaltaviaLog.logException(TAG, e)
                            val msg = if (e is LoginException) e.getUserNotifyMsg(context) else e.message
                            listeners.forEach { it.onLoginFailed(msg) }
                        })
            }

            override fun onError(msg: String?) {
                listeners.forEach { it.onLoginFailed(msg) }
            }
        })
    }

    /** A sign-in app's answer (WeChat's callback screen hands it on) goes to the platform signing in. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        loginPlatform?.onActivityResult(requestCode, resultCode, data)
    }

    private fun serverLogin(result: SnsLoginResult): Observable<Any> {
        val req = LoginInfoBean()
        req.loginType = if (result.snsPlatform == SNSPlatform.QQ) "qq" else "wx"
        req.openId = result.userInfo.openId ?: result.token?.openId
        // QQ's result carries no token: the one of the QQ session that QqLoginPlatform saved
        req.accessToken = result.token?.accessToken ?: context?.let {
            Tencent.createInstance(QqAppConfig.appId, it).loadSession(QqAppConfig.appId)?.optString("access_token")
        }
        req.refreshToken = result.token?.refreshToken
        req.nickName = result.userInfo.nickname
        req.unionId = (result.userInfo as? com.here.chat.logic.login.bean.WxUserInfo)?.unionId
        req.headImgUrl = result.userInfo.headImgUrl
        req.sex = result.userInfo.sex
        req.age = result.userInfo.age
        return ApiClient2.createService(ApiService::class.java).login(req)
                .flatMap { onServerLogin(it, result.snsPlatform) }
    }

    private fun onServerLogin(resp: ApiResponse<UserInfo2>, snsPlatform: SNSPlatform?): Observable<Any> {
        val info = resp.data
        if (info == null || info.uid.isNullOrEmpty()) {
            return Observable.error(LoginException(0, 0, "no user in login reply"))
        }
        info.block?.let {
            blockInfo = BlockInfo(it.reason, it.expireAt, it.appeal)
            IMSDKManager.setLoginStatus(IMSDKManager.LOGIN_STATUS.BLOCK)
            return Observable.error(LoginException(0, 0, "account blocked"))
        }
        saveSession(info, snsPlatform)
        bindWnsWid()
        return loginIm()
    }

    /** Tells the server this client's WNS wid, where its pushes for the account go. */
    private fun bindWnsWid() {
        val wid = WnsServiceHolder.getService().getSessionId()
        if (wid != 0L) {
            ApiClient2.createService(ApiService::class.java).bindWnsPushWid(BindWnsWidReq(wid.toString()))
                    .subscribeOn(Schedulers.io()).subscribe({}, { DaltaviaLog.logException(TAG, it) })
        }
    }

    private fun loginIm(): Observable<Any> {
        connecting = true
        return IMSDKManager.loginToTIM().doFinally { connecting = false }
    }

    /** Restores the saved session without the network; the IM login is started in the background. */
    fun offlineLogin(): Observable<Any> = Observable.fromCallable {
        if (!loadSession()) {
            throw LoginException(LoginException.ERROR_NO_SELECTED_SNS_PLATFORM, 0, "no local user")
        }
        startLogin(context!!)
        Unit
    }

    /** Silent login with the last SNS platform's stored session, then server and IM login. */
    fun quicklyLogin(context: Context): Observable<Any> {
        val snsPlatform = platform ?: SNSPlatform.values().firstOrNull { it.name == PrefUtils.getString(KEY_PLATFORM) }
                ?: return Observable.error(LoginException(LoginException.ERROR_NO_SELECTED_SNS_PLATFORM, 0, "no sns platform"))
        val sns = createPlatform(snsPlatform)
        loginPlatform = sns
        return sns.login(context).flatMap { serverLogin(it) }
    }

    /** Logs the saved session in to IM again, unless that is already done or under way. */
    fun startLogin(context: Context) {
        if (this.context == null) {
            init(context)
        }
        if (!isLoggedIn() || isConnected() || connecting) {
            return
        }
        loginIm().subscribeOn(Schedulers.io())
                .subscribe({ DaltaviaLog.debug(TAG, "im login done") }, { DaltaviaLog.logException(TAG, it) })
    }

    fun requestSmsCode(phone: String): Observable<ApiResponse<UserData>> {
        val req = PhoneRegionBean(phone, getUid())
        return ApiClient2.createService(ApiService::class.java).sendSmsCode(req)
    }

    /**
     * Checks the SMS code: binds the phone to the signed-in account, or, with no account yet, logs
     * in by phone. Either way the user info is kept and IM is logged in.
     */
    fun verifySmsCode(phone: String, code: String, sessionToken: String): Observable<Any> {
        val api = ApiClient2.createService(ApiService::class.java)
        if (isLoggedIn()) {
            val req = VerifyRequest()
            req.phoneNumber = phone
            req.regionCode = "86"
            req.uid = getUid()
            req.captcha = code.toIntOrNull() ?: 0
            req.sig = sessionToken
            return api.bindPhoneNumber(req).flatMap { onServerLogin(it, platform) }
        }
        val req = LoginInfoBean()
        req.loginType = "phone"
        req.phoneNumber = phone
        req.captcha = code
        return api.login(req).flatMap { onServerLogin(it, null) }
    }

    fun handleImStatus(status: IMSDKManager.LOGIN_STATUS) {
        setLoginStatus(status)
    }

    /** Kicked off, signature expired or blocked: the session ends and the login screen tells why. */
    fun setLoginStatus(status: IMSDKManager.LOGIN_STATUS) {
        DaltaviaLog.info(TAG, "im status $status")
        clearSession()
        IMSDKManager.setLoginStatus(status)
        val ctx = context ?: return
        mainHandler.post {
            ctx.startActivity(Intent(ctx, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    /** An IM offline push woke the process: log in to IM to fetch the messages. */
    fun handleOfflinePush(context: Context) {
        startLogin(context)
    }

    fun handleError(t: Throwable) {
        DaltaviaLog.logException(TAG, t)
    }

    fun logout(): Observable<Any> = Observable.fromCallable {
        loginPlatform?.logout()
        TIMManager.getInstance().logout(object : TIMCallBack {
            override fun onError(code: Int, desc: String?) {
                DaltaviaLog.debug(TAG, "im logout error $code $desc")
            }

            override fun onSuccess() {
                DaltaviaLog.debug(TAG, "im logout")
            }
        })
        clearSession()
        Unit
    }

    fun logout(context: Context?) {
        if (this.context == null && context != null) {
            init(context)
        }
        logout().subscribeOn(Schedulers.io()).subscribe({}, { DaltaviaLog.logException(TAG, it) })
    }

    fun clearSession() {
        IMSDKManager.logout()
        userInfo = null
        platform = null
        loginPlatform = null
        PrefUtils.putString(KEY_USER, "")
        PrefUtils.putString(KEY_PLATFORM, "")
        ApiClient2.clearAuthorization()
    }
}
