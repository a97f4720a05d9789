// Stand-in for the vendor map SDK's Polyline: a line drawn by the stand-in MapView.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Polyline {
    private final Marker.Owner owner;
    private final PolylineOptions options;

    public Polyline(Marker.Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public void remove() {
        owner.onOverlayChanged(this, true);
    }
}
