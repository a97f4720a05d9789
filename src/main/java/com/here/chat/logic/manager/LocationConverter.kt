/*
 * Converts a TencentLocation fix or a geocode response into a fresh BaseLocation.Address2. The
 * fields a source does not supply are left unset. The Tencent path falls back to the platform
 * Address in the raw GPS extras when the fix has neither city nor province. The geocode path also
 * fills building, town and city code from reference data.
 */
package com.here.chat.logic.manager

import android.text.TextUtils

import com.here.chat.common.hereapi.bean.BaseLocation
import com.here.chat.common.hereapi.bean.GeocodeResponse as GeocodeResult
import com.tencent.map.geolocation.TencentLocation

fun TencentLocation.toLocationInfo(): BaseLocation.Address2 {

    val address = BaseLocation.Address2()
    if (TextUtils.isEmpty(city) && TextUtils.isEmpty(province)) {
        try {
            // Both lookups and casts run before any field is assigned. A missing key, a null or a
            // wrong type is swallowed by the catch, and the Address2 is returned without any of
            // these fields set.
            val rawLocation = extra.get("raw_gps") as android.location.Location
            val addr = rawLocation.extras.get("address") as android.location.Address
            address.nation = addr.countryName
            address.province = addr.adminArea
            address.city = addr.locality
            address.district = addr.subLocality
            address.street = addr.thoroughfare
        } catch (ignored: Exception) {

        }
    } else {
        address.city = city
        address.district = district
        address.nation = nation
        address.province = province
        address.street = street
    }

    return address

}

fun GeocodeResult.fromGeocodeResult(): BaseLocation.Address2 {

    val address = BaseLocation.Address2()
    // If the result or its addressComponent is null, an empty Address2 is returned.
    if (result != null && result.addressComponent != null) {
        address.city = result.addressComponent.city
        address.district = result.addressComponent.district
        address.nation = result.addressComponent.nation
        address.province = result.addressComponent.province
        address.street = result.addressComponent.street
        address.locality = result.addressComponent.locality

        if (result.addressReference != null) {
            // 只采用距离足够近的参考地点
            val info = result.addressReference.landmarkL2
            if (info != null && info.distance < 10.0) {
                address.building = info.title
            }

            val town = result.addressReference.town
            // The town uses a looser threshold than the building, 100.0 against 10.0 on the same
            // distance field.
            if (town != null && town.distance < 100.0)
            address.town = town.title
        }

        if (result.adInfo != null) {
            address.cityCode = result.adInfo.adcode
        }

        // This runs last, so it overrides the city copied above. For example, an empty city with
        // locality "X" yields city "X".
        if (TextUtils.isEmpty(result.addressComponent.city)) {
            address.city = result.addressComponent.locality
        }
    }

    return address

}

/**
 * The converters above in the call form that their users write: LocationConverter.f(x).
 */
object LocationConverter {
    fun toLocationInfo(location: TencentLocation) = location.toLocationInfo()
    fun fromGeocodeResult(result: GeocodeResult) = result.fromGeocodeResult()
}
