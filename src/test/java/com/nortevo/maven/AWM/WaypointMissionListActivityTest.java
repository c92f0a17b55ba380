package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.nortevo.maven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WaypointMissionListActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final File root = new File(context.getExternalFilesDir(null), "WPmissions");

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sectioned mission CSV as the planner saves it (jobs.md 9.1). */
    static String missionCsv(String name, String place, String tags, String summary) {
        return "Application,Version,Date,\nMaven,1.0,2024-01-01\n\nMission Data\n"
                + "Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n"
                + name + ",5.0,true,false,false,1,true,true,-1,-1,0,1," + place + "," + padTags(tags) + ",false,false," + summary + "\n/Mission Data\n\n"
                + "Waypoints\nLatitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n"
                + "43.9850000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,\n/Waypoints\n\n"
                + "POI\nLatitude,Longitude,Altitude,Above the ground,Name\n0.0000000,0.0000000,0.0,false,,\n/POI\n\n"
                + "Ground Elevation\nLatitude,Longitude,Elevation\n/Ground Elevation\n";
    }

    private static String padTags(String tags) {
        String[] given = tags.isEmpty() ? new String[0] : tags.split(",");
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < 10; i++) row.append(i == 0 ? "" : ",").append(i < given.length ? given[i] : "");
        return row.toString();
    }

    private File writeMission(String folder, String name, String place, String tags, String summary, long modified) throws IOException {
        File dir = new File(root, folder);
        dir.mkdirs();
        File csv = new File(dir, "WPmission.csv");
        Files.write(csv.toPath(), missionCsv(name, place, tags, summary).getBytes(StandardCharsets.UTF_8));
        csv.setLastModified(modified);
        return dir;
    }

    private static WaypointMissionListActivity start() {
        WaypointMissionListActivity activity = Robolectric.buildActivity(WaypointMissionListActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(WaypointMissionListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.waypointMissionList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(WaypointMissionListActivity activity, int position) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsSavedMissionsAndRemovesUnsavedOnes() throws Exception {
        File rimini = writeMission("Mission_1", "Tower tour", "Rimini", "tagA,tagB", "Waypoint:1 - Distance:0m - Time:00:10", 2_000_000_000_000L);
        writeMission("Mission_2", "Bridge", "Verona", "", "Waypoint:3 - Distance:120m - Time:01:00", 1_000_000_000_000L);
        Bitmap preview = Bitmap.createBitmap(54, 27, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(rimini, "missionPreview.jpg"))) {
            preview.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File unsaved = writeMission("Mission_3", "Draft", "Unknown", "", "", 3_000_000_000_000L);
        Files.write(new File(unsaved, "WPmission.log").toPath(), "NewMissionCreated".getBytes(StandardCharsets.UTF_8));
        File empty = new File(root, "Mission_4");
        empty.mkdirs();

        WaypointMissionListActivity activity = start();

        assertFalse(unsaved.exists());
        assertFalse(empty.exists());
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.filteredMissionCountLabel));
        View first = row(activity, 2);
        assertEquals("Tower tour", text(first, R.id.missionNameLabel));
        assertEquals("Rimini", text(first, R.id.missionPlaceLabel));
        assertEquals("Waypoint:1 - Distance:0m - Time:00:10", text(first, R.id.missionDetailsLabel));
        assertEquals("tagA", text(first, R.id.textViewTag1));
        assertEquals("tagB", text(first, R.id.textViewTag2));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.textViewTag3).getVisibility());
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(2_000_000_000_000L)),
                text(first, R.id.missionDateLabel));
        assertTrue(((ImageView) first.findViewById(R.id.MissionImageView)).getDrawable() instanceof BitmapDrawable);
        View second = row(activity, 3);
        assertEquals("Bridge", text(second, R.id.missionNameLabel));
        assertEquals(R.drawable.missionpreviewmissing,
                shadowOf(((ImageView) second.findViewById(R.id.MissionImageView)).getDrawable()).getCreatedFromResId());
    }
}
