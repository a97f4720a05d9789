/*
 * Kinds of chat message content: plain text or face.
 */
package com.here.chat.logic.manager

enum class ChatType {
    TXT,
    FACE
}
