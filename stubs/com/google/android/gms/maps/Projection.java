/*
 * Stand-in for com.google.android.gms.maps.Projection of play-services-maps 19.0.0 (the real one
 * asks the Google Play services app). Web Mercator: at zoom z the world is tile * 2^z pixels wide,
 * tile being 256 dp; the camera target sits in the middle of the map view and the camera bearing
 * turns the map about it (tilt is not drawn). Like the real one it is a snapshot of the camera at
 * the time getProjection was called.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private static final double MAX_SIN_LATITUDE = Math.sin(Math.toRadians(85.05112878));

    private final int width;
    private final int height;
    private final double worldSize;
    private final double[] center;
    private final double cos;
    private final double sin;

    Projection(CameraPosition camera, int width, int height, float tileSize) {
        this.width = width;
        this.height = height;
        worldSize = worldSize(tileSize, camera.zoom);
        center = toWorld(camera.target, worldSize);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng nearRight = fromScreen(width, height);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(width, 0);
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight)
                .include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    /** Screen position with sub-pixel precision, for drawing. */
    PointF toScreen(LatLng location) {
        double[] w = toWorld(location, worldSize);
        double dx = w[0] - center[0];
        // the world repeats east and west: take the copy nearest the camera
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        double dy = w[1] - center[1];
        return new PointF((float) (width / 2.0 + dx * cos + dy * sin),
                (float) (height / 2.0 - dx * sin + dy * cos));
    }

    LatLng fromScreen(double x, double y) {
        double sx = x - width / 2.0;
        double sy = y - height / 2.0;
        return fromWorld(center[0] + sx * cos - sy * sin, center[1] + sx * sin + sy * cos, worldSize);
    }

    static double worldSize(float tileSize, float zoom) {
        return tileSize * Math.pow(2, zoom);
    }

    /** Web Mercator pixel {x east, y south} of a position in a world of the given size. */
    static double[] toWorld(LatLng location, double size) {
        double s = Math.sin(Math.toRadians(location.latitude));
        s = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, s));
        double x = (location.longitude + 180) / 360;
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        return new double[]{x * size, y * size};
    }

    static LatLng fromWorld(double worldX, double worldY, double size) {
        double x = worldX / size;
        double y = Math.max(0, Math.min(1, worldY / size));
        double longitude = (x - Math.floor(x)) * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
