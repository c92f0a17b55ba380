package mission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.util.GeoMath;

@RunWith(RobolectricTestRunner.class)
public class MissionProcessorTest {
    private static final LatLng START = new LatLng(45.0, 9.0);

    // Three waypoints 100 m apart, flown at a fixed mission speed of 5 m/s without curves
    @Test
    public void preparedMissionAndSimulatedLegOfASmallMission() {
        LatLng b = GeoMath.destination(START, 100, 0);
        LatLng c = GeoMath.destination(b, 100, Math.PI / 2);
        List<TrackNode> waypoints = new ArrayList<>(Arrays.asList(waypoint(START, 30), waypoint(b, 30), waypoint(c, 30)));
        MissionSettings settings = new MissionSettings();
        settings.setSpeed(5f);
        MissionProcessor processor = new MissionProcessor(waypoints, new ArrayList<>(), settings);

        List<TrackNode> mission = processor.prepareMission(true, false);

        assertEquals(waypoints, mission);
        // Without curves every waypoint is a stop, so each leg runs from rest to rest at 5 m/s
        double leg = mission.get(0).distanceToTrack(mission.get(1));
        double legTime = mission.get(0).getZoomLevel();
        assertEquals(5.0, mission.get(0).getCumulative(), 1e-9);
        assertEquals(processor.computeFlyTime(leg, 0, 5, 0), legTime, 1e-9);
        assertTrue(legTime > leg / 5 && legTime < 2 * leg / 5);
        assertEquals(0.0, mission.get(2).getZoomLevel(), 0.0);

        // One sample a second, never at steady cruise here, the last one on the next waypoint
        List<TrackNode> samples = processor.simulateFlight(mission.get(0), mission.get(1), 0, new ArrayList<>(), 0, 1.0);
        double sampledTime = 0;
        for (TrackNode sample : samples) {
            assertTrue(sample.getZoomLevel() <= 1.2 + 1e-9);
            sampledTime += sample.getZoomLevel();
        }
        assertEquals(legTime, sampledTime, 0.02 * legTime);
        assertTrue(samples.size() >= sampledTime / 1.2 && samples.size() <= sampledTime + 1);
        assertEquals(0.0, GeoMath.haversineDistance(samples.get(samples.size() - 1).getPosition(), b), 0.1);
    }

    // First Waypoint 2 and Last Waypoint 3 of four keep only those two
    @Test
    public void firstAndLastWaypointLimitTheMission() {
        List<TrackNode> waypoints = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            waypoints.add(waypoint(GeoMath.destination(START, 50 * i, 0), 30));
        }
        MissionSettings settings = new MissionSettings();
        settings.setSpeed(5f);
        settings.setFirstWaypoint(2);
        settings.setLastWaypoint(3);

        List<TrackNode> mission = new MissionProcessor(waypoints, new ArrayList<>(), settings).prepareMission(true, false);

        assertEquals(waypoints.subList(1, 3), mission);
    }

    // 30 m legs at 10 m/s last 3 s: a 15 m climb needs 5 m/s up, a 15 m descent 5 m/s down
    @Test
    public void climbAndDescentLimitsLowerTheCruise() {
        LatLng b = GeoMath.destination(START, 30, 0);
        LatLng c = GeoMath.destination(b, 30, 0);
        List<TrackNode> waypoints = new ArrayList<>(Arrays.asList(waypoint(START, 30), waypoint(b, 45), waypoint(c, 30)));
        MissionSettings settings = new MissionSettings();
        settings.setSpeed(10f);

        List<TrackNode> mission = new MissionProcessor(waypoints, new ArrayList<>(), settings).prepareMission(true, false);

        // Climbing at 3 m/s takes 5 s, descending at 1.9 m/s 15/1.9 s; cruise keeps 90% of the rest
        double up = mission.get(0).distanceToTrack(mission.get(1));
        double down = mission.get(1).distanceToTrack(mission.get(2));
        assertEquals(3.0, mission.get(0).getDeltaValue(), 1e-9);
        assertEquals(up / 5.0 * 0.9, mission.get(0).getCumulative(), 1e-6);
        assertEquals(-1.9, mission.get(1).getDeltaValue(), 1e-9);
        assertEquals(down / (15 / 1.9) * 0.9, mission.get(1).getCumulative(), 1e-6);
    }

    // A curved corner sampled in five points is flown through points 0, 2 and 4 at their altitudes
    @Test
    public void curvedCornerIsFlownThroughEverySecondSample() {
        LatLng corner = GeoMath.destination(START, 200, 0);
        TrackNode middle = waypoint(corner, 30);
        List<LatLng> points = new ArrayList<>();
        List<Double> altitudes = new ArrayList<>();
        List<Double> lengths = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            points.add(GeoMath.destination(corner, 10, Math.PI / 4 * (i - 2)));
            altitudes.add(30.0 + i);
            lengths.add(5.0);
        }
        middle.setPoints(points);
        middle.setAltitudes(altitudes);
        middle.setSegmentLengths(lengths);
        TrackNode last = waypoint(GeoMath.destination(corner, 200, Math.PI / 2), 30);
        // Heading and gimbal held (mode 0), so the samples need no entry and exit points
        for (TrackNode node : Arrays.asList(middle, last)) {
            node.setHeadingMode(0);
            node.setGimbalMode(0);
        }
        List<TrackNode> waypoints = new ArrayList<>(Arrays.asList(waypoint(START, 30), middle, last));
        MissionSettings settings = new MissionSettings();
        settings.setSpeed(5f);
        settings.setCurvedPath(1);

        List<TrackNode> mission = new MissionProcessor(waypoints, new ArrayList<>(), settings).prepareMission(true, false);

        assertEquals(5, mission.size());
        assertSame(waypoints.get(0), mission.get(0));
        assertSame(waypoints.get(2), mission.get(4));
        for (int i = 0; i < 3; i++) {
            assertEquals(0.0, GeoMath.haversineDistance(points.get(2 * i), mission.get(i + 1).getPosition()), 1e-6);
            assertEquals(30.0 + 2 * i, mission.get(i + 1).getRawValue(), 1e-6);
        }
        // Only the centre point stands for the waypoint as a speed anchor
        assertTrue(mission.get(2).isEnabled() && !mission.get(1).isEnabled() && !mission.get(3).isEnabled());
    }

    private static TrackNode waypoint(LatLng position, float altitude) {
        return new TrackNode(String.format(Locale.US,
                "%.7f,%.7f,%.1f,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,",
                position.latitude, position.longitude, altitude));
    }
}
