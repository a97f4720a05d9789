package com.here.chat.common.support

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.here.chat.R
import com.here.chat.common.network.GsonConverterFactory
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP API client. createService gives the WNS proxy of an API interface (WnsHandler,
 * which falls back to createApiService, the direct Retrofit path); the other create* methods are
 * plain Retrofit services of the map, weather and WeChat hosts. Base URLs are the string settings
 * api_base_url, map_api_base_url, weather_api_base_url and weixin_api_base_url.
 */
object ApiClient2 {
    var connectTimeout = 15000
    var readTimeout = 30000

    var baseUrl = "http://127.0.0.1:8080/"
        set(value) {
            field = value
            apiRetrofit = null
        }
    private var mapBaseUrl = baseUrl
    private var weatherBaseUrl = baseUrl
    private var weixinBaseUrl = baseUrl

    private var prefs: SharedPreferences? = null
    private var authorization: String? = null
    private var versionName = ""
    @Volatile
    private var timeOffset = 0L

    private var okHttpClient: OkHttpClient? = null
    private var apiRetrofit: Retrofit? = null

    fun init(context: Context) {
        baseUrl = context.getString(R.string.api_base_url)
        mapBaseUrl = context.getString(R.string.map_api_base_url)
        weatherBaseUrl = context.getString(R.string.weather_api_base_url)
        weixinBaseUrl = context.getString(R.string.weixin_api_base_url)
        prefs = context.getSharedPreferences("api_client", Context.MODE_PRIVATE)
        authorization = prefs!!.getString("authorization", null)
        versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /** Relative paths resolve against the API base URL; a leading "/" means the host root. */
    fun buildUrl(path: String): String = HttpUrl.get(baseUrl).resolve(path)!!.toString()

    fun getCommonHeaders(): Map<String, String> = mapOf(
            "S-Platform" to "android",
            "S-Os-Version" to Build.VERSION.SDK_INT.toString(),
            "S-App-Version" to versionName)

    fun buildAuthorization(): String? = authorization

    /** Keeps the Authorization header of a successful reply; it is sent back on later requests. */
    fun parseAuthorization(header: String?) {
        if (header.isNullOrEmpty() || header == authorization) {
            return
        }
        authorization = header
        prefs?.edit()?.putString("authorization", header)?.apply()
    }

    /** Drops the kept Authorization (logout): later requests go without it until the next login. */
    fun clearAuthorization() {
        authorization = null
        prefs?.edit()?.remove("authorization")?.apply()
    }

    fun updateTimeOffset(serverTime: Long) {
        if (serverTime > 0) {
            timeOffset = serverTime - System.currentTimeMillis()
        }
    }

    @JvmStatic
    fun getServerTime(): Long = System.currentTimeMillis() + timeOffset

    /** The error body of an HTTP error as text, read without consuming it (later readers see it too). */
    fun parseErrorBody(e: Throwable?): String {
        if (e is HttpException) {
            try {
                val source = e.response()?.errorBody()?.source() ?: return ""
                source.request(Long.MAX_VALUE)
                return source.buffer().clone().readUtf8()
            } catch (ex: Exception) {
                return ex.toString()
            }
        }
        return e?.toString() ?: ""
    }

    @Synchronized
    fun getOkHttpClient(): OkHttpClient {
        if (okHttpClient == null) {
            okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
                    .build()
        }
        return okHttpClient!!
    }

    /** The WNS proxy of [service]: each call goes through WNS first, then the direct path. */
    @Suppress("UNCHECKED_CAST")
    fun <T> createService(service: Class<T>): T =
            Proxy.newProxyInstance(service.classLoader, arrayOf(service), WnsHandler()) as T

    /** Direct connection: common headers and Authorization, encrypted bodies (common.network converter). */
    @Synchronized
    fun <T> createApiService(service: Class<T>): T {
        if (apiRetrofit == null) {
            val client = getOkHttpClient().newBuilder().addInterceptor { chain ->
                val builder = chain.request().newBuilder()
                getCommonHeaders().forEach { builder.header(it.key, it.value) }
                buildAuthorization()?.let { builder.header("Authorization", it) }
                val response = chain.proceed(builder.build())
                if (response.code() == 200) {
                    parseAuthorization(response.header("Authorization"))
                }
                response
            }.build()
            apiRetrofit = Retrofit.Builder().baseUrl(baseUrl).client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
        }
        return apiRetrofit!!.create(service)
    }

    fun <T> createMapService(service: Class<T>): T = plainRetrofit(mapBaseUrl).create(service)

    fun <T> getWeatherService(service: Class<T>): T = plainRetrofit(weatherBaseUrl).create(service)

    fun <T> createWeixinService(service: Class<T>): T = plainRetrofit(weixinBaseUrl).create(service)

    private fun plainRetrofit(url: String): Retrofit = Retrofit.Builder().baseUrl(url).client(getOkHttpClient())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
}
