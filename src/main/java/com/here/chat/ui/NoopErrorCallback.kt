package com.here.chat.ui

import io.reactivex.functions.Consumer

/**
 * The countdown keeps running when a tick throws.
 */
class NoopErrorCallback : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // Errors of the countdown timer are ignored.
    }
}
