/*
 * Part of the stand-in for the Google Play services map (see GoogleMap): the view that
 * SupportMapFragment shows in place of the real map renderer. It draws plainly, with no tiles: a
 * ground colour for the map type, the polylines, the phone's position when the my-location layer is
 * on, and the markers with their icons. Touches become the map's events: a tap is a marker click or
 * a map click, a long press is a map long click or starts dragging a draggable marker, and a drag
 * moves the marker or pans the camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class MapSurface extends View {

    private static final int PLAIN_GROUND = Color.rgb(239, 235, 225);
    private static final int SATELLITE_GROUND = Color.rgb(74, 90, 58);
    private static final int DEFAULT_PIN = Color.rgb(219, 68, 55);
    private static final int MY_LOCATION = Color.rgb(66, 133, 244);

    GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap defaultPin;

    // the touch under way
    private float downX, downY, lastX, lastY;
    private boolean moved, longPressed, panning;
    private Marker dragged;
    private float dragOffsetX, dragOffsetY;
    private final Runnable longPress = this::onLongPress;

    MapSurface(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    float tileSize() {
        return 256 * density;
    }

    /** The view's size, or the screen's while the view is not laid out yet. */
    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (right > left && bottom > top) map.onLaidOut();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int width, int height) {
        canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_SATELLITE ? SATELLITE_GROUND : PLAIN_GROUND);
        Projection projection = new Projection(map.camera, width, height, tileSize());

        List<Polyline> lines = new ArrayList<>(map.polylines);
        Collections.sort(lines, Comparator.comparingDouble(Polyline::getZIndex));
        for (Polyline line : lines) {
            if (line.isVisible() && line.getPoints().size() > 1) drawPolyline(canvas, projection, line);
        }

        if (map.myLocationEnabled) drawMyLocation(canvas, projection);

        List<Marker> markers = new ArrayList<>(map.markers);
        Collections.sort(markers, Comparator.comparingDouble(m -> m.getOptions().getZIndex()));
        for (Marker marker : markers) {
            if (marker.getOptions().isVisible()) drawMarker(canvas, projection, marker);
        }
    }

    private void drawPolyline(Canvas canvas, Projection projection, Polyline line) {
        Path path = new Path();
        boolean first = true;
        for (LatLng point : line.getPoints()) {
            PointF p = projection.toScreen(point);
            if (first) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
            first = false;
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(line.getColor());
        paint.setStrokeWidth(line.getWidth());
        paint.setPathEffect(dashes(line.getPattern()));
        canvas.drawPath(path, paint);
    }

    private static DashPathEffect dashes(List<PatternItem> pattern) {
        if (pattern == null) return null;
        List<Float> lengths = new ArrayList<>();
        // Only Dash and Gap lengths are used, so a Dot in the pattern draws nothing of its own
        // here, while the real map draws it as a dot.
        for (PatternItem item : pattern) {
            if (item instanceof Dash) lengths.add(((Dash) item).length);
            else if (item instanceof Gap) lengths.add(((Gap) item).length);
        }
        if (lengths.size() < 2) return null;
        if (lengths.size() % 2 == 1) lengths.add(0f);
        float[] intervals = new float[lengths.size()];
        for (int i = 0; i < intervals.length; i++) intervals[i] = lengths.get(i);
        return new DashPathEffect(intervals, 0);
    }

    /**
     * The dot comes from the newest last-known fix among the enabled providers, read again on each
     * redraw; no location updates are requested and no accuracy circle or heading is drawn, unlike
     * the real my-location layer.
     */
    private void drawMyLocation(Canvas canvas, Projection projection) {
        LocationManager manager = getContext().getSystemService(LocationManager.class);
        if (manager == null) return;
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        if (newest == null) return;
        PointF p = projection.toScreen(new LatLng(newest.getLatitude(), newest.getLongitude()));
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, 9 * density, paint);
        paint.setColor(MY_LOCATION);
        canvas.drawCircle(p.x, p.y, 7 * density, paint);
    }

    private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
        MarkerOptions state = marker.getOptions();
        Bitmap icon = icon(state);
        PointF p = projection.toScreen(state.getPosition());
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(Math.round(255 * state.getAlpha()));
        canvas.save();
        canvas.translate(p.x, p.y);
        canvas.rotate(screenRotation(state));
        canvas.drawBitmap(icon, -state.getAnchorU() * icon.getWidth(), -state.getAnchorV() * icon.getHeight(), paint);
        canvas.restore();

        String title = state.getTitle();
        if (marker.isInfoWindowShown() && title != null) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setTextSize(14 * density);
            float pad = 6 * density;
            float textWidth = paint.measureText(title);
            float bottom = p.y - state.getAnchorV() * icon.getHeight() - pad;
            float top = bottom - paint.getTextSize() - 2 * pad;
            paint.setColor(Color.WHITE);
            canvas.drawRect(p.x - textWidth / 2 - pad, top, p.x + textWidth / 2 + pad, bottom, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, p.x - textWidth / 2, bottom - pad - paint.descent(), paint);
        }
    }

    /** A flat marker turns with the map; any other marker's rotation is on the screen. */
    private float screenRotation(MarkerOptions state) {
        return state.isFlat() ? state.getRotation() - map.camera.bearing : state.getRotation();
    }

    private Bitmap icon(MarkerOptions state) {
        if (state.getIcon() != null) return state.getIcon().getBitmap(getContext());
        // The default icon is a filled red circle, not the real map's pin shape.
        if (defaultPin == null) {
            int size = Math.round(20 * density);
            defaultPin = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
            pin.setColor(DEFAULT_PIN);
            new Canvas(defaultPin).drawCircle(size / 2f, size / 2f, size / 2f, pin);
        }
        return defaultPin;
    }

    /** The topmost visible marker whose icon covers the point, or null. */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> markers = new ArrayList<>(map.markers);
        Collections.sort(markers, Comparator.comparingDouble(m -> m.getOptions().getZIndex()));
        for (int i = markers.size() - 1; i >= 0; i--) {
            MarkerOptions state = markers.get(i).getOptions();
            if (!state.isVisible()) continue;
            Bitmap icon = icon(state);
            PointF p = projection.toScreen(state.getPosition());
            // the touch in the icon's own, unrotated frame
            double angle = Math.toRadians(-screenRotation(state));
            double dx = x - p.x;
            double dy = y - p.y;
            double ix = dx * Math.cos(angle) - dy * Math.sin(angle) + state.getAnchorU() * icon.getWidth();
            double iy = dx * Math.sin(angle) + dy * Math.cos(angle) + state.getAnchorV() * icon.getHeight();
            if (ix >= 0 && ix <= icon.getWidth() && iy >= 0 && iy <= icon.getHeight()) return markers.get(i);
        }
        return null;
    }

    private LatLng pointAt(float x, float y) {
        return map.getProjection().fromScreen(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only single-finger taps, long presses and drags are handled; the real map's pinch and
        // double-tap zoom, rotation and tilt gestures are absent.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = longPressed = panning = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setPosition(pointAt(x + dragOffsetX, y + dragOffsetY));
                    if (map.markerDragListener != null) map.markerDragListener.onMarkerDrag(dragged);
                    return true;
                }
                if (!moved && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    moved = true;
                    removeCallbacks(longPress);
                }
                if (moved && !longPressed && map.uiSettings.scrollGestures) {
                    if (!panning) {
                        panning = true;
                        map.cancelAnimation();
                        map.moveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                    panBy(lastX - x, lastY - y);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragged != null) {
                    Marker marker = dragged;
                    dragged = null;
                    if (map.markerDragListener != null) map.markerDragListener.onMarkerDragEnd(marker);
                } else if (panning) {
                    panning = false;
                    map.postIdle();
                } else if (!moved && !longPressed && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(x, y);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void onTap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (map.markerClickListener != null && map.markerClickListener.onMarkerClick(marker)) return;
            // the real map's default: centre the marker and open its info window
            for (Marker other : map.markers) other.hideInfoWindow();
            marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return;
        }
        for (Marker other : map.markers) other.hideInfoWindow();
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(pointAt(x, y));
    }

    private void onLongPress() {
        longPressed = true;
        Marker marker = markerAt(downX, downY);
        if (marker != null && marker.getOptions().isDraggable()) {
            // the marker keeps its offset from the finger, so it does not jump
            PointF p = map.getProjection().toScreen(marker.getPosition());
            dragOffsetX = p.x - downX;
            dragOffsetY = p.y - downY;
            dragged = marker;
            if (map.markerDragListener != null) map.markerDragListener.onMarkerDragStart(marker);
        } else if (map.mapLongClickListener != null) {
            map.mapLongClickListener.onMapLongClick(pointAt(downX, downY));
        }
    }

    private void panBy(float dx, float dy) {
        CameraPosition camera = map.camera;
        double worldSize = Projection.worldSize(tileSize(), camera.zoom);
        double[] center = Projection.toWorld(camera.target, worldSize);
        double cos = Math.cos(Math.toRadians(camera.bearing));
        double sin = Math.sin(Math.toRadians(camera.bearing));
        LatLng target = Projection.fromWorld(center[0] + dx * cos - dy * sin, center[1] + dx * sin + dy * cos, worldSize);
        map.setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }
}
