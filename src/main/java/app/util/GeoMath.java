/*
 * Spherical geometry for the planner, the mission processor and the flight controller. Distances
 * are metres on a sphere of the mean Earth radius, bearings are radians clockwise from north as
 * atan2 gives them, in (-π, π]. normalizeRadians wraps angle differences into [-π, π) and
 * normalizeLongitude wraps degree differences into [-180, 180). validateInsertPoint checks a new
 * or moved waypoint against the others in the mission.
 */
package app.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import mission.TrackNode;

public final class GeoMath {
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * Two waypoints closer than this, in 3D, are one spot; the planner's hint for it reads "min 3D
     * distance 0.5 m".
     */
    private static final double MIN_DISTANCE = 0.5;

    /**
     * Marks an altitude that is not given, as the planner's callers pass it.
     */
    private static final float NO_ALTITUDE = -9999f;

    /**
     * Longest leg between two waypoints; the planner's hint for it reads "max 3D distance 2000 m".
     */
    private static final double MAX_LEG = 2000;

    /** validateInsertPoint's codes, as the planner's reportInvalidWaypoint reads them. */
    private static final int TOO_CLOSE = 5;
    private static final int LEG_TOO_LONG = 4;

    private GeoMath() {
    }

    // Haversine distance in metres
    public static double haversineDistance(LatLng a, LatLng b) {
        double phi1 = Math.toRadians(a.latitude);
        double phi2 = Math.toRadians(b.latitude);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /**
     * Initial great-circle bearing from one point to the other, in radians clockwise from north.
     * Due east gives π/2 and due west -π/2.
     */
    public static double bearing(LatLng from, LatLng to) {
        double phi1 = Math.toRadians(from.latitude);
        double phi2 = Math.toRadians(to.latitude);
        double dLambda = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        return Math.atan2(y, x);
    }

    public static double bearingBetweenLocations(Location from, Location to) {
        return bearing(new LatLng(from.getLatitude(), from.getLongitude()),
                new LatLng(to.getLatitude(), to.getLongitude()));
    }

    /**
     * The point reached from origin after distance metres along the great circle that starts with
     * the given bearing in radians.
     */
    public static LatLng destination(LatLng origin, double distance, double bearing) {
        double delta = distance / EARTH_RADIUS;
        double phi1 = Math.toRadians(origin.latitude);
        double lambda1 = Math.toRadians(origin.longitude);
        double phi2 = Math.asin(Math.sin(phi1) * Math.cos(delta)
                + Math.cos(phi1) * Math.sin(delta) * Math.cos(bearing));
        double lambda2 = lambda1 + Math.atan2(Math.sin(bearing) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * Math.sin(phi2));
        return new LatLng(Math.toDegrees(phi2), normalizeLongitude(Math.toDegrees(lambda2)));
    }

    // Great-circle midpoint of the two points
    public static LatLng midpoint(LatLng a, LatLng b) {
        double phi1 = Math.toRadians(a.latitude);
        double phi2 = Math.toRadians(b.latitude);
        double lambda1 = Math.toRadians(a.longitude);
        double dLambda = Math.toRadians(b.longitude - a.longitude);
        double bx = Math.cos(phi2) * Math.cos(dLambda);
        double by = Math.cos(phi2) * Math.sin(dLambda);
        double phi = Math.atan2(Math.sin(phi1) + Math.sin(phi2),
                Math.sqrt((Math.cos(phi1) + bx) * (Math.cos(phi1) + bx) + by * by));
        double lambda = lambda1 + Math.atan2(by, Math.cos(phi1) + bx);
        return new LatLng(Math.toDegrees(phi), normalizeLongitude(Math.toDegrees(lambda)));
    }

    // Wraps an angle in radians into [-π, π): 3π/2 becomes -π/2
    public static double normalizeRadians(double angle) {
        double wrapped = (angle + Math.PI) % (2 * Math.PI);
        if (wrapped < 0) wrapped += 2 * Math.PI;
        return wrapped - Math.PI;
    }

    // Wraps an angle in degrees into [-180, 180): 270 becomes -90
    public static double normalizeLongitude(double degrees) {
        double wrapped = (degrees + 180.0) % 360.0;
        if (wrapped < 0) wrapped += 360.0;
        return wrapped - 180.0;
    }

    /**
     * A coordinate is valid when both values are numbers in range and it is not (0, 0), the value
     * reported before a position fix.
     */
    public static boolean isValidCoordinate(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return false;
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) return false;
        return latitude != 0 || longitude != 0;
    }

    public static boolean isValidLatLng(LatLng position) {
        return position != null && isValidCoordinate(position.latitude, position.longitude);
    }

    /**
     * Checks a point for the waypoint at list position index: a new one about to be inserted
     * there when inserting is true, else the one already there, which is left out of the check.
     * The point's altitude is altGain, or, when altGain is -9999, the moved waypoint's own altitude;
     * a new point without altitude is compared on the ground only. Returns the code of the rule
     * broken, whose hint the planner shows: 5 when another waypoint is closer than maxDistance (at
     * least 0.5 m), 4 when the leg to a neighbour would be longer than 2000 m, or 0 when none is.
     */
    public static int validateInsertPoint(LatLng point, List<TrackNode> waypoints, int index, boolean inserting,
                                          double maxDistance, float altGain) {
        double limit = Math.max(maxDistance, MIN_DISTANCE);
        boolean hasAltitude = true;
        double altitude = altGain;
        if (altGain == NO_ALTITUDE) {
            if (!inserting && index >= 0 && index < waypoints.size()) {
                altitude = waypoints.get(index).getRawValue();
            } else {
                hasAltitude = false;
            }
        }
        for (int i = 0; i < waypoints.size(); i++) {
            if (!inserting && i == index) continue;
            TrackNode other = waypoints.get(i);
            double distance = haversineDistance(point, other.getPosition());
            if (hasAltitude) {
                double rise = altitude - other.getRawValue();
                distance = Math.sqrt(distance * distance + rise * rise);
            }
            if (distance < limit) {
                return TOO_CLOSE;
            }
            boolean neighbour = i == index - 1 || i == (inserting ? index : index + 1);
            if (neighbour && distance > MAX_LEG) {
                return LEG_TOO_LONG;
            }
        }
        return 0;
    }
}
