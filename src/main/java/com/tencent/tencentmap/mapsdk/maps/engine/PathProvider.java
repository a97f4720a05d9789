package com.tencent.tencentmap.mapsdk.maps.engine;

/** Storage folders the map engine reads and writes. */
public interface PathProvider {
    String getMapPath();

    String getSatPath();

    String getConfigPath2();

    String getAssetsPath();
}
