// Stand-in for the vendor map library's MapProviders: what a map view hands its engine.
package com.tencent.map.lib;

import com.tencent.tencentmap.mapsdk.maps.engine.DataFetcher;
import com.tencent.tencentmap.mapsdk.maps.engine.PathProvider;

public interface MapProviders {
    PathProvider getPathProvider();

    DataFetcher getFetcher();

    MapResourceCallback getListener();

    AnnotationProvider getAnnotationProvider();
}
