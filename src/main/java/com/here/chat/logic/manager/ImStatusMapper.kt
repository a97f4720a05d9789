/*
 * Pipeline step that ignores its input and returns whatever IMSDKManager.requestImSig returns.
 */
package com.here.chat.logic.manager

import io.reactivex.functions.Function

class ImStatusMapper private constructor() : Function<Any, Any> {

    companion object {

        val instance = ImStatusMapper()
    }

    override fun apply(o: Any): Any {
        return IMSDKManager.requestImSig()
    }
}
