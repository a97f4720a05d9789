// Stand-in for the vendor map SDK's MyLocationStyle (how the own-location dot follows the camera).
package com.tencent.tencentmap.mapsdk.maps.model;

public final class MyLocationStyle {
    private int myLocationType;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }
}
