/*
 * Pipeline step that sets the login status to LOGIN whenever it is reached, whatever its input.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Function

class LoginStatusMapper private constructor() : Function<Any, Any> {

    companion object {

        val instance = LoginStatusMapper()

    }

    override fun apply(o: Any): Any {
        DaltaviaLog.debug("IMSDKManager", "login set status LOGIN_STATUS.LOGIN")
        IMSDKManager.setLoginStatus(IMSDKManager.LOGIN_STATUS.LOGIN)
        // Returns a fresh placeholder object, since an RxJava 2 mapping function may not return
        // null.
        return Any()
    }

}
