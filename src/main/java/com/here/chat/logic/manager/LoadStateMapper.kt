/*
 * Pipeline step that ignores its input and continues with the observable from
 * IMSDKManager.initImData.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import io.reactivex.functions.Function

class LoadStateMapper private constructor() : Function<Any, Observable<Any>> {

    companion object {

        val instance = LoadStateMapper()

    }

    override fun apply(o: Any): Observable<Any> = IMSDKManager.initImData()

}
