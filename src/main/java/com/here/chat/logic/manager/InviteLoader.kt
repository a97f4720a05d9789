/*
 * Pipeline step that ignores its input and continues with the observable from
 * InviteManager.createInitObservable.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import io.reactivex.functions.Function

class InviteLoader private constructor() : Function<Any, Observable<Any>> {

    companion object {

        val instance = InviteLoader()

    }

    override fun apply(o: Any): Observable<Any> = InviteManager.createInitObservable()
}
