/*
 * Loads a three-waypoint route into the planner and checks the leg lengths, slopes and curve radii
 * it works out. loadRoute writes the waypoints into a copy of PlannerJobsTest's template CSV in
 * the app's mission folder, starts the planner on that folder and keeps its three waypoints in
 * fields, which each test then reads. Expected lengths come from Location.distanceBetween, so they
 * are ground distances on the ellipsoid.
 */
package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import app.util.GeoMath;
import mission.TrackNode;

/**
 * The geometry the planner works out for a loaded route: a climb of 40 m over 60 m north from the
 * first waypoint, then 60 m east on the level, with curve radii of 100 m that cannot fit.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointGeometryTest {
    private static final LatLng A = new LatLng(43.985, 12.509);
    private static final LatLng B = GeoMath.destination(A, 60, 0);
    private static final LatLng C = GeoMath.destination(B, 60, Math.PI / 2);

    private final Application app = ApplicationProvider.getApplicationContext();
    private TrackNode first, corner, last;

    private static String row(LatLng position, double altitude, double curveRadius) {
        // Only latitude, longitude, altitude and curve radius vary, filling the first, second,
        // third and sixth columns; every other column keeps one fixed setting.
        return String.format(Locale.US, "%.7f,%.7f,%.1f,false,5.0,%.1f,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,%n",
                position.latitude, position.longitude, altitude, curveRadius);
    }

    @Before
    public void loadRoute() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        StringBuilder csv = new StringBuilder(PlannerJobsTest.TEMPLATE);
        // The rows go in just before the template's /Waypoints marker, at altitudes 30, 70 and 70
        // m with radii 0, 100 and 100 m; if the marker were absent, indexOf gives -1 and insert
        // throws.
        csv.insert(csv.indexOf("/Waypoints"), row(A, 30, 0) + row(B, 70, 100) + row(C, 70, 100));
        File dir = new File(app.getExternalFilesDir(null), "WPmissions/route");
        dir.mkdirs();
        Files.write(new File(dir, "WPmission.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, WaypointMissionPlannerActivity.class).putExtra("mission_folder", "route");
        WaypointMissionPlannerActivity activity = Robolectric.buildActivity(WaypointMissionPlannerActivity.class, intent).setup().get();
        PlannerJobsTest.settle();
        first = activity.waypoints.get(0);
        corner = activity.waypoints.get(1);
        last = activity.waypoints.get(2);
    }

    /** Ground distance on the ellipsoid, as Android's Location measures it. */
    private static double ground(LatLng from, LatLng to) {
        float[] result = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
        return result[0];
    }

    @Test
    public void legsHaveTheirGroundLengthsTheirLengthsInTheAirAndTheirSlopes() {
        double climb = ground(A, B);
        assertEquals(climb, corner.getSumDistance(), 0.01);
        // For a ground length near 60 m and a 40 m climb, the slant length is about 72.1 m and the
        // rise is atan2(40, 60) ≈ 0.588 rad.
        assertEquals(Math.hypot(climb, 40), corner.getSmoothing(), 0.01);
        assertEquals(Math.atan2(40, climb), corner.getRise(), 1e-4);
        assertEquals(ground(B, C), corner.getLastDistance(), 0.01);
        // The second leg has no height change, so getCoefficient equals its ground length and
        // getVariance is zero.
        assertEquals(ground(B, C), corner.getCoefficient(), 0.01);
        assertEquals(0, corner.getVariance(), 1e-9);
        // The first waypoint has no leg before it and the last has none after it, so these are
        // exactly 0.
        assertEquals(0, first.getSumDistance(), 0);
        assertEquals(0, last.getLastDistance(), 0);
    }

    @Test
    public void curveRadiiShrinkInHalfMetresTheLargerFirstUntilBothLegsHoldThem() {
        assertTrue(corner.getCurveRadius() < 100);
        // Each leg must hold the radii at both of its ends, plus 0.1 m, within 99.9% of its air
        // length, with a neighbour's radius counted as at least 0.2; the first waypoint's radius
        // is 0, so 0.2 applies on the climb.
        assertTrue(corner.getCurveRadius() + Math.max(first.getCurveRadius(), 0.2) + 0.1 <= corner.getSmoothing() * 0.999);
        assertTrue(corner.getCurveRadius() + Math.max(last.getCurveRadius(), 0.2) + 0.1 <= corner.getCoefficient() * 0.999);
        assertEquals(0, (100 - corner.getCurveRadius()) % 0.5, 1e-9);
        assertEquals(0, (100 - last.getCurveRadius()) % 0.5, 1e-9);
        // If the level leg measures 60 m, the two radii may share 59.94 − 0.1 = 59.84 m. Each is
        // 100 less whole half-metre steps and they differ by at most 0.5, so they settle on the
        // largest half-metre sum that fits, 59.5 m, as the next assertion confirms.
        assertTrue(Math.abs(corner.getCurveRadius() - last.getCurveRadius()) <= 0.5);
        // one step less would not fit
        assertTrue(corner.getCurveRadius() + last.getCurveRadius() + 0.5 + 0.1 > corner.getCoefficient() * 0.999);

        // the curve starts back along the climb at the radius laid flat, and ends along the next leg
        assertEquals(corner.getCurveRadius() * Math.cos(corner.getRise()), GeoMath.haversineDistance(corner.getPosition(), corner.getTarget()), 0.05);
        assertEquals(0, GeoMath.normalizeRadians(GeoMath.bearing(corner.getTarget(), corner.getPosition()) - GeoMath.bearing(A, B)), 1e-3);
        // The next leg is level, so the endpoint lies at the full radius with no cosine factor.
        assertEquals(corner.getCurveRadius(), GeoMath.haversineDistance(corner.getPosition(), corner.getEndpoint()), 0.05);
        assertEquals(0, GeoMath.normalizeRadians(GeoMath.bearing(corner.getPosition(), corner.getEndpoint()) - GeoMath.bearing(B, C)), 1e-3);
    }
}
