package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

/** Test-side view of the markers the map stand-in holds. */
public final class FlightMapProbe {
    private FlightMapProbe() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.markers;
    }
}
