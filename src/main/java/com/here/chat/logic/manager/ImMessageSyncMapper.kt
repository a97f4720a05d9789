package com.here.chat.logic.manager

import io.reactivex.functions.Function

/**
 * Loads add records first, then hands back a deferred source for the proactive records.
 */
class ImMessageSyncMapper : Function<Any, Any> {

    companion object {

        val instance = ImMessageSyncMapper()
    }

    override fun apply(o: Any): Any {
        ProactivePopupManager.loadAddRecords()
        return io.reactivex.Observable.fromCallable(ProactiveRecordsCallable.instance)
    }
}
