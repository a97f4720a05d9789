/*
 * Holds process-wide chat state: the friend currently chatted with, a foreground flag and a
 * per-contact chat type map. The map is loaded from preferences as JSON when the object is first
 * used, and rewritten whole on every save, so saved types outlast the process. The query methods
 * combine the flag, the friend and the stored type, and several later members only delegate to
 * them.
 */
package com.here.chat.logic.manager

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.chat.common.text.PrefsManager

object ChatStateManager {
    private val TAG = "ChatManager"
    private var currentFriend: String? = null
    private var isForeground: Boolean = true
    private val gson = Gson()
    private var chatTypes: HashMap<String, ChatType> = HashMap()


    init {
        // Restore the chat type last used per contact
        val json = PrefsManager.getString("last_chat_type")
        if (!TextUtils.isEmpty(json)) {
            // An empty stored string leaves the map empty; otherwise the parsed map replaces it.
            chatTypes = gson.fromJson<HashMap<String, ChatType>>(
                    json, object : TypeToken<HashMap<String, ChatType>>() {

            }.type)
        }
    }

    fun getCurrentFriend(): String? {
        return currentFriend
    }

    fun setCurrentFriend(currentFriend: String?) {
        this.currentFriend = currentFriend
    }

    fun setForeground(foreground: Boolean) {
        isForeground = foreground
    }

    fun isForeground(): Boolean {
        return isForeground
    }

    /**
     * A null or empty uid is ignored; otherwise the entry is replaced and the full map is
     * serialized again under the key that init reads.
     */
    fun saveChatType(uid: String?, chatType: ChatType) {
        if (!TextUtils.isEmpty(uid)) {
            chatTypes.put(uid!!, chatType)
            val json = gson.toJson(chatTypes)
            PrefsManager.putString("last_chat_type", json)
        }
    }

    fun getChatType(uid: String): ChatType {
        // A missing entry or an empty uid falls back to FACE.
        return if (!TextUtils.isEmpty(uid) && chatTypes.containsKey(uid))
            chatTypes.get(uid)!!
        else
            ChatType.FACE
    }

    fun isChattingWith(userid: String): Boolean {
        // Returns false whenever isForeground is true; with it false and currentFriend "a", the
        // call gives true for "a" and false for "b" or "".
        if (isForeground) return false
        return !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(currentFriend) &&
                userid == currentFriend
    }

    fun isCurrentTxtChat(): Boolean {
        // True only when the current friend has a saved TXT entry; no friend or no entry gives
        // false.
        if (currentFriend == null || TextUtils.isEmpty(currentFriend))
            return false
        if (chatTypes.containsKey(currentFriend)) {
            val type = chatTypes.get(currentFriend)
            if (type == ChatType.TXT)
                return true
            else
                return false
        }
        return false
    }


    fun isChattingTxtWith(userid: String): Boolean {
        return isChattingWith(userid) && isCurrentTxtChat()
    }

    fun isChatting(userid: String) = isChattingWith(userid)

    fun isActiveChat(userid: String) = isChattingTxtWith(userid)

    /** The chat sheet is open on a friend. */
    fun isChatScene() = !isForeground && !TextUtils.isEmpty(currentFriend)

    fun setCurrentChat(uid: String?) = setCurrentFriend(uid)

    fun currentChatUid() = currentFriend

    val currentPeer: String?
        @JvmName("currentPeerValue") get() = currentFriend

    fun isCurrentPeer(uid: String?) = !TextUtils.isEmpty(uid) && uid == currentFriend

    /** The chat state is the friend chatted with, null when no chat is open. */
    fun getState() = currentFriend

    fun setChatType(uid: String?, chatType: ChatType) = saveChatType(uid, chatType)


}
