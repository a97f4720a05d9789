/*
 * Pipeline step that ignores its input and returns the result of RobotManager.checkLocalMessages.
 */
package com.here.chat.logic.manager

import io.reactivex.functions.Function

class FriendLoader private constructor() : Function<Any, Any> {

    companion object {

        val instance = FriendLoader()

    }

    override fun apply(o: Any): Any = RobotManager.checkLocalMessages()

}
