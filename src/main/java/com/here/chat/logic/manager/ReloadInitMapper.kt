/*
 * Runs IMSDKManager.initConversations for each item and emits Unit in its place.
 */
package com.here.chat.logic.manager

import io.reactivex.functions.Function

internal object ReloadInitMapper : Function<Any, Any> {
    override fun apply(it: Any): Any {
        IMSDKManager.initConversations()
        return Unit
    }
}
