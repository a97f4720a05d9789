package com.here.chat.view;

import android.content.Context;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/**
 * My own avatar marker on the home map: a child view of the map view, placed at the screen point
 * of its latLng.
 */
public class MainMarkerView extends SimpleDraweeView {
    private LatLng latLng;

    public MainMarkerView(Context context) {
        super(context);
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    /** A null listener also makes the marker let clicks through to the map. */
    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
        setClickable(listener != null);
    }
}
