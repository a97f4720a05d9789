// Stand-in for the vendor map SDK's TencentMapOptions (where the map engine looks for custom assets).
package com.tencent.tencentmap.mapsdk.maps;

public final class TencentMapOptions {
    private String customAssetsPath;
    private String customLocalPath;

    public TencentMapOptions setCustomAssetsPath(String path) {
        customAssetsPath = path;
        return this;
    }

    public String getCustomAssetsPath() {
        return customAssetsPath;
    }

    public TencentMapOptions setCustomLocalPath(String path) {
        customLocalPath = path;
        return this;
    }

    public String getCustomLocalPath() {
        return customLocalPath;
    }
}
