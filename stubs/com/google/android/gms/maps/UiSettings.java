/*
 * Stand-in for com.google.android.gms.maps.UiSettings of play-services-maps 19.0.0 (the real one
 * asks the Google Play services app). MapSurface reads whether gestures move the map; the stand-in
 * has no tilt gesture and draws no compass, toolbar or my-location button, so those switches
 * change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean scrollGestures = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
