/*
 * Pipeline step that sets up offline push and, when possible, binds a Xiaomi push token both
 * locally and on the server. It always emits Unit, whatever happens to the binding.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import android.text.TextUtils
import com.here.chat.common.callback.ChatDialogView
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.BindPushTokenReq
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.ModuleRegistry
import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

class XiaoMiPushTokenBinder private constructor() : Function<Any, Observable<Any>> {

    companion object {

        val instance = XiaoMiPushTokenBinder()

    }

    override fun apply(o: Any): Observable<Any> {
        IMSDKManager.initOfflinePush()
        // The ChatDialogView module must be registered, or !! throws; when the module is not
        // ready, no token is bound.
        if (ModuleRegistry.findModule(ChatDialogView::class.java)!!.isReady()) {
            val xiaoMiPushToken = ModuleRegistry.findModule(ChatDialogView::class.java)!!.getName()
            if (TextUtils.isEmpty(xiaoMiPushToken)) {
                DaltaviaLog.debug("IMSDKManager", "setXiaoMiPushTokenIfNeeded xiaoMiPushToken is empty")
            } else {
                // The token goes to IMSDKManager.setOfflinePushToken first. A server bind then
                // runs on the io scheduler without being awaited, and its outcome is only logged
                // by the two handlers.
                IMSDKManager.setOfflinePushToken(2642L, xiaoMiPushToken!!)

                ApiClient2.createService(ApiService::class.java)
                        .bindXiaoMiPushToken(BindPushTokenReq(xiaoMiPushToken))
                        .subscribeOn(Schedulers.io())
                        .subscribe(XiaoMiTokenBindSuccessHandler.instance, XiaoMiTokenBindErrorHandler.instance)
            }
        }
        return Observable.just(Unit)
    }
}
