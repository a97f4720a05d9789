/*
 * Completes Umeng registration for MyPushManager. On success it marks registration done, hands the
 * token (or an empty string) to any waiting listener once, then clears it; failure is only logged.
 */
package xyz.nordador.push

import com.daltavia.utils.DaltaviaLog
import com.umeng.message.IUmengRegisterCallback

internal class UmengRegisterCallback : IUmengRegisterCallback {
    override fun onSuccess(token: String?) {
        DaltaviaLog.debug("MyPushManager", "initUmengPush register success,token = $token")
        MyPushManager.markRegistered()
        MyPushManager.pendingListener?.invoke(token ?: "")
        MyPushManager.clearPendingListener()
    }

    override fun onFailure(s: String?, s1: String?) {
        DaltaviaLog.debug("MyPushManager", "initUmengPush register failure,s = $s , s1 = $s1")
    }
}
