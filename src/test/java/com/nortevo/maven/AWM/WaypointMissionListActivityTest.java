/*
 * Drives the mission list activity under Robolectric against mission folders that each test writes
 * under the app's external WPmissions directory before calling start(). The adapter puts a
 * new-mission row at position 0 and an import row at 1, so saved missions begin at position 2;
 * row, names and tray all rely on that. Clicks go through performClick and then idle the main
 * looper. Sort and filter choices are checked again in a second activity, and the share-code tests
 * talk to a local MissionShareServer over HTTP while waitFor polls for work done on another
 * thread.
 */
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

import com.nortevo.maven.AppStart;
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
    /**
     * Every mission folder lives directly under this directory, and tests count its children, so
     * picked import files go to the cache directory instead.
     */
    private final File root = new File(context.getExternalFilesDir(null), "WPmissions");

    /**
     * Clicks and list refreshes post work to the main looper; without idling, assertions would see
     * the views before that work has run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sectioned mission CSV as the planner saves it (jobs.md 9.1). */
    static String missionCsv(String name, String place, String tags, String summary) {
        // Four sections, each closed by a line holding its name after a slash, with one waypoint
        // and a POI row of zeros; the tags are padded to the ten Tag columns so the Mission Data
        // row keeps the header's column count.
        return "Application,Version,Date,\nMaven,1.0,2024-01-01\n\nMission Data\n"
                + "Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n"
                + name + ",5.0,true,false,false,1,true,true,-1,-1,0,1," + place + "," + padTags(tags) + ",false,false," + summary + "\n/Mission Data\n\n"
                + "Waypoints\nLatitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n"
                + "43.9850000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,\n/Waypoints\n\n"
                + "POI\nLatitude,Longitude,Altitude,Above the ground,Name\n0.0000000,0.0000000,0.0,false,,\n/POI\n\n"
                + "Ground Elevation\nLatitude,Longitude,Elevation\n/Ground Elevation\n";
    }

    /**
     * Puts up to ten comma-separated tags into ten columns and drops any beyond the tenth:
     * "tagA,tagB" gives those two followed by eight empty columns, nine commas in all, and an
     * empty string gives nine commas alone.
     */
    private static String padTags(String tags) {
        String[] given = tags.isEmpty() ? new String[0] : tags.split(",");
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < 10; i++) row.append(i == 0 ? "" : ",").append(i < given.length ? given[i] : "");
        return row.toString();
    }

    /**
     * The list takes its date order and date label from the CSV's modification time, so tests pass
     * fixed epoch milliseconds instead of leaving the write time.
     */
    private File writeMission(String folder, String name, String place, String tags, String summary, long modified) throws IOException {
        File dir = new File(root, folder);
        dir.mkdirs();
        File csv = new File(dir, "WPmission.csv");
        Files.write(csv.toPath(), missionCsv(name, place, tags, summary).getBytes(StandardCharsets.UTF_8));
        csv.setLastModified(modified);
        return dir;
    }

    private static WaypointMissionListActivity start() {
        // setup() runs create, start and resume; the idle that follows lets work posted during
        // setup finish before tests read the views.
        WaypointMissionListActivity activity = Robolectric.buildActivity(WaypointMissionListActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * A RecyclerView binds rows only once laid out; an exact 1080 × 4000 layout gives room for
     * every row these tests create, so findViewHolderForAdapterPosition can find them.
     */
    private static RecyclerView list(WaypointMissionListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.waypointMissionList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(WaypointMissionListActivity activity, int position) {
        // Fails with the position in the message when that row is not bound.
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
        // A folder whose WPmission.log holds NewMissionCreated counts as never saved, and an empty
        // folder counts as no mission; the activity deletes both while loading.
        File unsaved = writeMission("Mission_3", "Draft", "Unknown", "", "", 3_000_000_000_000L);
        Files.write(new File(unsaved, "WPmission.log").toPath(), "NewMissionCreated".getBytes(StandardCharsets.UTF_8));
        File empty = new File(root, "Mission_4");
        empty.mkdirs();

        WaypointMissionListActivity activity = start();

        assertFalse(unsaved.exists());
        assertFalse(empty.exists());
        // The four adapter items are the two fixed rows plus two missions, while the count label
        // counts missions only.
        assertEquals(4, list(activity).getAdapter().getItemCount());
        assertEquals("2", text(activity.getWindow().getDecorView(), R.id.filteredMissionCountLabel));
        // Date order puts the newest first: the Rimini CSV at 2,000,000,000,000 ms comes before
        // the Verona one at 1,000,000,000,000 ms.
        View first = row(activity, 2);
        assertEquals("Tower tour", text(first, R.id.missionNameLabel));
        assertEquals("Rimini", text(first, R.id.missionPlaceLabel));
        assertEquals("Waypoint:1 - Distance:0m - Time:00:10", text(first, R.id.missionDetailsLabel));
        assertEquals("tagA", text(first, R.id.textViewTag1));
        assertEquals("tagB", text(first, R.id.textViewTag2));
        // With only two tags, the third tag view is INVISIBLE, so it still keeps its space in the
        // row.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.textViewTag3).getVisibility());
        // The label must match yyyy-MM-dd formatting of the CSV's modification time in the default
        // time zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(2_000_000_000_000L)),
                text(first, R.id.missionDateLabel));
        assertTrue(((ImageView) first.findViewById(R.id.MissionImageView)).getDrawable() instanceof BitmapDrawable);
        View second = row(activity, 3);
        assertEquals("Bridge", text(second, R.id.missionNameLabel));
        // Without a missionPreview.jpg, the image falls back to the missionpreviewmissing
        // drawable.
        assertEquals(R.drawable.missionpreviewmissing,
                shadowOf(((ImageView) second.findViewById(R.id.MissionImageView)).getDrawable()).getCreatedFromResId());
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static void click(WaypointMissionListActivity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Starts at position 2 to skip the new-mission and import rows and joins mission names with
     * commas, so it gives an empty string when no mission is listed.
     */
    private static String names(WaypointMissionListActivity activity) {
        RecyclerView list = list(activity);
        StringBuilder names = new StringBuilder();
        for (int position = 2; position < list.getAdapter().getItemCount(); position++) {
            names.append(names.length() == 0 ? "" : ",").append(text(row(activity, position), R.id.missionNameLabel));
        }
        return names.toString();
    }

    @Test
    public void sortCyclesDateNamePlaceAndIsKept() throws Exception {
        // Dates, names and places come in three different orders, so each sort gives a distinct
        // sequence.
        writeMission("Mission_1", "beta", "Verona", "", "", 3_000_000_000_000L);
        writeMission("Mission_2", "Alpha", "Rimini", "", "", 2_000_000_000_000L);
        writeMission("Mission_3", "gamma", "Ancona", "", "", 1_000_000_000_000L);
        WaypointMissionListActivity activity = start();
        assertEquals("beta,Alpha,gamma", names(activity));
        assertEquals("Date", text(activity.getWindow().getDecorView(), R.id.sortButtonLabel));

        // Each press moves on one step, from Date to Name to Place.
        click(activity, R.id.sortButton);
        assertEquals("Name", text(activity.getWindow().getDecorView(), R.id.sortButtonLabel));
        assertEquals("Alpha,beta,gamma", names(activity));
        // Under name sorting, the row's title label shows the sort_name string.
        assertEquals(context.getString(R.string.sort_name), text(row(activity, 2), R.id.missionNameTitle));
        click(activity, R.id.sortButton);
        // Place order is Ancona, Rimini, Verona.
        assertEquals("gamma,Alpha,beta", names(activity));

        // A fresh activity starts on Place with the same order, so the choice is stored outside
        // the activity instance.
        WaypointMissionListActivity again = start();
        assertEquals("Place", text(again.getWindow().getDecorView(), R.id.sortButtonLabel));
        assertEquals("gamma,Alpha,beta", names(again));
    }

    /**
     * Each filter list is its own RecyclerView. It is laid out 1000 px high, and its bound
     * children are searched for a tagText equal to label; an AssertionError is thrown when none
     * matches.
     */
    private static View filterRow(WaypointMissionListActivity activity, int listId, String label) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (label.equals(text(child, R.id.tagText))) return child;
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void filterByTagsAndPlacesIsKept() throws Exception {
        writeMission("Mission_1", "one", "Rimini", "tagA,tagB", "", 3_000_000_000_000L);
        writeMission("Mission_2", "two", "Verona", "tagA", "", 2_000_000_000_000L);
        writeMission("Mission_3", "three", "Verona", "", "", 1_000_000_000_000L);
        WaypointMissionListActivity activity = start();
        View decor = activity.getWindow().getDecorView();

        click(activity, R.id.filterListButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waypointMissionFilterContainer).getVisibility());
        // Before any choice, the tag filter reads Any and the place filter reads All.
        assertEquals("Any", text(decor, R.id.tagFilterLabelValue));
        assertEquals("All", text(decor, R.id.locationFilterLabelValue));
        click(filterRow(activity, R.id.tagsFilterRecyclerView, "tagA"));
        // tagA is on missions one and two, so two of the three pass.
        assertEquals("2 of 3", text(decor, R.id.filteredMissionCountLabel));
        click(filterRow(activity, R.id.tagsFilterRecyclerView, "tagB"));
        // With two tags picked, the label shows how many are picked, and the default matching
        // needs every picked tag, which only mission one has.
        assertEquals("2", text(decor, R.id.tagFilterLabelValue));
        assertEquals("one", names(activity));
        // Switching to OR lets through any mission carrying any picked tag.
        click(activity, R.id.radio_tagFilter_OR);
        assertEquals("one,two", names(activity));
        // The place filter applies on top of the tags: mission three is in Verona but has no tag,
        // and mission one is in Rimini, which leaves only two.
        click(filterRow(activity, R.id.locationsFilterRecyclerView, "Verona"));
        assertEquals("1", text(decor, R.id.locationFilterLabelValue));
        assertEquals("two", names(activity));
        assertEquals("1 of 3", text(decor, R.id.filteredMissionCountLabel2));
        // OK hides the filter panel, but the choices stay in force.
        click(activity, R.id.okFilterButton);
        assertEquals(View.GONE, activity.findViewById(R.id.waypointMissionFilterContainer).getVisibility());

        // A new activity keeps both filters; turning the filter off with its button shows all
        // three missions and a plain count with no "of".
        WaypointMissionListActivity again = start();
        assertEquals("two", names(again));
        assertEquals("1 of 3", text(again.getWindow().getDecorView(), R.id.filteredMissionCountLabel));
        click(again, R.id.filterListButton);
        assertEquals("one,two,three", names(again));
        assertEquals("3", text(again.getWindow().getDecorView(), R.id.filteredMissionCountLabel));
    }

    /**
     * A row's tray counts as open when the foreground is shifted left and the background behind it
     * has been widened past 1 px.
     */
    private static boolean open(View row) {
        return row.findViewById(R.id.foreground_view).getTranslationX() < 0
                && row.findViewById(R.id.background_view).getLayoutParams().width > 1;
    }

    /** A finger drag across a row of the list, in small steps, then let go. */
    private static void swipe(WaypointMissionListActivity activity, int position, float dx) {
        RecyclerView list = list(activity);
        View row = row(activity, position);
        float y = row.getTop() + row.getHeight() / 2f;
        // A leftward drag starts near the right edge and a rightward one near the left, so the 600
        // px travel stays inside the 1080 px list: −600 from 1000 ends at 400, and +600 from 80
        // ends at 680.
        float x = dx < 0 ? 1000 : 80;
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Spreads dx over twenty even moves 10 ms apart, ahead of the release at 220 ms.
        for (int step = 1; step <= 20; step++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + step * 10, android.view.MotionEvent.ACTION_MOVE, x + dx * step / 20, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 220, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
        // Running the looper a second ahead lets any open or close animation finish before open()
        // checks the row.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void trayOpensBySwipeAndByButtonOneAtATime() throws Exception {
        writeMission("Mission_1", "one", "Rimini", "", "", 3_000_000_000_000L);
        writeMission("Mission_2", "two", "Verona", "", "", 2_000_000_000_000L);
        WaypointMissionListActivity activity = start();

        // Row 2 opens by swipe; opening row 3 with its button then closes row 2, so only one tray
        // is open at a time.
        swipe(activity, 2, -600);
        assertTrue(open(row(activity, 2)));
        click(row(activity, 3).findViewById(R.id.buttonMore));
        assertTrue(open(row(activity, 3)));
        assertFalse(open(row(activity, 2)));
        // A rightward swipe closes an open tray, and the button toggles a tray open and shut.
        swipe(activity, 3, 600);
        assertFalse(open(row(activity, 3)));
        click(row(activity, 2).findViewById(R.id.buttonMore));
        assertTrue(open(row(activity, 2)));
        click(row(activity, 2).findViewById(R.id.buttonMore));
        assertFalse(open(row(activity, 2)));
    }

    @Test
    public void openMissionStartsPlanner() throws Exception {
        writeMission("Mission_1", "one", "Rimini", "", "", 3_000_000_000_000L);
        WaypointMissionListActivity activity = start();

        // Tapping a mission row starts the planner with the folder name and the folder's absolute
        // path as extras.
        click(row(activity, 2));
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaypointMissionPlannerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Mission_1", started.getStringExtra("mission_folder"));
        assertEquals(new File(root, "Mission_1").getAbsolutePath(), started.getStringExtra("mission_folder_path"));
    }

    @Test
    public void newMissionWritesTemplateAndStartsPlanner() throws Exception {
        WaypointMissionListActivity activity = start();

        // Row 0 creates a folder holding the template CSV, with speed 3.00 and place Unknown, plus
        // a log reading NewMissionCreated; that log is what makes the list delete the folder on a
        // later load if it is never saved.
        click(row(activity, 0));
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaypointMissionPlannerActivity.class.getName(), started.getComponent().getClassName());
        File dir = new File(root, started.getStringExtra("mission_folder"));
        String csv = new String(Files.readAllBytes(new File(dir, "WPmission.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.contains("Mission Data\nMission Name,Speed,"));
        assertTrue(csv.contains("\n,3.00,true,false,false,1,true,true,-1,-1,0,1,Unknown,,,,,,,,,,,false,false,\n/Mission Data\n"));
        assertTrue(csv.endsWith("Ground Elevation\nLatitude,Longitude,Elevation\n/Ground Elevation\n"));
        assertEquals("NewMissionCreated", new String(Files.readAllBytes(new File(dir, "WPmission.log").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void manualButtonOpensManual() {
        WaypointMissionListActivity activity = start();

        click(activity, R.id.missionListManualButton);
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.nortevo.maven.manualiActivity.class.getName(), started.getComponent().getClassName());
        // The manual must come up from that intent without finishing itself straight away.
        assertFalse(Robolectric.buildActivity(com.nortevo.maven.manualiActivity.class, started).setup().get().isFinishing());
    }

    /**
     * The latest dialog shown anywhere in the test; the method asserts that one exists.
     */
    private static android.app.Dialog dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The title and message of the latest message dialog. */
    private static String message() {
        // Built as title, colon, message, the form the share-code assertions compare against.
        android.app.Dialog dialog = dialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Runs the main looper until the condition holds, while a worker thread does its part. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of idling plus a 25 ms sleep give the worker about ten seconds; the
        // last idle and assert turn a timeout into a failure rather than a hang.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /** The import row, then "CSV file", then the picked file handed back by the document picker. */
    private void importFile(WaypointMissionListActivity activity, File picked) {
        // Row 1 is the import row; in its dialog btn_no chooses CSV file and btn_yes chooses
        // MavenShare.
        click(row(activity, 1));
        click(dialog().findViewById(R.id.btn_no));
        // The picker was started for a result, so the test answers it directly with RESULT_OK and
        // a file Uri, and the idle lets the import run.
        android.content.Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pickerIntent.getAction());
        shadowOf(activity).receiveResult(pickerIntent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        idle();
    }

    private File picked(String name, String text) throws IOException {
        // Picked files go to the cache directory so they never appear as mission folders under
        // root.
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Checks the planner was started on a new mission folder with create_preview and gives its CSV. */
    private File importedCsv(WaypointMissionListActivity activity) {
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaypointMissionPlannerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("create_preview", false));
        // The new row reads Imported mission whatever name the CSV carries, as the Lake and
        // Imported Mission cases show.
        assertEquals("Imported mission", text(row(activity, 2), R.id.missionNameLabel));
        return new File(new File(root, started.getStringExtra("mission_folder")), "WPmission.csv");
    }

    @Test
    public void importSectionedCsvCopiesItAndOpensPlanner() throws Exception {
        String csv = missionCsv("Lake", "Garda", "tagA", "Waypoint:1 - Distance:0m - Time:00:10");
        WaypointMissionListActivity activity = start();

        importFile(activity, picked("lake.csv", csv));
        assertEquals("Mission imported successfully", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A sectioned CSV is copied byte for byte.
        assertEquals(csv, read(importedCsv(activity)));
    }

    /**
     * The flat format, one row per waypoint with units in the column names; the detection and
     * conversion tests build variants from it by replacing text.
     */
    static final String COLUMN_HEADER = "latitude,longitude,altitude(m),heading(deg),curvesize(m),rotationdir,gimbalmode,gimbalpitchangle,"
            + "actiontype1,actionparam1,actiontype2,actionparam2,altitudemode,speed(m/s),poi_latitude,poi_longitude,poi_altitude(m),"
            + "poi_altitudemode,photo_timeinterval,photo_distinterval\n";

    @Test
    public void importColumnCsvConvertsItAndOpensPlanner() throws Exception {
        WaypointMissionListActivity activity = start();

        importFile(activity, picked("route.csv", COLUMN_HEADER
                + "43.985,12.509,30,90,0,0,1,-30,1,0,-1,0,0,5,43.986,12.510,2,0,-1,-1\n"));
        String csv = read(importedCsv(activity));
        assertTrue(csv, csv.contains(",Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,"));
        // The converted Mission Data row gets its own name, speed 3.0 and a summary with XXX
        // placeholders for distance and time, counting one waypoint.
        assertTrue(csv.contains("\nImported Mission,3.0,true,false,false,1,1,true,-1,-1,0,1,,,,,,,,,,,,true,true,Waypoint:1 - Distance:XXXm - Time:XX:XX\n"));
        // A heading of 90° becomes 1.5707963 rad, the gimbal pitch of −30 stays in degrees, and
        // photo intervals of −1 come through as −1.0.
        assertTrue(csv.contains("\n43.9850000,12.5090000,30.0,false,5.0000000,0.0,1.5707963,2,1,0,-30.0000000,2,0,-1.0,-1.0,true,1,1,0,0,0\n/Waypoints\n"));
        // The POI columns become the mission's POI row, here at 2 m and not above the ground.
        assertTrue(csv.contains("\nPOI\nLatitude,Longitude,Altitude,Above the ground,Name\n43.9860000,12.5100000,2.0,false,\n/POI\n"));
        assertTrue(csv.endsWith("Ground Elevation\nLatitude,Longitude,Elevation\n/Ground Elevation\n"));
    }

    /** Detection by header or sections, and the column conversion: feet, headings, shared POIs, actions. */
    @Test
    public void csvFormatDetectionAndColumnConversionRules() throws Exception {
        // root must exist before the count at the end of this group, since File.list returns null
        // for a missing directory.
        root.mkdirs();
        WaypointMissionListActivity activity = start();

        // A file with neither the full column header nor complete sections is refused as not
        // coherent.
        importFile(activity, picked("notes.csv", "latitude,longitude,altitude(m),heading(deg),curvesize(m)\n1,2,3,4,5\n"));
        assertEquals("The selected CSV file is not coherent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A sectioned file lacking its closing Ground Elevation marker is refused too, and neither
        // refused file leaves a folder behind.
        importFile(activity, picked("partial.csv", missionCsv("x", "y", "", "").replace("/Ground Elevation\n", "")));
        assertEquals("The selected CSV file is not coherent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, root.list().length);

        // Feet and semicolons: 98.4252 ft becomes 30.0 m, the 32.8084 ft curve becomes 10.0 m and
        // the 328.084 ft POI becomes 100.0 m, while altitude mode 1 marks the altitude as above
        // the ground.
        importFile(activity, picked("feet.csv", COLUMN_HEADER.replace("(m)", "(ft)").replace(',', ';')
                + "43.985;12.509;98.4252;270;32.8084;0;1;-30;0;3000;4;-90;1;5;43.986;12.510;328.084;1;-1;-1\n"
                + "43.987;12.509;98.4252;-190;0;0;0;-90;5;-90;-1;0;0;5;43.986;12.510;328.084;1;2;-1\n"
                + "43.988;12.509;98.4252;0;0;0;0;0;1;0;2;0;0;5;0;0;0;0;-1;-1\n"));
        String csv = read(importedCsv(activity));
        assertTrue(csv, csv.contains("Waypoint:3 - "));
        // Headings are wrapped into radians: 270° gives −1.5707963 (−90°), and on the next row
        // −190° gives 2.9670597 (170°).
        assertTrue(csv, csv.contains("\n43.9850000,12.5090000,30.0,true,5.0000000,10.0,-1.5707963,2,1,0,-30.0000000,2,0,-1.0,-1.0,true,2,0,2,4,90,0,0\n"));
        assertTrue(csv, csv.contains("\n43.9870000,12.5090000,30.0,false,5.0000000,0.0,2.9670597,2,1,0,-90.0000000,1,1,2.0,-1.0,true,1,5,150,0,0\n"));
        assertTrue(csv, csv.contains("\n43.9880000,12.5090000,30.0,false,5.0000000,0.0,0.0000000,1,2000,0,0.0000000,1,1,-1.0,-1.0,true,2,1,0,2,0,0,0\n"));
        // The identical POI of the first two waypoints gives one row, and the third waypoint's POI
        // of zeros gives a row of its own.
        assertTrue(csv, csv.contains("Name\n43.9860000,12.5100000,100.0,true,\n0.0000000,0.0000000,0.0,false,\n/POI\n"));

        // without the photo columns the intervals are 0; an empty number refuses the file
        importFile(activity, picked("older.csv", COLUMN_HEADER.replace(",photo_timeinterval,photo_distinterval", "")
                + "43.985,12.509,30,90,0,0,1,-30,1,0,-1,0,0,5,43.986,12.510,2,0\n"));
        csv = read(importedCsv(activity));
        assertTrue(csv, csv.contains("\n43.9850000,12.5090000,30.0,false,5.0000000,0.0,1.5707963,2,1,0,-30.0000000,2,0,0.0,0.0,true,1,1,0,0,0\n"));
        importFile(activity, picked("blank.csv", COLUMN_HEADER + "43.985,12.509,,90,0,0,1,-30,1,0,-1,0,0,5,43.986,12.510,2,0,-1,-1\n"));
        assertEquals(context.getString(R.string.error_importing_mission), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Opens the row's tray with its button and presses one of the tray's buttons. */
    private static void tray(WaypointMissionListActivity activity, int position, int buttonId) {
        // The button toggles the tray, so callers use this on a row whose tray is shut.
        click(row(activity, position).findViewById(R.id.buttonMore));
        click(row(activity, position).findViewById(buttonId));
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        File one = writeMission("Mission_1", "one", "Rimini", "", "", 3_000_000_000_000L);
        writeMission("Mission_2", "two", "Verona", "", "", 2_000_000_000_000L);
        WaypointMissionListActivity activity = start();

        tray(activity, 2, R.id.deleteButton);
        // The negative button keeps the folder; the positive one deletes it and refreshes both the
        // list and the count.
        click(((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE));
        assertTrue(one.exists());
        tray(activity, 2, R.id.deleteButton);
        click(((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertFalse(one.exists());
        assertEquals("two", names(activity));
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.filteredMissionCountLabel));
    }

    @Test
    public void duplicateCopiesTheFolder() throws Exception {
        File one = writeMission("Mission_1", "one", "Rimini", "tagA", "", 1_700_000_000_000L);
        Files.write(new File(one, "missionPreview.jpg").toPath(), new byte[]{1, 2, 3});
        writeMission("Mission_2", "two", "Verona", "", "", 1_600_000_000_000L);
        WaypointMissionListActivity activity = start();

        // The copy sorts first and carries Mission_1's content, and the tray it was started from
        // ends up shut.
        tray(activity, 2, R.id.duplicateButton);
        // the copy is the newest mission; it is counted and stays through the filter's on and off
        assertEquals("one,one,two", names(activity));
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.filteredMissionCountLabel));
        click(activity, R.id.filterListButton);
        click(activity, R.id.filterListButton);
        assertEquals("one,one,two", names(activity));
        assertEquals("tagA", text(row(activity, 2), R.id.textViewTag1));
        // Exactly one new folder appears, holding the same CSV and the 3-byte preview.
        File[] folders = root.listFiles();
        assertEquals(3, folders.length);
        for (File folder : folders) {
            if (folder.getName().equals("Mission_1") || folder.getName().equals("Mission_2")) continue;
            assertEquals(read(new File(one, "WPmission.csv")), read(new File(folder, "WPmission.csv")));
            assertEquals(3, new File(folder, "missionPreview.jpg").length());
        }
        assertFalse(open(row(activity, 2)));
    }

    @Test
    public void shareCsvOffersTheFileToOtherApps() throws Exception {
        writeMission("Mission_1", "one", "Rimini", "", "", 3_000_000_000_000L);
        WaypointMissionListActivity activity = start();

        // Here btn_no shares the file: a chooser wraps an ACTION_SEND of text/csv with a read
        // grant on a content Uri under the app's provider authority, so the receiving app reads it
        // through the grant rather than a file path.
        tray(activity, 2, R.id.exportButton);
        click(dialog().findViewById(R.id.btn_no));
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertTrue((send.getFlags() & android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        android.net.Uri uri = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.nortevo.maven.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/WPmissions/Mission_1/WPmission.csv"));
    }

    /** Sends a CSV to the share server the way the app's upload does and gives back its code. */
    private static String upload(standin.MissionShareServer server, String csv) throws IOException {
        // A multipart POST with boundary B and one part named mission. The code is taken from the
        // reply's "code" field, and when nothing matches, replaceAll leaves the whole reply as the
        // result.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL(server.baseUrl() + "/share/uploadMission.php").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        connection.getOutputStream().write(("--B\r\nContent-Disposition: form-data; name=\"mission\"; filename=\"WPmission.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8));
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return reply.replaceAll(".*\"code\":\"([^\"]+)\".*", "$1");
    }

    /** The import row, then "MavenShare", then the code typed and confirmed. */
    private static void enterCode(WaypointMissionListActivity activity, String code) {
        click(row(activity, 1));
        // btn_yes chooses MavenShare, which opens a second dialog for the code.
        click(dialog().findViewById(R.id.btn_yes));
        android.app.Dialog codeDialog = dialog();
        ((android.widget.EditText) codeDialog.findViewById(R.id.import_dialog_input)).setText(code);
        click(codeDialog.findViewById(R.id.import_dialog_btn_ok));
    }

    @Test
    public void importByShareCodeDownloadsTheMission() throws Exception {
        standin.MissionShareServer server = standin.MissionShareServer.start(0);
        try {
            server.pointAppHere();
            String csv = missionCsv("Shared", "Como", "tagA", "Waypoint:1 - Distance:0m - Time:00:10");
            String code = upload(server, csv);
            AppStart.network(context, true);
            WaypointMissionListActivity activity = start();

            enterCode(activity, code);
            // The download finishes on another thread, so the test polls until the planner start
            // is queued.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals("Mission successfully imported from MavenShare", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // The downloaded CSV is saved unchanged as the new mission.
            assertEquals(csv, read(importedCsv(activity)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareCodeExpiredOrOffline() throws Exception {
        standin.MissionShareServer server = standin.MissionShareServer.start(0, 1);
        try {
            server.pointAppHere();
            String code = upload(server, missionCsv("Old", "Como", "", ""));
            // This server was started with a second argument of 1, and after this pause its code
            // reads as no longer available.
            Thread.sleep(5);
            AppStart.network(context, true);
            WaypointMissionListActivity activity = start();

            enterCode(activity, code);
            waitFor(() -> message().endsWith("This mission is no longer available"));
            AppStart.network(context, false);
            enterCode(activity, code);
            // This is checked straight after the click with no polling, so the offline message
            // comes before any request.
            assertEquals("No internet connection: An active internet connection is required to use MavenShare.", message());
        } finally {
            server.stop();
        }
    }

    /** Three wrong codes lock out for 30 s, each wrong code after a lockout adds 10 s, a good code starts again. */
    @Test
    public void shareCodeLockoutTiming() throws Exception {
        standin.MissionShareServer server = standin.MissionShareServer.start(0);
        try {
            server.pointAppHere();
            AppStart.network(context, true);
            WaypointMissionListActivity activity = start();

            enterCode(activity, "WRONG1");
            // The expected text, double space included, must match exactly.
            waitFor(() -> message().equals("MavenShare: Invalid sharing code  (attempts remaining: 2)"));
            enterCode(activity, "WRONG2");
            waitFor(() -> message().equals("MavenShare: Invalid sharing code  (attempts remaining: 1)"));
            enterCode(activity, "WRONG3");
            waitFor(() -> message().equals("MavenShare: Invalid code. Try again in 30 seconds"));
            enterCode(activity, upload(server, missionCsv("Good", "Como", "", "")));
            // During a lockout even a valid code is refused at once, with no download and no
            // planner start.
            assertEquals("Please wait: Too many wrong attempts. Try again in 30 seconds", message());
            assertEquals(null, shadowOf(activity).peekNextStartedActivity());

            // The lockout end is a private field holding epoch milliseconds; setting it 1 ms in
            // the past skips the 30 s wait, and the test breaks if the field is renamed.
            java.lang.reflect.Field lockoutUntil = WaypointMissionListActivity.class.getDeclaredField("lockoutUntil");
            lockoutUntil.setAccessible(true);
            lockoutUntil.set(activity, System.currentTimeMillis() - 1); // the 30 s have gone by
            enterCode(activity, "WRONG4");
            // A wrong code after a lockout locks again at once, now for 30 + 10 = 40 s.
            waitFor(() -> message().equals("MavenShare: Invalid code. Try again in 40 seconds"));
            lockoutUntil.set(activity, System.currentTimeMillis() - 1);
            enterCode(activity, upload(server, missionCsv("Good", "Como", "", "")));
            // A good code goes through and resets the count, so the next wrong code shows two
            // attempts left.
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            enterCode(activity, "WRONG5");
            waitFor(() -> message().equals("MavenShare: Invalid sharing code  (attempts remaining: 2)"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void uploadGivesShareCodeKeptForEightMinutes() throws Exception {
        standin.MissionShareServer server = standin.MissionShareServer.start(0);
        try {
            server.pointAppHere();
            AppStart.network(context, true);
            File one = writeMission("Mission_1", "one", "Rimini", "", "", 3_000_000_000_000L);
            // The upload keeps its six-character code in MavenShare.txt beside the CSV.
            File kept = new File(one, "MavenShare.txt");
            WaypointMissionListActivity activity = start();

            tray(activity, 2, R.id.exportButton);
            click(dialog().findViewById(R.id.btn_yes));
            waitFor(() -> dialog().findViewById(R.id.message_dialog_code_label) != null);
            String code = read(kept);
            assertEquals(6, code.length());
            assertEquals("Mission uploaded", text(dialog().getWindow().getDecorView(), R.id.message_dialog_title));
            // The dialog spaces the code out: "ABC123".replaceAll("", " ").trim() gives "A B C 1 2
            // 3".
            assertEquals(code.replaceAll("", " ").trim(), text(dialog().getWindow().getDecorView(), R.id.message_dialog_code_label));
            // For that code, the server returns exactly the uploaded CSV.
            assertEquals(read(new File(one, "WPmission.csv")), new String(new java.net.URL(server.baseUrl()
                    + "/share/getMission.php?code=" + code).openStream().readAllBytes(), StandardCharsets.UTF_8));
            click(dialog().findViewById(R.id.message_dialog_btn_ok));

            tray(activity, 2, R.id.exportButton);
            click(dialog().findViewById(R.id.btn_yes));
            // A second export inside the time window reuses the kept code with no upload, so the
            // dialog is checked without waiting.
            assertEquals("Already uploaded", text(dialog().getWindow().getDecorView(), R.id.message_dialog_title));
            assertEquals(code.replaceAll("", " ").trim(), text(dialog().getWindow().getDecorView(), R.id.message_dialog_code_label));
            click(dialog().findViewById(R.id.message_dialog_btn_ok));

            // Backdating the kept file by nine minutes takes it past eight, so the next export
            // uploads again; the wait ends once the file has been rewritten within the last
            // minute, and the new code differs.
            kept.setLastModified(System.currentTimeMillis() - 9 * 60 * 1000);
            tray(activity, 2, R.id.exportButton);
            click(dialog().findViewById(R.id.btn_yes));
            waitFor(() -> kept.lastModified() > System.currentTimeMillis() - 60_000);
            assertFalse(read(kept).equals(code));
            assertEquals("Mission uploaded", text(dialog().getWindow().getDecorView(), R.id.message_dialog_title));
        } finally {
            server.stop();
        }
    }
}
