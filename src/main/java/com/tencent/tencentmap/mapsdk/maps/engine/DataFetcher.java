package com.tencent.tencentmap.mapsdk.maps.engine;

/** Fetches map data for the engine; null means no data. */
public interface DataFetcher {
    byte[] fetchData(String path);
}
