package com.here.chat.logic.manager

import com.daltavia.utils.LogUtils
import io.reactivex.functions.Consumer

/**
 * Logs a successful config update and ignores the value.
 */
internal object SuccessLogger : Consumer<Any> {
    override fun accept(apiResponse: Any) {
        LogUtils.debug(ConfigManager::class.java.simpleName, "Update config success")
    }
}
