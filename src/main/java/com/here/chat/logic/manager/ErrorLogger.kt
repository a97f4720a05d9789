/*
 * Rx error consumer that logs the throwable under the ConfigManager tag and leaves the request
 * state unchanged.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Any> {
    override fun accept(ex: Any) {
        DaltaviaLog.logException(ConfigManager::class.java.simpleName, ex as Throwable)
    }
}
