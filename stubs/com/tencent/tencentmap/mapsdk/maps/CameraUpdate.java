// Stand-in for the vendor map SDK's CameraUpdate: a camera move described by its parameters.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.internal.CamerParameter;

public final class CameraUpdate {
    public final CamerParameter params;

    CameraUpdate(CamerParameter params) {
        this.params = params;
    }
}
