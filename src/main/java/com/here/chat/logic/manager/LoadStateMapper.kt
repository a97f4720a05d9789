package com.here.chat.logic.manager

import io.reactivex.functions.Function

/**
 * Singleton step delegating to IMSDKManager.initImData.
 */
class LoadStateMapper private constructor() : Function<Unit, Any> {

    companion object {

        val instance = LoadStateMapper()

    }

    override fun apply(o: Unit): Any = IMSDKManager.initImData()

}
