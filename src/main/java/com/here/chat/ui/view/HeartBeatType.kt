/*
 * Two heartbeat speeds, slow and fast, as a plain enum.
 */
package com.here.chat.ui.view

enum class HeartBeatType {
    SLOW,
    FAST
}
