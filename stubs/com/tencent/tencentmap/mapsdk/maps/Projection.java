// Stand-in for the vendor map SDK's Projection: lat/lng <-> screen pixels by Web-Mercator maths.
// At zoom z the world is 256 * density * 2^z pixels wide; the camera target sits at the view's centre
// (bearing and tilt are not applied by this stand-in).
package com.tencent.tencentmap.mapsdk.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public final class Projection {
    private final TencentMap map;

    Projection(TencentMap map) {
        this.map = map;
    }

    /** World size in pixels at a zoom level. */
    static double worldSize(float density, double zoom) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Normalised Mercator x in [0,1] (west to east). */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Normalised Mercator y in [0,1] (north to south). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.min(Math.max(sin, -0.9999), 0.9999);
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double lng = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lng);
    }

    static PointF toScreen(LatLng latLng, CameraPosition camera, float density, int width, int height) {
        double size = worldSize(density, camera.zoom);
        double dx = (mercatorX(latLng.longitude) - mercatorX(camera.target.longitude)) * size;
        double dy = (mercatorY(latLng.latitude) - mercatorY(camera.target.latitude)) * size;
        return new PointF((float) (width / 2.0 + dx), (float) (height / 2.0 + dy));
    }

    static LatLng fromScreen(float x, float y, CameraPosition camera, float density, int width, int height) {
        double size = worldSize(density, camera.zoom);
        double mx = mercatorX(camera.target.longitude) + (x - width / 2.0) / size;
        double my = mercatorY(camera.target.latitude) + (y - height / 2.0) / size;
        return fromMercator(mx, my);
    }

    public Point toScreenLocation(LatLng latLng) {
        if (latLng == null) return null;
        PointF p = toScreen(latLng, map.getCameraPosition(), map.density(), map.getMapView().getWidth(), map.getMapView().getHeight());
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y, map.getCameraPosition(), map.density(), map.getMapView().getWidth(), map.getMapView().getHeight());
    }
}
