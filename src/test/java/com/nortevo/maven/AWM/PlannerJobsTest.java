package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mission.PointOfInterest;
import mission.TrackNode;

@RunWith(RobolectricTestRunner.class)
public class PlannerJobsTest {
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

    private final Application app = ApplicationProvider.getApplicationContext();
    private ActivityController<WaypointMissionPlannerActivity> controller;

    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    File folder(String name) {
        return new File(app.getExternalFilesDir(null), "WPmissions/" + name);
    }

    void write(String name, String csv) throws IOException {
        File dir = folder(name);
        dir.mkdirs();
        Files.write(new File(dir, "WPmission.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
    }

    WaypointMissionPlannerActivity open(String name) {
        Intent intent = new Intent(app, WaypointMissionPlannerActivity.class).putExtra("mission_folder", name);
        controller = Robolectric.buildActivity(WaypointMissionPlannerActivity.class, intent).setup();
        idle();
        return controller.get();
    }


    /** Runs the main looper and lets the planner's worker threads finish what they posted. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static View surface(WaypointMissionPlannerActivity activity) {
        return activity.mapFragment.getView();
    }

    static Point screen(GoogleMap map, LatLng position) {
        return map.getProjection().toScreenLocation(position);
    }

    static void touch(View view, int action, Point p) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger held still on the map until the long press fires, then lifted. */
    static void longPress(WaypointMissionPlannerActivity activity, LatLng position) {
        View view = surface(activity);
        Point p = screen(map(activity), position);
        touch(view, MotionEvent.ACTION_DOWN, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(view, MotionEvent.ACTION_UP, p);
        settle();
    }

    static void tap(WaypointMissionPlannerActivity activity, LatLng position) {
        View view = surface(activity);
        Point p = screen(map(activity), position);
        touch(view, MotionEvent.ACTION_DOWN, p);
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
        touch(view, MotionEvent.ACTION_MOVE, q);
        touch(view, MotionEvent.ACTION_UP, q);
        settle();
    }

    static List<Marker> markersTagged(WaypointMissionPlannerActivity activity, Class<?> type) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : MapProbe.markers(map(activity))) {
            if (type.isInstance(m.getTag()) && m.getOptions().isVisible()) out.add(m);
        }
        return out;
    }

    static void click(WaypointMissionPlannerActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    static GoogleMap map(WaypointMissionPlannerActivity activity) {
        GoogleMap[] out = new GoogleMap[1];
        activity.mapFragment.getMapAsync(m -> out[0] = m);
        idle();
        return out[0];
    }

    @Test
    public void loadsMissionAndDrawsIt() throws IOException {
        write("sample", SAMPLE);
        WaypointMissionPlannerActivity activity = open("sample");
        settle();
        assertEquals(2, activity.waypoints.size());
        assertEquals("Test", activity.mission.getMissionName());
        assertEquals("Tower", activity.pois.get(0).getName());
        assertEquals(52.0, activity.altitudesByLocation.get("43.98500,12.50900"), 1e-9);
        GoogleMap map = map(activity);
        List<Marker> markers = MapProbe.markers(map);
        int wps = 0, pois = 0;
        for (Marker m : markers) {
            if (m.getTag() instanceof TrackNode) wps++;
            if (m.getTag() instanceof PointOfInterest) pois++;
        }
        assertEquals(2, wps);
        assertEquals(1, pois);
        assertFalse(MapProbe.polylines(map).isEmpty());
        // the camera frames the mission
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(activity.waypoints.get(1).getPosition()));
    }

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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newMissionSelectionView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MissionToolbar).getVisibility());

        click(activity, R.id.infoButtonScratch);
        android.app.Dialog info = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.dismiss();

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
        LatLng free = new LatLng(43.9860, 12.5100);

        longPress(activity, free);
        assertEquals(2, activity.waypoints.size());
        assertEquals(activity.getString(R.string.you_are_not_in_edit_mode), hint.getText().toString());

        click(activity, R.id.editMissionButton);
        longPress(activity, free);
        assertEquals(3, activity.waypoints.size());
        assertEquals(3, markersTagged(activity, TrackNode.class).size());
        // copied from the waypoint before it
        assertEquals(30.0, activity.waypoints.get(2).getRawValue(), 1e-6);

        // under the new waypoint's pin a long press drags it, so these go to the map's listener
        MapProbe.longClick(map(activity), new LatLng(43.98601, 12.51001));
        settle();
        assertEquals(3, activity.waypoints.size());
        assertEquals(activity.getString(R.string.min_3d_distance_0_5m_1_6ft), hint.getText().toString());
        MapProbe.longClick(map(activity), new LatLng(44.02, 12.51));
        settle();
        assertEquals(3, activity.waypoints.size());
        assertEquals(activity.getString(R.string.max_3d_distance_2000m_6561ft), hint.getText().toString());
    }
}
