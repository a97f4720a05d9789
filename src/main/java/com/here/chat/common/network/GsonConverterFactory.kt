/*
 * Retrofit converter factory that looks up a Gson TypeAdapter for each declared type and gives it,
 * with the shared Gson, to the request or response converter, so every body passes through the
 * encrypting and decrypting converters in this package.
 */
package com.here.chat.common.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

class GsonConverterFactory private constructor(private val gson: Gson?) : Converter.Factory() {

    init {
        if (gson == null) {
            throw NullPointerException("gson == null")
        }
    }

    override fun responseBodyConverter(type: Type, annotations: Array<Annotation>?, retrofit: Retrofit?): Converter<ResponseBody, *> {
        val adapter = gson!!.getAdapter(TypeToken.get(type))
        return GsonResponseBodyConverter(gson, adapter)
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<Annotation>?,
                                      methodAnnotations: Array<Annotation>?, retrofit: Retrofit?): Converter<*, RequestBody> {
        val adapter = gson!!.getAdapter(TypeToken.get(type))
        return GsonRequestBodyConverter(gson, adapter)
    }

    companion object {

        /**
         * The constructor is private, so instances come from here, and each one gets a fresh
         * default Gson; the null check in init cannot fire on this path.
         */
        fun create(): GsonConverterFactory {
            return GsonConverterFactory(Gson())
        }
    }
}
