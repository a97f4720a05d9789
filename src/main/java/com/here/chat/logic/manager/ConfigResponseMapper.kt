/*
 * Copies the config API response into ConfigManager: each known scene's tolerance plus the refresh
 * and retry intervals. It runs inside the requestAppConfig chain on the IO scheduler and holds the
 * ConfigManager lock, so its writes do not interleave with fetchConfig or pullConfigFromServer.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.ConfigData
import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Function

internal object ConfigResponseMapper : Function<Any, Any> {
    override fun apply(apiResponse: Any): Any {
        // The generic type argument is unchecked; a payload that is not an ApiResponse throws here
        // and reaches InitFailureConsumer.
        return mapResponse(apiResponse as ApiResponse<ConfigData>)
    }

    private fun mapResponse(apiResponse: ApiResponse<ConfigData>): Any {

        synchronized(ConfigManager) {
            DaltaviaLog.debug(ConfigManager::class.java.simpleName, "get config from server success !")

            val scenes: List<ConfigData.Scene>? = apiResponse.data?.scenes

            scenes?.let {
                for (scene in it) {
                    DaltaviaLog.debug(ConfigManager::class.java.simpleName, "set config sceneType = ${scene.sceneType} , tolerateTime = ${scene.tolerateTime}")
                    ConfigManager.LocScene.fromType(scene.sceneType)?.let {
                        // Server tolerances are in seconds, so 300 becomes 300,000 ms.
                        it.tolerateTime = scene.tolerateTime * 1000L
                    }
                }
            }

            // A missing data or tolerance object falls back to 60 s, stored as 60,000 ms; the
            // retry interval below falls back to 180 s.
            ConfigManager.refreshInterval = (apiResponse.data?.tolerance?.refreshInterval
                    ?: 60) * 1000L

            ConfigManager.retryInterval = (apiResponse.data?.tolerance?.retryInterval
                    ?: 180) * 1000L
        }
        // A fresh placeholder is emitted because subscribers only need the completion signal.
        return Any()
    }
}
