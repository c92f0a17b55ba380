/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps 19.0.0, whose real body
 * talks to the map renderer of the Google Play services app. This one keeps the markers,
 * polylines, camera, map type, UI settings and listeners in memory, has MapSurface draw them, and
 * turns the surface's taps, long presses and drags into the listener calls. Only the members the
 * app calls are here, with the library's signatures.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Length of animateCamera(CameraUpdate) when no duration is given. */
    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    final MapSurface surface;
    final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    /** MAP_TYPE_NORMAL until set. */
    int mapType = 1;
    boolean myLocationEnabled;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = this::dispatchIdle;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnMarkerClickListener markerClickListener;
    OnMarkerDragListener markerDragListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private ValueAnimator animation;
    private CancelableCallback animationCallback;

    GoogleMap(MapSurface surface) {
        this.surface = surface;
        surface.map = this;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, surface::postInvalidate, removed -> {
            markers.remove(removed);
            surface.postInvalidate();
        });
        markers.add(marker);
        surface.postInvalidate();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, surface::postInvalidate, removed -> {
            polylines.remove(removed);
            surface.postInvalidate();
        });
        polylines.add(polyline);
        surface.postInvalidate();
        return polyline;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        surface.postInvalidate();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMaxZoomLevel() {
        // Fixed at 21 here, whereas the real map's maximum depends on the map type and the place
        // shown.
        return MAX_ZOOM;
    }

    public final Projection getProjection() {
        return new Projection(camera, surface.mapWidth(), surface.mapHeight(), surface.tileSize());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        setCamera(update.apply(camera, surface.mapWidth(), surface.mapHeight(), surface.tileSize()));
        postIdle();
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        final CameraPosition from = camera;
        final CameraPosition to = update.apply(from, surface.mapWidth(), surface.mapHeight(), surface.tileSize());
        final double[] start = Projection.toWorld(from.target, 1);
        final double[] end = Projection.toWorld(to.target, 1);
        // the shorter way round the antimeridian
        if (end[0] - start[0] > 0.5) end[0] -= 1;
        if (start[0] - end[0] > 0.5) end[0] += 1;
        final float turn = ((to.bearing - from.bearing) % 360 + 540) % 360 - 180;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        // A zero or negative duration is taken here as an instant move, whereas the real
        // animateCamera throws IllegalArgumentException unless the duration is strictly positive.
        animator.setDuration(Math.max(0, durationMs));
        animator.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            setCamera(new CameraPosition(
                    Projection.fromWorld(start[0] + (end[0] - start[0]) * f, start[1] + (end[1] - start[1]) * f, 1),
                    from.zoom + (to.zoom - from.zoom) * f,
                    from.tilt + (to.tilt - from.tilt) * f,
                    from.bearing + turn * f));
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // a cancelled animation has already been let go by cancelAnimation
                if (animation != animator) return;
                animation = null;
                animationCallback = null;
                setCamera(to);
                if (callback != null) callback.onFinish();
                postIdle();
            }
        });
        animation = animator;
        animationCallback = callback;
        animator.start();
    }

    public final void setMapType(int type) {
        mapType = type;
        surface.postInvalidate();
    }

    public final void setBuildingsEnabled(boolean enabled) {
        // the stand-in draws no buildings at all
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // the real layer needs a location permission, and says so the same way
        if (enabled && surface.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && surface.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        surface.postInvalidate();
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    /** Like the real map: called once the map has been laid out, at once if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) handler.post(this::dispatchLoaded);
    }

    public final void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(surface.mapWidth(), surface.mapHeight(), Bitmap.Config.ARGB_8888);
        surface.drawMap(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // ---- called by MapSurface ----

    void onLaidOut() {
        if (loaded) return;
        loaded = true;
        handler.post(this::dispatchLoaded);
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        float bearing = (position.bearing % 360 + 360) % 360;
        camera = new CameraPosition(position.target, zoom, position.tilt, bearing);
        surface.postInvalidate();
    }

    void moveStarted(int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    void postIdle() {
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    void cancelAnimation() {
        ValueAnimator running = animation;
        CancelableCallback callback = animationCallback;
        animation = null;
        animationCallback = null;
        if (running != null) {
            running.cancel();
            if (callback != null) callback.onCancel();
        }
    }

    private void dispatchIdle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    private void dispatchLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) callback.onMapLoaded();
    }
}
