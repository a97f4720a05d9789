package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/** Reply of GET config: per-scene tolerated location age and the refresh/retry intervals (seconds). */
class ConfigData {
    @SerializedName("scenes")
    var scenes: List<Scene>? = null
    @SerializedName("tolerance")
    var tolerance: Tolerance? = null

    class Scene {
        @SerializedName("scene_type")
        var sceneType: Int = 0
        @SerializedName("tolerate_time")
        var tolerateTime: Int = 0
    }

    class Tolerance {
        @SerializedName("refresh_interval")
        var refreshInterval: Int? = null
        @SerializedName("retry_interval")
        var retryInterval: Int? = null
    }
}
