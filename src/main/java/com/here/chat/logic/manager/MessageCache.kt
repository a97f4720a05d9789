/*
 * Keeps the newest known message for each conversation peer in memory, for the last-message
 * helpers. Every method is @Synchronized on this object, so the check-then-put in updateMessage
 * cannot interleave with another update. A message with an older or equal timestamp never replaces
 * the stored one.
 */
package com.here.chat.logic.manager

import com.tencent.imsdk.TIMMessage

import java.util.concurrent.ConcurrentHashMap

object MessageCache {

    private val messages: ConcurrentHashMap<String, TIMMessage>

    init {
        messages = ConcurrentHashMap()
    }

    @Synchronized
    fun getMessage(peer: String): TIMMessage? {
        return messages.get(peer)
    }

    @Synchronized
    fun updateMessage(peer: String, timMessage: TIMMessage) {
        if (messages.containsKey(peer)) {
            val message = messages.get(peer)!!
            if (message.timestamp() < timMessage.timestamp()) {
                messages.put(peer, timMessage)
            }
        } else {
            messages.put(peer, timMessage)
        }
    }

    @Synchronized
    fun removeMessage(peer: String) {
        if (messages.containsKey(peer)) {
            messages.remove(peer)
        }
    }
}
