// Stand-in for the vendor map SDK's Marker: an icon drawn by the stand-in MapView at a position.
package com.tencent.tencentmap.mapsdk.maps.model;

public final class Marker {
    /** Told when the marker changes or is removed (the owning map). */
    public interface Owner {
        void onOverlayChanged(Object overlay, boolean removed);
    }

    private final Owner owner;
    private LatLng position;
    private BitmapDescriptor icon;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.onOverlayChanged(this, false);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.onOverlayChanged(this, false);
    }

    public void remove() {
        owner.onOverlayChanged(this, true);
    }
}
