/*
 * Gives a city's weather as an Observable pair of an icon resource and a temperature label, backed
 * by an in-memory cache keyed by city code. getWeatherByCity changes a code's last two digits to
 * "00" to get its parent code. It answers from the cache when the parent is stored, and otherwise
 * queries the weather service, where WeatherCityNetMapper stores the result under both codes.
 * WeatherCacheSource emits a cached pair under ten minutes old or completes empty.
 * WeatherNetMapper stores a network result, or falls back to getWeatherByCity when the result has
 * no data. Each failure yields the placeholder pair of a null icon and "--".
 */
package com.here.chat.logic.manager

import com.here.chat.R
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.CachedWeather
import com.here.chat.common.hereapi.bean.WeatherData
import com.here.chat.common.support.ApiClient2
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Md5Utils
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

object WeatherManager {
    /**
     * Keys are city codes, both raw and parent codes. Each entry's timestamp is set when a network
     * result is stored.
     */
    private val weatherMap = HashMap<String, CachedWeather>()
    private val lock = Any()

    /**
     * For example, 21 gives "21°" and null gives "--".
     */
    private fun getTemperature(temperature: Int?): String {
        return if (temperature == null) "--" else "$temperature°"
    }

    /**
     * The request key is the MD5 digest of a fixed prefix followed by the city code, so each code
     * gets its own key.
     */
    fun md5CityKey(cityCode: String): String {
        val raw = "qqemailcityid$cityCode"
        return Md5Utils.stringMd5(raw)
    }

    /**
     * Codes 0 to 16 map to drawables, with 10 and 15 sharing one icon. Any other code, including
     * the -1 used for placeholders, gives null.
     */
    fun getWeatherIcon(code: Int): Int? {
        return when (code) {
            0 -> R.drawable.ic_w_sunny
            1 -> R.drawable.ic_w_cloudy
            2 -> R.drawable.ic_w_overcast
            3 -> R.drawable.ic_w_drizzle
            4 -> R.drawable.ic_w_moderate_rain
            5 -> R.drawable.ic_w_downpour
            6 -> R.drawable.ic_w_rainstorm
            7 -> R.drawable.ic_w_thundery_shower
            8 -> R.drawable.ic_w_shower
            9 -> R.drawable.ic_w_light_snow
            10 -> R.drawable.ic_w_moderate_snow
            11 -> R.drawable.ic_w_great_snow
            12 -> R.drawable.ic_w_heavy_snow
            13 -> R.drawable.ic_w_foggy
            14 -> R.drawable.ic_w_dust
            15 -> R.drawable.ic_w_moderate_snow
            16 -> R.drawable.ic_w_typhoon
            else -> null
        }
    }

    fun getWeatherByCity(cityCode: String): Observable<Pair<Int?, String>> {
        // A code shorter than three characters gives the placeholder without a lookup.
        if (cityCode.length < 3) {
            DaltaviaLog.debug("WeatherManager", "getWeatherByCity cityCode.length < 3")
            return Observable.just(Pair(getWeatherIcon(-1), "--"))
        }

        // Fall back to the parent region: the last two digits become "00"
        val newCityCode = cityCode.substring(0, cityCode.length - 2) + "00"
        // A code that already ends in "00" is its own parent and has nothing to fall back to. For
        // example, "110100" maps to "110100".
        if (newCityCode == cityCode) {
            DaltaviaLog.debug("WeatherManager", "getWeatherByCity newCityCode == cityCode")
            return Observable.just(Pair(getWeatherIcon(-1), "--"))
        }

        // For example, "110105" maps to "110100". On a cache hit the parent's entry is also stored
        // under "110105" with the parent's timestamp, so its ten-minute freshness counts from the
        // parent's fetch.
        if (weatherMap.containsKey(newCityCode)) {
            DaltaviaLog.debug("WeatherManager", "getWeatherByCity newCityCode has cache")
            val cached = weatherMap[newCityCode]!!
            val current = cached.weather.current
            weatherMap[cityCode] = cached
            return Observable.just(Pair(getWeatherIcon(current.type), getTemperature(current.curT)))
        }

        // The network lookup is for the parent code. flatMap flattens the Observable that the
        // mapper returns.
        return ApiClient2.getWeatherService(WeatherApi::class.java)
            .getCityWeatherById(newCityCode, md5CityKey(newCityCode))
            .flatMap(WeatherCityNetMapper(cityCode, newCityCode))
    }

