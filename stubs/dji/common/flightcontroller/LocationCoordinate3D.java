/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.LocationCoordinate3D (signatures of
 * dji-sdk-provided 4.16.4): the aircraft's position; altitude in metres above the take-off point.
 * Latitude and longitude are NaN while the aircraft has no GPS fix.
 */
package dji.common.flightcontroller;

public class LocationCoordinate3D {
    private double latitude;
    private double longitude;
    private float altitude;

    public LocationCoordinate3D(double latitude, double longitude, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + "," + altitude;
    }
}
