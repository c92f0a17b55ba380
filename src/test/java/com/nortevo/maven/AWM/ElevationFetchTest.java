/*
 * Checks how the planner fetches the ground elevation of a loaded mission's waypoints from two
 * services, both answered by a local ElevationServer, with system properties choosing for each
 * service either that server or an address left dead. Each test writes a mission through open(),
 * which also asserts that every waypoint starts with its elevation missing. It then calls
 * restartScan on the activity's altitudeCalculator and either waits for countMissing to reach zero
 * or idles to show that it stays put. startServer starts a fresh server per test, and stopServer
 * stops it and clears both URL properties. assertGroundOfEach compares every looked-up elevation
 * with the server's own terrain function.
 */
package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mission.TrackNode;
import standin.ElevationServer;

/** The ground elevation fetch of a loaded mission: one by one, in a batch, and when the services fail. */
@RunWith(RobolectricTestRunner.class)
public class ElevationFetchTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private ElevationServer server;
    private String down;

    @Before
    public void startServer() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = ElevationServer.start(0);
        server.pointAppHere();
        ElevationServer gone = ElevationServer.start(0);
        down = gone.baseUrl();
        gone.stop();
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        // System properties are shared by the whole JVM, so a URL left set here would steer the
        // fetches of the next test.
        System.clearProperty(ElevationServer.GOOGLE_URL_KEY);
        System.clearProperty(ElevationServer.NASADEM_URL_KEY);
    }

    /** A mission of count waypoints 30 m apart northwards, none above ground, nothing cached. */
    private WaypointMissionPlannerActivity open(int count) throws IOException {
        // The rows go in just before the "/Waypoints" marker of the template. For count 3 the
        // latitudes are 43.985, 43.98527 and 43.98554; 0.00027° of latitude is about 30 m.
        StringBuilder csv = new StringBuilder(PlannerJobsTest.TEMPLATE);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Locale.US keeps the decimal separator a dot so the CSV columns stay intact; %n ends
            // each row.
            rows.append(String.format(Locale.US, "%.7f,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,%n", 43.985 + i * 0.00027));
        }
        csv.insert(csv.indexOf("/Waypoints"), rows);
        File dir = new File(app.getExternalFilesDir(null), "WPmissions/fetch");
        dir.mkdirs();
        Files.write(new File(dir, "WPmission.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, WaypointMissionPlannerActivity.class).putExtra("mission_folder", "fetch");
        WaypointMissionPlannerActivity activity = Robolectric.buildActivity(WaypointMissionPlannerActivity.class, intent).setup().get();
        PlannerJobsTest.settle();
        // If any elevation were already filled in, the later countMissing checks would prove
        // nothing about the fetch.
        assertEquals(count, activity.altitudeCalculator.countMissing());
        return activity;
    }

    private static void assertGroundOfEach(WaypointMissionPlannerActivity activity) {
        for (TrackNode waypoint : activity.waypoints) {
            double expected = ElevationServer.terrain(waypoint.getPosition().latitude, waypoint.getPosition().longitude);
            // The 1e-9 tolerance only absorbs floating-point noise, so the stored ground must be
            // exactly the server's terrain value for that point.
            assertEquals(expected, activity.altitudeCalculator.lookupElevation(waypoint), 1e-9);
        }
    }

    /** Waits a while for fetches that ought not to bring anything. */
    private static void idleFor(long millis) {
        // Loops on real time, settling the app over and over, because the tests that use it must
        // show that nothing arrives and so have no condition to wait for.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) PlannerJobsTest.settle();
    }

    @Test
    public void fewPointsAreAskedOneByOneFromNasademThenFromGoogleWhenItFails() throws IOException {
        // First half: Google dead and NASADEM live; second half: the other way round. With three
        // points, both halves fill every waypoint.
        System.setProperty(ElevationServer.GOOGLE_URL_KEY, down);
        WaypointMissionPlannerActivity activity = open(3);
        activity.altitudeCalculator.restartScan();
        PlannerJobsTest.waitFor(() -> activity.altitudeCalculator.countMissing() == 0);
        assertGroundOfEach(activity);

        System.setProperty(ElevationServer.GOOGLE_URL_KEY, server.baseUrl());
        System.setProperty(ElevationServer.NASADEM_URL_KEY, down);
        WaypointMissionPlannerActivity other = open(3);
        other.altitudeCalculator.restartScan();
        PlannerJobsTest.waitFor(() -> other.altitudeCalculator.countMissing() == 0);
        assertGroundOfEach(other);
        // the first waypoint's ground is then known to the loader
        TrackNode first = other.waypoints.get(0);
        // Beyond the per-waypoint lookups, the calculator's elevation field holds the first
        // waypoint's ground.
        assertEquals(ElevationServer.terrain(first.getPosition().latitude, first.getPosition().longitude), other.altitudeCalculator.elevation, 1e-9);
    }

    @Test
    public void manyPointsGoToGoogleInOneBatchWhoseFailureStopsTheScan() throws IOException {
        // Twelve points with both services live; the ground of each still matches the terrain.
        WaypointMissionPlannerActivity activity = open(12);
        activity.altitudeCalculator.restartScan();
        PlannerJobsTest.waitFor(() -> activity.altitudeCalculator.countMissing() == 0);
        assertGroundOfEach(activity);

        // with Google down the batch brings nothing, though NASADEM would answer single requests
        System.setProperty(ElevationServer.GOOGLE_URL_KEY, down);
        WaypointMissionPlannerActivity other = open(12);
        other.altitudeCalculator.restartScan();
        idleFor(2000);
        // All twelve are still missing after two seconds, so NASADEM was not tried for single
        // points.
        assertEquals(12, other.altitudeCalculator.countMissing());
    }

    @Test
    public void withBothServicesDownItGivesUpAndAScanLaterStartsAgain() throws IOException {
        System.setProperty(ElevationServer.GOOGLE_URL_KEY, down);
        System.setProperty(ElevationServer.NASADEM_URL_KEY, down);
        WaypointMissionPlannerActivity activity = open(2);
        activity.altitudeCalculator.restartScan();
        idleFor(2000);
        assertEquals(2, activity.altitudeCalculator.countMissing());
        // With both services dead, elevation still holds -9999.
        assertEquals(-9999, activity.altitudeCalculator.elevation, 0);

        // Calling pointAppHere again and rescanning fills every waypoint, so a scan that found
        // nothing does not stop a later one.
        server.pointAppHere();
        activity.altitudeCalculator.restartScan();
        PlannerJobsTest.waitFor(() -> activity.altitudeCalculator.countMissing() == 0);
        assertGroundOfEach(activity);
        assertTrue(activity.altitudeCalculator.elevation > 0);
    }

    /** Answers a held NASADEM request as the stand-in server answers any. */
    private void answer(Socket request) {
        // poll returns null when nothing came within its wait, and this assertion turns that null
        // into a clear failure.
        assertNotNull("no request came", request);
        server.serve(request);
    }

    @Test
    public void aLocationQueryAskedDuringTheScanTakesOnlyItsOwnReply() throws Exception {
        // A raw loopback ServerSocket stands in for NASADEM. Each connection is queued unanswered,
        // so the test picks the order in which replies go out.
        WaypointMissionPlannerActivity activity = open(2);
        BlockingQueue<Socket> held = new LinkedBlockingQueue<>();
        try (ServerSocket nasadem = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) held.add(nasadem.accept());
                } catch (IOException closed) {
                    // the test is over
                }
            });
            // As a daemon, the acceptor blocked in accept() cannot keep the JVM alive. Closing the
            // socket at the end of the try block makes accept() throw, which ends the loop.
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty(ElevationServer.NASADEM_URL_KEY, "http://127.0.0.1:" + nasadem.getLocalPort());

            activity.altitudeCalculator.restartScan();
            // Order: the scan's request for the first waypoint, then the location query sent by
            // requestAt. Answering the first waypoint makes the scan ask for the second, and that
            // is the next connection polled, while the location query is still unanswered.
            Socket firstWaypoint = held.poll(5, TimeUnit.SECONDS);
            activity.altitudeCalculator.requestAt(44.5, 12.5);
            Socket location = held.poll(5, TimeUnit.SECONDS);
            // the scan's reply goes on to the second waypoint while the location query still waits
            answer(firstWaypoint);
            answer(held.poll(5, TimeUnit.SECONDS));
            PlannerJobsTest.waitFor(() -> activity.altitudeCalculator.countMissing() == 0);
            assertGroundOfEach(activity);

            answer(location);
            // The location reply lands in altitudesByLocation under the key formatKey builds for
            // the same coordinates.
            String key = activity.altitudeCalculator.formatKey(44.5, 12.5);
            PlannerJobsTest.waitFor(() -> activity.altitudesByLocation.containsKey(key));
        }
    }
}
