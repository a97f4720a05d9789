/*
 * Retrofit interface for one GET request to ws/geocoder/v1/ with location, key and get_poi query
 * parameters, returning the parsed body as an Observable.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.GeocodeResponse as GeocodeResult
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface GeocoderService {
    @GET("ws/geocoder/v1/")
    fun getAddressInfo(@Query("location") location: String, @Query("key") key: String, @Query("get_poi") getPoi: String): Observable<GeocodeResult>

}
