/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of play-services-maps 19.0.0, which
 * needs the Google Play services app. Each update computes the new camera from the current one;
 * newLatLngBounds fits the bounds into the map view less the padding, north up, like the real one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate((from, width, height, tileSize) -> camera);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((from, width, height, tileSize) ->
                new CameraPosition(latLng, from.zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((from, width, height, tileSize) ->
                new CameraPosition(latLng, zoom, from.tilt, from.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((from, width, height, tileSize) -> {
            double[] sw = Projection.toWorld(bounds.southwest, tileSize);
            double[] ne = Projection.toWorld(bounds.northeast, tileSize);
            // bounds that cross the antimeridian run east past the world's edge
            double east = ne[0] < sw[0] ? ne[0] + tileSize : ne[0];
            double spanX = Math.max(east - sw[0], 1e-9);
            double spanY = Math.max(sw[1] - ne[1], 1e-9);
            double zoomX = Math.log(Math.max(1, width - 2 * padding) / spanX) / Math.log(2);
            double zoomY = Math.log(Math.max(1, height - 2 * padding) / spanY) / Math.log(2);
            float zoom = (float) Math.min(GoogleMap.MAX_ZOOM, Math.min(zoomX, zoomY));
            LatLng center = Projection.fromWorld((sw[0] + east) / 2, (sw[1] + ne[1]) / 2, tileSize);
            return new CameraPosition(center, zoom, 0, 0);
        });
    }
}
