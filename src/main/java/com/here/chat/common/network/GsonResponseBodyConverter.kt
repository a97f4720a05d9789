/*
 * Reverses the request converter: it reads the whole response body, decrypts it with the same
 * CipherKeys.decode key, and parses the plaintext as JSON with the adapter for the expected type.
 */
package com.here.chat.common.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.here.chat.common.text.CipherKeys
import com.here.chat.common.text.CryptoUtils
import okhttp3.ResponseBody
import retrofit2.Converter
import java.io.IOException

class GsonResponseBodyConverter<T>(private val gson: Gson, private val adapter: TypeAdapter<T>) : Converter<ResponseBody, T> {

    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        val body = fromBody(value)
        return body
    }

    @Throws(IOException::class)
    private fun fromBody(value: ResponseBody): T {
        val decrypted = CryptoUtils.decrypt(value.bytes(),
                CipherKeys.decode("a0ef88f1d2176e3041a4d12df3657169"))

        // A null decryption result becomes an empty string for the adapter to parse, and the body
        // is closed in finally whether parsing succeeds or throws.
        val bytes = decrypted ?: ByteArray(0)
        try {
            return adapter.fromJson(String(bytes))
        } finally {
            value.close()
        }
    }
}
