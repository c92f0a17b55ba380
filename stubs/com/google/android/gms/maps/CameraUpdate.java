/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of play-services-maps 19.0.0: the real one
 * wraps an object of the Google Play services app. This one holds the move itself, which GoogleMap
 * applies to its camera and map size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition from, int width, int height, float tileSize);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition from, int width, int height, float tileSize) {
        return move.apply(from, width, height, tileSize);
    }
}
