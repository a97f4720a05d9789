/*
 * Success handler for the fetchConfig subscription, run on the main thread after the mapper has
 * applied the values; SUCCESS stops further fetchConfig requests until pullConfigFromServer resets
 * it.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

internal object InitSuccessConsumer : Consumer<Any> {
    override fun accept(apiResponse: Any) {
        ConfigManager.requestStatus = ConfigManager.RequestStatus.SUCCESS
        DaltaviaLog.debug(ConfigManager::class.java.simpleName, "initLocationSceneServerConfigIfNeed success")
    }
}
