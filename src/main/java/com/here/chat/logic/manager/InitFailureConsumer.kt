/*
 * Error handler for the fetchConfig subscription: it marks the request FAILED, so the next
 * fetchConfig call, such as a tolerateTime read, asks again, and then logs the error.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

internal object InitFailureConsumer : Consumer<Any> {
    override fun accept(ex: Any) {
        ConfigManager.requestStatus = ConfigManager.RequestStatus.FAILED
        DaltaviaLog.logException(ConfigManager::class.java.simpleName, ex as Throwable)
    }
}
