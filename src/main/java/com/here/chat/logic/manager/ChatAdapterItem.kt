package com.here.chat.logic.manager

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.here.chat.common.hereapi.bean.CustomMessageData
import com.here.chat.common.hereapi.bean.LocationType
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMMessage

class ChatAdapterItem : MultiItemEntity {
    companion object {
        const val TYPE_OTHER = 0
        const val TYPE_SELF = 1
        const val TYPE_FRIEND = 2
    }

    private var message: TIMMessage? = null
    /** The item takes its type from the message it is given, as the list adapter reads it. */
    var timMessage: TIMMessage
        get() = message!!
        set(value) { message = value; itemType = getItemType() }
    @JvmField
    var itemType: Int = TYPE_OTHER
    @JvmField
    var selected: Boolean = false
    /** The item's row in the chat list, kept by the list adapter for updates of its send status. */
    @JvmField
    var position: Int = 0

    // The friend's location shown with the chat item, filled by LocationManager2's friend-location callback
    var addressLevel: Int = 0
    var locationText: String? = null
    var isLocationValid: Boolean = false
    var locationType: LocationType? = null

    /**
     * Custom messages whose payload type is ADD_FRIEND or CONFIRM_FRIEND use the friend layout;
     * everything else is split by sender.
     */
    override fun getItemType(): Int {
        if (MessageUtils.getMessageType(timMessage) == TIMElemType.Custom) {
            try {
                // Only element 0 is inspected; a cast or JSON failure is logged and falls through
                // to the sender-based type.
                val data = (timMessage.getElement(0) as TIMCustomElem).data
                // String(data) decodes the bytes with the platform default charset, UTF-8 on
                // Android.
                val customData = Gson().fromJson(String(data), CustomMessageData::class.java)
                // Friend request and confirmation messages use their own layout
                if ("ADD_FRIEND" == customData.type ||
                    "CONFIRM_FRIEND" == customData.type
                ) {
                    return TYPE_FRIEND
                }
            } catch (e: Exception) {
                DaltaviaLog.logException("ChatAdapterItem getItemType", e)
            }
        }
        return if (timMessage.isSelf)
            TYPE_SELF
        else
            TYPE_OTHER
    }
}
