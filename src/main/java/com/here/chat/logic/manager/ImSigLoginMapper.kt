/*
 * Turns the signature response from the previous step into a TIM login. It stores the signature
 * for the current uid, then returns the observable from IMSDKManager.loginTim.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.ImSigData
import com.here.chat.logic.login.LoginManager
import io.reactivex.functions.Function

class ImSigLoginMapper private constructor() : Function<Any, Observable<Any>> {

    companion object {

        val instance = ImSigLoginMapper()

    }

    override fun apply(o: Any): Observable<Any> {
        // The input must be an ApiResponse whose data is an ImSigData with a non-null sig;
        // otherwise the cast or the !! throws and the stream errors.
        val imSigResponseResult = o as ApiResponse<*>
        InitManager.getAppId()
        val imIdentifier = LoginManager.getUid()
        IMSDKManager.saveImSig(imIdentifier, imSigResponseResult.data!! as ImSigData)
        return IMSDKManager.loginTim(LoginManager.getUid(), (imSigResponseResult.data!! as ImSigData).sig!!)
    }

}
