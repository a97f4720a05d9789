/*
 * Logs any Throwable it receives under the HomeActivity tag and does nothing else.
 */
package com.here.chat.ui

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        DaltaviaLog.logException("HomeActivity", e)
    }
}
