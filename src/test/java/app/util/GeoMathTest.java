package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mission.TrackNode;

@RunWith(RobolectricTestRunner.class)
public class GeoMathTest {

    // Big Ben to the Statue of Liberty; (0, 0) to (45, 90) is a quarter circle leaving at 45°; and
    // a point 124.8 km from a Peak District start
    @Test
    public void distanceBearingAndDestinationOnKnownPoints() {
        LatLng bigBen = new LatLng(51.5007, -0.1246);
        LatLng liberty = new LatLng(40.6892, -74.0445);
        assertEquals(5574.8, GeoMath.haversineDistance(bigBen, liberty) / 1000.0, 0.5);
        LatLng origin = new LatLng(0, 0);
        LatLng quarter = new LatLng(45, 90);
        assertEquals(6371008.8 * Math.PI / 2, GeoMath.haversineDistance(origin, quarter), 1.0);
        assertEquals(Math.PI / 4, GeoMath.bearing(origin, quarter), 1e-9);

        LatLng end = GeoMath.destination(new LatLng(53.3206, -1.7297), 124800, Math.toRadians(96.0217));
        assertEquals(53.1883, end.latitude, 0.0005);
        assertEquals(0.1333, end.longitude, 0.0005);
    }

    @Test
    public void bearingsAreRadiansClockwiseFromNorth() {
        LatLng origin = new LatLng(0, 0);
        assertEquals(0.0, GeoMath.bearing(origin, new LatLng(1, 0)), 1e-9);
        assertEquals(Math.PI / 2, GeoMath.bearing(origin, new LatLng(0, 1)), 1e-9);
        assertEquals(-Math.PI / 2, GeoMath.bearing(origin, new LatLng(0, -1)), 1e-9);
        assertEquals(-Math.PI / 2, GeoMath.normalizeRadians(3 * Math.PI / 2), 1e-9);
        assertEquals(-90.0, GeoMath.normalizeLongitude(270.0), 1e-9);
    }

    @Test
    public void coordinatesOutOfRangeUnsetOrMissingAreInvalid() {
        assertTrue(GeoMath.isValidCoordinate(45.1, 9.2));
        assertFalse(GeoMath.isValidCoordinate(Double.NaN, 9.2));
        assertFalse(GeoMath.isValidCoordinate(91, 9.2));
        assertFalse(GeoMath.isValidCoordinate(45.1, -181));
        assertFalse(GeoMath.isValidCoordinate(0, 0));
        assertFalse(GeoMath.isValidLatLng(null));
    }

    // Waypoints 1 and 2 stand 10 m apart at 30 m; the third is 30 m above waypoint 2
    @Test
    public void insertPointReportsTheDistanceRuleItBreaks() {
        LatLng a = new LatLng(45.0, 9.0);
        LatLng b = GeoMath.destination(a, 10, 0);
        List<TrackNode> waypoints = new ArrayList<>();
        waypoints.add(node(a, 30));
        waypoints.add(node(b, 30));
        waypoints.add(node(b, 60));

        // A point within 2 m of waypoint 2 is too close (5); one 5 m away from both is free
        assertEquals(5, GeoMath.validateInsertPoint(GeoMath.destination(b, 1, 1), waypoints, 3, true, 2.0, -9999f));
        assertEquals(0, GeoMath.validateInsertPoint(GeoMath.destination(a, 5, 0), waypoints, 3, true, 2.0, -9999f));
        // Moving waypoint 3 leaves it out; lowering it onto waypoint 2 is refused
        assertEquals(0, GeoMath.validateInsertPoint(b, waypoints, 2, false, 1.0, -9999f));
        waypoints.get(2).setRawValue(30.2f);
        assertEquals(5, GeoMath.validateInsertPoint(b, waypoints, 2, false, 1.0, -9999f));
        // A leg over 2000 m to the waypoint before is too long (4), to one further off it is not
        assertEquals(4, GeoMath.validateInsertPoint(GeoMath.destination(b, 2100, 0), waypoints, 3, true, 2.0, -9999f));
        assertEquals(0, GeoMath.validateInsertPoint(GeoMath.destination(a, 1995, Math.PI), waypoints, 0, true, 2.0, -9999f));
    }

    private static TrackNode node(LatLng position, float altitude) {
        TrackNode node = new TrackNode(position);
        node.setRawValue(altitude);
        return node;
    }
}
