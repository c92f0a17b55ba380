/*
 * Runs the planner activity end to end against the simulated aircraft. Each test writes a mission
 * CSV with writeMission and waypoint, opens the planner with open(), turns the simulator on and
 * works the planner's buttons and dialogs as a user would. flyUntil moves time on: it steps the
 * main looper 20 ms at a time while sleeping real time, and after each step record() adds a Sample
 * of the aircraft's state to track and collects the text of three labels into messages. The
 * assertions then search track with reached, left, photosBetween and the like, chaining step
 * indices so that events must come in order. closePlanner undoes the store purchase and tears down
 * the last planner before the next test.
 */
package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.StorePayments;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;
import com.nortevo.maven.ShopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightMode;
import dji.common.gimbal.GimbalMode;
import dji.common.remotecontroller.SoftSwitchJoyStickMode;
import dji.common.camera.SettingsDefinitions;
import dji.sdk.sdkmanager.DJISDKManager;
import standin.SimulatedAircraft;

/**
 * The in-flight jobs of the planner, opened as the mission list opens it, with the stand-in aircraft
 * (standin.SimulatedAircraft) connected as the app connects it. The aircraft and the views run on the main
 * looper, whose clock these tests move on; the drone controller's timers run on their own threads in real
 * time, so fly() lets real time pass as well, the looper's clock running FACTOR times as fast.
 */
@RunWith(RobolectricTestRunner.class)
public class InFlightJobsTest {
    /** WP1 of every mission here; the planner's simulator button puts the aircraft 5 m north of it. */
    private static final double LAT = 43.985;
    private static final double LON = 12.509;
    /**
     * Degrees of latitude per metre, taking 111195 m per degree.
     */
    private static final double METRE_LAT = 1 / 111195.0;
    /**
     * A degree of longitude shrinks with cos(latitude); cos(43.985°) is about 0.7195, so a metre
     * east takes about 1.39 times the degrees of a metre north.
     */
    private static final double METRE_LON = METRE_LAT / Math.cos(Math.toRadians(LAT));
    /**
     * Looper time each flyUntil step moves on; sample times are multiples of it, and count(...) *
     * STEP_MS turns a number of samples into milliseconds.
     */
    private static final long STEP_MS = 20;
    /**
     * Radius in metres within which the tests count the aircraft as at a waypoint.
     */
    private static final double ARRIVED = 1;
    /**
     * At 1, real time and the looper's clock pass at the same rate; waits that depend on the
     * controller's real-time timers are scaled by it.
     */
    private static final int FACTOR = 1;
    /**
     * Preamble of a mission file; writeMission adds one data row whose values follow these column
     * names.
     */
    private static final String HEADER = "Application,Version,Date,\nMaven,1.0,2024-01-01\n\nMission Data\n"
            + "Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,"
            + "Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,"
            + "Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n";
    /**
     * Column order that waypoint() fills, field by field.
     */
    private static final String WAYPOINT_HEADER = "Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,"
            + "Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,"
            + "Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type\n";

    private final Application app = ApplicationProvider.getApplicationContext();
    private SimulatedAircraft aircraft;
    private ActivityController<WaypointMissionPlannerActivity> controller;
    private WaypointMissionPlannerActivity planner;
    /** What the aircraft did at each step of fly(), and every message the planner's labels showed. */
    private final List<Sample> track = new ArrayList<>();
    /**
     * Being a set, it shows only that a text appeared at some step, not when or how often.
     */
    private final Set<String> messages = new HashSet<>();
    /**
     * Total looper milliseconds moved on by flyUntil in this test; it stamps each Sample's time.
     */
    private long flown;

    /**
     * north and east are metres from WP1, worked out in record(). photos and videos are the
     * aircraft's running counters, so a rise between two samples marks a new shot.
     */
    private static final class Sample {
        long time;
        double north;
        double east;
        double altitude;
        double yaw;
        double gimbalPitch;
        int photos;
        int videos;
        boolean recording;
        boolean motorsOn;
    }

