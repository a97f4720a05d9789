/*
 * Maps a Unit signal to the Observable returned by IMSDKManager.syncConversations.
 */
package com.here.chat.logic.manager

import io.reactivex.Observable
import io.reactivex.functions.Function

internal object ReloadGroupMapper : Function<Unit, Observable<Any>> {
    override fun apply(it: Unit): Observable<Any> = IMSDKManager.syncConversations()
}
