/*
 * Implements QQ login on the Tencent SDK in two ways. The interactive path, login(Activity,
 * listener), stores the activity and listener and starts the SDK login. On completion it sets the
 * openid and token on the shared Tencent instance and requests the profile, whose answer reaches
 * the listener through UserInfoListener. The reactive path, login(Context), reuses or creates the
 * Tencent instance, restores the saved session and fetches the profile by blocking on a Single
 * built from UserInfoSource. Both paths share the tencent, activity and listener fields; logout
 * clears all three and releases SDK resources.
 */
package com.here.chat.logic.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.here.chat.logic.login.bean.QqUserInfo
import com.here.chat.logic.share.QqAppConfig
import com.daltavia.utils.DaltaviaLog
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import org.json.JSONObject
import java.util.concurrent.Future

class QqLoginPlatform : LoginPlatform() {

    /**
     * Shared SDK handle: created by either login overload, and released and set to null by logout.
     */
    private var tencent: Tencent? = null
    /**
     * Activity of the last interactive login; onLoginResponse and UserInfoSource pass it to the
     * SDK's UserInfo request, so after logout they pass null.
     */
    private var activity: Activity? = null
    /**
     * Target of the interactive path; every callback reaches it through a safe call, so results
     * arriving after logout or after login(Context) cleared it are dropped.
     */
    private var listener: LoginListener? = null
    /**
     * Guards the clearing of listener in login(Context).
     */
    private val lockObject = Any()

    override fun login(activity: Activity, listener: LoginListener) {
        this.activity = activity
        this.listener = listener
        // Each interactive login replaces tencent with a fresh instance for the configured app id.
        tencent = Tencent.createInstance(QqAppConfig.appId, activity)
        if (null != tencent) {
            // Completion, cancel and error go to loginListener; completion continues in
            // onLoginResponse.
            tencent!!.login(activity, "all", loginListener, true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // Hands the SDK login activity's result back to the SDK; the listener passed here only
        // logs each callback.
        Tencent.onActivityResultData(requestCode, resultCode, data, LoggingListener())
    }

    override fun isAvailable(activity: Activity): Boolean {
       // Reports QQ login as available for any activity without checking anything.
       return true
    }

    override fun logout() {
        // Listener and activity are cleared before the SDK resources are released, so a late SDK
        // callback finds no listener to call.
        listener = null
        activity = null
        tencent?.releaseResource()
        tencent = null
    }

    override fun login(context: Context): Observable<SnsLoginResult> {
        // Reuses the instance from an earlier interactive login if one exists; otherwise creates
        // one from the context.
        if (null == tencent) {
            tencent = Tencent.createInstance(QqAppConfig.appId, context)
        }
        return Observable.fromCallable {
            // Runs on whatever scheduler the subscriber picks; the saved session is loaded before
            // the validity check and installed only if the check passes.
            val session: JSONObject? = tencent?.loadSession(QqAppConfig.appId)
            if (!tencent!!.checkSessionValid(QqAppConfig.appId)) {
                // A session that fails checkSessionValid fails the Observable with LoginException;
                // no interactive login is started.
                throw LoginException(LoginException.ERROR_NO_QQ_TOKEN, message = "no qq token")
            }
            tencent?.initSessionCache(session)
            // A null profile fails with the same error code as a missing session, told apart only
            // by its message.
            val userInfo = fetchUserInfo() ?: throw LoginException(LoginException.ERROR_NO_QQ_TOKEN, message = "get user info failed")
            // Clearing listener stops a pending interactive login from reporting to its old
            // listener once this reactive login has succeeded.
            synchronized(lockObject) {
                listener = null
            }
            return@fromCallable SnsLoginResult(SNSPlatform.QQ, null, userInfo)
        }
    }

    // Blocks until the QQ user info request has answered.
    private fun fetchUserInfo(): QqUserInfo? {
        // future.get() blocks the calling thread, so this must not run on the main thread; an SDK
        // cancel fails the Single just as an SDK error does.
        val single = Single.create(UserInfoSource(this))
        // toFuture subscribes at once, so UserInfoSource issues the SDK profile request at this
        // point.
        val future: Future<QqUserInfo> = single.toFuture()
        // get() rethrows an emitter error wrapped in ExecutionException, so the callable in
        // login(Context) fails with that wrapper rather than the bare LoginException.
        return future.get()
    }

    private fun onLoginResponse(response: Any?) {
        // The completion value must be a JSONObject carrying openid, access_token and expires_in.
        if (response !is JSONObject) {
            listener?.onError("response data is malformed")
            return
        }
        val jsonResponse: JSONObject = response
        // getString throws JSONException if openid, access_token or expires_in is absent.
        val openID = jsonResponse.getString("openid")
        tencent?.openId = openID
        // openId and token are set before getQQToken is read below, because the profile request is
        // authorised with them.
        tencent?.setAccessToken(jsonResponse.getString("access_token"),
                jsonResponse.getString("expires_in"))
        // The openID captured here is what UserInfoListener stores in the resulting QqUserInfo.
        UserInfo(activity, tencent?.getQQToken()).getUserInfo(UserInfoListener(this, openID))
    }

    /**
     * Receives the SDK's answer to the interactive login; cancel is forwarded unchanged and errors
     * pass only the SDK's message text.
     */
    private val loginListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            onLoginResponse(response)
        }

        override fun onCancel() {
            listener?.onCancel()
        }

        override fun onError(uiError: UiError?) {
            DaltaviaLog.error(TAG, "qq login failed exception : ${uiError}")
            listener?.onError(uiError?.errorMessage)
        }
    }

