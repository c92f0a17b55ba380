/*
 * Drives WaypointMissionPlannerActivity under Robolectric through whole user flows. Each test
 * writes a mission CSV into WPmissions/<name>/WPmission.csv under the app's external files folder,
 * opens the activity on that folder name, then acts on it with synthetic touches on the map view,
 * button clicks and widget changes. It then checks the activity's waypoints, POIs, map markers and
 * the files it saves. Touch helpers turn a LatLng into pixels through the map's projection, so
 * they rely on map(). The planner posts results from worker threads, so after each action settle
 * or waitFor run the main looper while real time passes. Every test gets its own ElevationServer,
 * stopped afterwards with its URL properties cleared.
 */
package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.util.GeoMath;
import mission.PointOfInterest;
import mission.TargetStub;
import mission.TrackNode;
import standin.ElevationServer;

@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {
    /**
     * Two waypoints 0.001 degree of latitude apart at 30 m, the Tower POI followed by a blank POI
     * row, and a 52 m ground elevation at the first waypoint's spot. Each section opens with its
     * name line and closes with the name after a slash. Tests build variants by replacing
     * substrings of this text, so those rows must stay exactly as written.
     */
    static final String SAMPLE = "Application,Version,Date,\n"
            + "Maven,1.0,2024-01-01\n\n"
            + "Mission Data\n"
            + "Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n"
            + "Test,5.0,true,false,false,1,true,true,-1,-1,0,1,Rimini,tagA,,,,,,,,,,false,false,Waypoint:2 - Distance:111m - Time:00:30\n"
            + "/Mission Data\n\n"
            + "Waypoints\n"
            + "Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n"
            + "43.9850000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,\n"
            + "43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1,0,-30.0,2,0,-2.0,-10.0,true,1,1,0,0,\n"
            + "/Waypoints\n\n"
            + "POI\n"
            + "Latitude,Longitude,Altitude,Above the ground,Name\n"
            + "43.9855000,12.5100000,2.0,false,Tower,\n"
            + "0.0000000,0.0000000,0.0,false,,\n"
            + "/POI\n\n"
            + "Ground Elevation\n"
            + "Latitude,Longitude,Elevation\n"
            + "43.98500,12.50900,52.0\n"
            + "/Ground Elevation\n";

    /**
     * Location permissions are granted on this application, and the mission folders live under its
     * external files directory.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Kept from the last open so the save test can take the activity through pause, stop and
     * destroy before opening the same mission again.
     */
    private ActivityController<WaypointMissionPlannerActivity> controller;

    private ElevationServer elevations;

    @Before
    public void grantLocationAndServeElevations() throws IOException {
        // Granted before any activity is built, so both permissions are already held at its first
        // lifecycle step.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        elevations = ElevationServer.start(0);
        elevations.pointAppHere();
    }

    @After
    public void stopElevations() throws IOException {
        elevations.stop();
        // Clears the two properties whose keys ElevationServer names, so a value left by this test
        // does not reach the next one.
        System.clearProperty(ElevationServer.GOOGLE_URL_KEY);
        System.clearProperty(ElevationServer.NASADEM_URL_KEY);
    }

    static void idle() {
        // Runs only the main-looper tasks already due and does not move the fake clock; delayed
        // tasks wait for settle or an idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    File folder(String name) {
        // The same folder serves write, the activity's mission_folder extra by name, and the reads
        // of saved files.
        return new File(app.getExternalFilesDir(null), "WPmissions/" + name);
    }

    void write(String name, String csv) throws IOException {
        File dir = folder(name);
        // mkdirs returns false when the folder already exists, which is ignored; Files.write then
        // replaces any earlier WPmission.csv.
        dir.mkdirs();
        Files.write(new File(dir, "WPmission.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
    }

    WaypointMissionPlannerActivity open(String name) {
        // The extra carries only the folder name, not a path; setup() takes the activity through
        // creation to a resumed, visible state before the looper is idled.
        Intent intent = new Intent(app, WaypointMissionPlannerActivity.class).putExtra("mission_folder", name);
        controller = Robolectric.buildActivity(WaypointMissionPlannerActivity.class, intent).setup();
        idle();
        return controller.get();
    }


    /** Runs the main looper and lets the planner's worker threads finish what they posted. */
    static void settle() {
        // Twenty rounds move the fake clock 250 ms each, 5 s in all, with 20 ms of real sleep
        // between, about 0.4 s, so work a thread posts during a sleep runs on a later round. Flows
        // needing longer real time use waitFor.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the condition holds, while the planner's fetches take real time. */
    static void waitFor(BooleanSupplier done) {
        // A 20 s real-time deadline; each round runs 100 ms of fake-clock tasks, checks the
        // condition, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only if the condition never held before the deadline.
        throw new AssertionError("timed out");
    }

    static View surface(WaypointMissionPlannerActivity activity) {
        // The map fragment's root view, the one every synthetic touch is dispatched to.
        return activity.mapFragment.getView();
    }

    static Point screen(GoogleMap map, LatLng position) {
        // Pixels depend on the camera at call time, so a point must be converted again after any
        // camera move.
        return map.getProjection().toScreenLocation(position);
    }

    static void touch(View view, int action, Point p) {
        // Down time and meta state are always 0; only event time, action and pixel vary.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvent.obtain hands out a pooled object, returned to the pool here once the view
        // has handled it.
        event.recycle();
    }

    /** A finger held still on the map until the long press fires, then lifted. */
    static void longPress(WaypointMissionPlannerActivity activity, LatLng position) {
        View view = surface(activity);
        Point p = screen(map(activity), position);
        touch(view, MotionEvent.ACTION_DOWN, p);
        // Moves the fake clock 50 ms past the platform long-press timeout, so a long press posted
        // on ACTION_DOWN fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(view, MotionEvent.ACTION_UP, p);
        settle();
    }

    static void tap(WaypointMissionPlannerActivity activity, LatLng position) {
        View view = surface(activity);
        Point p = screen(map(activity), position);
        touch(view, MotionEvent.ACTION_DOWN, p);
        // The clock does not move between down and up, so the long-press timeout never passes and
        // the gesture counts as a tap.
        touch(view, MotionEvent.ACTION_UP, p);
        settle();
    }

    /** Long press on a marker's spot, a move to the target spot, release. */
    static void drag(WaypointMissionPlannerActivity activity, LatLng from, LatLng to) {
        View view = surface(activity);
        GoogleMap map = map(activity);
        Point p = screen(map, from);
        Point q = screen(map, to);
        touch(view, MotionEvent.ACTION_DOWN, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // A single MOVE jumps straight to the target after the long press, and the up at the same
        // point ends the drag there.
        touch(view, MotionEvent.ACTION_MOVE, q);
        touch(view, MotionEvent.ACTION_UP, q);
        settle();
    }

    static List<Marker> markersTagged(WaypointMissionPlannerActivity activity, Class<?> type) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : MapProbe.markers(map(activity))) {
            // isInstance is false for a null tag, so untagged markers are left out.
            if (type.isInstance(m.getTag())) out.add(m);
        }
        return out;
    }

    static void click(WaypointMissionPlannerActivity activity, int id) {
        // performClick runs the view's listener at once; settle then runs whatever it posted.
        activity.findViewById(id).performClick();
        settle();
    }

    static GoogleMap map(WaypointMissionPlannerActivity activity) {
        GoogleMap[] out = new GoogleMap[1];
        // A one-slot array holds the result because the lambda cannot assign a local; idle() gives
        // the callback its chance to run, and if it has not run the method returns null.
        activity.mapFragment.getMapAsync(m -> out[0] = m);
        idle();
        return out[0];
    }

    @Test
    public void loadsMissionAndDrawsIt() throws IOException {
        write("sample", SAMPLE);
        WaypointMissionPlannerActivity activity = open("sample");
        settle();
        // Parsed from SAMPLE: two waypoints, the Tower as first POI, and the ground row keyed by
        // five-decimal "lat,lon".
        assertEquals(2, activity.waypoints.size());
        assertEquals("Test", activity.mission.getMissionName());
        assertEquals("Tower", activity.pois.get(0).getName());
        assertEquals(52.0, activity.altitudesByLocation.get("43.98500,12.50900"), 1e-9);
        GoogleMap map = map(activity);
        List<Marker> markers = MapProbe.markers(map);
        // Markers are told apart only by tag type; the blank POI row draws no marker, so one POI
        // marker is expected.
        int wps = 0, pois = 0;
        for (Marker m : markers) {
            if (m.getTag() instanceof TrackNode) wps++;
            if (m.getTag() instanceof PointOfInterest) pois++;
        }
        assertEquals(2, wps);
        assertEquals(1, pois);
        // At least one polyline, the drawn path between the waypoints.
        assertFalse(MapProbe.polylines(map).isEmpty());
        // the mission's satellite map type
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MapProbe.mapType(map));
        // the camera frames the mission
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(activity.waypoints.get(1).getPosition()));
    }

    /**
     * An empty mission: no name, speed 3.00, zone Unknown, and every section header with no rows;
     * unlike SAMPLE, it has no blank lines between sections.
     */
    static final String TEMPLATE = "Application,Version,Date,\n"
            + "Maven,1.0,2024-01-01\n"
            + "Mission Data\n"
            + "Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n"
            + ",3.00,true,false,false,1,true,true,-1,-1,0,1,Unknown,,,,,,,,,,,false,false,\n"
            + "/Mission Data\n"
            + "Waypoints\n"
            + "Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n"
            + "/Waypoints\n"
            + "POI\n"
            + "Latitude,Longitude,Altitude,Above the ground,Name\n"
            + "/POI\n"
            + "Ground Elevation\n"
            + "Latitude,Longitude,Elevation\n"
            + "/Ground Elevation\n";

    @Test
    public void newMissionShowsTheEmptyViewAndItsChoices() throws IOException {
        write("Mission_1", TEMPLATE);
        WaypointMissionPlannerActivity activity = open("Mission_1");
        settle();
        // Without waypoints the planner opens on the new-mission choice view with the mission
        // toolbar hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newMissionSelectionView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MissionToolbar).getVisibility());

        click(activity, R.id.infoButtonScratch);
        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.dismiss();

        // Starting from scratch swaps the two: the choice view goes and the toolbar shows.
        click(activity, R.id.buttonFromScratch);
        assertEquals(View.GONE, activity.findViewById(R.id.newMissionSelectionView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MissionToolbar).getVisibility());
    }

    @Test
    public void longPressAddsWaypointsOnlyInEditModeAndWithinTheDistanceRules() throws IOException {
        write("sample", SAMPLE);
        WaypointMissionPlannerActivity activity = open("sample");
        settle();
        TextView hint = activity.findViewById(R.id.editModeErrorLabel);
        // About 80 m east of the second waypoint: 0.001 degree of longitude is about 111 km × cos
        // 44° / 1000.
        LatLng free = new LatLng(43.9860, 12.5100);

        // Outside edit mode the long press adds nothing and shows the edit-mode hint instead.
        longPress(activity, free);
        assertEquals(2, activity.waypoints.size());
        assertEquals(activity.getString(R.string.you_are_not_in_edit_mode), hint.getText().toString());

        click(activity, R.id.editMissionButton);
        longPress(activity, free);
        // In edit mode the same press appends a third waypoint with its own marker.
        assertEquals(3, activity.waypoints.size());
        assertEquals(3, markersTagged(activity, TrackNode.class).size());
        // copied from the waypoint before it
        assertEquals(30.0, activity.waypoints.get(2).getRawValue(), 1e-6);

        // under the new waypoint's pin a long press drags it, so these go to the map's listener
        MapProbe.longClick(map(activity), new LatLng(43.98601, 12.51001));
        settle();
        assertEquals(3, activity.waypoints.size());
        assertEquals(activity.getString(R.string.min_3d_distance_0_5m_1_6ft), hint.getText().toString());
        // About 3.8 km north of the waypoints, 0.034 degree of latitude at about 111 km a degree,
        // past the 2000 m limit.
        MapProbe.longClick(map(activity), new LatLng(44.02, 12.51));
        settle();
        assertEquals(3, activity.waypoints.size());
        assertEquals(activity.getString(R.string.max_3d_distance_2000m_6561ft), hint.getText().toString());
    }

    WaypointMissionPlannerActivity openEditing(String name) throws IOException {
        // Uses SAMPLE as the mission.
        return openEditing(name, SAMPLE);
    }

    WaypointMissionPlannerActivity openEditing(String name, String csv) throws IOException {
        // Writes, opens and settles, then turns edit mode on, the state every editing test starts
        // from.
        write(name, csv);
        WaypointMissionPlannerActivity activity = open(name);
        settle();
        click(activity, R.id.editMissionButton);
        return activity;
    }

    /** Where the planner puts a drop: the pin's tip, 93% of the drag icon below the finger. */
    static LatLng tipBelow(WaypointMissionPlannerActivity activity, Point finger) {
        // Height in pixels of the drag icon; for example a 100 px icon puts the tip 93 px below
        // the finger, with the int cast dropping any fraction.
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.waypointevodrag);
        return map(activity).getProjection().fromScreenLocation(new Point(finger.x, finger.y + (int) (icon.getHeight() * 0.93)));
    }

    @Test
    public void tapSelectsStepsAndDeletesWaypointsAndPois() throws IOException {
        WaypointMissionPlannerActivity activity = openEditing("sample");
        TextView number = activity.findViewById(R.id.WaypointNumberToolbarLabel);

        // A tap on a waypoint selects it: the waypoint toolbar shows its number, and the flight
        // controller reports it as current.
        tap(activity, activity.waypoints.get(0).getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waypointToolbar).getVisibility());
        assertEquals("1", number.getText().toString());
        assertEquals(activity.waypoints.get(0), activity.flightController.getCurrentWaypoint());
        click(activity, R.id.nextWaypointButton);
        assertEquals("2", number.getText().toString());
        click(activity, R.id.previousWaypointButton);
        assertEquals("1", number.getText().toString());

        TrackNode second = activity.waypoints.get(1);
        // Deletes the selected waypoint, number 1 again after stepping back, so the second moves
        // to the front and reports first index 0.
        click(activity, R.id.deleteWaypointButton);
        assertEquals(1, activity.waypoints.size());
        assertEquals(second, activity.waypoints.get(0));
        assertEquals(0, second.getFirstIndex());
        assertEquals(1, markersTagged(activity, TrackNode.class).size());

        tap(activity, activity.pois.get(0).getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.poiToolbar).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.PoiNumberToolbarLabel)).getText().toString());
        // Deleting a POI empties its slot instead of removing it from the list, and takes away its
        // marker.
        click(activity, R.id.deletePoiButton);
        assertTrue(activity.pois.get(0).isEmpty());
        assertTrue(markersTagged(activity, PointOfInterest.class).isEmpty());
    }

    @Test
    public void deletingTheLastWaypointOfATrimmedMissionCapsItsRangeAndSaves() throws IOException {
        StringBuilder rows = new StringBuilder();
        // Four waypoints at latitudes 43.985 to 43.988, 30 m each.
        for (int i = 0; i < 4; i++) rows.append("43.98" + (5 + i) + "0000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,\n");
        // First and Last Waypoint become 3 and 4. The (?s) flag lets .* span lines, so every row
        // between the Waypoints header and /Waypoints gives way to the four rows while both
        // captured ends stay.
        WaypointMissionPlannerActivity activity = openEditing("trimmed", SAMPLE.replace(",true,true,-1,-1,", ",true,true,3,4,")
                .replaceAll("(?s)(Transform Params\n).*(/Waypoints)", "$1" + rows + "$2"));
        assertEquals(4, activity.waypoints.size());
        tap(activity, activity.waypoints.get(3).getPosition());
        click(activity, R.id.deleteWaypointButton);
        click(activity, R.id.saveMissionButton);
        String[] data = missionData(read(new File(folder("trimmed"), "WPmission.csv")));
        // By the Mission Data header, column 8 is First Waypoint, 9 Last Waypoint and 25 Summary.
        // With the fourth waypoint gone, Last drops to 3, and the summary counts the one waypoint
        // in the range 3 to 3.
        assertEquals("3", data[8]);
        assertEquals("3", data[9]);
        assertTrue(data[25], data[25].startsWith("Waypoint:1 - "));
    }

    @Test
    public void deleteAllClearsWaypointsAndPois() throws IOException {
        WaypointMissionPlannerActivity activity = openEditing("sample");
        click(activity, R.id.configureMissionButton);
        click(activity, R.id.button_delete_mission);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirms the deletion on the dialog's yes button.
        dialog.findViewById(R.id.btn_yes).performClick();
        settle();
        assertTrue(activity.waypoints.isEmpty());
        // Every POI slot is emptied, not removed.
        for (PointOfInterest poi : activity.pois) assertTrue(poi.isEmpty());
        assertTrue(markersTagged(activity, TrackNode.class).isEmpty());
        assertTrue(markersTagged(activity, PointOfInterest.class).isEmpty());
    }

    @Test
    public void draggingALegLabelInsertsAWaypointThere() throws IOException {
        WaypointMissionPlannerActivity activity = openEditing("sample");
        // One TargetStub label for the single leg between the two waypoints.
        List<Marker> labels = markersTagged(activity, TargetStub.class);
        assertEquals(1, labels.size());
        TrackNode first = activity.waypoints.get(0);
        TrackNode second = activity.waypoints.get(1);
        Point finger = screen(map(activity), new LatLng(43.9855, 12.5080));
        // Computed before the drag, while the camera is still the one the finger pixel was
        // measured with.
        LatLng drop = tipBelow(activity, finger);

        // Starts on the label and lifts at the finger; drag takes map positions, so the finger
        // pixel is converted back to a LatLng.
        drag(activity, labels.get(0).getPosition(), map(activity).getProjection().fromScreenLocation(finger));
        assertEquals(3, activity.waypoints.size());
        TrackNode inserted = activity.waypoints.get(1);
        assertEquals(first, activity.waypoints.get(0));
        assertEquals(second, activity.waypoints.get(2));
        assertEquals(3, second.getNextIndex());
        // The new waypoint lands within 1 m of the pin tip below the finger, not under the finger
        // itself.
        assertTrue(GeoMath.haversineDistance(drop, inserted.getPosition()) < 1);
        assertEquals(3, markersTagged(activity, TrackNode.class).size());
        // one label a leg, shown on legs long enough for the zoom
        assertEquals(2, markersTagged(activity, TargetStub.class).size());
    }

    @Test
    public void draggingMovesAWaypointAndAPoi() throws IOException {
        WaypointMissionPlannerActivity activity = openEditing("sample");
        TrackNode first = activity.waypoints.get(0);
        Point finger = screen(map(activity), new LatLng(43.9852, 12.5080));
        LatLng drop = tipBelow(activity, finger);
        drag(activity, first.getPosition(), map(activity).getProjection().fromScreenLocation(finger));
        assertTrue(GeoMath.haversineDistance(drop, first.getPosition()) < 1);
        // The waypoint's start marker moves with it.
        assertTrue(GeoMath.haversineDistance(drop, first.getStartMarker().getPosition()) < 1);
        // The dragging hint is hidden once the drag ends.
        assertEquals(View.GONE, activity.findViewById(R.id.draggingLabel).getVisibility());

        PointOfInterest poi = activity.pois.get(0);
        finger = screen(map(activity), new LatLng(43.9856, 12.5095));
        drop = tipBelow(activity, finger);
        drag(activity, poi.getPosition(), map(activity).getProjection().fromScreenLocation(finger));
        assertTrue(GeoMath.haversineDistance(drop, poi.getPosition()) < 1);
    }

    @Test
    public void aPoiPlacedFromTheSettingsPanelFillsTheEmptySlot() throws IOException {
        WaypointMissionPlannerActivity activity = openEditing("sample");
        click(activity, R.id.configureMissionButton);
        ((NumberPicker) activity.findViewById(R.id.poiPicker)).setValue(1);
        click(activity, R.id.button_add_poi);
        // The add button waits for a press on the map, shown by the tap-to-add label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tapToAddPoiLabel).getVisibility());

        LatLng place = new LatLng(43.9852, 12.5105);
        longPress(activity, place);
        assertEquals(View.GONE, activity.findViewById(R.id.tapToAddPoiLabel).getVisibility());
        // Fills the blank second slot, numbered 2, at 2.0 m, the same height as the Tower.
        PointOfInterest added = activity.pois.get(1);
        assertFalse(added.isEmpty());
        assertEquals(2, added.getIndex());
        assertTrue(GeoMath.haversineDistance(place, added.getPosition()) < 1);
        assertEquals(2.0, added.getHeight(), 1e-6);
        // the list keeps one empty slot after the last POI
        assertEquals(3, activity.pois.size());
        assertTrue(activity.pois.get(2).isEmpty());
        assertEquals(2, markersTagged(activity, PointOfInterest.class).size());
        TextView number = activity.findViewById(R.id.PoiNumberToolbarLabel);
        // Tapping the new POI selects it; previous and next step between POI 1 and POI 2.
        tap(activity, place);
        assertEquals("2", number.getText().toString());
        click(activity, R.id.previousPoiButton);
        assertEquals("1", number.getText().toString());
        click(activity, R.id.nextPoiButton);
        assertEquals("2", number.getText().toString());
        // A tap on open ground, away from every item.
        tap(activity, new LatLng(43.9840, 12.5120));
        // and the next long press adds a waypoint again
        longPress(activity, new LatLng(43.9840, 12.5080));
        assertEquals(3, activity.waypoints.size());
    }

    /**
     * SAMPLE without the Tower row, leaving only the blank POI slot.
     */
    static final String NO_POI = SAMPLE.replace("43.9855000,12.5100000,2.0,false,Tower,\n", "");

    @Test
    public void aimingAWaypointAtAPoiInAMissionWithoutOnePlacesItAndLinksThem() throws IOException {
        write("nopoi", NO_POI);
        WaypointMissionPlannerActivity activity = open("nopoi");
        settle();
        click(activity, R.id.editMissionButton);
        TrackNode first = activity.waypoints.get(0);
        tap(activity, first.getPosition());
        click(activity, R.id.configureWaypointButton);
        ((RadioButton) activity.findViewById(R.id.radio_heading_poi)).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tapToAddPoiLabel).getVisibility());

        LatLng place = new LatLng(43.9855, 12.5100);
        longPress(activity, place);
        PointOfInterest poi = activity.pois.get(0);
        assertFalse(poi.isEmpty());
        assertTrue(GeoMath.haversineDistance(place, poi.getPosition()) < 1);
        // heading and gimbal to POI 1, the gimbal pitched down at it
        assertEquals(1, first.getHeadingTarget());
        assertEquals(2, first.getHeadingMode());
        assertEquals(0, first.getGimbalTarget());
        // Pitch down from the waypoint's 30 m to a POI 2 m high over the ground distance. The POI
        // is about 56 m north and 80 m east, about 97 m away, so atan(28 / 97) gives about -16
        // degrees, checked within 0.5.
        double expected = -Math.toDegrees(Math.atan((30.0 - 2.0) / GeoMath.haversineDistance(first.getPosition(), poi.getPosition())));
        assertEquals(expected, first.getGimbalPitch(), 0.5);
    }

    /**
     * The second waypoint gets Heading Mode 2 with Heading Target 1, the values the aiming test
     * expects for a waypoint aimed at POI 1, here the Tower; its action and transform columns are
     * cleared.
     */
    static final String ORBIT = SAMPLE.replace("43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1,0,-30.0,2,0,-2.0,-10.0,true,1,1,0,0,",
            "43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,2,1,0,-30.0,2,0,-2.0,-10.0,false,0,0,");

    @Test
    public void aWaypointAimedAtAPoiOrbitsAndSpiralsAroundIt() throws IOException {
        write("orbit", ORBIT);
        WaypointMissionPlannerActivity activity = open("orbit");
        settle();
        click(activity, R.id.editMissionButton);
        TrackNode second = activity.waypoints.get(1);
        PointOfInterest poi = activity.pois.get(0);
        tap(activity, second.getPosition());
        click(activity, R.id.configureWaypointButton);
        ((Switch) activity.findViewById(R.id.orbitWaypointSwitch)).performClick();
        settle();
        assertTrue(second.isExtended());
        // a lap in quarter turns, two points a quarter, each a step on round from the waypoint's
        // bearing: the points pulled out a little for the curve between them, the last on the circle
        double radius = second.getExtendedId();
        double start = GeoMath.bearing(poi.getPosition(), second.getPosition());
        List<TrackNode> orbit = second.getChildren();
        int quarters = Math.abs(second.getPointType());
        assertEquals(quarters * 2 + 1, orbit.size());
        // Quarters × 90 degrees over 2 × quarters intervals is always 45 degrees a point; point i
        // sits at (i + 0.5) steps, so the first is at 22.5 degrees.
        double step = Math.PI / 2 * quarters / (orbit.size() - 1);
        for (int i = 0; i < orbit.size() - 1; i++) {
            LatLng point = orbit.get(i).getPosition();
            double distance = GeoMath.haversineDistance(point, poi.getPosition());
            // The pulled-out points stay outside the radius by at most 1/8.6, about 11.6 %, plus
            // 0.1 m; for a 50 m radius that is under 55.9 m.
            assertTrue(distance > radius && distance < radius * (1 + 1 / 8.6) + 0.1);
            // Both sides go through normalizeRadians, so a turn past a full circle still compares.
            double turn = GeoMath.normalizeRadians(GeoMath.bearing(poi.getPosition(), point) - start);
            assertEquals(GeoMath.normalizeRadians(step * (i + 0.5)), turn, 1e-3);
        }
        TrackNode end = orbit.get(orbit.size() - 1);
        assertEquals(radius, GeoMath.haversineDistance(end.getPosition(), poi.getPosition()), 0.1);

        // a spiral ends on a wider circle
        ((Switch) activity.findViewById(R.id.spiralSwitch)).performClick();
        // Five clicks widen the end radius by 5 m in all.
        for (int i = 0; i < 5; i++) activity.findViewById(R.id.button_increase_orbitEndRadius).performClick();
        settle();
        assertTrue(second.isFlipped());
        assertEquals(radius + 5, second.getRank(), 1e-9);
        orbit = second.getChildren();
        end = orbit.get(orbit.size() - 1);
        assertEquals(radius + 5, GeoMath.haversineDistance(end.getPosition(), poi.getPosition()), 0.1);
    }

    /** The platform geocoder, answering every point with one address in a town named with a comma. */
    @Implements(Geocoder.class)
    public static class TownGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Every point gets the same address, whatever its coordinates, and the save test
            // checks the zone written from its locality.
            Address address = new Address(Locale.ITALY);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setLocality("Rimini, Marina");
            return Collections.singletonList(address);
        }
    }

    static void placePhone(Application app, LatLng where) {
        // Turns the GPS provider on and delivers one location stamped with the current time, for a
        // planner opened afterwards.
        LocationManager manager = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(where.latitude);
        fix.setLongitude(where.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The columns of a saved mission's Mission Data row. */
    static String[] missionData(String csv) {
        // Takes the line after the Mission Data header; the -1 limit keeps trailing empty columns,
        // so a row with blank tags still splits into all 26.
        return csv.split("Allow Negative Altitude,Summary\n")[1].split("\n")[0].split(",", -1);
    }

    static List<String> rows(WaypointMissionPlannerActivity activity) {
        List<String> out = new ArrayList<>();
        // The mission comes first, then each waypoint without its Heading column, index 6 by the
        // Waypoints header, then every POI slot, empty ones included.
        out.add(activity.mission.toString());
        for (TrackNode waypoint : activity.waypoints) {
            // but the heading, which the planner works out again from the positions, now rounded
            List<String> columns = new ArrayList<>(Arrays.asList(waypoint.toString().split(",", -1)));
            columns.remove(6);
            out.add(String.join(",", columns));
        }
        for (PointOfInterest poi : activity.pois) out.add(poi.toString());
        return out;
    }

    @Test
    @Config(shadows = TownGeocoder.class)
    public void savingANewMissionWritesItsFilesAndReadsBackTheSame() throws IOException {
        write("Mission_2", TEMPLATE);
        File folder = folder("Mission_2");
        // Leftover files that the save is expected to delete.
        Files.write(new File(folder, "WPmission.log").toPath(), "NewMissionCreated".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "MavenShare.txt").toPath(), "ABC123".getBytes(StandardCharsets.UTF_8));
        // The phone is placed where the first waypoint will go.
        placePhone(app, new LatLng(44.0600, 12.5650));
        WaypointMissionPlannerActivity activity = open("Mission_2");
        settle();
        click(activity, R.id.buttonFromScratch);
        // Starting from scratch zooms the camera to 17.
        assertEquals(17f, map(activity).getCameraPosition().zoom, 0.01);
        // Three waypoints, about 69 m and then 78 m apart.
        longPress(activity, new LatLng(44.0600, 12.5650));
        longPress(activity, new LatLng(44.0605, 12.5655));
        longPress(activity, new LatLng(44.0611, 12.5650));
        assertEquals(3, activity.waypoints.size());

        click(activity, R.id.saveMissionButton);
        // The comma in the locality becomes a space, giving "Rimini  Marina" with two spaces, so
        // the row keeps its column count.
        assertEquals("Rimini  Marina", activity.mission.getZone());
        assertFalse(new File(folder, "WPmission.log").exists());
        assertFalse(new File(folder, "MavenShare.txt").exists());
        File preview = new File(folder, "missionPreview.jpg");
        // A JPEG preview of 540 by 270 pixels is written beside the CSV.
        assertTrue(preview.exists());
        Bitmap image = BitmapFactory.decodeFile(preview.getPath());
        assertEquals(540, image.getWidth());
        assertEquals(270, image.getHeight());
        String saved = read(new File(folder, "WPmission.csv"));
        assertTrue(saved.contains("\n" + activity.waypoints.get(1).toString() + "\n"));
        // Column 1 of the file's second row holds the app version.
        assertEquals(com.nortevo.maven.BuildConfig.VERSION_NAME, saved.split("\n")[1].split(",")[1]);
        // the Summary column gives this mission's own count and path, with no comma to split the row
        String[] data = missionData(saved);
        assertEquals(26, data.length);
        // a curved mission counts both legs, a little shortened where the curve cuts the corner
        assertEquals("1", data[6]);
        // Straight legs summed in feet at 3.28084 a metre: about 146 m, roughly 480 ft, so the
        // Summary distance must fall between about 432 and 480 ft.
        double legs = 0;
        for (int i = 1; i < 3; i++) {
            float[] leg = new float[1];
            LatLng from = activity.waypoints.get(i - 1).getPosition(), to = activity.waypoints.get(i).getPosition();
            Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, leg);
            legs += leg[0] * 3.28084;
        }
        assertTrue(data[25], data[25].matches("Waypoint:3 - Distance:\\d+ft - Time:\\d+:\\d\\d"));
        double distance = Double.parseDouble(data[25].replaceAll(".*Distance:(\\d+)ft.*", "$1"));
        assertTrue(data[25] + " / " + legs, distance < legs && distance > 0.9 * legs);
        assertEquals(data[25], ((TextView) activity.findViewById(R.id.missionSummaryLabel)).getText().toString());

        List<String> before = rows(activity);
        // The activity is fully closed so the reopened one can only read back what was saved.
        controller.pause().stop().destroy();
        WaypointMissionPlannerActivity again = open("Mission_2");
        settle();
        // Every mission, waypoint and POI row matches after the reload, apart from the dropped
        // heading.
        assertEquals(before, rows(again));
    }

    @Test
    public void aPlaceFoundBySearchMovesTheMapThere() throws IOException {
        write("sample", SAMPLE);
        WaypointMissionPlannerActivity activity = open("sample");
        settle();
        click(activity, R.id.searchLocationButton);
        // The search button opens the search panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchViewContainer).getVisibility());
        ((EditText) activity.findViewById(R.id.searchEditText)).setText("torre pisa");
        // Suggestions arrive asynchronously, so the looper is settled before the list is read.
        settle();
        RecyclerView results = activity.findViewById(R.id.searchResultsRecyclerView);
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at
        // 800 by 600 before the first child is read.
        results.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 800, 600);
        assertEquals(1, results.getAdapter().getItemCount());
        TextView row = results.getChildAt(0).findViewById(R.id.suggestionText);
        assertEquals("Torre di Pisa, Piazza del Duomo, Pisa, Italia", row.getText().toString());

        // Picking the row moves the camera to zoom 16 on the place and adds a marker titled with
        // the suggestion.
        results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPosition camera = map(activity).getCameraPosition();
        assertEquals(16f, camera.zoom, 0.01);
        assertEquals(43.72297, camera.target.latitude, 1e-6);
        assertEquals(10.39659, camera.target.longitude, 1e-6);
        boolean labelled = false;
        for (Marker marker : MapProbe.markers(map(activity))) {
            labelled |= row.getText().toString().equals(marker.getOptions().getTitle());
        }
        assertTrue(labelled);
    }

    @Test
    public void leavingAfterEditingAsksWhetherToSave() throws IOException {
        WaypointMissionPlannerActivity activity = openEditing("sample");
        longPress(activity, new LatLng(43.9860, 12.5100));
        // The third waypoint is not saved yet, so this is still the file as written before the
        // edit.
        String before = read(new File(folder("sample"), "WPmission.csv"));

        click(activity, R.id.exitMissionViewButton);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and keeps the planner open.
        dialog.findViewById(R.id.btn_cancel_exit).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        click(activity, R.id.exitMissionViewButton);
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Leaving without saving finishes the activity and leaves the file untouched.
        dialog.findViewById(R.id.btn_save_no).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(before, read(new File(folder("sample"), "WPmission.csv")));

        activity = openEditing("sample");
        longPress(activity, new LatLng(43.9860, 12.5100));
        click(activity, R.id.exitMissionViewButton);
        // Saving from the exit dialog writes the file but keeps the activity open.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_save_yes).performClick();
        settle();
        assertFalse(activity.isFinishing());
        assertTrue(read(new File(folder("sample"), "WPmission.csv")).contains(activity.waypoints.get(2).toString()));
        // saved, out of edit mode: the exit button leaves at once
        click(activity, R.id.exitMissionViewButton);
        assertTrue(activity.isFinishing());
    }

    /**
     * The second waypoint becomes 100 m above the ground and the stored ground row is removed, so
     * every ground height must come from the elevation service.
     */
    static final String ABOVE_GROUND = SAMPLE
            .replace("43.9860000,12.5090000,30.0,false,", "43.9860000,12.5090000,100.0,true,")
            .replace("43.98500,12.50900,52.0\n", "");

    @Test
    public void aboveGroundItemsTakeTheirGroundElevationsFromTheService() throws IOException {
        write("agl", ABOVE_GROUND);
        WaypointMissionPlannerActivity activity = open("agl");
        // Waits in real time for three grounds, for the two waypoints and the Tower, and for both
        // waypoint markers.
        waitFor(() -> activity.altitudesByLocation.size() == 3 && markersTagged(activity, TrackNode.class).size() == 2);
        settle();
        TrackNode home = activity.waypoints.get(0);
        TrackNode high = activity.waypoints.get(1);
        double homeGround = ElevationServer.terrain(home.getPosition().latitude, home.getPosition().longitude);
        // For example, ground 52 m at home and 60 m under the second waypoint give it 100 + 60 -
        // 52 = 108 m.
        double highGround = ElevationServer.terrain(high.getPosition().latitude, high.getPosition().longitude);
        assertEquals(homeGround, activity.altitudesByLocation.get("43.98500,12.50900"), 1e-9);
        assertEquals(highGround, activity.altitudesByLocation.get("43.98600,12.50900"), 1e-9);
        assertTrue(activity.altitudesByLocation.containsKey("43.98550,12.51000"));
        // 100 m above its own ground, measured from the first waypoint's ground
        assertEquals(100 + highGround - homeGround, high.getRawValue(), 0.01);
        // The first waypoint keeps its 30 m, since heights are measured from its own ground.
        assertEquals(30.0, home.getRawValue(), 1e-6);
    }
}
