package com.here.chat.logic.manager

import io.reactivex.functions.Function

internal object ReloadGroupMapper : Function<Unit, Any> {
    /**
     * Same mapping as the group sync on a Unit trigger.
     */
    override fun apply(it: Unit): Any = IMSDKManager.instance.syncConversations()
}
