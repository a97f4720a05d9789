// Stand-in for the vendor map SDK's CameraUpdateFactory.
package com.tencent.tencentmap.mapsdk.maps;

import com.tencent.tencentmap.mapsdk.maps.internal.CamerParameter;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        CamerParameter p = new CamerParameter();
        p.type = CamerParameter.NEW_CAMERA_POSITION;
        p.newCameraPosition_cameraPosition = position;
        return new CameraUpdate(p);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        CamerParameter p = new CamerParameter();
        p.type = CamerParameter.NEW_LATLNG_ZOOM;
        p.newLatLngZoom_latLng = latLng;
        p.newLatLngZoom_zoom = zoom;
        return new CameraUpdate(p);
    }

    /** Fits the bounds into the map view less the given paddings (pixels). */
    public static CameraUpdate newLatLngBoundsRect(LatLngBounds bounds, int left, int right, int top, int bottom) {
        CamerParameter p = new CamerParameter();
        p.type = CamerParameter.NEW_LATLNG_BOUNDS_RECT;
        p.newLatLngBounds_dimension_bounds = bounds;
        p.newLatLngBoundsRects_padLeft = left;
        p.newLatLngBoundsRects_padRight = right;
        p.newLatLngBoundsRects_padTop = top;
        p.newLatLngBoundsRects_padBom = bottom;
        return new CameraUpdate(p);
    }

    public static CameraUpdate zoomBy(float amount) {
        CamerParameter p = new CamerParameter();
        p.type = CamerParameter.ZOOM_BY;
        p.zoomBy_amount = amount;
        return new CameraUpdate(p);
    }
}
