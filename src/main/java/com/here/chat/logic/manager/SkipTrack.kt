/*
 * Navigation target: activity class, friend uid and status, all with defaults.
 */
package com.here.chat.logic.manager

data class SkipTrack(
    val skipClass: Class<*>? = null,
    val friendUid: String = "",
    val acStatus: Int = 0
)
