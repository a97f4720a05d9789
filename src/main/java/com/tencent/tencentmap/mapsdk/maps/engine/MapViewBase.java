package com.tencent.tencentmap.mapsdk.maps.engine;

import android.content.Context;

import com.tencent.map.lib.MapProviders;
import com.tencent.tencentmap.mapsdk.maps.MapView;

/** A map view that hands its engine the providers (paths, fetcher, images) and the device parameters. */
public class MapViewBase extends MapView {
    private MapProviders providers;
    private String engineParams;

    public MapViewBase(Context context) {
        super(context);
    }

    public void initEngine(MapProviders providers, String params) {
        this.providers = providers;
        this.engineParams = params;
    }

    public MapProviders getProviders() {
        return providers;
    }

    public String getEngineParams() {
        return engineParams;
    }
}
