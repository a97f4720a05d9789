/*
 * Error consumer for a periodic task tied to one message. It logs the throwable, then calls the
 * callback with code -1, a fixed description and the message's unique id.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMMessage
import io.reactivex.functions.Consumer
import kotlin.jvm.functions.Function3

class IntervalTaskErrorHandler(private val function: (Int, String, Long) -> Unit, private val	message: TIMMessage) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        DaltaviaLog.logException("IMSDKManager", t)
        function.invoke(-1, "interval task wrong", message.msgUniqueId)
    }
}