    companion object {
        private val TAG = QqLoginPlatform::class.java.simpleName
    }

    /**
     * Second step of the interactive path: turns the profile response into a SnsLoginResult with
     * no WxToken.
     */
    private class UserInfoListener(private val platform: QqLoginPlatform,
                                   private val openID: String) : IUiListener {
        override fun onComplete(response: Any?) {
            DaltaviaLog.info(TAG,"get qq user info resp: $response")
            if (response !is JSONObject) {
                platform.listener?.onError("response data is malformed")
                return
            }
            val jsonResponse: JSONObject = response
            // A missing ret counts as -1, so only an explicit 0 reaches onSuccess; for example
            // {"ret":1} reports "response ret is not 0".
            val ret: Int = jsonResponse.optInt("ret", -1)
            if (ret != 0) {
                platform.listener?.onError("response ret is not 0")
                return
            }
            val userInfo: QqUserInfo = QqUserInfo.fromQq(jsonResponse, openID)
            platform.listener?.onSuccess(SnsLoginResult(SNSPlatform.QQ, null, userInfo))
        }

        /**
         * A cancelled profile request reports nothing to the listener.
         */
        override fun onCancel() {
        }

        override fun onError(uiError: UiError?) {
            // Errors here pass errorDetail, whereas loginListener passes errorMessage.
            platform.listener?.onError(uiError?.errorDetail)
        }
    }

    /**
     * Wraps the SDK's callback-based profile request in a Single for fetchUserInfo, reading
     * activity and token from the platform's shared fields at subscribe time.
     */
    private class UserInfoSource constructor(private val platform: QqLoginPlatform) : SingleOnSubscribe<QqUserInfo> {

        override fun subscribe(emitter: SingleEmitter<QqUserInfo>) {
            UserInfo(platform.activity, platform.tencent?.getQQToken()).getUserInfo(object : IUiListener {
                override fun onComplete(response: Any?) {
                    if (response !is JSONObject) {
                        throw LoginException(LoginException.ERROR_NO_QQ_TOKEN, message = "get user info failed")
                    }
                    // Takes openId from the Tencent instance, not from a captured value as
                    // UserInfoListener does.
                    emitter.onSuccess(QqUserInfo.fromQq(response, platform.tencent?.openId ?: ""))
                }

                override fun onCancel() {
                    emitter.onError(LoginException(LoginException.ERROR_NO_QQ_TOKEN, message = "get user info failed"))
                }

                override fun onError(uiError: UiError?) {
                    emitter.onError(LoginException(LoginException.ERROR_NO_QQ_TOKEN, message = "get user info failed"))
                }
            })
        }
    }

    /**
     * Only logs each SDK callback under TAG.
     */
    private class LoggingListener : IUiListener {
        override fun onComplete(value: Any?) {
            DaltaviaLog.info(TAG, "onComplete")
        }

        override fun onCancel() {
            DaltaviaLog.info(TAG, "onCancel")
        }

        override fun onError(uiError: UiError?) {
            DaltaviaLog.info(TAG, "onError ${uiError}")
        }

    }
}
