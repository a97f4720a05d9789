// Stand-in for the vendor map library's MapResourceCallback: where the map engine gets images and labels.
package com.tencent.map.lib;

import android.graphics.Bitmap;

import com.tencent.map.lib.basemap.data.GeoPoint;

public interface MapResourceCallback {
    Bitmap getBitmap(String name);

    String getLabel(GeoPoint point);
}
