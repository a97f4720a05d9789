package com.here.chat.ui

import io.reactivex.c.g

/**
 * The countdown keeps running when a tick throws.
 */
class NoopErrorCallback : g<Throwable> {
    override fun accept(t: Throwable) {
        // Errors of the countdown timer are ignored.
    }
}
