/*
 * Stand-in for com.google.android.libraries.places.api.model.Place as the app calls it
 * (Place.Field.LAT_LNG, getLatLng()): the served places 6.1.0 has renamed both (LOCATION,
 * getLocation()). The stand-in PlacesClient fills it from its place list.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    public enum Field {
        LAT_LNG
    }

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
