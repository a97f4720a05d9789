package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.CachedWeather
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The weather service: a city's weather by city code, signed with md5("qqemailcityid" + code).
 */
interface WeatherApi {
    @GET("weather")
    fun getCityWeatherById(@Query("cityid") cityCode: String, @Query("key") key: String): Observable<ApiResponse<CachedWeather>>
}
