/*
 * Rx success consumer that only logs a config update; it ignores the emitted value and changes no
 * request state.
 */
package com.here.chat.logic.manager

import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

internal object SuccessLogger : Consumer<Any> {
    override fun accept(apiResponse: Any) {
        DaltaviaLog.debug(ConfigManager::class.java.simpleName, "Update config success")
    }
}
