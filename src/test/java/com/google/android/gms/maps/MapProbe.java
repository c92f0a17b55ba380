package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/** Test-side view of what the map stand-in holds. */
public final class MapProbe {
    private MapProbe() {
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.markers;
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return map.polylines;
    }

    public static int mapType(GoogleMap map) {
        return map.mapType;
    }

    /** The long click the map hands its listener, for a spot a finger cannot pick out. */
    public static void longClick(GoogleMap map, LatLng point) {
        map.mapLongClickListener.onMapLongClick(point);
    }
}
