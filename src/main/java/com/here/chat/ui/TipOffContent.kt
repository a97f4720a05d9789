package com.here.chat.ui

import com.here.chat.logic.manager.ChatAdapterItem
import com.here.chat.logic.manager.getDisplayText
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat excerpt sent with a report: a JSON array of the messages (sender, time, text).
 */
class TipOffContent {
    private val messages = JSONArray()
    private var text: String? = null

    fun appendMessage(item: ChatAdapterItem) {
        val msg = item.timMessage
        messages.put(JSONObject().put("sender", msg.sender).put("time", msg.timestamp()).put("content", msg.getDisplayText()))
    }

    /** Ends the excerpt; later messages are not added to the text. */
    fun close() {
        text = messages.toString()
    }

    override fun toString(): String = text ?: messages.toString()
}
