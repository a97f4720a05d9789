// Stand-in for the vendor map library's AnnotationProvider (text annotations for the engine).
package com.tencent.map.lib;

import com.tencent.map.lib.basemap.data.GeoPoint;

public interface AnnotationProvider {
    String getAnnotation(GeoPoint point);
}