    @Before
    public void connectAircraft() {
        // The phone battery set to 80 here is the "80" the telemetry test reads back.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // metres and km/h, as the settings page stores them
        app.getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE).edit()
                .putInt("distanceUnit_key", 1).putInt("speedUnit_key", 2).commit();
        // Main-looper work is run before SimulatedAircraft.current() is read.
        idle();
        aircraft = SimulatedAircraft.current();
    }

    @After
    public void closePlanner() {
        StorePayments.reset();
        if (controller != null) {
            // Taking the planner through pause, stop and destroy keeps one test's planner from
            // running into the next.
            controller.pause().stop().destroy();
        }
    }

    // ---- the jobs ----

    @Test
    public void connectsToTheAircraftAndShowsItsTelemetry() throws Exception {
        // Two waypoints, 8 m apart eastwards, both 4 m up.
        writeMission("m", 0, 0, waypoint(0, 0, 4, 0, -30, 0, 0, false), waypoint(0, 8, 4, 0, -30, 0, 0, false));
        open("m");
        // Opening the planner registered each of these callbacks with the aircraft.
        assertNotNull(aircraft.flightControllerStateCallback);
        assertNotNull(aircraft.batteryStateCallback);
        assertNotNull(aircraft.remoteControllerChargeCallback);
        assertNotNull(aircraft.hardwareStateCallback);
        assertNotNull(aircraft.gimbalStateCallback);
        assertNotNull(aircraft.cameraStateCallback);
        assertFalse(aircraft.shootPhotoAndRecordButtonBindingEnabled);
        startSimulator();
        // the phone with a 3 m fix
        phoneAt(-5, 0);

        // The takeoff goes straight to the flight controller, not through a mission; the three
        // seconds flown let telemetry reach the labels.
        aircraft.flightController.startTakeoff(null);
        fly(3);

        assertEquals("100", text(R.id.txtAircraftBattery_AWM));
        assertEquals("80", text(R.id.txtPhoneBattery_AWM));
        assertEquals("100", text(R.id.txtRemoteControllerBattery_AWM));
        assertEquals("15", text(R.id.txtSatelliteCount_AWM));
        // 0xFF00FF00 is opaque green in ARGB.
        assertEquals(0xFF00FF00, background(R.id.txtSatelliteCount_AWM));
        assertEquals("1.2 m", text(R.id.txtAltezza_AWM));
        assertEquals("0 km/h", text(R.id.txtVelocita_AWM));
        // the distance from home
        assertEquals("0 m", text(R.id.txtDistanza_AWM));
        assertEquals(0xFF00FF00, background(R.id.txtMobileGpsStatus_AWM));
        assertTrue(messages.contains(app.getString(R.string.home_point_updated)));
        assertTrue(spoken().contains(app.getString(R.string.take_off)));
        // within 20 m the radar keeps out of the way
        assertEquals(View.INVISIBLE, planner.findViewById(R.id.radarView_AWM).getVisibility());
        Marker drone = null;
        Marker home = null;
        for (Marker marker : MapProbe.markers(map())) {
            // The drone's marker is the untagged flat one. The home marker is untagged and not
            // flat, and matching the home latitude tells it apart from any other such marker.
            if (marker.getTag() == null && marker.getOptions().isFlat()) drone = marker;
            if (marker.getTag() == null && !marker.getOptions().isFlat()
                    && marker.getPosition().latitude == aircraft.homeLatitude) home = marker;
        }
        assertNotNull(drone);
        assertEquals(aircraft.latitude, drone.getPosition().latitude, 1e-7);
        assertEquals(aircraft.longitude, drone.getPosition().longitude, 1e-7);
        assertNotNull(home);
        assertEquals(aircraft.homeLongitude, home.getPosition().longitude, 1e-7);
    }

    @Test
    public void withoutAnAircraftTheLastPositionIsKeptAndNoMissionStarts() throws Exception {
        writeMission("m", 0, 0, waypoint(0, 0, 4, 0, -30, 0, 0, false), waypoint(0, 8, 4, 0, -30, 0, 0, false));
        open("m");
        startSimulator();
        double latitude = aircraft.latitude;

        // Dropping the connection here leaves fly(1) for the planner to notice it before the start
        // button is pressed.
        DJISDKManager.getInstance().stopConnectionToProduct();
        fly(1);
        startMission();

        // The last drone latitude is stored as the raw long bits of a double, so it is read back
        // with longBitsToDouble; a missing key gives bits 0, which is 0.0.
        assertEquals(latitude, Double.longBitsToDouble(app.getSharedPreferences("mavenPreferencesLastPos",
                Context.MODE_PRIVATE).getLong("lastLatDrone", 0)), 1e-9);
        assertEquals(app.getString(R.string.the_drone_is_not_connected_please_connect_the_drone_before_starting_the_mission),
                dialogText(R.id.message_dialog_message));
        assertFalse(aircraft.motorsOn);
        assertEquals(View.VISIBLE, planner.findViewById(R.id.startMissionButton).getVisibility());
    }

    @Test
    public void runsATwoLegMissionWithItsActionsToTheFinishAction() throws Exception {
        // Without the purchase only the first leg flies, as the next test shows.
        buyWaypointMissionsInTheShop();
        // WP1: stay 2 s, photo, tilt to -45, turn to 90, then a photo every 3 m; WP2 facing east: a photo every 2 s;
        // WP3 facing north: record for a 3 s stay; then land
        writeMission("m", 2, 0,
                waypoint(0, 0, 4, 0, -30, 0, 3, true, 0, 1, 1, 0, 5, 105, 4, 270),
                waypoint(0, 10, 5, 90, -30, 2, 0, true),
                waypoint(10, 10, 5, 0, -60, 0, 0, true, 2, 0, 0, 2, 3, 0));
        open("m");
        startSimulator();

        startMission();
        // Motors on within 10 s of the start, then off again within 150 s when the aircraft lands.
        assertTrue(flyUntil(() -> aircraft.motorsOn, 10));
        assertTrue(flyUntil(() -> !aircraft.motorsOn, 150));

        // Each search starts where the previous one stopped, so the checks below also require WP1,
        // WP2 and WP3 to be reached in that order.
        int atWp1 = reached(0, 0, 4, 0);
        int leftWp1 = left(0, 0, atWp1);
        int atWp2 = reached(0, 10, 5, leftWp1);
        int leftWp2 = left(0, 10, atWp2);
        int atWp3 = reached(10, 10, 5, leftWp2);
        // it climbs where it took off, then flies
        assertTrue(distance(track.get(first(s -> s.altitude > 3.5)), 5, 0) < 0.5);
        // the actions at WP1, in their order, before the aircraft leaves it
        assertEquals(2, photosBetween(atWp1, leftWp1).size());
        assertEquals(-45, minPitch(atWp1, leftWp1), 1);
        assertEquals(90, track.get(leftWp1).yaw, 2);
        // a photo each 3 m of the first leg, one each 2 s of the second
        List<Sample> legPhotos = photosBetween(leftWp1, atWp2);
        assertTrue(legPhotos.size() >= 2);
        for (Sample photo : legPhotos) {
            // Every photo's east coordinate lies within 1 m of a multiple of 3; at east 5.8 the
            // remainder is -0.2.
            assertEquals(0, Math.IEEEremainder(photo.east, 3), 1);
        }
        legPhotos = photosBetween(leftWp2, atWp3);
        assertTrue(legPhotos.size() >= 2);
        for (int i = 1; i < legPhotos.size(); i++) {
            // The ±200 ms tolerance is ten 20 ms steps of slack between consecutive photos.
            assertEquals(2000, legPhotos.get(i).time - legPhotos.get(i - 1).time, 200);
        }
        assertEquals(90, track.get(leftWp2).yaw, 2);
        assertEquals(-30, track.get(leftWp2).gimbalPitch, 1.5);
        // WP3: the video is recorded there, facing north with the camera at -60; then the aircraft lands there
        for (Sample sample : track) {
            // Any sample that shows recording must lie within ARRIVED of WP3.
            if (sample.recording) {
                assertTrue(distance(sample, 10, 10) < ARRIVED);
            }
        }
        assertEquals(1, aircraft.videoCount);
        assertEquals(0, aircraft.yaw, 2);
        assertEquals(-60, aircraft.gimbalPitch, 1);
        assertTrue(distance(track.get(track.size() - 1), 10, 10) < ARRIVED);
        assertTrue(messages.contains(app.getString(R.string.mission_completed)));
        // Some speed label other than "0 km/h" was seen, so the label kept updating in flight.
        assertTrue(messages.stream().anyMatch(m -> m.endsWith("km/h") && !m.equals("0 km/h")));
        assertEquals(View.VISIBLE, planner.findViewById(R.id.startMissionButton).getVisibility());
    }

    @Test
    public void withoutThePurchaseOnlyTheFirstLegFliesWithoutVideoAndIntervalPhotos() throws Exception {
        // WP1: record for a 3 s stay, then a photo every 2 s
        writeMission("m", 2, 0,
                waypoint(0, 0, 4, 0, -30, 2, 0, true, 2, 0, 0, 2),
                waypoint(0, 8, 4, 0, -30, 0, 0, true),
                waypoint(8, 8, 4, 0, -30, 0, 0, true));
        open("m");
        startSimulator();

        // The limits notice always shows here, so the test presses through it step by step instead
        // of calling startMission, and checks its title on the way.
        planner.findViewById(R.id.startMissionButton).performClick();
        idle();
        assertEquals(app.getString(R.string.limited_waypoint_functionality), dialogText(R.id.message_dialog_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_btn_ok).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
        assertTrue(flyUntil(() -> aircraft.motorsOn, 10));
        assertTrue(flyUntil(() -> !aircraft.motorsOn, 120));

        int atWp1 = reached(0, 0, 4, 0);
        int leftWp1 = left(0, 0, atWp1);
        reached(0, 8, 4, leftWp1);
        assertTrue(distance(track.get(track.size() - 1), 0, 8) < ARRIVED);
        // Staying over 2 m from WP3 at every sample shows the third leg never flew.
        for (Sample sample : track) {
            assertFalse(distance(sample, 8, 8) < 2);
        }
        // the recording and the interval photos are stopped within a second or two, with the notices
        assertEquals(1, aircraft.videoCount);
        // Steps spent recording, times 20 ms, must stay under 2.5 s; for example, 124 steps is
        // 2480 ms and passes.
        assertTrue(count(s -> s.recording) * STEP_MS < 2500);
        // After leaving WP1, at most two interval photos may come before they are stopped.
        assertTrue(photosBetween(leftWp1, track.size() - 1).size() <= 2);
        assertTrue(messages.contains(app.getString(R.string.video_recordig_disabled)));
        assertTrue(messages.contains(app.getString(R.string.intervall_photo_disabled)));
        assertTrue(messages.contains(app.getString(R.string.unpurchased_feature)));
    }

    @Test
    public void missionChecksRefuseAMissionOrRaiseTheAircraftsLimits() throws Exception {
        buyWaypointMissionsInTheShop();
        writeMission("one", 0, 0, waypoint(0, 0, 4, 0, -30, 0, 0, false));
        open("one");
        startSimulator();
        startMission();
        assertEquals(app.getString(R.string.no_or_not_enough_waypoints_for_mission_required_min_2),
                dialogText(R.id.message_dialog_message));
        // The refusal dialog must be dismissed, or it would stay the latest dialog for the later
        // dialog checks.
        ShadowDialog.getLatestDialog().dismiss();

        reopen(writeMission("m", 0, 0, waypoint(0, 0, 25, 0, -30, 0, 0, false), waypoint(0, 30, 25, 0, -30, 0, 0, false)));
        // The compass error is set and one second flown before the start, so the planner already
        // has the error when the mission is checked.
        aircraft.compassError = true;
        fly(1);
        startMission();
        fly(1);
        assertTrue(messages.contains(app.getString(R.string.mission_error_compass_needs_to_be_calibrated)));
        aircraft.compassError = false;

        // With the simulator off the aircraft has no home point, which is the next refusal.
        planner.findViewById(R.id.btn_disable_simulator_AWM).performClick();
        fly(1);
        startMission();
        fly(1);
        assertTrue(messages.contains(app.getString(R.string.mission_error_home_point_not_recorded_yet)));
        assertFalse(aircraft.motorsOn);

        // limits below the mission's are raised before it flies: height to its highest waypoint, radius to its
        // farthest plus 10 m; the fail-safe becomes go home and the assistance systems go off
        aircraft.maxFlightHeight = 20;
        aircraft.maxFlightRadius = 15;
        aircraft.maxFlightRadiusLimitationEnabled = true;
        aircraft.connectionFailSafeBehavior = ConnectionFailSafeBehavior.HOVER;
        reopen("m");
        startSimulator();
        startMission();
        assertTrue(flyUntil(() -> aircraft.motorsOn, 10));
        assertEquals(25, aircraft.maxFlightHeight);
        // The farthest waypoint is hypot(5, 30) ≈ 30.4 m from the home 5 m north of WP1; adding 10
        // gives about 40.4, within 1 of 40.
        assertEquals(40, aircraft.maxFlightRadius, 1);
        assertEquals(ConnectionFailSafeBehavior.GO_HOME, aircraft.connectionFailSafeBehavior);
        assertFalse(aircraft.advancedPilotAssistanceSystemEnabled);
        planner.findViewById(R.id.stopMissionButton).performClick();
        fly(1);

        // a height the aircraft refuses cancels the mission with the error
        reopen(writeMission("high", 0, 0, waypoint(0, 0, 600, 0, -30, 0, 0, false), waypoint(0, 8, 600, 0, -30, 0, 0, false)));
        startMission();
        fly(1);
        assertEquals(app.getString(R.string.altitude_limit_error, 600), dialogText(R.id.message_dialog_message));
        assertEquals(25, aircraft.maxFlightHeight);
    }

    @Test
    public void repeatsTheMissionAndRunsEachFinishAction() throws Exception {
        buyWaypointMissionsInTheShop();
        // one repetition, then back to WP1
        writeMission("m", 3, 1, waypoint(0, 0, 3, 0, -30, 0, 0, true), waypoint(0, 5, 3, 0, -30, 0, 0, true));
        open("m");
        startSimulator();
        startMission();
        assertTrue(flyUntil(() -> planner.findViewById(R.id.startMissionButton).getVisibility() == View.VISIBLE, 120));
        int at = reached(0, 0, 3, 0);
        // Leaving the opposite end each time, the aircraft must reach WP2, WP1, WP2 and WP1 again,
        // in that order: the first run, the repetition and the flight back.
        for (double east : new double[] {5, 0, 5, 0}) {
            at = reached(0, east, 3, left(0, 5 - east, at));
        }
        fly(2);
        // After the mission ends the aircraft is still airborne, with virtual stick control handed
        // back.
        assertTrue(aircraft.flying);
        assertFalse(aircraft.virtualStickEnabled);
        assertTrue(distance(track.get(track.size() - 1), 0, 0) < ARRIVED);

        // none: the aircraft hovers at the last waypoint
        reopen(writeMission("none", 0, 0, waypoint(0, 0, 3, 0, -30, 0, 0, true), waypoint(0, 5, 3, 0, -30, 0, 0, true)));
        startMission();
        assertTrue(flyUntil(() -> planner.findViewById(R.id.startMissionButton).getVisibility() == View.VISIBLE, 60));
        fly(2);
        assertTrue(aircraft.flying);
        assertTrue(distance(track.get(track.size() - 1), 0, 5) < ARRIVED);

        // return home, chosen on the mission settings panel
        planner.findViewById(R.id.radio_action_home).performClick();
        startMission();
        // The last sample is taken when go-home mode begins, so the aircraft is still at WP2 then.
        assertTrue(flyUntil(() -> aircraft.flightMode() == FlightMode.GO_HOME, 60));
        assertTrue(distance(track.get(track.size() - 1), 0, 5) < ARRIVED);
    }

    @Test
    public void theWatchdogCancelsTheMissionWhenTheAircraftLeavesSafeFlight() throws Exception {
        buyWaypointMissionsInTheShop();
        writeMission("m", 0, 0, waypoint(0, 0, 3, 0, -30, 0, 0, false), waypoint(0, 100, 3, 0, -30, 0, 0, false));
        open("m");
        startSimulator();
        // Each way of leaving safe flight is paired, by index, with the message the planner must
        // show for it.
        Runnable[] leave = {
                () -> aircraft.satelliteCount = 7,
                () -> aircraft.setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode.SPORT),
                () -> aircraft.compassError = true,
                () -> aircraft.flightController.startLanding(null),
        };
        String[] reasons = {
                app.getString(R.string.drone_has_a_weak_gps_signal),
                app.getString(R.string.mode_error) + FlightMode.GPS_SPORT,
                app.getString(R.string.alert_waypoint_disabled_compass_error),
                app.getString(R.string.waypoint_disabled_by_auto_landing),
        };
        for (int i = 0; i < leave.length; i++) {
            startMission();
            // the watchdog looks every 0.5 s from 5 s after the climb begins
            assertTrue(flyUntil(() -> aircraft.virtualStickEnabled && aircraft.altitude > 2, 30));
            // Waiting past the watchdog's 5 s start makes sure it is already looking when the
            // condition changes.
            fly(6 * FACTOR);
            assertTrue(aircraft.virtualStickEnabled);
            leave[i].run();
            String reason = reasons[i];
            assertTrue(reason, flyUntil(() -> messages.contains(reason), 6 * FACTOR));
            assertFalse(aircraft.virtualStickEnabled);
            assertEquals(View.VISIBLE, planner.findViewById(R.id.startMissionButton).getVisibility());
            // Every condition is restored before the next round, so a round fails only because of
            // its own cause.
            aircraft.satelliteCount = 15;
            aircraft.setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode.POSITION);
            aircraft.compassError = false;
            fly(1);
        }

        // it looks while the aircraft climbs to the first waypoint as well
        reopen(writeMission("high", 0, 0, waypoint(0, 0, 60, 0, -30, 0, 0, false), waypoint(0, 100, 60, 0, -30, 0, 0, false)));
        startMission();
        assertTrue(flyUntil(() -> aircraft.virtualStickEnabled && aircraft.altitude > 5, 30));
        fly(6 * FACTOR);
        assertTrue(aircraft.altitude < 50);
        // Clearing messages stops the compass message from the loop above from passing this check.
        messages.clear();
        aircraft.compassError = true;
        assertTrue(flyUntil(() -> messages.contains(reasons[2]), 2 * FACTOR));
        assertFalse(aircraft.virtualStickEnabled);
    }

    @Test
    public void stopsTheMission() throws Exception {
        buyWaypointMissionsInTheShop();
        writeMission("m", 2, 0, waypoint(0, 0, 3, 0, -30, 0, 0, false), waypoint(0, 40, 3, 0, -30, 0, 0, false));
        open("m");
        startSimulator();
        startMission();
        assertEquals(View.VISIBLE, planner.findViewById(R.id.stopMissionButton).getVisibility());
        // The test waits until the aircraft is more than 22 m east on its way to the 40 m
        // waypoint, past the 20 m radar threshold.
        assertTrue(flyUntil(() -> aircraft.longitude > LON + 22 * METRE_LON, 90));
        // more than 20 m from home the radar shows where the aircraft is, and the label how far
        assertEquals(View.VISIBLE, planner.findViewById(R.id.radarView_AWM).getVisibility());
        Sample at = track.get(track.size() - 1);
        // The distance label is measured from home, 5 m north of WP1; its number is the text
        // before the space, and 1.5 m of slack covers the gap between label update and sample.
        assertEquals(Math.hypot(at.north - 5, at.east), Double.parseDouble(text(R.id.txtDistanza_AWM).split(" ")[0]), 1.5);

        planner.findViewById(R.id.stopMissionButton).performClick();
        fly(3);

        assertFalse(aircraft.virtualStickEnabled);
        assertTrue(aircraft.flying);
        Sample last = track.get(track.size() - 1);
        // After the stop it is still short of the 40 m waypoint, though it drifted a little as it
        // braked.
        assertTrue(last.east > 22 && last.east < 30);
        assertEquals(View.VISIBLE, planner.findViewById(R.id.startMissionButton).getVisibility());
        assertEquals(View.INVISIBLE, planner.findViewById(R.id.stopMissionButton).getVisibility());
    }

    @Test
    public void turnsTheSimulatorOnAndOff() throws Exception {
        writeMission("m", 0, 0, waypoint(0, 0, 4, 0, -30, 0, 0, false), waypoint(0, 8, 4, 0, -30, 0, 0, false));
        open("m");

        planner.findViewById(R.id.btn_enable_simulator_AWM).performClick();
        fly(1);
        assertTrue(aircraft.simulatorActive);
        // The simulator starts the aircraft 5 m north of WP1.
        assertEquals(LAT + 5 * METRE_LAT, aircraft.latitude, 1e-6);
        assertEquals(LON, aircraft.longitude, 1e-7);
        assertEquals("15", text(R.id.txtSatelliteCount_AWM));

        planner.findViewById(R.id.btn_disable_simulator_AWM).performClick();
        fly(1);
        assertFalse(aircraft.simulatorActive);
        assertFalse(aircraft.hasGpsFix());
        assertEquals("0", text(R.id.txtSatelliteCount_AWM));
    }

    @Test
    public void cameraPanelButtonsResizeTheVideoAndHideOrShowTheControls() throws Exception {
        writeMission("m", 0, 0, waypoint(0, 0, 4, 0, -30, 0, 0, false), waypoint(0, 8, 4, 0, -30, 0, 0, false));
        open("m");
        View fpv = planner.findViewById(R.id.fpv_container_AWM);
        int screen = planner.findViewById(android.R.id.content).getWidth();
        // Four clicks cycle the video width through half the screen, the screen minus 120 dp, 60
        // dp and 200 dp.
        int[] widths = {screen / 2, screen - planner.dpToPx(120), planner.dpToPx(60), planner.dpToPx(200)};
        for (int width : widths) {
            planner.findViewById(R.id.fpvResizeButton_AWM).performClick();
            idle();
            assertEquals(width, fpv.getLayoutParams().width);
            // The height keeps 16:9; a 540 px width gives 303.75, cast down to 303, and the
            // tolerance of 1 covers the app rounding otherwise.
            assertEquals((int) (width / (16 / 9.0)), fpv.getLayoutParams().height, 1);
        }

        planner.findViewById(R.id.cameraControlHideButton_AWM).performClick();
        idle();
        assertEquals(View.GONE, planner.findViewById(R.id.CameraCapturePanel_AWM).getVisibility());
        assertEquals(View.GONE, planner.findViewById(R.id.simulator_view).getVisibility());
        assertEquals(View.GONE, planner.findViewById(R.id.cameraControlHideButton_AWM).getVisibility());
        assertEquals(View.VISIBLE, planner.findViewById(R.id.cameraControlShowButton_AWM).getVisibility());

        planner.findViewById(R.id.cameraControlShowButton_AWM).performClick();
        idle();
        assertEquals(View.VISIBLE, planner.findViewById(R.id.CameraCapturePanel_AWM).getVisibility());
        assertEquals(View.VISIBLE, planner.findViewById(R.id.cameraControlHideButton_AWM).getVisibility());
        assertEquals(View.INVISIBLE, planner.findViewById(R.id.cameraControlShowButton_AWM).getVisibility());
    }

    @Test
    public void remoteControllerButtonsShootRecordAndSwitchModes() throws Exception {
        writeMission("m", 0, 0, waypoint(0, 0, 4, 0, -30, 0, 0, false), waypoint(0, 8, 4, 0, -30, 0, 0, false));
        open("m");

        // short presses: the shutter shoots in photo mode; the record button first switches to video, then records
        press(() -> aircraft.shutterButtonDown = true, () -> aircraft.shutterButtonDown = false, 0.3);
        assertEquals(1, aircraft.photoCount);
        press(() -> aircraft.recordButtonDown = true, () -> aircraft.recordButtonDown = false, 0.3);
        assertEquals(SettingsDefinitions.CameraMode.RECORD_VIDEO, aircraft.cameraMode);
        assertFalse(aircraft.recording);
        press(() -> aircraft.recordButtonDown = true, () -> aircraft.recordButtonDown = false, 0.3);
        assertTrue(aircraft.recording);
        press(() -> aircraft.shootPhotoAndRecordButtonDown = true, () -> aircraft.shootPhotoAndRecordButtonDown = false, 0.3);
        assertFalse(aircraft.recording);

        // long presses: the shutter turns the gimbal to FPV and back, the record button steps the flight mode switch
        press(() -> aircraft.shutterButtonDown = true, () -> aircraft.shutterButtonDown = false, 2 * FACTOR);
        assertEquals(GimbalMode.FPV, aircraft.gimbalMode);
        // The photo count is still 1, so a long press of the shutter does not shoot.
        assertEquals(1, aircraft.photoCount);
        assertTrue(messages.contains(app.getString(R.string.gimbal_mode_fpv)));
        press(() -> aircraft.shutterButtonDown = true, () -> aircraft.shutterButtonDown = false, 2 * FACTOR);
        assertEquals(GimbalMode.YAW_FOLLOW, aircraft.gimbalMode);
        press(() -> aircraft.recordButtonDown = true, () -> aircraft.recordButtonDown = false, 2 * FACTOR);
        assertEquals(SoftSwitchJoyStickMode.SPORT, aircraft.softSwitchJoyStickMode);
        assertFalse(aircraft.recording);
        assertTrue(messages.contains(app.getString(R.string.flight_mode_sport)));
    }

    // ---- the user's steps ----

    private void buyWaypointMissionsInTheShop() {
        StorePayments.payEveryFlow();
        ActivityController<ShopActivity> shop = Robolectric.buildActivity(ShopActivity.class).setup();
        idle();
        shop.get().findViewById(R.id.sectionWaypoint).performClick();
        idle();
        shop.get().findViewById(R.id.acquistaFunzioneButton).performClick();
        idle();
        shop.pause().stop().destroy();
    }

    private void open(String mission) throws InterruptedException {
        Intent intent = new Intent(app, WaypointMissionPlannerActivity.class).putExtra("mission_folder", mission);
        controller = Robolectric.buildActivity(WaypointMissionPlannerActivity.class, intent).setup();
        planner = controller.get();
        // Robolectric's text-to-speech never reports its engine ready by itself
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting success lets the planner speak, and spoken() then returns what it said.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // One second flown lets the planner finish opening and the aircraft callbacks settle.
        fly(1);
    }

    private void reopen(String mission) throws InterruptedException {
        // The old planner is destroyed before the new one is built, so only one is ever connected
        // to the aircraft.
        controller.pause().stop().destroy();
        open(mission);
    }

    private void startSimulator() throws InterruptedException {
        planner.findViewById(R.id.btn_enable_simulator_AWM).performClick();
        fly(1);
    }

    /** The start button, OK on the notice of the limits without the purchase if it shows, then "yes, fly". */
    private void startMission() {
        planner.findViewById(R.id.startMissionButton).performClick();
        idle();
        // findViewById gives null when the latest dialog has no OK button, meaning the confirm
        // dialog came up directly.
        View ok = ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_btn_ok);
        if (ok != null) {
            ok.performClick();
            idle();
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        idle();
    }

    /**
     * north and east are metres from WP1; the fix is stamped with both wall-clock time and the
     * looper-driven SystemClock.
     */
    private void phoneAt(double north, double east) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + north * METRE_LAT);
        location.setLongitude(LON + east * METRE_LON);
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** Holds a remote controller button down for the given seconds of the looper's clock. */
    private void press(Runnable down, Runnable up, double seconds) throws InterruptedException {
        down.run();
        fly(seconds);
        up.run();
        // The second flown after release lets the planner handle the button going up.
        fly(1);
    }

    // ---- time and what happened ----

    private static void idle() {
        // Runs whatever is already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fly(double seconds) throws InterruptedException {
        // The condition is never true, so the full time always passes and every step is recorded.
        flyUntil(() -> false, seconds);
    }

    /** Moves the looper's clock on in steps, letting real time pass alongside, until done or the seconds are up. */
    private boolean flyUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        // seconds * 1000 / 20 steps; fly(3) is 150 steps. done is checked before each step, so a
        // condition already true moves no time, and it is checked once more after the last step.
        for (long t = 0; t < seconds * 1000; t += STEP_MS) {
            if (done.getAsBoolean()) {
                return true;
            }
            // Integer division: 20 / FACTOR real milliseconds per step.
            Thread.sleep(STEP_MS / FACTOR);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            flown += STEP_MS;
            record();
        }
        return done.getAsBoolean();
    }

    private void record() {
        Sample sample = new Sample();
        sample.time = flown;
        // Turns degrees back into metres from WP1; latitude LAT + 5 * METRE_LAT gives north 5.
        sample.north = (aircraft.latitude - LAT) / METRE_LAT;
        sample.east = (aircraft.longitude - LON) / METRE_LON;
        sample.altitude = aircraft.altitude;
        sample.yaw = aircraft.yaw;
        sample.gimbalPitch = aircraft.gimbalPitch;
        sample.photos = aircraft.photoCount;
        sample.videos = aircraft.videoCount;
        sample.recording = aircraft.recording;
        sample.motorsOn = aircraft.motorsOn;
        track.add(sample);
        // The labels are read at every step, so any text that stays up for at least one step ends
        // up in messages.
        for (int id : new int[] {R.id.infoMessageLabel_AWM, R.id.errorMessageLabel_AWM, R.id.txtVelocita_AWM}) {
            messages.add(text(id));
        }
    }

    /**
     * heading is given in degrees and written in radians; Locale.ROOT keeps dots as decimal
     * separators. codesAndParameters holds code-and-parameter pairs: (2, 0, 0, 2) gives an action
     * count of 2 and the text "2,0,0,2,", followed by the final "0," column.
     */
    private static String waypoint(double north, double east, double altitude, double heading, double gimbal,
                                   double photoSeconds, double photoMetres, boolean actions, int... codesAndParameters) {
        StringBuilder pairs = new StringBuilder();
        for (int value : codesAndParameters) {
            pairs.append(value).append(',');
        }
        return String.format(Locale.ROOT, "%.7f,%.7f,%.1f,false,5.0,0.0,%.7f,0,2000,0,%.1f,0,0,%.1f,%.1f,%b,%d,%s0,",
                LAT + north * METRE_LAT, LON + east * METRE_LON, altitude, Math.toRadians(heading), gimbal,
                photoSeconds, photoMetres, actions, codesAndParameters.length / 2, pairs);
    }

    /**
     * The mission goes to WPmissions/<name>/WPmission.csv in the app's external files folder, the
     * folder open() names as "mission_folder". Returning the name lets a test write
     * reopen(writeMission(...)) in one line.
     */
    private String writeMission(String name, int finishAction, int repetitions, String... waypoints) throws IOException {
        StringBuilder csv = new StringBuilder(HEADER).append(name).append(",5.0,true,false,false,").append(finishAction)
                .append(",false,true,-1,-1,").append(repetitions).append(",1,Rimini,,,,,,,,,,,false,false,\n/Mission Data\n\n")
                .append("Waypoints\n").append(WAYPOINT_HEADER);
        for (String row : waypoints) {
            csv.append(row).append('\n');
        }
        csv.append("/Waypoints\n\nPOI\nLatitude,Longitude,Altitude,Above the ground,Name\n/POI\n");
        File dir = new File(app.getExternalFilesDir(null), "WPmissions/" + name);
        dir.mkdirs();
        Files.write(new File(dir, "WPmission.csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /**
     * Flat distance in metres between a sample and a point given in metres from WP1.
     */
    private static double distance(Sample sample, double north, double east) {
        return Math.hypot(sample.north - north, sample.east - east);
    }

    /**
     * The first step from the given one on where the aircraft is at the waypoint: the controller counts a waypoint as
     * reached within its arrival radius (0.5 m at the last) plus the distance of a second's flight, then brakes.
     */
    private int reached(double north, double east, double altitude, int from) {
        for (int i = from; i < track.size(); i++) {
            Sample sample = track.get(i);
            // The altitude must also be within 0.3 m of the waypoint's.
            if (distance(sample, north, east) < ARRIVED && Math.abs(sample.altitude - altitude) < 0.3) {
                return i;
            }
        }
        // When no sample qualifies, the error reports the closest sample after from, with its
        // distance, altitude and time.
        Sample closest = track.get(from);
        for (int i = from; i < track.size(); i++) {
            if (distance(track.get(i), north, east) < distance(closest, north, east)) closest = track.get(i);
        }
        throw new AssertionError(String.format(Locale.ROOT, "never at %.1f, %.1f, %.1f: closest %.2f m away at %.2f m, %d ms",
                north, east, altitude, distance(closest, north, east), closest.altitude, closest.time));
    }

    /** The first step from the given one on where the aircraft is more than a metre away from the waypoint. */
    private int left(double north, double east, int from) {
        for (int i = from; i < track.size(); i++) {
            // More than a metre away, a little beyond the ARRIVED radius.
            if (distance(track.get(i), north, east) > 1) {
                return i;
            }
        }
        throw new AssertionError("never left " + north + ", " + east);
    }

    private List<Sample> photosBetween(int from, int to) {
        List<Sample> photos = new ArrayList<>();
        // Each sample is compared with the one before it, so the search starts at 1 at the
        // earliest; to is included.
        for (int i = Math.max(1, from); i <= to; i++) {
            if (track.get(i).photos > track.get(i - 1).photos) {
                photos.add(track.get(i));
            }
        }
        return photos;
    }

    private double minPitch(int from, int to) {
        // Starting at 0 means the result is never above 0, even if every pitch in the range is
        // positive.
        double min = 0;
        for (int i = from; i <= to; i++) {
            min = Math.min(min, track.get(i).gimbalPitch);
        }
        return min;
    }

    private int count(Predicate<Sample> test) {
        return (int) track.stream().filter(test).count();
    }

    private int first(Predicate<Sample> test) {
        for (int i = 0; i < track.size(); i++) {
            if (test.test(track.get(i))) {
                return i;
            }
        }
        throw new AssertionError("never");
    }

    // ---- the planner's views ----

    private String text(int id) {
        return ((TextView) planner.findViewById(id)).getText().toString();
    }

    private int background(int id) {
        // Throws ClassCastException if the view's background is not a plain ColorDrawable.
        return ((ColorDrawable) planner.findViewById(id).getBackground()).getColor();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so it must be showing for its text to
        // count.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map to a callback, and the one-element array lets the lambda store
        // it. idle() delivers the callback, and if it were not delivered the result would be null.
        planner.mapFragment.getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }
}
