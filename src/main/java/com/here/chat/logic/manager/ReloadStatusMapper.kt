package com.here.chat.logic.manager

import io.reactivex.functions.Function

internal object ReloadStatusMapper : Function<Any, Any> {
    /**
     * The conversations are synced again, so the IM session is up: the status becomes LOGIN.
     */
    override fun apply(it: Any): Any {
        IMSDKManager.setLoginStatus(IMSDKManager.LOGIN_STATUS.LOGIN)
        return it
    }
}
