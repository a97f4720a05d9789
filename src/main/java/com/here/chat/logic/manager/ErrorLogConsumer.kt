/*
 * Logs any Throwable from an Rx stream under the IMSDKManager tag.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

internal object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) = DaltaviaLog.logException("IMSDKManager", it)
}
