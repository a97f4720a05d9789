/*
 * Holds a longitude/latitude pair in degrees for toLonLat. Equality uses Double.compareTo, so NaN
 * equals NaN and 0.0 differs from -0.0, which matches Double.hashCode.
 */
package com.here.chat.logic.manager

class LonLat(val lon: Double, val lat: Double) {
    override fun toString(): String {
        return "lon = $lon,lat = $lat"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LonLat) return false

        if (lon.compareTo(other.lon) != 0) return false
        if (lat.compareTo(other.lat) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = lon.hashCode()
        result = 31 * result + lat.hashCode()
        return result
    }
}