    /**
     * Reads data.current.weatherCode and temperature, each converted with toInt(), and returns an
     * Observable of the pair. It gives the placeholder if any of them is missing, and never
     * touches the cache.
     */
    class WeatherResponseMapper(private val cityCode: String, private val newCityCode: String) : Function<Any, Any> {
        @Throws(Exception::class)
        override fun apply(t: Any): Any {
            val weatherApiResponse = t as ApiResponse<WeatherData>
            DaltaviaLog.debug("WeatherManager", "尝试查询 weather = $cityCode|$newCityCode")
            val current = weatherApiResponse.data?.current
            return if (current == null || current.weatherCode == null || current.temperature == null) {
                DaltaviaLog.debug("WeatherManager", "无法查询到 weather = $cityCode|$newCityCode ")
                Observable.just(Pair(getWeatherIcon(-1), "--"))
            } else {
                DaltaviaLog.debug("WeatherManager", "成功查询到 weather = " + current.weatherCode!!.toInt() + '|' + current.temperature!!.toInt())
                Observable.just(Pair(getWeatherIcon(current.weatherCode!!.toInt()), getTemperature(current.temperature!!.toInt())))
            }
        }
    }

    /**
     * Checks the cache under lock. For example, an entry stored at 12:00 is emitted at 12:09, but
     * at 12:10 the source completes with no item.
     */
    class WeatherCacheSource(private val cityCode: String) : ObservableOnSubscribe<Pair<Int?, String>> {
        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<Pair<Int?, String>>) {
            synchronized(lock) {
                var cached: CachedWeather? = null
                if (weatherMap.containsKey(cityCode)) {
                    cached = weatherMap[cityCode]
                }
                // Cached entries stay valid for ten minutes
                if (cached != null && System.currentTimeMillis() - cached.timestamp < 10 * 60 * 1000) {
                    DaltaviaLog.debug("WeatherManager", "has cache ,do not need request net")
                    val current = cached.weather.current
                    emitter.onNext(Pair(getWeatherIcon(current.type), getTemperature(current.curT)))
                } else {
                    DaltaviaLog.debug("WeatherManager", "no cache ,need request net")
                    emitter.onComplete()
                }
            }
        }
    }

    /**
     * A response with no data or no weather falls back to getWeatherByCity, which looks up the
     * parent region. A full response is stored under cityCode.
     */
    class WeatherNetMapper(private val cityCode: String) : Function<Any, Any> {
        @Throws(Exception::class)
        override fun apply(t: Any): Observable<Pair<Int?, String>> {
            return parseNetResult(t as ApiResponse<CachedWeather>)
        }

        @Throws(Exception::class)
        private fun parseNetResult(cachedWeatherApiResponse: ApiResponse<CachedWeather>): Observable<Pair<Int?, String>> {
            DaltaviaLog.debug("WeatherManager", "getFromNet cityCode = $cityCode")
            val cached = cachedWeatherApiResponse.data
            return if (cached == null || cached.weather == null) {
                getWeatherByCity(cityCode)
            } else {
                synchronized(lock) {
                    // Stamping at storage time starts WeatherCacheSource's ten-minute window here.
                    cached.timestamp = System.currentTimeMillis()
                    weatherMap[cityCode] = cached
                    val current = cached.weather.current
                    Observable.just(Pair(getWeatherIcon(current.type), getTemperature(current.curT)))
                }
            }
        }
    }

    /**
     * Storing under both codes lets later calls for the parent, or for any code sharing it, hit
     * the cache branch in getWeatherByCity without a request.
     */
    private class WeatherCityNetMapper(private val cityCode: String, private val newCityCode: String) : Function<Any, Observable<Pair<Int?, String>>> {
        @Throws(Exception::class)
        override fun apply(t: Any): Observable<Pair<Int?, String>> {
            return parseCityNetResult(t as ApiResponse<CachedWeather>)
        }

        @Throws(Exception::class)
        private fun parseCityNetResult(cachedWeatherApiResponse: ApiResponse<CachedWeather>): Observable<Pair<Int?, String>> {
            DaltaviaLog.debug("WeatherManager", "getWeatherByCity cityCode = $cityCode, newCityCode = $newCityCode")
            val cached = cachedWeatherApiResponse.data
            // The parent lookup is already the fallback, so a missing result ends in the
            // placeholder here.
            return if (cached == null || cached.weather == null) {
                Observable.just(Pair(getWeatherIcon(-1), "--"))
            } else {
                synchronized(lock) {
                    cached.timestamp = System.currentTimeMillis()
                    weatherMap[cityCode] = cached
                    weatherMap[newCityCode] = cached
                    val current = cached.weather.current
                    Observable.just(Pair(getWeatherIcon(current.type), getTemperature(current.curT)))
                }
            }
        }
    }
}
