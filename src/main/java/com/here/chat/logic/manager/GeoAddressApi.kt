/*
 * Reverse geocoding: joins latitude and longitude into one "lat,lng" query and returns the map
 * service's geocode response as an Observable.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.GeocodeResponse as GeocodeResult
import com.here.chat.common.support.ApiClient2
import io.reactivex.Observable

object GeoAddressApi {
    fun fetchAddress(lat: String, lng: String): Observable<GeocodeResult> {
        return ApiClient2.createMapService(GeocoderService::class.java)
                .getAddressInfo("$lat,$lng","YOUR_MAP_API_KEY","0")
    }

}
