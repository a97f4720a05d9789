/*
 * Error consumer for the TIM login-and-init chain. Any throwable marks the login status FAILED,
 * and the throwable itself is neither logged nor rethrown.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

class LoginFailureHandler : Consumer<Throwable> {

    companion object {

        val instance = LoginFailureHandler()

    }

    override fun accept(throwable: Throwable) {
        DaltaviaLog.debug("IMSDKManager", "loginToTIMAndInit failed")
        IMSDKManager.setLoginStatus(IMSDKManager.LOGIN_STATUS.FAILED)
    }
}
