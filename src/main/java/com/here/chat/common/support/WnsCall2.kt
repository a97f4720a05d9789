/*
 * Runs one Retrofit request as a blocking HTTP exchange over an HttpURLConnection that WnsService
 * resolves, and turns the reply into a retrofit2.Response. executeWns drives performCall, which
 * writes the request, reads the status and headers with copyHeaders, raises WnsException on a
 * non-zero wns-http-result, reads the body with readContent and decodes successful replies with
 * parseBody. ApiClient2 supplies the timeouts and the outgoing Authorization value, and receives
 * any refreshed Authorization and the ApiResponse timestamp. The open connection and streams sit
 * in volatile fields so that cancel() on another thread can close whatever performCall is using.
 */
package com.here.chat.common.support

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.logic.login.WnsException
import com.here.chat.stat.StatSdk
import com.daltavia.utils.DaltaviaLog
import com.tencent.wns.client.inte.WnsService
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Buffer
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback

/**
 * Retrofit Call that executes the request through WNS.
 */

class WnsCall2 (private val request: Request, private val responseType: Type): Call<Any> {
    companion object {
        private var TAG = "WnsCall"

        /**
         * Turns the exception into a stat event, logs its description and tracks it through
         * StatSdk; executeWns calls this before it rethrows and before it retries.
         */
        private fun reportException(wnsException: WnsException) {
            val exceptionEvent = wnsException.toExceptionEvent()
            DaltaviaLog.debug(TAG, "Description = " + exceptionEvent.exceptionDescription)
            StatSdk.trackEvent(exceptionEvent)
        }

        /**
         * Fills two outputs from the same pass: the OkHttp headers builder and a text log in buf
         * that performCall prints when Content-Length is missing or zero.
         */
        private fun copyHeaders(urlConnection: HttpURLConnection, buf: StringBuilder, builder: Headers.Builder) {
            for (key in urlConnection.headerFields.keys) {
                if (key == null) {
                    continue
                }
                // Multi-valued fields are joined with ";", so a key with values ["x", "y"] becomes
                // one header "x;y". The null key of the status line is skipped.
                val value = urlConnection.headerFields.getValue(key).joinToString(";")
                // 记录header，用于日志输出
                buf.append("header: " + key + ", value: " + value + " \n")

                // 值中可能包含以"\n\r"分隔的多个header
                if (value.contains("\n\r")) {
                    // For "a\n\rX-Foo: 1" the key keeps "a" and X-Foo gets "1"; a later piece that
                    // does not split into exactly two parts on ": " is dropped.
                    val splitedValues = value.split("\n\r")
                    builder.add(key, splitedValues[0])
                    var i = 0
                    for (splitedValue in splitedValues) {
                        val index = i++
                        if (index == 0) {
                            continue
                        }

                        val nameAndValue = splitedValue.split(": ")
                        if (nameAndValue.size == 2) {
                            builder.add(nameAndValue[0], nameAndValue[1])
                        }
                    }
                } else {
                    builder.add(key, value)
                }
            }
        }
    }

    /**
     * performCall reassigns these on every attempt, including the retry, so cancel() closes the
     * objects of the latest attempt.
     */
    @Volatile
    private var connection: HttpURLConnection? = null
    @Volatile
    private var outputStream: OutputStream? = null
    @Volatile
    private var inputStream: InputStream? = null

    /**
     * executed is set only after executeWns returns, so a call that throws still reports
     * isExecuted() as false.
     */
    private var executed: Boolean = false
    private var canceled: Boolean = false

    @Throws(Exception::class)
    override fun execute(): retrofit2.Response<Any> {
        val retrofitResponse = executeWns(request)
        executed = true

        return retrofitResponse
    }


    /**
     * Only synchronous execute() is supported; async callers get an exception.
     */
    override fun enqueue(callback: Callback<Any>) {
        throw IllegalStateException("not support enqueue in wns")
    }


    /**
     * Each teardown step has its own try block, so a failure while disconnecting still lets both
     * streams be closed.
     */
    override fun cancel() {
        canceled = true

        try {
            connection?.disconnect()
        } catch (e: Exception) {
            // ignore
        }

        try {
            inputStream?.close()
        } catch (e: Exception) {
            // ignore
        }

        try {
            outputStream?.close()
        } catch (e: Exception)  {
            // ignore
        }
    }


    override fun request(): Request = request

    override fun isExecuted(): Boolean = executed

    override fun timeout(): Timeout = Timeout.NONE

    override fun isCanceled(): Boolean {
        return canceled
    }

    /**
     * The copy shares only the request and response type; its connection fields and flags start
     * empty.
     */
    override fun clone(): Call<Any> {
        return WnsCall2(request, responseType)
    }

