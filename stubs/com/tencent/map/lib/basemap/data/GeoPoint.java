// Stand-in for the vendor map library's GeoPoint: a point in micro-degrees (degrees * 1e6).
package com.tencent.map.lib.basemap.data;

public class GeoPoint {
    public int latitudeE6;
    public int longitudeE6;

    public GeoPoint() {
    }

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    @Override
    public String toString() {
        return latitudeE6 + "," + longitudeE6;
    }
}
