package com.here.chat.common.text

/** Countdown text of the location-share notification. */
object ConvertUtils {
    @JvmStatic
    fun convertMillis2Time(millis: Long): String = CipherKeys.formatDuration(millis)
}
