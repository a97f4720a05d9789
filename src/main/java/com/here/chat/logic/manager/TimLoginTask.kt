/*
 * Performs a TIM login synchronously. It posts the login through IMSDKManager, blocks until the
 * callback releases the latch, then turns a nonzero result code into a LoginException.
 */
package com.here.chat.logic.manager

import com.here.chat.logic.login.LoginException
import com.here.chat.logic.login.TimLoginResult
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

class TimLoginTask constructor(val userId: String, val userSig: String) : Callable<Unit> {

    override fun call() {
        val latch = CountDownLatch(1)
        val result = TimLoginResult("")
        IMSDKManager.post(TimLoginRunnable(this, result, latch))
        // Waits with no timeout: if neither callback fires, the calling thread stays blocked.
        latch.await()

        // Success leaves result.code as TimLoginResult set it at construction. Any other code,
        // such as 1234, throws ERROR_LOGIN_TIM carrying that code.
        if (result.code == 0) {
            //nothing
        } else {
            // 6208: 被其他终端踢下线; 6012: 登录超时
            if (result.code == 6208) {
                throw LoginException(LoginException.ERROR_LOGIN_TIM_KICKED_BY_OTHERS, message = "tim login error kicked by others")
            } else if (result.code== 6012) {
                throw LoginException(LoginException.ERROR_LOGIN_TIM_TIMEOUT, message = "tim login timeout")
            } else {
                throw LoginException(LoginException.ERROR_LOGIN_TIM, result.code, "tim login error")
            }
        }
    }
}
