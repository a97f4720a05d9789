// Stand-in for the vendor map SDK's UiSettings: which controls show and which gestures the map takes.
package com.tencent.tencentmap.mapsdk.maps;

public final class UiSettings {
    private boolean zoomControls = true, scaleView = true;
    private boolean scroll = true, zoom = true, rotate = true, tilt = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setScaleViewEnabled(boolean enabled) { scaleView = enabled; }
    public boolean isScaleViewEnabled() { return scaleView; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public boolean isTiltGesturesEnabled() { return tilt; }

    public void setAllGesturesEnabled(boolean enabled) {
        scroll = zoom = rotate = tilt = enabled;
    }
}
