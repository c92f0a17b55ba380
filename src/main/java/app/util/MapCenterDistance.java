/*
 * Measures the visible map: getCenterToTopDistance is the distance in metres from the camera
 * target to the middle of the top edge of the visible region. The planner divides it by the map
 * height to get how close, on the ground, two taps count as one spot.
 */
package app.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public class MapCenterDistance {
    private GoogleMap map;

    public MapCenterDistance(GoogleMap map) {
        this.map = map;
    }

    public double getCenterToTopDistance() {
        LatLng center = map.getCameraPosition().target;
        VisibleRegion region = map.getProjection().getVisibleRegion();
        LatLng top = GeoMath.midpoint(region.farLeft, region.farRight);
        return GeoMath.haversineDistance(center, top);
    }

    // Drops the map so it can be collected with its fragment
    public void release() {
        map = null;
    }
}
