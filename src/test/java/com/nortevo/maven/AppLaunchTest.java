/*
 * Robolectric tests that write sample mission CSV files into the app's external files directory,
 * start the app from its launch intent and check what the list screen and the planner show.
 * writeMission must run before launch so the list screen finds the files when it is set up.
 * missionList forces a layout so row views exist to read and click, texts gathers the shown
 * strings, and markersAt reads the planner's map through MapProbe to confirm waypoint markers.
 */
package com.nortevo.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.AWM.WaypointMissionListActivity;
import com.nortevo.maven.AWM.WaypointMissionPlannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /** Writes the sample mission (src/test/resources/WPmission.csv) under WPmissions/folder with the given name. */
    static void writeMission(Context context, String folder, String name) throws Exception {
        String csv;
        try (InputStream in = AppLaunchTest.class.getResourceAsStream("/WPmission.csv")) {
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File dir = new File(context.getExternalFilesDir(null), "WPmissions/" + folder);
        // mkdirs returns false if the folder already exists, so each folder name can be written
        // only once within a test.
        assertTrue(dir.mkdirs());
        // Every line that begins with "Test," gets the given name in its place; the first line is
        // never renamed because the match needs a preceding newline.
        Files.write(new File(dir, "WPmission.csv").toPath(),
                csv.replace("\nTest,", "\n" + name + ",").getBytes(StandardCharsets.UTF_8));
    }

    private static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(first, launch).setup().get();
        // Runs the tasks the activity posted to the main looper during setup, so the screen is
        // filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            // TextView subclasses such as buttons are collected too, and text is gathered
            // depth-first in child order.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static RecyclerView missionList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.waypointMissionList);
        // A RecyclerView binds row views only once it is laid out, so the exact 1080 by 4000 size
        // gives room for the rows the tests inspect, such as position 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static boolean markersAt(GoogleMap map, double... latitudes) {
        for (double latitude : latitudes) {
            boolean drawn = false;
            for (Marker marker : MapProbe.markers(map)) {
                // A latitude counts as drawn when any marker lies within 1e-7 of it and of
                // longitude 12.509; with no latitudes given the method returns true.
                drawn |= Math.abs(marker.getPosition().latitude - latitude) < 1e-7
                        && Math.abs(marker.getPosition().longitude - 12.509) < 1e-7;
            }
            if (!drawn) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void launcherScreenListsTheMissionsFound() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        writeMission(app, "Mission_1", "Harbour");
        writeMission(app, "Mission_2", "Castle");

        Activity activity = launch();

        assertTrue(activity instanceof WaypointMissionListActivity);
        RecyclerView list = missionList(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        List<String> shown = texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Harbour"));
        assertTrue(shown.toString(), shown.contains("Castle"));
    }

    @Test
    public void plannerOpensOnAMissionAndDrawsItsWaypoints() throws Exception {
        writeMission(RuntimeEnvironment.getApplication(), "Mission_1", "Harbour");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity list = launch();
        // The click records the started intent on the shadow instead of opening the activity, so
        // the planner is then built by hand from that intent.
        missionList(list).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WaypointMissionPlannerActivity.class.getName(), open.getComponent().getClassName());

        WaypointMissionPlannerActivity planner =
                Robolectric.buildActivity(WaypointMissionPlannerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The planner keeps its map in a static field named "map", which is read reflectively
        // here.
        GoogleMap map = ReflectionHelpers.getStaticField(WaypointMissionPlannerActivity.class, "map");
        // Waypoint icons are made on a background thread and added on the main thread.
        for (int i = 0; i < 100 && !markersAt(map, 43.985, 43.986); i++) {
            // Sleeping lets the background work go on, then idle runs what it posted; 100 rounds
            // of 50 ms give up after about five seconds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(markersAt(map, 43.985, 43.986));
        // At least one polyline must be on the map as well as the markers.
        assertTrue(MapProbe.polylines(map).size() > 0);
    }
}
