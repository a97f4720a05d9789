package com.here.chat.logic.manager

import com.daltavia.utils.LogUtils
import io.reactivex.functions.Consumer

/**
 * Marks the config request done so fetchConfig sends no more requests.
 */
internal object InitSuccessConsumer : Consumer<Any> {
    override fun accept(apiResponse: Any) {
        ConfigManager.requestStatus = ConfigManager.RequestStatus.SUCCESS
        LogUtils.debug(ConfigManager::class.java.simpleName, "initLocationSceneServerConfigIfNeed success")
    }
}
