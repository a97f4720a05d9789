/*
 * Pipeline step that ignores its input and continues with the observable from
 * SensitiveMessageRecorder.initAsync.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import io.reactivex.functions.Function

class ConversationLoader : Function<Any, Observable<Any>> {

    companion object {

        val instance = ConversationLoader()

    }

    override fun apply(o: Any): Observable<Any> = SensitiveMessageRecorder.initAsync()
}
