/*
 * Rx error consumer that drops every Throwable without logging it.
 */
package com.here.chat.logic.manager

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }

}
