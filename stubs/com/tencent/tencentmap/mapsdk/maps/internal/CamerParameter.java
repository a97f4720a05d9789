// Stand-in for the vendor map SDK's internal camera-update parameters (what a CameraUpdate asks for).
package com.tencent.tencentmap.mapsdk.maps.internal;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

public final class CamerParameter {
    public static final int NEW_CAMERA_POSITION = 1, NEW_LATLNG_ZOOM = 2, NEW_LATLNG_BOUNDS_RECT = 3, ZOOM_BY = 4;

    public int type;
    public CameraPosition newCameraPosition_cameraPosition;
    public LatLng newLatLngZoom_latLng;
    public float newLatLngZoom_zoom;
    public float zoomBy_amount;
    public LatLngBounds newLatLngBounds_dimension_bounds;
    public int newLatLngBoundsRects_padLeft;
    public int newLatLngBoundsRects_padRight;
    public int newLatLngBoundsRects_padTop;
    public int newLatLngBoundsRects_padBom;
}
