// Stand-in for the vendor map SDK's TencentMap (the map renderer is not rebuilt): it keeps the camera,
// zoom limits, UI settings, markers and polylines, resolves camera updates by Web-Mercator maths
// (see Projection), animates camera moves (a bounds move given before the view has its size waits for
// it) and fires the camera-change / click / loaded listeners.
// Its MapView draws the overlays on a plain background.
package com.tencent.tencentmap.mapsdk.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;

import com.tencent.tencentmap.mapsdk.maps.internal.CamerParameter;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.MyLocationStyle;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class TencentMap implements Marker.Owner {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinished(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 3f, MAX_ZOOM = 19f;
    private static final long DEFAULT_ANIMATION_MS = 500;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.909, 116.397), 11f, 0f, 0f);
    private CameraUpdate pendingUpdate;
    private long pendingDurationMs = -1;
    private CancelableCallback pendingCallback;
    private ValueAnimator animator;
    private CancelableCallback animationCallback;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded, trafficEnabled, myLocationEnabled;
    private MyLocationStyle myLocationStyle;
    private String serverUrl;

    TencentMap(MapView view) {
        this.view = view;
    }

    public MapView getMapView() {
        return view;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** Base URL of the map data server (used by the engine layer; this stand-in draws no tiles). */
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) callback.onMapLoaded();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        polylines.add(line);
        view.invalidate();
        return line;
    }

    @Override
    public void onOverlayChanged(Object overlay, boolean removed) {
        if (removed) {
            markers.remove(overlay);
            polylines.remove(overlay);
        }
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        CameraPosition target = resolve(update);
        if (target == null) return;
        setCamera(target);
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinished(camera);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    public void animateCamera(CameraUpdate update, long durationMs, final CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition to = resolve(update);
        if (to == null) {
            if (update == pendingUpdate) {
                // a bounds move waits for the view's size, then animates (onViewSized)
                pendingDurationMs = durationMs;
                pendingCallback = callback;
            } else if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        final CameraPosition from = camera;
        final double x0 = Projection.mercatorX(from.target.longitude), y0 = Projection.mercatorY(from.target.latitude);
        final double x1 = Projection.mercatorX(to.target.longitude), y1 = Projection.mercatorY(to.target.latitude);
        animationCallback = callback;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMs));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                setCamera(new CameraPosition(Projection.fromMercator(x0 + (x1 - x0) * f, y0 + (y1 - y0) * f),
                        from.zoom + (to.zoom - from.zoom) * f, from.tilt + (to.tilt - from.tilt) * f,
                        from.bearing + (to.bearing - from.bearing) * f));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) return;
                animator = null;
                animationCallback = null;
                setCamera(to);
                if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinished(camera);
                if (callback != null) callback.onFinish();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            CancelableCallback callback = animationCallback;
            animator = null;
            animationCallback = null;
            running.cancel();
            if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinished(camera);
            if (callback != null) callback.onCancel();
        }
    }

    void stopAnimation() {
        cancelAnimation();
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        view.invalidate();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** The camera a CameraUpdate leads to, or null while a bounds update waits for the view's size. */
    CameraPosition resolve(CameraUpdate update) {
        CamerParameter p = update.params;
        switch (p.type) {
            case CamerParameter.NEW_CAMERA_POSITION:
                CameraPosition c = p.newCameraPosition_cameraPosition;
                return new CameraPosition(c.target, clampZoom(c.zoom), c.tilt, c.bearing);
            case CamerParameter.NEW_LATLNG_ZOOM:
                return new CameraPosition(p.newLatLngZoom_latLng, clampZoom(p.newLatLngZoom_zoom), camera.tilt, camera.bearing);
            case CamerParameter.ZOOM_BY:
                return new CameraPosition(camera.target, clampZoom(camera.zoom + p.zoomBy_amount), camera.tilt, camera.bearing);
            case CamerParameter.NEW_LATLNG_BOUNDS_RECT:
                return resolveBounds(update);
            default:
                return null;
        }
    }

    private CameraPosition resolveBounds(CameraUpdate update) {
        CamerParameter p = update.params;
        int width = view.getWidth(), height = view.getHeight();
        if (width == 0 || height == 0) {
            // a later move replaces the waiting one
            if (pendingCallback != null) pendingCallback.onCancel();
            pendingUpdate = update;
            pendingDurationMs = -1;
            pendingCallback = null;
            return null;
        }
        LatLngBounds b = p.newLatLngBounds_dimension_bounds;
        double west = Projection.mercatorX(b.southwest.longitude), east = Projection.mercatorX(b.northeast.longitude);
        double north = Projection.mercatorY(b.northeast.latitude), south = Projection.mercatorY(b.southwest.latitude);
        double availW = Math.max(1, width - p.newLatLngBoundsRects_padLeft - p.newLatLngBoundsRects_padRight);
        double availH = Math.max(1, height - p.newLatLngBoundsRects_padTop - p.newLatLngBoundsRects_padBom);
        double unit = 256.0 * density();
        double zx = east - west > 0 ? Math.log(availW / ((east - west) * unit)) / Math.log(2) : MAX_ZOOM;
        double zy = south - north > 0 ? Math.log(availH / ((south - north) * unit)) / Math.log(2) : MAX_ZOOM;
        float zoom = clampZoom((float) Math.min(zx, zy));
        // The bounds' centre (LatLngBounds.getCenter, the mean of its corners) goes to the centre of the
        // padded rectangle; the camera target is the view's centre.
        double size = Projection.worldSize(density(), zoom);
        double cx = (west + east) / 2 - (p.newLatLngBoundsRects_padLeft + availW / 2 - width / 2.0) / size;
        double cy = Projection.mercatorY(b.getCenter().latitude) - (p.newLatLngBoundsRects_padTop + availH / 2 - height / 2.0) / size;
        return new CameraPosition(Projection.fromMercator(cx, cy), zoom, camera.tilt, camera.bearing);
    }

    void onViewSized() {
        if (pendingUpdate != null) {
            CameraUpdate update = pendingUpdate;
            CancelableCallback callback = pendingCallback;
            pendingUpdate = null;
            pendingCallback = null;
            if (pendingDurationMs < 0) moveCamera(update);
            else animateCamera(update, pendingDurationMs, callback);
        }
        if (!loaded) {
            loaded = true;
            if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
        }
    }

    /** Pans by a screen distance (gesture support). */
    void scrollBy(float dx, float dy) {
        double size = Projection.worldSize(density(), camera.zoom);
        double x = Projection.mercatorX(camera.target.longitude) + dx / size;
        double y = Math.min(1, Math.max(0, Projection.mercatorY(camera.target.latitude) + dy / size));
        setCamera(new CameraPosition(Projection.fromMercator(x, y), camera.zoom, camera.tilt, camera.bearing));
    }

    void zoomTo(float zoom) {
        setCamera(new CameraPosition(camera.target, clampZoom(zoom), camera.tilt, camera.bearing));
    }

    void cameraSettled() {
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinished(camera);
    }

    /** A tap: a marker under it gets the marker listener first, else the map listener gets the place. */
    void onTap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            PointF p = Projection.toScreen(m.getPosition(), camera, density(), view.getWidth(), view.getHeight());
            if (view.markerHit(m, p, x, y)) {
                if (markerClickListener != null && markerClickListener.onMarkerClick(m)) return;
                break;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(Projection.fromScreen(x, y, camera, density(), view.getWidth(), view.getHeight()));
        }
    }
}
