package com.here.chat.ui

import com.daltavia.utils.LogUtils
import io.reactivex.functions.Consumer

/**
 * Only logs errors under the "HomeActivity" tag; it does not change the UI.
 */
object ErrorLogConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        LogUtils.logException("HomeActivity", e)
    }
}
