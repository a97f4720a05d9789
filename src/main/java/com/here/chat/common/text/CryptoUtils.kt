package com.here.chat.common.text

import android.util.Base64
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * AES-128/CBC/PKCS5Padding; the output is a random 16-byte IV followed by the cipher text. The
 * String forms (files the app keeps) use the default key and Base64.
 */
object CryptoUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private val random = SecureRandom()

    @JvmStatic
    fun encrypt(data: ByteArray, key: Key): ByteArray {
        val iv = ByteArray(16)
        random.nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return iv + cipher.doFinal(data)
    }

    /** Null when the data is not of this form or not made with this key. */
    @JvmStatic
    fun decrypt(data: ByteArray, key: Key): ByteArray? {
        if (data.size < 32 || data.size % 16 != 0) {
            return null
        }
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, 16))
            cipher.doFinal(data, 16, data.size - 16)
        } catch (e: Exception) {
            null
        }
    }

    @JvmStatic
    fun encrypt(text: String): String =
            Base64.encodeToString(encrypt(text.toByteArray(Charsets.UTF_8), CipherKeys.DEFAULT), Base64.DEFAULT)

    @JvmStatic
    fun decrypt(text: String): String? {
        val bytes = try {
            Base64.decode(text, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return decrypt(bytes, CipherKeys.DEFAULT)?.toString(Charsets.UTF_8)
    }
}
