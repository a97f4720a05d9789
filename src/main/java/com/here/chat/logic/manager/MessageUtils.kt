/*
 * Reads Tencent IM messages and conversations for display and notification decisions. The first
 * element's type drives everything: getMessageType returns it, and the text, friend-request,
 * notify and push helpers branch on it. Custom elements are parsed as JSON CustomMessageData with
 * Gson so their type string can be read. shouldPush reuses shouldNotify except for face messages.
 * The last-message accessors store into and read from MessageCache, keyed by the conversation
 * peer.
 */
package com.here.chat.logic.manager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.here.chat.R
import com.here.chat.common.hereapi.bean.CustomMessageData
import com.here.chat.common.support.StartupGate
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversation
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMFaceElem
import com.tencent.imsdk.TIMImage
import com.tencent.imsdk.TIMImageElem
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.ext.message.TIMConversationExt
import com.tencent.imsdk.ext.message.TIMMessageExt

fun TIMConversation.setLastMessage(message: TIMMessage?) {
    // A null message is ignored. Otherwise MessageCache keeps it only if it is newer than the
    // stored one for this peer.
    message?.let {
        MessageCache.updateMessage(this.peer, it)
    }
}

fun TIMConversation.getLastMessage(): TIMMessage? {
    return MessageCache.getMessage(this.peer)
}

fun TIMConversation.getConversationExt(): TIMConversationExt {
    return TIMConversationExt(this)
}

fun TIMMessage.getMessageExt(): TIMMessageExt {
    return TIMMessageExt(this)
}

fun TIMMessage.getMessageType(): TIMElemType {
    // Only the first element decides the type, and a message with no elements reports Invalid.
    return if (this.elementCount > 0) {
        this.getElement(0).type
    } else
        TIMElemType.Invalid

}

/**
 * 返回第一个图片元素中 URL 以 "198" 结尾的图片地址，没有则返回空字符串
 */
fun TIMMessage.getImageUrl(): String {


    return if (this.elementCount > 0) {
        // The first element is cast to TIMImageElem, so the message must start with an image
        // element. Later elements are never searched.
        var imageElem = this.getElement(0) as TIMImageElem
        for (image in imageElem.imageList) {
            if (image.url.endsWith("198")) {
                return image.url
            }
        }
        ""
    } else
        ""
}

fun TIMMessage.getImage(): TIMImage? {
    // Uses the same selection as getImageUrl but returns the TIMImage itself. It returns null when
    // no URL ends in "198" or the message has no elements.
    return if (this.elementCount > 0) {
        var imageElem = this.getElement(0) as TIMImageElem
        for (image in imageElem.imageList) {
            if (image.url.endsWith("198")) {
                return image
            }
        }

        null
    } else
        null
}

fun TIMMessage.getDisplayText(): String {
    // String resources come from the application context held by StartupGate. Only text messages
    // show their own content, and every other type maps to a fixed string.
    val context = StartupGate.getInstance().context
    return when (this.getMessageType()) {

        TIMElemType.Text -> {
            val textElem = this.getElement(0) as TIMTextElem
            textElem.text
        }
        TIMElemType.Face -> {
            val emoji = this.getElement(0) as TIMFaceElem
            if (FaceManager.hasFace(emoji.index)) context.getString(R.string.txt_face_message)
            else context.getString(R.string.txt_face_unknown_message)
        }
        TIMElemType.File -> {
            context.getString(R.string.txt_file_message)
        }
        TIMElemType.Image -> {
            context.getString(R.string.txt_image_message)
        }
        TIMElemType.Location -> {
            context.getString(R.string.txt_location_message)
        }
        TIMElemType.Sound -> {
            context.getString(R.string.txt_sound_message)
        }
        TIMElemType.UGC -> {
            context.getString(R.string.txt_ugc_message)
        }
        TIMElemType.Custom -> {
            val customMessageElem = this.getElement(0) as TIMCustomElem
            // The custom payload bytes are turned into a string and parsed as JSON. For the two
            // friend types, a sender with no friend bean gives a null display name to the format
            // string. Only JsonSyntaxException is caught here, and it yields the unknown-meaning
            // text.
            val result = String(customMessageElem.data)
            val messageData: CustomMessageData
            try {
                messageData = Gson().fromJson<CustomMessageData>(result, CustomMessageData::class.java)

                if (messageData.type == "ADD_FRIEND" || messageData.type == "CONFIRM_FRIEND") {
                    val friendBean = FriendManager.getFriendBean(this.sender)
                    context.getString(R.string.become_friend_with_someone, friendBean?.displayName)
                } else {
                    context.getString(R.string.msg_text_meaning_unkown)
                }
            } catch (e: JsonSyntaxException) {
                DaltaviaLog.logException("TIMConversation", e)
                context.getString(R.string.msg_text_meaning_unkown)
            }

        }
        else -> {
            context.getString(R.string.msg_text_meaning_unkown)
        }
    }
}

/**
 * 判断一个消息是否是好友请求,好友同意请求
 */
fun TIMMessage.isFriendRequest(): Boolean {
    // The result is true only for a custom message whose type is ADD_FRIEND or CONFIRM_FRIEND, in
    // a conversation whose peer FriendManager reports as a friend. A null type or any parse
    // exception, which is logged, falls through to false.
    if (elementCount > 0 && FriendManager.isFriend(this.conversation.peer)
            && this.getMessageType() != TIMElemType.Invalid) {
        if (this.getMessageType() == TIMElemType.Custom) {
            val customMessageElem = this.getElement(0) as TIMCustomElem
            val result = String(customMessageElem.data)
            var messageData: CustomMessageData

            try {
                messageData = Gson().fromJson<CustomMessageData>(result, CustomMessageData::class.java)
                return messageData?.type?.let {
                    when (it) {
                        "ADD_FRIEND" -> true
                        "CONFIRM_FRIEND" -> true
                        else -> false
                    }
                }
                        ?: false
            } catch (e: Exception) {
                DaltaviaLog.logException("TIMMessage", e)
            }

        }
    }
    return false
}

