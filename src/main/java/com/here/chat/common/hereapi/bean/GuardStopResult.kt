package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/** Reply of POST guard/stop: how many guarded trips the user has finished. */
class GuardStopResult {
    @SerializedName("defend_count")
    var defendCount: Int = 0
}
