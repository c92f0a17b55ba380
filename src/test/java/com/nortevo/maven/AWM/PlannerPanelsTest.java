/*
 * Drives the waypoint mission planner through Robolectric the way a user would. Each test writes a
 * CSV mission into the app's external files directory, opens the planner on it and taps views by
 * id. It then checks both the on-screen labels and the mission model objects (TrackNode,
 * PointOfInterest, MissionSettings). open sets the shared activity field that click, shown, text,
 * tapMap and settings all read, so every test must call it before using them. Features that need a
 * purchase are unlocked by running the shop flow first. Billing state and FileProvider roots are
 * reset around each test, while one elevation server serves the whole class.
 */
package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Switch;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.StorePayments;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.nortevo.maven.AppStart;
import com.nortevo.maven.R;
import com.nortevo.maven.ShopActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.model.LocationCoordinate2D;
import mission.MissionSettings;
import mission.PointOfInterest;
import mission.TrackNode;
import standin.ElevationServer;
import standin.SimulatedAircraft;
import util.PreferenceStore;

/** The planner's panels (waypoint, actions, interval photo, mission settings, tags), opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class PlannerPanelsTest {

    /**
     * The data rows of MISSION and NEW_MISSION follow this column order, so, for example, the
     * eighth field is Disconnection Behaviour and the twelfth is Map type.
     */
    static final String HEADER = "Application,Version,Date,\n"
            + "Maven,1.0,2024-01-01\n\n"
            + "Mission Data\n"
            + "Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n";
    /**
     * In MISSION, waypoint 1 has altitude 30.0, speed 5.0, curve radius 0.0, gimbal -30.0 and
     * interval values -2.0 and -10.0. The panel tests step from these values, so one altitude
     * press is expected to give 31.0.
     */
    static final String WAYPOINTS = "Waypoints\n"
            + "Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n";
    /**
     * POI rows end with a name column, which is where "Tower" in MISSION comes from.
     */
    static final String POIS = "POI\nLatitude,Longitude,Altitude,Above the ground,Name\n";
    /**
     * Ground rows give the coordinate at five decimals, so 43.98500,12.50900 lines up with
     * waypoint 1's 43.9850000,12.5090000.
     */
    static final String GROUND = "Ground Elevation\nLatitude,Longitude,Elevation\n";

    /** The sample of the file format: two waypoints, POI 1 "Tower", the ground elevation of waypoint 1. */
    static final String MISSION = HEADER
            + "Test,5.0,true,false,false,1,true,true,-1,-1,0,1,Rimini,tagA,,,,,,,,,,false,false,Waypoint:2 - Distance:111m - Time:00:30\n"
            + "/Mission Data\n\n"
            + WAYPOINTS
            + "43.9850000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,\n"
            + "43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1,0,-30.0,2,0,-2.0,-10.0,true,1,1,0,0,\n"
            + "/Waypoints\n\n"
            + POIS
            + "43.9855000,12.5100000,2.0,false,Tower,\n"
            + "0.0000000,0.0000000,0.0,false,,\n"
            + "/POI\n\n"
            + GROUND
            + "43.98500,12.50900,52.0\n"
            + "/Ground Elevation\n";

    /** What the list writes for a new mission. */
    static final String NEW_MISSION = HEADER
            + ",3.00,true,false,false,1,true,true,-1,-1,0,1,Unknown,,,,,,,,,,,false,false,\n"
            + "/Mission Data\n" + WAYPOINTS + "/Waypoints\n" + POIS + "/POI\n" + GROUND + "/Ground Elevation\n";

    /**
     * Application context shared by setup and helpers; file paths, permission grants and shared
     * preferences are all resolved against it.
     */
    final Context context = ApplicationProvider.getApplicationContext();
    /**
     * Assigned by open and read by every view helper; it stays null until a test opens the
     * planner.
     */
    WaypointMissionPlannerActivity activity;

    /**
     * Static because the server is started once for the whole class in BeforeClass and stopped in
     * AfterClass.
     */
    static ElevationServer elevations;

    /** Ground elevations asked while editing come from the stand-in server on this machine. */
    @BeforeClass
    public static void startElevationServer() throws IOException {
        elevations = ElevationServer.start(0);
        elevations.pointAppHere();
    }

    @AfterClass
    public static void stopElevationServer() throws IOException {
        elevations.stop();
    }

    /**
     * Runs after each test, so a paid state set by buyWaypointMissions cannot leak into later
     * tests that expect the refused path.
     */
    @After
    public void resetStore() {
        StorePayments.reset();
    }

    /** FileProvider keeps the roots it read first, while each test has its own files directory. */
    @Before
    @After
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static map in FileProvider, reached only by reflection. Clearing it
        // before and after each test keeps one test's roots from being used with another test's
        // files directory in either direction.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Opens the two-waypoint sample; tests that need another layout call open(csv) directly.
     */
    WaypointMissionPlannerActivity open() throws IOException {
        return open(MISSION);
    }

    /** Writes the mission under WPmissions/Test and opens the planner on it as the list does. */
    WaypointMissionPlannerActivity open(String csv) throws IOException {
        // Granted before the activity is built, so the planner starts with fine location already
        // held.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The extra below names this same folder, "Test", so the two must change together.
        File folder = new File(context.getExternalFilesDir(null), "WPmissions/Test");
        folder.mkdirs();
        // try-with-resources closes and flushes the file before the activity is built and reads
        // it.
        try (FileWriter writer = new FileWriter(new File(folder, "WPmission.csv"))) {
            writer.write(csv);
        }
        Intent intent = new Intent(context, WaypointMissionPlannerActivity.class).putExtra("mission_folder", "Test");
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // those steps posted to the main looper.
        activity = Robolectric.buildActivity(WaypointMissionPlannerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Buys the waypoint missions in the shop, with the billing stand-in set to paid. */
    void buyWaypointMissions() {
        // Every billing flow is set to succeed, so the purchase button below completes within the
        // test.
        StorePayments.payEveryFlow();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        idle();
        shop.findViewById(R.id.sectionWaypoint).performClick();
        idle();
        shop.findViewById(R.id.acquistaFunzioneButton).performClick();
        idle();
        // Confirms the purchase through the preference store before any test relies on the
        // unlocked feature.
        assertTrue(PreferenceStore.isIdVerified(context, "waypointAcquistato_KEY"));
    }

    /**
     * Under Robolectric, work posted to the main looper runs only when the test idles it, so
     * helpers call this after each interaction.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks and then idles, so the asserts that follow see the state after everything the click
     * posted has run.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the most recent dialog and fails at once if it is no longer showing, so a helper
     * cannot read a dialog that has already closed.
     */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /**
     * The field is read with a null receiver, so "map" is a static field of the planner. Any
     * reflective failure becomes an AssertionError, which spares callers from handling checked
     * exceptions.
     */
    static GoogleMap map() {
        try {
            Field field = WaypointMissionPlannerActivity.class.getDeclaredField("map");
            field.setAccessible(true);
            return (GoogleMap) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the map where the position shows, as a finger would. */
    void tapMap(LatLng position) {
        // The map's projection turns the coordinate into a pixel on the fragment's view. DOWN and
        // UP are sent at that same pixel 50 ms apart, which makes a short tap.
        View surface = activity.mapFragment.getView();
        Point p = map().getProjection().toScreenLocation(position);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /** Enters editing, taps the waypoint's marker and opens the waypoint panel. */
    TrackNode openWaypointPanel(int index) {
        // Enters edit mode first, so the marker tap selects the waypoint for configuration.
        click(R.id.editMissionButton);
        // Taken before the tap and returned, so tests assert on the same object the panel edits.
        TrackNode node = activity.waypoints.get(index);
        tapMap(node.getPosition());
        click(R.id.configureWaypointButton);
        assertTrue(shown(R.id.waypointOptionsContainer));
        return node;
    }

    /**
     * Reads activity.mission live, so after each click it reflects the latest settings.
     */
    MissionSettings settings() {
        return activity.mission;
    }

    @Test
    public void waypointPanelSetsAltitudeSpeedAndCurveRadius() throws IOException {
        open();
        TrackNode node = openWaypointPanel(0);

        // One press each is expected to take altitude from 30.0 to 31.0, speed from 5.0 to 5.5 and
        // curve radius from 0.0 to 0.5.
        click(R.id.button_increase_altitude);
        click(R.id.button_increase_speed);
        click(R.id.button_increase_cornerRadius);

        assertEquals(31.0, node.getRawValue(), 0.01);
        assertEquals(5.5, node.getSpeedLimit(), 0.01);
        assertEquals(0.5, node.getCurveRadius(), 0.01);
    }

    @Test
    public void waypointPanelSetsHeadingAndGimbal() throws IOException {
        open();
        TrackNode node = openWaypointPanel(0);

        // Manual heading plus one press takes the heading from 0 to 1 degree, which is stored in
        // radians. Switching to on-waypoint mode afterwards keeps that value, and the test expects
        // heading mode 0 with target 2000.
        click(R.id.radio_heading_manual);
        click(R.id.button_increase_heading);
        click(R.id.radio_heading_onWaypoiny);
        // Progressive gimbal plus one press is expected to move pitch from -30.0 to -29.5 and set
        // gimbal mode and target to 1.
        click(R.id.radio_gimbal_progressive);
        click(R.id.button_increase_gimbal);

        assertEquals(2000, node.getHeadingTarget());
        assertEquals(Math.toRadians(1), node.getHeading(), 1e-6);
        assertEquals(0, node.getHeadingMode());
        assertEquals(1, node.getGimbalTarget());
        assertEquals(1, node.getGimbalMode());
        assertEquals(-29.5, node.getGimbalPitch(), 0.01);

        // Pointing heading and gimbal at the POI is expected to give heading target 1 and gimbal
        // target 0.
        click(R.id.radio_heading_poi);
        click(R.id.radio_gimbal_to_poi);

        assertEquals(1, node.getHeadingTarget());
        assertEquals(0, node.getGimbalTarget());
    }

    @Test
    public void waypointPanelMovesTheWaypointByStepsAndTypedCoordinates() throws IOException {
        open();
        TrackNode node = openWaypointPanel(0);

        // The expected latitude is the row's 43.985 plus 0.33 / 111195 degrees, with longitude
        // unchanged.
        click(R.id.fineTuningUpButton);
        assertEquals(43.985 + 0.33 / 111195.0, node.getPosition().latitude, 1e-6);
        assertEquals(12.509, node.getPosition().longitude, 1e-6);

        // Typed coordinates are expected to move the waypoint, its start marker and the latitude
        // label, which shows six decimals.
        click(R.id.editCoordinateButton);
        ((EditText) dialog().findViewById(R.id.input_latitude)).setText("43.984000");
        ((EditText) dialog().findViewById(R.id.input_longitude)).setText("12.508000");
        clickInDialog(R.id.btn_ok);

        assertEquals(new LatLng(43.984, 12.508), node.getPosition());
        assertEquals(node.getPosition(), node.getStartMarker().getPosition());
        assertEquals("43.984000", text(R.id.latitudeLabelValue));

        // a lone waypoint, with no leg to refuse the move, stays put when a field is left empty
        open(MISSION.replace("43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1,0,-30.0,2,0,-2.0,-10.0,true,1,1,0,0,\n", ""));
        // With the longitude field empty, the position must stay at the row's 43.985, 12.509.
        TrackNode lone = openWaypointPanel(0);
        click(R.id.editCoordinateButton);
        ((EditText) dialog().findViewById(R.id.input_longitude)).setText("");
        clickInDialog(R.id.btn_ok);
        assertEquals(new LatLng(43.985, 12.509), lone.getPosition());
    }

    @Test
    public void poiPanelMovesThePoiToTypedCoordinatesButNotWithOneLeftEmpty() throws IOException {
        open();
        click(R.id.editMissionButton);
        PointOfInterest poi = activity.pois.get(0);
        tapMap(poi.getPosition());
        click(R.id.configurePoiButton);
        assertTrue(shown(R.id.poiOptionsContainer));

        // Moves POI 1 from its row position 43.9855, 12.51 to the typed coordinate.
        click(R.id.editCoordinateButtonPOI);
        ((EditText) dialog().findViewById(R.id.input_latitude)).setText("43.984000");
        ((EditText) dialog().findViewById(R.id.input_longitude)).setText("12.508000");
        clickInDialog(R.id.btn_ok);
        assertEquals(new LatLng(43.984, 12.508), poi.getPosition());

        // Leaving only longitude empty must keep the position typed a moment earlier.
        click(R.id.editCoordinateButtonPOI);
        ((EditText) dialog().findViewById(R.id.input_longitude)).setText("");
        clickInDialog(R.id.btn_ok);
        assertEquals(new LatLng(43.984, 12.508), poi.getPosition());
    }

    @Test
    public void waypointPanelConvertsTheWaypointToAPoi() throws IOException {
        open();
        openWaypointPanel(1);

        // Converting waypoint 2 is expected to fill the second POI slot (index 1, the all-zero row
        // with no name). The POI keeps the position 43.986, 12.509 and takes the altitude 30.0 as
        // its height.
        click(R.id.transformToPoiButton);
        clickInDialog(R.id.btn_yes);

        assertEquals(1, activity.waypoints.size());
        PointOfInterest poi = activity.pois.get(1);
        assertFalse(poi.isEmpty());
        assertEquals(new LatLng(43.986, 12.509), poi.getPosition());
        assertEquals(30.0, poi.getHeight(), 0.01);
    }

    @Test
    public void aboveGroundAltitudeIsRefusedUntilPurchased() throws IOException {
        open();
        TrackNode node = openWaypointPanel(0);

        // Without the purchase, a not-available dialog appears, and both the switch and the
        // waypoint's above-ground flag stay off.
        click(R.id.altitudeSwitch);

        assertEquals(activity.getString(R.string.above_ground_level_not_available), dialogText(R.id.message_dialog_title));
        assertFalse(((android.widget.Switch) activity.findViewById(R.id.altitudeSwitch)).isChecked());
        assertFalse(node.isActive());
    }

    @Test
    public void aboveGroundAltitudeOnceBoughtInTheShop() throws IOException {
        // Bought before open, so the planner is built with the feature already unlocked.
        buyWaypointMissions();
        open();
        TrackNode node = openWaypointPanel(0);

        click(R.id.altitudeSwitch);

        // Switching on is expected to make the node active and keep 30.0 as roughness. Altitude
        // then becomes 52.0 once the ground label shows.
        assertTrue(node.isActive());
        assertTrue(shown(R.id.groundElevationValuesView));
        assertEquals(30.0, node.getRoughness(), 0.01);
        // the ground under the waypoint is known from the file, the rest comes from the elevation service
        awaitText(R.id.groundElevationValue, "52.0m");
        assertEquals(52.0, node.getAltitude(), 0.01);
    }

    /** Lets the background fetches answer until the label shows the text (at most 5 s). */
    void awaitText(int id, String expected) {
        // The deadline uses the real clock, so the wait stays near 5 s whatever the looper's time
        // does. Each round idles the main looper by 100 ms, so results posted back to it get
        // applied.
        long end = System.currentTimeMillis() + 5000;
        while (!text(id).equals(expected) && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // If the deadline passed, this assert reports the label's actual text.
        assertEquals(expected, text(id));
    }

    @Test
    public void actionsEditorAddsEditsAndDeletesActions() throws IOException {
        open();
        TrackNode node = openWaypointPanel(1);

        click(R.id.configureActionButton);
        assertTrue(shown(R.id.actionConfiguratorContainer));
        // Waypoint 2 already carries one action from its row. Adding action 4 through the picker
        // is expected to append it, giving A indexes [1, 4] and B indexes [0, 0].
        click(R.id.addActionButton);
        assertTrue(shown(R.id.configurationLayout));
        ((NumberPicker) activity.findViewById(R.id.actionPicker)).setValue(4);
        click(R.id.okButton);

        assertEquals(List.of(1, 4), node.getIndexesA());
        assertEquals(List.of(0, 0), node.getIndexesB());

        // The list is not attached to a window, so it is measured and laid out by hand; otherwise
        // row 0 would have no view holder to click.
        RecyclerView list = activity.findViewById(R.id.actionRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Deleting the selected first row is expected to leave only action 4.
        click(R.id.deleteActionButton);

        assertEquals(List.of(4), node.getIndexesA());
        click(R.id.closeButton);
        assertFalse(shown(R.id.actionConfiguratorContainer));
    }

    @Test
    public void intervalPhotoPanelSwitchesModeAndSteps() throws IOException {
        open();
        TrackNode node = openWaypointPanel(0);

        // The row stores -10.0 for the interval distance; switching on is expected to give 10.0
        // and a "10.0m" label.
        click(R.id.intervalPhotoSwitch);
        assertEquals(10.0, node.getIntervalPhotoDistance(), 0.01);
        click(R.id.configureIntervalPhotoButton);
        assertTrue(shown(R.id.intervalPhotoConfiguratorContainer));
        assertEquals("10.0m", text(R.id.intevalPhotoValue));

        // Time mode is expected to set the distance to 0.0. From the row's time of -2.0, one press
        // is expected to give 3.0, shown as "3.0s".
        click(R.id.radio_time_based);
        click(R.id.button_increase_intervalPhoto);

        assertEquals(3.0, node.getIntervalPhotoTime(), 0.01);
        assertEquals(0.0, node.getIntervalPhotoDistance(), 0.01);
        assertEquals("3.0s", text(R.id.intevalPhotoValue));
        click(R.id.closeIntervalButton);
        assertFalse(shown(R.id.intervalPhotoConfiguratorContainer));
    }

    /** Edit mode, then the mission settings button. */
    void openMissionSettings() {
        click(R.id.editMissionButton);
        click(R.id.configureMissionButton);
        assertTrue(shown(R.id.missionOptionsContainer));
    }

    @Test
    public void missionSettingsNameSpeedHeadingGimbalAndFinish() throws IOException {
        open();
        openMissionSettings();

        // The comma in the typed name is expected to become a space, so "Coast, north" is stored
        // and shown as "Coast  north" with two spaces.
        click(R.id.missionNameButton);
        ((EditText) dialog().findViewById(R.id.input_mission_name)).setText("Coast, north");
        clickInDialog(R.id.btn_ok);
        // Mission speed steps from 5.0 to 5.5, and landing is expected to store finish action 2 in
        // place of the row's 1.
        click(R.id.button_increase_mission_speed);
        click(R.id.radio_manual_heading);
        click(R.id.radio_manual_gimbal);
        click(R.id.radio_action_land);

        assertEquals("Coast  north", settings().getMissionName());
        assertEquals("Coast  north", text(R.id.missionNameButton));
        assertEquals(5.5, settings().getSpeed(), 0.01);
        assertFalse(settings().isWaypointHeading());
        assertFalse(settings().isWaypointGimbal());
        assertEquals(2, settings().getFinishAction());

        // The waypoint-speed radio turns isWaypointSpeed back on.
        click(R.id.radio_waypoint_speed);
        assertTrue(settings().isWaypointSpeed());
    }

    @Test
    public void missionSettingsPathDisconnectionMapAndAltitudeLimits() throws IOException {
        open();
        openMissionSettings();

        // The normal-path radio is expected to clear the row's curved path (true).
        click(R.id.radio_normal_path);
        assertFalse(settings().isCurvedPath());

        // Continue is refused with a not-supported dialog and the row's return-to-home (true)
        // stays. The dialog is dismissed directly because no button is needed.
        click(R.id.radio_continue);
        assertEquals(activity.getString(R.string.option_not_supported), dialogText(R.id.message_dialog_title));
        dialog().dismiss();
        assertTrue(settings().isReturnToHome());

        click(R.id.radio_standard_map);
        assertEquals(0, settings().getMapType());

        // Choosing 500 m first shows an information dialog, which is confirmed before the -200 m
        // minimum is set; the range label then reads "-200 to 500 m".
        click(R.id.radio_max_alt_500);
        assertEquals(activity.getString(R.string.important_information), dialogText(R.id.message_dialog_title));
        clickInDialog(R.id.message_dialog_btn_ok);
        click(R.id.radio_min_alt_meno200);

        assertTrue(settings().isHighAltitudeAllowed());
        assertEquals(500, (int) settings().getMaxAltitude());
        assertEquals(-200, (int) settings().getMinAltitude());
        assertEquals("-200 to 500 m", text(R.id.altitudeRangeValueTextView));
    }

    @Test
    public void missionSettingsRepetitionsAndFirstLastWaypoint() throws IOException {
        open();
        openMissionSettings();

        // Two presses take the stored repetitions from the row's 0 to 2, while the label shows 3,
        // one more than the stored count.
        click(R.id.button_repeat_mission_increase);
        click(R.id.button_repeat_mission_increase);
        assertEquals(2, settings().getRepetitions());
        assertEquals("3", text(R.id.repeatMissionValueTextView));

        // With two waypoints, trimming on is expected to give first 1 and last 2; one decrease of
        // the end is expected to leave last at 2.
        click(R.id.trimMissionSwitch);
        assertEquals(1, settings().getFirstWaypoint());
        assertEquals(2, settings().getLastWaypoint());
        assertTrue(shown(R.id.trimMissionSection));
        click(R.id.button_end_waypoint_decrease);
        assertEquals(2, settings().getLastWaypoint());

        // Trimming off is expected to store -1 and -2, not the row's -1 and -1.
        click(R.id.trimMissionSwitch);
        assertEquals(-1, settings().getFirstWaypoint());
        assertEquals(-2, settings().getLastWaypoint());
    }

    @Test
    public void tagsPanelSelectsAndAddsTags() throws IOException {
        open();
        openMissionSettings();
        // The row's Tag1, "tagA", is shown in the first tag view.
        assertEquals("tagA", text(R.id.textViewTag1));

        click(R.id.textViewTag1);
        assertTrue(shown(R.id.tagsConfiguratorContainer));
        assertEquals("1", text(R.id.tagsLabelValue));
        // The add dialog reuses the mission-name input. "sea,cliffs" is expected to be stored as
        // "sea cliffs", with the comma replaced as in the mission name.
        click(R.id.addTagButton);
        ((EditText) dialog().findViewById(R.id.input_mission_name)).setText("sea,cliffs");
        clickInDialog(R.id.btn_ok);

        assertEquals("2", text(R.id.tagsLabelValue));
        assertTrue(settings().getTags().containsAll(List.of("tagA", "sea cliffs")));
        // Laid out 4000 px tall so every row becomes a child before the loop searches for "tagA";
        // a row that is not laid out would be missing from getChildAt.
        RecyclerView tags = activity.findViewById(R.id.tagsRecyclerView);
        tags.measure(0, 0);
        tags.layout(0, 0, 400, 4000);
        for (int i = 0; i < tags.getChildCount(); i++) {
            View row = tags.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tagText)).getText().toString().equals("tagA")) {
                // Tapping the tagA row is expected to deselect it, taking the count from 2 to 1.
                row.performClick();
            }
        }
        idle();
        assertEquals("1", text(R.id.tagsLabelValue));
        assertEquals(List.of("sea cliffs"), settings().getTags());
        // After closing, the remaining tag moves into the first tag view and the second tag view
        // is hidden.
        click(R.id.tagsCloseButton);
        assertFalse(shown(R.id.tagsConfiguratorContainer));
        assertEquals("sea cliffs", text(R.id.textViewTag1));
        assertFalse(shown(R.id.textViewTag2));
    }

    @Test
    public void previewIn3DIsRefusedUntilPurchased() throws IOException {
        open();
        click(R.id.editMissionButton);

        // Nothing is bought here, so the preview is refused with a dialog and the 3D container
        // stays hidden.
        click(R.id.viewIn3DButton);

        assertEquals(activity.getString(R.string.mission_preview), dialogText(R.id.message_dialog_title));
        assertFalse(shown(R.id.treDContainer));
        // the KML export is reached from the preview only
        assertFalse(shown(R.id.exportMissionPreviewButton));
    }

    /** Buys the feature, opens the sample mission in editing and its 3D preview (the page asks for the internet). */
    void openPreview() throws IOException {
        // Bought before open; the network is marked available before the planner is built.
        buyWaypointMissions();
        AppStart.network(context, true);
        open();
        click(R.id.editMissionButton);
        click(R.id.viewIn3DButton);
        assertTrue(shown(R.id.treDContainer));
    }

    static String queryValue(String url, String name) {
        // The text after the first '?' is split on '&'; with no '?', indexOf gives -1 and the
        // whole URL is scanned. The first matching key is URL-decoded as UTF-8, and a missing key
        // fails the test.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError(name + " missing in " + url);
    }

    @Test
    public void previewIn3DLoadsThePageWithTheMissionJson() throws Exception {
        openPreview();

        // The page URL carries the mission as JSON in the query parameters "animation" and "poi".
        String url = shadowOf((WebView) activity.findViewById(R.id.webview3dmission)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/cesium_ani.html?animation="));
        // Opening the asset throws IOException if the page is not packaged, so this also checks
        // that the URL points at a real file.
        activity.getAssets().open("cesium_ani.html").close();
        JSONArray positions = new JSONObject(queryValue(url, "animation")).getJSONArray("positions");
        JSONObject first = positions.getJSONObject(0);
        JSONObject last = positions.getJSONObject(positions.length() - 1);
        // The animation is expected to start at time 0 on waypoint 1 (43.985) and end on waypoint
        // 2 (43.986). The first POI is "Tower" at longitude 12.51, taken from its row.
        assertEquals(0.0, first.getDouble("time"), 0);
        assertEquals(43.985, first.getDouble("latitude"), 1e-4);
        assertEquals(43.986, last.getDouble("latitude"), 1e-4);
        JSONObject poi = new JSONObject(queryValue(url, "poi")).getJSONArray("pois").getJSONObject(0);
        assertEquals("Tower", poi.getString("name"));
        assertEquals(12.51, poi.getDouble("longitude"), 1e-6);
    }

    @Test
    public void previewControlsFollowTheCameraAndSetVisibilityAndHeight() throws IOException {
        openPreview();
        WebView page = activity.findViewById(R.id.webview3dmission);
        // The page's bridge object is fetched under the name "Android", the name under which it
        // was registered on the WebView.
        WaypointMissionPlannerActivity.JsBridge bridge =
                (WaypointMissionPlannerActivity.JsBridge) shadowOf(page).getJavascriptInterface("Android");

        // A camera update from the page at 43.9855, 12.509 is expected to put a marker at that
        // coordinate on the map.
        bridge.onCameraUpdate(43.9855, 12.509, 30, 90, -30, 0);
        idle();
        assertTrue(MapProbe.markers(map()).stream()
                .anyMatch(marker -> marker.getPosition().equals(new LatLng(43.9855, 12.509))));

        // Hiding POIs in the preview settings is expected to set index 1 of the initial visibility
        // flags to false and to resume the animation by script.
        click(R.id.configureMissionPreviewButton);
        ((Switch) dialog().findViewById(R.id.switch_show_poi)).setChecked(false);
        clickInDialog(R.id.message_dialog_btn_ok);
        assertEquals("resumeCesiumAnimation();", shadowOf(page).getLastEvaluatedJavascript());
        assertFalse(bridge.getInitialVisibility()[1]);

        // One resize press is expected to store a height of 0.5 under heightPercent in
        // MissionPrevPrefs.
        click(R.id.previewResizeButton_AWM);
        assertEquals(0.5f, context.getSharedPreferences("MissionPrevPrefs", Context.MODE_PRIVATE)
                .getFloat("heightPercent", 0), 0.001f);

        // Closing is expected to hide the container and blank the page with about:blank.
        click(R.id.closeViewIn3DButton);
        assertFalse(shown(R.id.treDContainer));
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Both export styles are expected to write this one file, so each export test reads it after
     * exporting.
     */
    File kmlFile() {
        return new File(context.getExternalFilesDir(null), "mission_animation.kml");
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void kmlExportWritesThePathFileAndOpensItInEarth() throws Exception {
        openPreview();
        // Registers a viewer activity for VIEW with the KML MIME type, so the export's view intent
        // can resolve to it.
        ComponentName earth = new ComponentName("earth.viewer", "earth.viewer.KmlActivity");
        IntentFilter kmlViewer = new IntentFilter(Intent.ACTION_VIEW);
        kmlViewer.addCategory(Intent.CATEGORY_DEFAULT);
        kmlViewer.addDataType("application/vnd.google-earth.kml+xml");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(earth);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(earth, kmlViewer);

        // With POIs off, the first export style is expected to write a camera LookAt and a path
        // LineString, but not "Tower".
        click(R.id.exportMissionPreviewButton);
        ((Switch) dialog().findViewById(R.id.switch_include_poi)).setChecked(false);
        clickInDialog(R.id.btn_simulated_app);

        String kml = read(kmlFile());
        assertTrue(kml.contains("<LookAt>"));
        assertTrue(kml.contains("<LineString>"));
        assertFalse(kml.contains("Tower"));
        assertEquals(activity.getString(R.string.open_in_google_earth), dialogText(R.id.btn_yes));
        // Yes is expected to start a view intent for the registered viewer, with a content URI
        // under the app's provider authority.
        clickInDialog(R.id.btn_yes);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", started.getType());
        assertEquals(earth, started.resolveActivity(activity.getPackageManager()));
        assertEquals("com.nortevo.maven.provider", started.getData().getAuthority());
    }

    @Test
    public void kmlExportWritesTheAnimationAndSharesIt() throws Exception {
        openPreview();

        // With the path line off, the second export style is expected to write a tour, no
        // LineString, and the POI name.
        click(R.id.exportMissionPreviewButton);
        ((Switch) dialog().findViewById(R.id.switch_include_polyline)).setChecked(false);
        clickInDialog(R.id.btn_simulated_pro);

        String kml = read(kmlFile());
        assertTrue(kml.contains("<gx:Tour>"));
        assertFalse(kml.contains("<LineString>"));
        assertTrue(kml.contains("<name>Tower</name>"));
        clickInDialog(R.id.btn_yes);

        // Sharing is expected to wrap an ACTION_SEND in a chooser, with the file as EXTRA_STREAM
        // under the same provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/vnd.google-earth.kml+xml", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.nortevo.maven.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("mission_animation.kml"));
    }

    @Test
    public void byFlightAddsWaypointsAndPoisWhereTheAircraftFlies() throws IOException {
        // Drains the main looper before the current aircraft is read.
        idle();
        SimulatedAircraft aircraft = SimulatedAircraft.current();
        open(NEW_MISSION);
        click(R.id.buttonByFlight);
        assertTrue(shown(R.id.byFlightToolbar));

        // Pressed before the simulator runs, add is expected to leave the waypoint list empty.
        click(R.id.addWaypointByFlightButton);
        assertTrue(activity.waypoints.isEmpty());

        // Starts the simulator at waypoint 1's coordinates; five seconds of looper time let
        // position updates reach the by-flight labels.
        aircraft.startSimulator(InitializationData.createInstance(new LocationCoordinate2D(43.985, 12.509), 10, 12));
        aircraft.takeOff();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The expected label is the latitude with six decimals and a degree sign, formatted in
        // Locale.US so the decimal separator is a point.
        assertEquals(String.format(Locale.US, "%.6f\u00b0", aircraft.latitude), text(R.id.latitudeByFlightValue));
        // The waypoint is expected at the aircraft's position and altitude (within 0.1) with
        // heading target 2000. The POI is expected at the same coordinate, filling the first slot.
        click(R.id.addWaypointByFlightButton);
        click(R.id.addPoiByFlightButton);

        assertEquals(1, activity.waypoints.size());
        TrackNode node = activity.waypoints.get(0);
        assertEquals(aircraft.latitude, node.getPosition().latitude, 1e-6);
        assertEquals(aircraft.longitude, node.getPosition().longitude, 1e-6);
        assertEquals(aircraft.altitude, node.getRawValue(), 0.1);
        assertEquals(2000, node.getHeadingTarget());
        PointOfInterest poi = activity.pois.get(0);
        assertFalse(poi.isEmpty());
        assertEquals(new LatLng(aircraft.latitude, aircraft.longitude), poi.getPosition());

        // Stopping and confirming is expected to return to the mission toolbar with the added
        // waypoint kept.
        click(R.id.stopByFlightButton);
        clickInDialog(R.id.btn_yes);
        assertFalse(shown(R.id.byFlightToolbar));
        assertTrue(shown(R.id.MissionToolbar));
        assertEquals(1, activity.waypoints.size());
    }

    @Test
    public void missionSettingsStartAddingWaypointsByFlight() throws IOException {
        open();
        openMissionSettings();

        // Pressed from the settings panel, this is expected to enter by-flight mode, close the
        // panel and hide the mission toolbar.
        click(R.id.button_addWaypointByFlight);

        assertTrue(shown(R.id.byFlightToolbar));
        assertFalse(shown(R.id.MissionToolbar));
        assertFalse(shown(R.id.missionOptionsContainer));
    }
}
