package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/** Reply of POST guard/sos. */
class SendSosResult {
    @SerializedName("sos_id")
    var sosId: String? = null
}
