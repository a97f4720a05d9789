/*
 * Request body naming a share and a timeout; both fields are private, so after construction only
 * serialization, equals, hashCode and toString read them. Two requests are equal when both values
 * match.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/**
 * 分享地址传参
 */
class ShareLocationStatusReq(
    @field:SerializedName("share_id")
    private val shareId: String,
    @field:SerializedName("timeout")
    private val timeout: Int
) {

    /**
     * No-argument path that yields an empty id and timeout 0.
     */
    private constructor() : this("", 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ShareLocationStatusReq) return false

        val that = other as ShareLocationStatusReq?
        return shareId == that!!.shareId && timeout == that.timeout
    }

    override fun hashCode(): Int {
        var result = shareId.hashCode()
        result = 31 * result + timeout
        return result
    }

    override fun toString(): String {
        return "ShareLocationStatusReq(shareId=$shareId, timeout=$timeout)"
    }
}
