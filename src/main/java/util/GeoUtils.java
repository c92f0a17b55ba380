/*
 * Coordinate check used by the flight controller for the home marker; the same rule as
 * GeoMath.isValidCoordinate.
 */
package util;

import app.util.GeoMath;

public final class GeoUtils {

    private GeoUtils() {
    }

    public static boolean isValidCoordinate(double latitude, double longitude) {
        return GeoMath.isValidCoordinate(latitude, longitude);
    }
}
