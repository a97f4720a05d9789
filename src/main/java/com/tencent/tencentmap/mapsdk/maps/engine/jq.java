package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/** Converts between the SDK's LatLng and the engine's GeoPoint (micro-degrees). */
public final class jq {
    private jq() {}

    public static GeoPoint a(LatLng latLng) {
        return new GeoPoint((int) Math.round(latLng.latitude * 1e6), (int) Math.round(latLng.longitude * 1e6));
    }
}
