/*
 * Carries the data needed to post one chat-message notification.
 */
package com.here.chat.logic.manager

data class NotificationModel(
        val iconUrl: String,
        val uid: String?,
        val senderName: String,
        val content: String,
        val conversationUnreadMsgNum: Int)
