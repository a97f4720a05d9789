/*
 * Describes a location share link returned as JSON: id, url, title, timeout and view count come
 * from named keys, while expTime has no @SerializedName and so maps under its own field name.
 * Equality and hashing cover all six fields.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class ShareLocationBean private constructor(
        @field:SerializedName("id")
        var shareId: String, @field:SerializedName("url")
        var url: String, @field:SerializedName("title")
        var shareTitle: String
) {
    @SerializedName("timeout")
    var timeoutSeconds: Long = 0

    @SerializedName("viewed_count")
    var viewedCount: Int = 0

    var expTime: Long = 0

    /**
     * The only public way to create one; it starts every string field empty.
     */
    constructor() : this("", "", "")

    override fun toString(): String {
        return "ShareLocationBean(id='$shareId', url='$url', remaining_seconds=$timeoutSeconds, viewedCount=$viewedCount, shareTitle='$shareTitle', expTime=$expTime)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ShareLocationBean) return false

        val o = other as ShareLocationBean?
        return shareId == o!!.shareId
                && url == o.url
                && timeoutSeconds == o.timeoutSeconds
                && viewedCount == o.viewedCount
                && shareTitle == o.shareTitle
                && expTime == o.expTime

    }

    override fun hashCode(): Int {
        var result = shareId.hashCode()
        result = 31 * result + url.hashCode()
        // Folds the high 32 bits of the Long into the low ones before truncating to Int, the same
        // way Long.hashCode does.
        result = 31 * result + (timeoutSeconds xor timeoutSeconds.ushr(32)).toInt()
        result = 31 * result + viewedCount
        result = 31 * result + shareTitle.hashCode()
        result = 31 * result + (expTime xor expTime.ushr(32)).toInt()
        return result
    }
}
