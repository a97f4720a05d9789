/*
 * Shared error consumer that logs any throwable under the IMSDKManager tag and otherwise swallows
 * it, so the failure goes no further.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

class HuaweiTokenBindErrorHandler private constructor() : Consumer<Throwable> {

    companion object {

        val instance = HuaweiTokenBindErrorHandler()

    }

    override fun accept(t: Throwable) {
        DaltaviaLog.logException("IMSDKManager", t)
    }
}
