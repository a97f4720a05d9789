/*
 * Serves as a dynamic-proxy handler that turns an annotated API method into an OkHttp request
 * built from its Retrofit annotations. It wraps that request in WnsCall2, CallObservable and
 * BodyObservable, then pairs the resulting body stream with the Retrofit call ApiService produces
 * for the same method. invoke reads method and parameter annotations into a RequestInfo, builds
 * the URL through ApiClient2.buildUrl, and picks a JSON, empty or multipart body. When the
 * Retrofit call exists, WnsTransformRequestWrapper combines both streams under the WnsCall
 * settings; otherwise the bare body observable is returned. Methods declared on Any skip all of
 * this.
 */
package com.here.chat.common.support

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.network.WnsTransformRequestWrapper
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

class WnsHandler : InvocationHandler{

    companion object {
        private val TAG ="HereApiWnsHandler"
        //get retrofit call
        private fun invokeHereApi(args:Array<out Any>?, method: Method) : Any? {
            // Looks up the same-named method on an ApiService from ApiClient2.createApiService, by
            // name alone when there are no arguments and otherwise with the proxied method's
            // parameter types. It then invokes that method with the same arguments. Any failure is
            // logged and yields null, which invoke treats as having no Retrofit call.
            return try{
                val ins = ApiClient2.createApiService(ApiService::class.java)
                val call = if((args?.size ?: 0) == 0) {
                    ins.javaClass.getMethod(method.name).invoke(ins)
                } else {
                    ins.javaClass.getMethod(method.name, *method.parameterTypes).invoke(ins, *args!!)
                }
                DaltaviaLog.debug(TAG, "get retrofit call success --- name = " + method.name)
                call
            } catch (ex : Throwable){
                DaltaviaLog.debug(TAG, "get retrofit call failed???--- name = " + method.name)
                DaltaviaLog.logException(TAG, ex)
                null
            }
        }
        private fun addHeaders(annotations: Array<Annotation>, builder: Request.Builder) {
            // Common headers are applied first; header() replaces by name, so a common
            // S-Api-Version is overwritten by the annotation's value or "1".
            ApiClient2.getCommonHeaders().forEach {
                builder.header(it.key, it.value)
            }
            var apiVersion = "1" // 默认接口的版本号1
            annotations.forEach {
                when (it) {
                    is ApiVersion -> apiVersion = it.value
                }
            }
            builder.header("S-Api-Version", apiVersion)
        }
        //is multipart call
        private fun isMultipart(annotations: Array<Annotation>) : Boolean {
            var multi = false
            annotations.forEach {
                when(it) {
                    is Multipart -> {
                        multi = true
                    }
                }
            }
            return multi
        }

        private fun extractPath(annotations: Array<Annotation>) : String {
            // Returns the raw path template with its placeholders unreplaced; with several HTTP
            // annotations, the last in array order wins, and with none the result is empty.
            var targetPath = ""
            annotations.forEach {
                when(it) {
                    is PUT -> {
                        targetPath = it.value
                    }
                    is GET -> {
                        targetPath = it.value
                    }
                    is POST -> {
                        targetPath = it.value
                    }
                    is DELETE -> {
                        targetPath = it.value
                    }
                }
            }
            return targetPath
        }

        // 取返回类型第index个泛型参数，通配符取其上界
        private fun getParameterUpperBound(index: Int, type: ParameterizedType) : Type {
            // For example, Observable<Foo> and Observable<? extends Foo> both give Foo at index 0;
            // any other index on a one-argument type throws.
            val types = type.actualTypeArguments
            if (index < 0 || index >= types.size) {
                throw IllegalArgumentException("Index " + index + " not in range [0," + types.size + ") for " + type)
            }
            val paramType = types[index]
            return if (paramType is WildcardType) {
                paramType.upperBounds[0]
            } else {
                paramType
            }
        }
    }
    /**
     * HTML escaping is off so that characters such as < and & stay literal in JSON bodies.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    override fun invoke(proxy: Any, method: Method, args: Array<Any>?): Any {
        var o: Any

        // Object methods like toString or hashCode run on the handler itself; a no-argument one
        // comes with null args.
        if ((method.getDeclaringClass()) == Any::class.java) {
            o = method.invoke(this, *(args ?: emptyArray()))
        } else {
            //找到注解
            //方法的注解
            val methodAnnotations = method.annotations
            // Values from WnsCall when present, else WnsConfig defaults, which equal WnsCall's.
            var wnsConfig: WnsConfig ? = null
            methodAnnotations?.forEach {
                if(it is WnsCall) {
                    wnsConfig = WnsConfig(it.timeout, it.directConnection, it.retryCount)
                }
            }
            if(wnsConfig == null) {
                wnsConfig = WnsConfig()
            }

            //反射得到Api对应的retrofit call
            val retrofitCall = invokeHereApi(args, method)

            // The method must carry GET, POST, DELETE or PUT; otherwise the lateinit path is never
            // set and reading it below throws.
            var callInfo: RequestInfo = RequestInfo()

            methodAnnotations?.forEach {
                when (it) {
                    is GET -> {
                        run {
                            callInfo?.httpMethodName = "GET"
                            callInfo?.requestPath = it.value
                        }
                    }
                    is POST -> {
                        run {
                            callInfo?.httpMethodName = "POST"
                            callInfo?.requestPath = it.value
                        }
                    }
                    is DELETE -> {
                        run {
                            callInfo?.httpMethodName = "DELETE"
                            callInfo?.requestPath = it.value
                        }
                    }
                    is PUT -> {
                        run {
                            callInfo?.httpMethodName = "PUT"
                            callInfo?.requestPath = it.value
                        }
                    }
                }
            }

            val paramterAnnotations = method.parameterAnnotations

            // argIndex is incremented before a parameter's annotations are read, so argIndex - 1
            // is that parameter's index.
            var argIndex = 0;
            method.getParameterTypes().forEach {
                val paramAnnotations = paramterAnnotations[argIndex++]
                paramAnnotations?.forEach {
                    val annotationType = it
                    when(annotationType){
                        is Path -> {
                            // A Path argument must be a String; each {name} is replaced, so
                            // users/{id} with "7" becomes users/7.
                            val paramValue = (args!![argIndex - 1]) as String
                            callInfo?.requestPath = callInfo?.requestPath?.replace("{" + annotationType.value + "}", paramValue!!)!!
                        }
                        is Body -> {
                            // If several parameters carry Body, the last wins; it is serialized to
                            // JSON below.
                            callInfo?.body = args!![argIndex - 1]
                        }
                        is Part -> {
                            // Only one Part is kept; a later Part argument overwrites an earlier
                            // one.
                            callInfo?.part = args!![argIndex - 1] as MultipartBody.Part
                        }
                    }
                }
            }

            val fullUrl = ApiClient2.buildUrl(callInfo?.requestPath!!)

            var bodyContentType  = "application/json;charset=UTF-8"
            if(isMultipart(methodAnnotations!!)) {
                bodyContentType = callInfo.part?.body()?.contentType().toString()
            }



            // A multipart request is always a POST form holding the single Part, whatever the HTTP
            // annotation says, and it gets neither common headers nor Accept.
            val request = if(isMultipart(methodAnnotations)) {
                val part = callInfo?.part!!
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                builder.addPart(part.headers(), part.body())
                val requestBody = builder.build()
                Request.Builder()
                        .url(fullUrl)
                        .post(requestBody)
                        .build()
            } else {
                val builder = Request.Builder()
                if(callInfo.body != null) {
                    // The body goes out as JSON under whichever HTTP method the annotation chose.
                    val bodyString = gson.toJson(callInfo.body)
                    val body : RequestBody ?= RequestBody.create(MediaType.parse(bodyContentType), bodyString)
                    builder.url(fullUrl).method(callInfo?.httpMethodName!!, body)
                } else {
                    // POST without a body sends an empty JSON object
                    if("POST"  == callInfo?.httpMethodName) {
                        val body : RequestBody ?= RequestBody.create(MediaType.parse(bodyContentType), "{}")
                        builder.url(fullUrl).method(callInfo?.httpMethodName!!, body)
                    } else {
                        // OkHttp rejects a null body for methods that need one, so a PUT without a
                        // Body argument sends an empty body.
                        builder.url(fullUrl).method(callInfo?.httpMethodName!!, if ("PUT" == callInfo?.httpMethodName) RequestBody.create(null, ByteArray(0)) else null)
                    }
                }
                // Accept reuses the JSON content type sent with the body.
                addHeaders(methodAnnotations, builder)
                builder.header("Accept", bodyContentType)
                builder.build()
            }

            // The return type must be parameterized, such as Observable<Foo>; Foo becomes the
            // response type handed to WnsCall2.
            val responseType  = getParameterUpperBound(0, (method.genericReturnType as ParameterizedType))

            val myCall = WnsCall2(request, responseType)

            // CallObservable executes the request, and BodyObservable unwraps successful responses
            // into bodies and turns failures into HttpException.
            val callObservable = CallObservable(myCall);

            val finalBody = BodyObservable(callObservable)
            o = finalBody

            if(retrofitCall != null) {
                val retrofitCallObservable = retrofitCall as Observable<Any>
                // extractPath supplies the unreplaced template, unlike requestPath, which has its
                // placeholders filled.
                val wnsWrapper = WnsTransformRequestWrapper(finalBody, retrofitCallObservable, extractPath(methodAnnotations))
                // With directConnection, errors from the delayed stream are handled by
                // WnsErrorHandler under the same config; otherwise they pass straight to the
                // subscriber.
                o = if(wnsConfig?.directConnection!!) {
                    wnsWrapper.requestAfterDelay(wnsConfig!!.wnsTimeout).onErrorResumeNext(wnsWrapper.WnsErrorHandler(wnsConfig!!))
                } else {
                    wnsWrapper.requestAfterDelay(wnsConfig!!.wnsTimeout)
                }
            } else {
                // Without a Retrofit call, the bare body observable set above is returned.
                DaltaviaLog.error(TAG, "getRetrofitCall is null ????")
            }
        }
        return o
    }
}
