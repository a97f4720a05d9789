/*
 * Ignores the mapped list and only starts contact observation, then a search refresh.
 */
package com.here.chat.logic.manager

import io.reactivex.functions.Function

internal object SearchResultMapper : Function<ArrayList<*>, Unit> {
    override fun apply(result: ArrayList<*>) {
        ContactsManager.observeContactList()
        SearchManager.refresh()
    }
}
