package com.here.chat.logic.share

/**
 * Share targets offered by the share dialogs.
 */
enum class SharePlatform {
    QQ, QZONE, WEI_BO, WX, WX_TIMELINE
}
