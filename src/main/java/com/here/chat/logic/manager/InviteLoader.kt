package com.here.chat.logic.manager

import io.reactivex.functions.Function

/**
 * Singleton step delegating to InviteManager.loadInvites.
 */
class InviteLoader private constructor() : Function<Any, Any> {

    companion object {

        val instance = InviteLoader()

    }

    override fun apply(o: Any): Any = InviteManager.loadInvites()
}