    // 无法处理WnsException，这里需要传递给上一层处理
    @Throws(Exception::class)
    private fun executeWns(request: Request): retrofit2.Response<Any> {
        // Every WnsException except ERROR_SYSTEM is reported and rethrown. ERROR_SYSTEM is
        // reported, then the request runs once more after 500 ms, and any failure of that second
        // attempt propagates without being reported here.
        val wnsService = com.tencent.wns.client.inte.WnsServiceHolder.getService()
        try {
            return performCall(request, wnsService)
        } catch (e: WnsException) {
            if (e.code != WnsException.ERROR_SYSTEM) {
                reportException(e)
                throw e
            } else { // 系统错误：休眠一段时间后重试一次
                DaltaviaLog.error(TAG, "ERROR_SYSTEM exception occurred.")
                DaltaviaLog.logException(TAG, e)
                reportException(e)

                try {
                    Thread.sleep(500)
                } catch (interruptException: InterruptedException) {
                    // ignore
                }

                return performCall(request, wnsService)
            }
        }
    }

    @Throws(Exception::class)
    private fun performCall(request: Request, wnsService : WnsService): retrofit2.Response<Any> {
        val url = request.url().url().toString()
        DaltaviaLog.debug(TAG, "request server url: " + url)

        // 通过wns获取url对应的连接
        connection = wnsService.resolveUrl(url).openConnection() as HttpURLConnection
        connection!!.connectTimeout = ApiClient2.connectTimeout
        connection!!.readTimeout = ApiClient2.readTimeout
        connection!!.requestMethod = request.method()
        connection!!.instanceFollowRedirects = true
        // All values of a repeated header are sent as one property, so values "a" and "b" become
        // "a;b".
        for (headerName in request.headers().names()) {
            val headerValue = request.headers().values(headerName).joinToString(";")
            connection!!.addRequestProperty(headerName, headerValue)
        }

        val authorization = ApiClient2.buildAuthorization()
        if (authorization != null) {
            connection!!.addRequestProperty("Authorization", authorization)
        }

        // 写请求
        val sentRequestAt = System.currentTimeMillis()
        // The body is written twice: into one buffer for the verbose log and into a second buffer
        // for sending, so writeTo must be repeatable.
        if (request.body() != null) {
            connection!!.addRequestProperty("Content-Type", request.body()!!.contentType().toString())
            connection!!.addRequestProperty("Content-Length", request.body()!!.contentLength().toString() + "")
            connection!!.doOutput = true
            try {
                val buffer = Buffer()
                request.body()!!.writeTo(buffer)
                val contentStr = buffer.readUtf8()
                DaltaviaLog.verbose(TAG, "request body:" + contentStr)
                val buffer2 = Buffer()
                request.body()!!.writeTo(buffer2)
                outputStream = connection!!.outputStream
                outputStream!!.write(buffer2.readByteArray())
                outputStream!!.flush()
            } finally {
                try {
                    outputStream?.close()
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

        // 读请求
        connection!!.doInput = true
        // Reading responseCode sends the request and waits for the status line, so all request
        // properties must be set before this line.
        val code = connection!!.responseCode
        var responseHeaders: Headers
        val buf = StringBuilder()
        run {
            val headerBuilder = Headers.Builder()
            copyHeaders(connection!!, buf, headerBuilder)
            responseHeaders = headerBuilder.build()
        }
        val urlOfRequest = request.url().url().toString()
        // A non-zero numeric wns-http-result aborts the call before the body is read; a value that
        // cannot be parsed stays 0 and is ignored, so "abc" passes and "5" throws.
        if (!TextUtils.isEmpty(responseHeaders.get("wns-http-result"))) {
            var wnsHttpResultCode = 0
            try {
                wnsHttpResultCode = responseHeaders.get("wns-http-result")!!.toInt()
            } catch (e: Exception) {
            }

            if (wnsHttpResultCode != 0) {
                val wnsException = WnsException(wnsHttpResultCode, urlOfRequest)
                DaltaviaLog.error(TAG, "wns http result code: " + wnsHttpResultCode + " desc: " + wnsException.description)
                throw wnsException
            }
        }

        val contentLength: Int
        if (!TextUtils.isEmpty(responseHeaders.get("Content-Length"))) {
            // A non-numeric Content-Length makes toInt throw NumberFormatException out of
            // performCall.
            contentLength = responseHeaders.get("Content-Length")!!.toInt()
            if (contentLength == 0) {
                DaltaviaLog.debug(TAG, "have content-length header. but content length is 0 header returned from server: \n " + buf.toString())
            }
        } else {
            contentLength = 0
            DaltaviaLog.debug(TAG, "have no content-length header. header returned from server: \n " + buf.toString())
        }

        // 读取内容
        val content = readContent(connection!!, contentLength)

        val heronridBuilder = okhttp3.Response.Builder()
        heronridBuilder.request(request)
                .sentRequestAtMillis(sentRequestAt)
                .receivedResponseAtMillis(System.currentTimeMillis())
                .headers(responseHeaders)
                .code(code)
                .message(connection!!.responseMessage ?: "")
                .protocol(Protocol.HTTP_1_1)

        // The default media type applies when the reply has no Content-Type, and always to the
        // "{}" body used for empty or null content.
        val defaultMediaType =  MediaType.parse("application/json;charset=UTF-8")
        if (!TextUtils.isEmpty(content)) {
            heronridBuilder.body(ResponseBody.create(if (responseHeaders.values("Content-Type").isEmpty()) defaultMediaType else MediaType.parse(responseHeaders.get("Content-Type")), content!!))
        } else {
            // 无响应内容时，使用"{}"作为响应内容
            heronridBuilder.body(ResponseBody.create(defaultMediaType, "{}"))
        }
        val rawResponse = heronridBuilder.build()

        // 请求以及读取完毕，提取Authorization
        if (200 == rawResponse.code()) {
            val authorizationHeader = connection!!.getHeaderField("Authorization")
            ApiClient2.parseAuthorization(authorizationHeader)
        }

        val body = rawResponse.body()
        val rawStatusCode = rawResponse.code()
        // Non-2xx replies become error responses with the whole body buffered in memory, and
        // parseBody is not run on them.
        if (rawStatusCode < 200 || rawStatusCode >= 300) {
            return if (body != null) {
                // Buffer the entire body to avoid future I/O.
                val bufferedBody = Buffer()
                body.source().readAll(bufferedBody)
                val errorBody = ResponseBody.create(body.contentType(), body.contentLength(), bufferedBody!!)
                retrofit2.Response.error<Any>(errorBody, rawResponse)
            } else {
                retrofit2.Response.error<Any>(null, rawResponse)
            }
        }

        // A 204 or 205 reply returns a null body and closes the synthetic "{}" body instead of
        // parsing it.
        if (rawStatusCode == 204 || rawStatusCode == 205) {
            body!!.close()
            return retrofit2.Response.success<Any>(null, rawResponse)
        }

        return retrofit2.Response.success<Any>(parseBody(body!!), rawResponse)
    }

    /**
     * Builds a fresh Gson and reads the stream with the adapter for responseType; an ApiResponse
     * result also updates ApiClient2's time offset from its timestamp, and the body is closed even
     * when parsing throws.
     */
    private fun parseBody(body: ResponseBody): Any? {
        val gson: Gson = Gson()
        val adapter = gson.getAdapter(TypeToken.get(responseType))
        val jsonReader = gson.newJsonReader(body.charStream())
        try {
            val result = adapter.read(jsonReader)
            if (result is ApiResponse<*>) {
                ApiClient2.updateTimeOffset(result.timestamp)
            }
            return result
        } finally {
            body.close()
        }
    }

    private fun readContent(connection: HttpURLConnection, contentLength: Int): String? {
        var contentLength = contentLength
        DaltaviaLog.verbose(TAG, "try to receive content from server content length: " + contentLength)
        // A 4xx or 5xx reply throws from inputStream on a plain connection, whose body is then in
        // errorStream; a connection over WNS hands every reply's body to inputStream.
        inputStream = try {
            connection.inputStream
        } catch (e: IOException) {
            connection.errorStream
        }
        var content: String? = null
        try {
            if (inputStream != null) {
                // Reads in 4096-byte chunks; with Content-Length 5000 a full first read leaves
                // 904, and the loop stops once the count reaches zero or below. The bytes are
                // always decoded as UTF-8.
                val buffer = ByteArray(4096)
                var l: Int
                val bos = ByteArrayOutputStream()
                // With a positive Content-Length the loop stops once that many bytes arrive; with
                // zero or a missing header it reads until the end of the stream.
                val readToEnd = contentLength <= 0
                do {
                    l = inputStream!!.read(buffer, 0, buffer.size)
                    if (l != -1) {
                        bos.write(buffer, 0, l)
                        contentLength -= l
                    }
                } while (l != -1 && (readToEnd || contentLength > 0))
                content = bos.toString("UTF-8")
                DaltaviaLog.verbose(TAG, "receive content from server :" + content!!)
            }
        } finally {
            try {
                // The input stream is closed even when reading fails; content is then null if the
                // stream itself was null.
                inputStream?.close()
            } catch (e: Exception) {
                // ignore
            }

        }
        return content
    }
}
