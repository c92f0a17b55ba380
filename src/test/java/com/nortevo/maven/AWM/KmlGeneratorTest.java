/*
 * Checks what KmlGenerator produces for missions opened through PlannerPanelsTest: the
 * step-by-step path KML, the animated tour KML, and the JSON strings for the 3D view and its POIs.
 * Each test edits the MISSION text by string replacement, opens it with load, then hands the
 * activity's waypoints, mission, POIs, altitude calculator and stored ground elevations to one
 * export and searches the text it returns. A single ElevationServer serves the whole class, and
 * one test expects its terrain to be used once the stored home ground is removed.
 */
package com.nortevo.maven.AWM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import standin.ElevationServer;

/** What the KML files and the 3D page's JSON hold, for missions loaded by the planner. */
@RunWith(RobolectricTestRunner.class)
public class KmlGeneratorTest {

    /**
     * The two waypoint rows of MISSION exactly as written, so tests can find them and swap columns
     * inside them. In the Waypoints column order, the third column is the altitude, 30.0, and the
     * eleventh is the gimbal pitch, -30.0.
     */
    static final String WAYPOINT_1 = "43.9850000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,";
    static final String WAYPOINT_2 = "43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1,0,-30.0,2,0,-2.0,-10.0,true,1,1,0,0,";

    static ElevationServer elevations;

    /**
     * Used only to open a mission CSV in a planner activity.
     */
    private final PlannerPanelsTest planner = new PlannerPanelsTest();
    private WaypointMissionPlannerActivity activity;
    private File dir;

    @BeforeClass
    public static void startElevationServer() throws IOException {
        elevations = ElevationServer.start(0);
        elevations.pointAppHere();
    }

    @AfterClass
    public static void stopElevationServer() throws IOException {
        elevations.stop();
    }

    private void load(String csv) throws IOException {
        // Each call replaces activity and dir, so every test must call load before any export
        // helper.
        activity = planner.open(csv);
        dir = activity.getExternalFilesDir(null);
    }

    private String pathKml(boolean path, boolean pois) throws IOException {
        // Both export helpers read the same file name, mission_animation.kml, right after the
        // export, so each read sees only the export just made.
        assertTrue(KmlGenerator.exportPathKml(activity.waypoints, activity.mission, activity.pois,
                activity.altitudeCalculator, activity.altitudesByLocation, dir, path, pois));
        return PlannerPanelsTest.read(new File(dir, "mission_animation.kml"));
    }

    private String animationKml(boolean path, boolean pois) throws IOException {
        assertTrue(KmlGenerator.exportAnimationKml(activity.waypoints, activity.mission, activity.pois,
                activity.altitudeCalculator, activity.altitudesByLocation, dir, path, pois));
        return PlannerPanelsTest.read(new File(dir, "mission_animation.kml"));
    }

    private String cesiumJson() {
        return KmlGenerator.buildCesiumJson(activity.waypoints, activity.mission, activity.pois,
                activity.altitudeCalculator, activity.altitudesByLocation);
    }

    private static int count(String text, String part) {
        // With limit -1, split keeps trailing empty strings, so the piece count is always one more
        // than the matches: "a<b>c<b>" splits into "a", "c" and "" and gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void pathKmlLooksFromEachStepAtItsHeightAboveTheHomeGround() throws IOException {
        load(PlannerPanelsTest.MISSION);

        String kml = pathKml(true, true);
        assertTrue(kml.contains("<name>Mission step by step</name>"));
        // Altitude 82.0 is the waypoint's 30 m plus the 52 m home ground stored in MISSION's
        // Ground Elevation row, and tilt 60.0 is 90 plus the -30 gimbal pitch.
        assertTrue(kml.contains("<name>Step 1</name>\n    <LookAt>\n      <longitude>12.509</longitude>\n"
                + "      <latitude>43.985</latitude>\n      <altitude>82.0</altitude>\n"
                + "      <heading>0.0</heading>\n      <tilt>60.0</tilt>\n"));
        assertEquals(2, count(kml, "<LookAt>"));
        assertTrue(kml.contains("<width>3</width>"));
        assertTrue(kml.contains("        12.509000,43.985000,82.00\n        12.509000,43.986000,82.00\n"));
        assertTrue(kml.contains("<name>Tower</name>"));
        // The Tower POI is 2 m over the same 52 m ground, so 54.0.
        assertTrue(kml.contains("<coordinates>12.51,43.9855,54.0</coordinates>"));
        // With path and POIs on, the file holds two Placemarks more than the steps-only export
        // checked below.
        assertEquals(3, count(kml, "<Placemark>") - 1);

        kml = pathKml(false, false);
        assertFalse(kml.contains("missionPathStyle"));
        assertFalse(kml.contains("<LineString>"));
        assertFalse(kml.contains("Tower"));
        assertEquals(2, count(kml, "<Placemark>"));
    }

