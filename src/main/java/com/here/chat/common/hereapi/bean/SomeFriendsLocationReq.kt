/*
 * Request body carrying a list of uids and an integer mode, both private with no setter in this
 * class. Equality uses List.equals, so the same uids in a different order do not match, and a null
 * list hashes as 0.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/**
 * 获取多个好友位置
 */
class SomeFriendsLocationReq private constructor() {
    @SerializedName("uids")
    private var uids: List<String>? = null
    @SerializedName("mode")
    private var mode: Int = 0

    companion object {
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is SomeFriendsLocationReq) return false

        return uids == other.uids && mode == other.mode

    }

    override fun hashCode(): Int {
        var result = uids?.hashCode() ?: 0
        result = 31 * result + mode
        return result
    }

    override fun toString(): String {
        return "SomeFriendsLocationReq(uids=$uids, mode=$mode)"
    }
}