/**
 * 判断一个消息是否需要通知用户
 */
fun TIMMessage.shouldNotify(): Boolean {
    // The gate requires at least one element, a friend peer and a valid type. A message failing
    // any of these is never notified.
    if (elementCount > 0 && FriendManager.isFriend(this.conversation.peer)
            && this.getMessageType() != TIMElemType.Invalid) {
        if (this.getMessageType() == TIMElemType.Custom) {
            val customMessageElem = this.getElement(0) as TIMCustomElem
            val result = String(customMessageElem.data)
            val messageData: CustomMessageData
            try {
                messageData = Gson().fromJson<CustomMessageData>(result, CustomMessageData::class.java)
            } catch (e: JsonSyntaxException) {
                DaltaviaLog.logException("TIMMessage", e)
                // Unparseable custom data is logged and still counts as notifiable.
                return true
            }

            if (messageData?.type == null) {
                // With no type, the result depends on offline push settings being present and
                // enabled, and null settings give false.
                return FriendManager.isFriend(this.conversation.peer) && this.offlinePushSettings?.isEnabled == true
            }

            // For example, TOP3 gives false and ADD_FRIEND gives true. Any other type string falls
            // back to the offline push check.
            return when (messageData.type) {
                in arrayOf(
                        "RECOMMEND_FRIEND",
                        "SHARE_LOCATION_VIEWED_COUNT",
                        "BLOCK_ACCOUNT",
                        "DELETE_FRIEND", "TOP3") -> false
                "ADD_FRIEND", "CONFIRM_FRIEND" -> true
            //other type currently not used
                else -> FriendManager.isFriend(this.conversation.peer) && this.offlinePushSettings?.isEnabled == true
            }
        } else if (this.getMessageType() == TIMElemType.Text) {
         // Text messages, and image messages just below, always notify once past the gate.
         return true
        } else if (this.getMessageType() == TIMElemType.Face) {
            val emoji = this.getElement(0) as TIMFaceElem
            // A face known to FaceManager notifies. An unknown face falls back to the offline push
            // check.
            return if (FaceManager.hasFace(emoji.index)) true else FriendManager.isFriend(this.conversation.peer) && this.offlinePushSettings?.isEnabled == true
        } else if (this.getMessageType() == TIMElemType.Image) {
            return true
        } else
            return FriendManager.isFriend(this.conversation.peer) && this.offlinePushSettings?.isEnabled == true
    } else
        return false
}


/**
 * 判断一个消息是否需要推送
 */
fun TIMMessage.shouldPush(): Boolean {
    // Differs from shouldNotify only for face messages: a known face is notified but not pushed,
    // and an unknown face uses the offline push check. Every other message that passes the same
    // gate gets shouldNotify's answer.
    if (elementCount > 0 && FriendManager.isFriend(this.conversation.peer)
            && this.getMessageType() != TIMElemType.Invalid) {
        if (this.getMessageType() == TIMElemType.Face) {
            val emoji = this.getElement(0) as TIMFaceElem
            return if (FaceManager.hasFace(emoji.index)) false else FriendManager.isFriend(this.conversation.peer) && this.offlinePushSettings?.isEnabled == true
        } else
            return shouldNotify()
    } else
        return false
}


fun TIMConversation.getUnreadFaceMessages(): List<TIMMessage> {
    DaltaviaLog.verbose("TIMConversation", "conversation " + this.peer + " unread message num " + this.getConversationExt().unreadMessageNum)
    // Fetches as many latest messages as the unread count, then keeps only the face messages. For
    // example, an unread count of 3 with latest messages face, text, face returns two messages.
    // Each message that is not a face is logged at verbose level and dropped.
    val listMessage = this.getConversationExt().getLastMsgs(this.getConversationExt().unreadMessageNum)
    val filteredMessage = ArrayList<TIMMessage>()
    listMessage.forEach {
        if (it.getMessageType() != TIMElemType.Face) {
            DaltaviaLog.verbose("TIMConversation", "message is not face message. it's " + it.getMessageType() + " ")
        }
        if (it.getMessageType() == TIMElemType.Face) {
            filteredMessage.add(it)
        }
    }
    DaltaviaLog.verbose("TIMConversation", "conversation unread face message num " + filteredMessage.size)
    return filteredMessage
}

/**
 * The helpers above in the call form that their users write: MessageUtils.f(x).
 */
object MessageUtils {
    /**
     * Each wrapper forwards to the matching extension function unchanged, so both call forms share
     * one implementation.
     */
    fun setLastMessage(c: TIMConversation, m: TIMMessage?) = c.setLastMessage(m)
    fun getLastMessage(c: TIMConversation) = c.getLastMessage()
    fun getConversationExt(c: TIMConversation) = c.getConversationExt()
    fun getMessageExt(m: TIMMessage) = m.getMessageExt()
    fun getMessageType(m: TIMMessage) = m.getMessageType()
    fun getImageUrl(m: TIMMessage) = m.getImageUrl()
    fun getImage(m: TIMMessage) = m.getImage()
    fun getDisplayText(m: TIMMessage) = m.getDisplayText()
    fun isFriendRequest(m: TIMMessage) = m.isFriendRequest()
    fun shouldNotify(m: TIMMessage) = m.shouldNotify()
    fun shouldPush(m: TIMMessage) = m.shouldPush()
    fun getUnreadFaceMessages(c: TIMConversation) = c.getUnreadFaceMessages()
}
