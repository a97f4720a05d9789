package com.here.chat.logic.manager

import io.reactivex.functions.Function

internal object UnitToGroupMapper : Function<Unit, Any> {
    /**
     * Turns a Unit trigger into a conversation sync; the result is passed on untyped.
     */
    override fun apply(it: Unit): Any = IMSDKManager.instance.syncConversations()
}
