package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;

/** Last step of engine start: draws the first frame of the map. */
public final class MapSetup {
    private final TencentMap map;

    private MapSetup(TencentMap map) {
        this.map = map;
    }

    public static MapSetup create(Context context, TencentMap map) {
        return new MapSetup(map);
    }

    public void start() {
        map.getMapView().postInvalidate();
    }
}
