package com.here.chat.logic.manager

/**
 * A face message that could not be sent: friend, face index and send count; kept as JSON for resending.
 */
class FaceSendFailBean {
    var friendId: String? = null
    var index: Int = 0
    var count: Int = 0

    override fun toString() = "FaceSendFailBean(friendId=$friendId, index=$index, count=$count)"
}