    @Test
    public void pathKmlTurnsOnTheSpotBeforeAWaypointWhoseHeadingIsSetOnArrival() throws IOException {
        // Sets WAYPOINT_2's Heading, Heading Mode and Heading Target columns to 1.5707963, 0 and
        // 2000; the heading is π/2 radians, which prints as 89.99… degrees.
        load(PlannerPanelsTest.MISSION.replace(WAYPOINT_2, WAYPOINT_2.replace("0.0000000,1,1,0,", "1.5707963,0,2000,0,")));

        String kml = pathKml(false, false);

        // Two waypoints now give three steps.
        assertEquals(3, count(kml, "<LookAt>"));
        assertTrue(kml.contains("<name>Step 3</name>"));
        // the extra step keeps the heading of the step before it
        int step2 = kml.indexOf("<name>Step 2</name>");
        int step3 = kml.indexOf("<name>Step 3</name>");
        assertTrue(kml.substring(step2, step3).contains("<latitude>43.986</latitude>"));
        assertTrue(kml.substring(step2, step3).contains("<heading>0.0</heading>"));
        assertTrue(kml.substring(step3).contains("<heading>89.99"));
    }

    @Test
    public void aStraightPathKmlHasAStepForEveryWaypoint() throws IOException {
        // Four rows 0.001 degree of latitude apart, at 30, 40, 50 and 60 m with gimbal pitch -30
        // to -60; they replace both waypoint rows, and the Mission Data replace turns Curved Path
        // to false.
        String rows = "";
        for (int i = 0; i < 4; i++) {
            rows += String.format(Locale.US, "43.98%d0000,12.5090000,%d.0,false,5.0,0.0,0.0000000,1,1000,0,-%d.0,1,1,-2.0,-10.0,false,0,0,\n", 5 + i, 30 + 10 * i, 30 + 10 * i);
        }
        load(PlannerPanelsTest.MISSION.replace(WAYPOINT_1 + "\n" + WAYPOINT_2 + "\n", rows).replace(",1,true,true,-1,", ",1,false,true,-1,"));

        String kml = pathKml(false, false);

        assertEquals(4, count(kml, "<LookAt>"));
        for (int i = 0; i < 4; i++) {
            // Step i+1 looks from 52 + 30 + 10i m, which is 82 + 10i, with tilt 90 plus its pitch,
            // 60 - 10i; step 4 is at 112.0 with tilt 30.0.
            assertTrue(kml, kml.contains(String.format(Locale.US, "<name>Step %d</name>\n    <LookAt>\n      <longitude>12.509</longitude>\n"
                    + "      <latitude>43.98%d</latitude>\n      <altitude>%d.0</altitude>\n"
                    + "      <heading>0.0</heading>\n      <tilt>%d.0</tilt>\n", i + 1, 5 + i, 82 + 10 * i, 60 - 10 * i)));
        }
    }

    @Test
    public void animationKmlToursTheSimulatedFlightWithTheCameraTiltCappedAtTheStart() throws IOException {
        // Both waypoints get gimbal pitch 60.0, and the second one's columns from Heading Target
        // to Gimbal Target now match the first's.
        load(PlannerPanelsTest.MISSION.replace(WAYPOINT_1, WAYPOINT_1.replace(",-30.0,1,1,", ",60.0,1,1,"))
                .replace(WAYPOINT_2, WAYPOINT_2.replace("0.0000000,1,1,0,-30.0,2,0,", "0.0000000,1,1000,0,60.0,1,1,")));

        String kml = animationKml(true, false);

        assertTrue(kml.contains("<name>Mission animation</name>"));
        assertTrue(kml.contains("<width>5</width>"));
        assertTrue(kml.contains("<gx:Tour>\n    <name>Drone flight</name>\n    <gx:Playlist>\n      <gx:FlyTo>\n"
                + "        <gx:duration>1.00</gx:duration>\n"));
        // The 2-second and 3-second waits bracket the tour's own steps.
        int firstWait = kml.indexOf("<gx:Wait>\n        <gx:duration>2.00</gx:duration>");
        int lastWait = kml.indexOf("<gx:Wait>\n        <gx:duration>3.00</gx:duration>");
        assertTrue(firstWait > 0 && lastWait > firstWait);
        // the opening camera is capped at 120 degrees, the tour's own steps are not
        assertTrue(kml.substring(0, firstWait).contains("<tilt>120.00</tilt>"));
        // 150 is 90 plus the 60 degree pitch, kept uncapped after the opening camera.
        assertTrue(kml.substring(firstWait, lastWait).contains("<tilt>150.00</tilt>"));
        assertTrue(count(kml, "<gx:FlyTo>") > 3);
        // 30 m plus the 52 m home ground.
        assertTrue(kml.contains("        12.509000,43.986000,82.00\n"));
        assertFalse(kml.contains("Tower"));
    }

