package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;

import com.tencent.tencentmap.io.QStorageManager;

/** Prepares the map's storage before the engine starts. */
public final class MapInitializer {
    private MapInitializer() {}

    public static void init(Context context) {
        QStorageManager.getInstance(context.getApplicationContext()).init();
    }
}
