/*
 * Holds an avatar URL, user id, name and creation time, all defaulting to empty or zero.
 */
package com.here.chat.ui.adapter

data class GuardedAvatarItem(var iconUrl: String = "", var uid: String = "", private val name: String = "", private var createTime: Long = 0L)
