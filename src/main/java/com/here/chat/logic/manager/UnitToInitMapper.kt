/*
 * Calls IMSDKManager.initConversations for each item and yields Unit.
 */
package com.here.chat.logic.manager

import io.reactivex.functions.Function

internal object UnitToInitMapper : Function<Any, Unit> {
    override fun apply(it: Any) {
        IMSDKManager.initConversations()
    }
}
