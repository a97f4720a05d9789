/*
 * Logs a received error under the HomeActivity tag, then calls hideLoading on the held activity.
 */
package com.here.chat.ui

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

class ErrorRecoveryConsumer(private val activity: HomeActivity) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        DaltaviaLog.logException("HomeActivity", e)
        hideLoading(activity)
    }
}
