/*
 * Mutable holder that WnsHandler fills with the method, path, body and multipart part.
 */
package com.here.chat.common.support

import okhttp3.MultipartBody

class RequestInfo {
    lateinit var httpMethodName: String
    lateinit var requestPath: String
    var part: MultipartBody.Part? = null
    var body: Any? = null
}
