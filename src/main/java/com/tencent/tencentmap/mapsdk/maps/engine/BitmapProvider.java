package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.map.lib.MapResourceCallback;

/**
 * Image source for the engine. An image name that is a plain number is a resource id; any other name
 * is a file name (a leading "file://" is dropped).
 */
public abstract class BitmapProvider implements MapResourceCallback {
    public int resolveResourceId(String name) {
        if (name == null || name.isEmpty()) return -1;
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String resolveFileName(String name) {
        return name != null && name.startsWith("file://") ? name.substring("file://".length()) : name;
    }
}
