/*
 * Top-level push message for friend updates, holding an integer type, a WnsPushData payload and a
 * message time. equals and hashCode cover all three and delegate to WnsPushData for the payload,
 * with a null payload hashing as 0.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/**
 * Wns 推送好友位置
 */
class WnsPushBean private constructor() {
    @SerializedName("type")
    var type: Int = 0
    @SerializedName("data")
    var data: WnsPushData? = null
    @SerializedName("time")
    var msgTime: Long = 0

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is WnsPushBean) return false

        val b = o as WnsPushBean?

        if (type != b!!.type) return false
        if (data != b.data) return false
        return msgTime == b.msgTime

    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (if (data != null) data!!.hashCode() else 0)
        // Folds msgTime's high 32 bits into the low ones before truncating to Int.
        result = 31 * result + (msgTime xor msgTime.ushr(32)).toInt()
        return result
    }

    override fun toString(): String {
        return "WnsPushBean(type=$type, data=$data, msgTime=$msgTime)"
    }

    companion object {
    }
}
