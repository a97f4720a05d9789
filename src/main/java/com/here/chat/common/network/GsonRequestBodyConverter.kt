/*
 * Turns an outgoing value into an encrypted request body. The adapter writes the value as UTF-8
 * JSON into an in-memory Okio buffer. The buffer's bytes are then encrypted with a key from
 * CipherKeys.decode, and the resulting ciphertext is sent under the JSON media type.
 */
package com.here.chat.common.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.here.chat.common.text.CipherKeys
import com.here.chat.common.text.CryptoUtils
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Converter
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.Charset

class GsonRequestBodyConverter<T>(
        private val gson: Gson,
        private val adapter: TypeAdapter<T>
) : Converter<T, RequestBody> {

    @Throws(IOException::class)
    override fun convert(value: T): RequestBody {
        val buffer = Buffer()
        val writer = OutputStreamWriter(buffer.outputStream(), UTF_8)
        val jsonWriter = gson.newJsonWriter(writer)
        adapter.write(jsonWriter, value)
        // Closing the JsonWriter also closes and flushes the OutputStreamWriter; reading the
        // buffer before that could miss characters still held in the writer.
        jsonWriter.close()

        val encrypted = CryptoUtils.encrypt(buffer.readByteArray(),
                CipherKeys.decode("a0ef88f1d2176e3041a4d12df3657169"))

        return RequestBody.create(MEDIA_TYPE, encrypted)
    }

    companion object {

        private val MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8")
        private val UTF_8 = Charset.forName("UTF-8")
    }
}
