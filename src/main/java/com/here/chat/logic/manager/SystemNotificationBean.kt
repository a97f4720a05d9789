package com.here.chat.logic.manager

/**
 * Title and content colors, both defaulting to opaque white in ARGB.
 */
data class SystemNotificationBean(
    var titleColor: Int = 0xffffffff.toInt(),
    var contentColor: Int = 0xffffffff.toInt()
)
