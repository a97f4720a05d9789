package com.here.chat.common.text

import android.content.res.Resources
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.spec.SecretKeySpec

/**
 * Keys of CryptoUtils, plus the small time and distance formatters that the screens share.
 */
object CipherKeys {
    /** The key of the API bodies and of the files the app stores. */
    @JvmField
    val DEFAULT: SecretKeySpec = decode("a0ef88f1d2176e3041a4d12df3657169")

    /** An AES key from its hex form (32 hex digits = 128 bits). */
    @JvmStatic
    fun decode(hex: String): SecretKeySpec {
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return SecretKeySpec(bytes, "AES")
    }

    /** An AES key named by a passphrase (its MD5), or by its hex form. */
    @JvmStatic
    fun getKey(name: String): SecretKeySpec =
            if (name.length == 32 && name.all { Character.digit(it, 16) >= 0 }) decode(name)
            else SecretKeySpec(MessageDigest.getInstance("MD5").digest(name.toByteArray()), "AES")

    /** "h:mm:ss" of a duration in ms, as TimerTextView counts down. */
    @JvmStatic
    fun formatDuration(ms: Long): String {
        val s = Math.max(ms, 0L) / 1000
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    @JvmStatic
    fun formatLeftTime(ms: Long): String = formatDuration(ms)

    /** A drag distance in pixels as density-independent pixels. */
    @JvmStatic
    fun getScaledDelta(px: Float): Float = px / Resources.getSystem().displayMetrics.density
}
