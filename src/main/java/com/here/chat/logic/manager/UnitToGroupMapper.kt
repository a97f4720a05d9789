/*
 * Same as ReloadGroupMapper: turns each Unit into IMSDKManager.syncConversations' Observable.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import io.reactivex.functions.Function

internal object UnitToGroupMapper : Function<Unit, Observable<Any>> {
    override fun apply(it: Unit): Observable<Any> = IMSDKManager.syncConversations()
}
