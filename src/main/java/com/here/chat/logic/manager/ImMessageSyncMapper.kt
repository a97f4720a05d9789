/*
 * Pipeline step that ignores its input and runs ProactivePopupManager.loadAddRecords
 * synchronously. It then defers a new ProactivePopupInitTask until the returned observable is
 * subscribed.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import io.reactivex.functions.Function

class ImMessageSyncMapper : Function<Any, Observable<Any>> {

    companion object {

        val instance = ImMessageSyncMapper()
    }

    override fun apply(o: Any): Observable<Any> {
        ProactivePopupManager.loadAddRecords()
        return io.reactivex.Observable.fromCallable<Any>(ProactivePopupInitTask())
    }
}
