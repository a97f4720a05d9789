/*
 * Gson-mapped share state for one uid, read from expire, uid and mode; keys missing from the JSON
 * leave 0 and empty strings.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class LocationShareState {
    @SerializedName("expire")
    var expireTime: Long = 0

    @SerializedName("uid")
    var uid: String = ""

    @SerializedName("mode")
    var mode: String = ""
}