    @Test
    public void aOneWaypointMissionAnimatesAndAPoiNameIsEscaped() throws IOException {
        // Drops the second waypoint and renames the Tower with XML-special characters.
        load(PlannerPanelsTest.MISSION.replace(WAYPOINT_2 + "\n", "").replace(",Tower,", ",Bar & <Grill>,"));

        assertTrue(animationKml(true, true).contains("<gx:Tour>"));
        // The ampersand and angle brackets come out as entities in the KML name.
        assertTrue(pathKml(false, true).contains("<name>Bar &amp; &lt;Grill&gt;</name>"));
    }

    @Test
    public void withoutTheHomeGroundTheExportsAskTheElevationService() throws IOException {
        // With the home ground row gone, the export has no stored ground for the first waypoint.
        load(PlannerPanelsTest.MISSION.replace("43.98500,12.50900,52.0\n", ""));

        String kml = pathKml(true, false);

        double ground = ElevationServer.terrain(43.985, 12.509);
        // %.2f matches the two decimals of the path coordinates.
        assertTrue(kml.contains(String.format(Locale.US, "        12.509000,43.985000,%.2f\n", 30 + ground)));
    }

    @Test
    public void anEmptyMissionGivesNoFileAndNoAnimation() throws IOException {
        // NEW_MISSION has no waypoints.
        load(PlannerPanelsTest.NEW_MISSION);
        File kml = new File(dir, "mission_animation.kml");

        assertFalse(KmlGenerator.exportPathKml(activity.waypoints, activity.mission, activity.pois,
                activity.altitudeCalculator, activity.altitudesByLocation, dir, true, true));
        assertFalse(KmlGenerator.exportAnimationKml(activity.waypoints, activity.mission, activity.pois,
                activity.altitudeCalculator, activity.altitudesByLocation, dir, true, true));
        assertFalse(kml.exists());
        // An empty mission gives an empty string, not a JSON object.
        assertEquals("", cesiumJson());
        assertEquals("{\"pois\": []}", KmlGenerator.buildPoisJson(activity.pois));
    }

    @Test
    public void cesiumJsonHoldsTheStartTheTimedStepsAndTheFinalHold() throws Exception {
        load(PlannerPanelsTest.MISSION.replace(WAYPOINT_1, WAYPOINT_1.replace(",-30.0,1,1,", ",60.0,1,1,"))
                .replace(WAYPOINT_2, WAYPOINT_2.replace("0.0000000,1,1,0,-30.0,2,0,", "0.0000000,1,1000,0,60.0,1,1,")));

        JSONObject animation = new JSONObject(cesiumJson());

        assertTrue(animation.getBoolean("showPath"));
        JSONArray positions = animation.getJSONArray("positions");
        int last = positions.length() - 1;
        assertEquals(0.0, positions.getJSONObject(0).getDouble("time"), 0);
        // The first move starts only after a hold of more than 2 seconds at the start.
        assertTrue(positions.getJSONObject(1).getDouble("time") > 2.0);
        for (int i = 1; i <= last; i++) {
            assertTrue(positions.getJSONObject(i).getDouble("time") > positions.getJSONObject(i - 1).getDouble("time"));
            // the camera never looks above the horizon
            assertEquals(90.0, positions.getJSONObject(i).getDouble("tilt"), 0);
            // altitudes are above the take-off point, not above the sea
            assertTrue(positions.getJSONObject(i).getDouble("altitude") < 31);
        }
        // The last entry is a 3-second hold at the place of the entry before it.
        assertEquals(positions.getJSONObject(last - 1).getDouble("time") + 3.0, positions.getJSONObject(last).getDouble("time"), 0.001);
        assertEquals(positions.getJSONObject(last - 1).getDouble("latitude"), positions.getJSONObject(last).getDouble("latitude"), 0);
    }

    @Test
    public void poisJsonSkipsEmptySlotsNamesUnnamedOnesAndEscapesQuotes() throws Exception {
        // The Tower row becomes three rows: a name with quotes, a blank slot, and an unnamed POI
        // at 7.5 m.
        load(PlannerPanelsTest.MISSION.replace("43.9855000,12.5100000,2.0,false,Tower,",
                "43.9855000,12.5100000,2.0,false,Big \"T\",\n0.0000000,0.0000000,0.0,false,,\n43.9840000,12.5080000,7.5,false,,"));

        JSONArray pois = new JSONObject(KmlGenerator.buildPoisJson(activity.pois)).getJSONArray("pois");

        // Blank slots are skipped but keep their number, so the unnamed third POI is named POI 3
        // and has color 3.
        assertEquals(2, pois.length());
        assertEquals("Big \"T\"", pois.getJSONObject(0).getString("name"));
        assertEquals("1", pois.getJSONObject(0).getString("color"));
        assertEquals("POI 3", pois.getJSONObject(1).getString("name"));
        assertEquals("3", pois.getJSONObject(1).getString("color"));
        assertEquals(7.5, pois.getJSONObject(1).getDouble("altitude"), 0);
        assertEquals(12.508, pois.getJSONObject(1).getDouble("longitude"), 1e-9);
    }
}
