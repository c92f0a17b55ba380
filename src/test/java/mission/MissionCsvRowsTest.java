package mission;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Rows of a WPmission.csv read into the model and written back. Waypoint and POI rows go through
 * the model's own CSV constructors and toString; the mission row is read by the planner, so here
 * the settings it describes are set by hand and written with MissionSettings.toString.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionCsvRowsTest {
    private static final String MISSION_ROW =
            "Test,5.0,true,false,false,1,1,true,-1,-1,0,1,Rimini,tagA,,,,,,,,,,false,false,Waypoint:2 - Distance:111m - Time:00:30";
    private static final String[] WAYPOINT_ROWS = {
            "43.9850000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1000,0,-30.0,1,1,-2.0,-10.0,false,0,0,",
            "43.9860000,12.5090000,30.0,false,5.0,0.0,0.0000000,1,1,0,-30.0,2,0,-2.0,-10.0,true,1,1,0,0,",
            "45.1000000,9.2000000,25.5,true,3.5,10.0,1.5707963,2,1,1,-45.0,2,0,4.0,-10.0,true,2,1,0,4,180,0,"
    };
    private static final String[] POI_ROWS = {
            "43.9855000,12.5100000,2.0,false,Tower,",
            "43.9855000,12.5110000,12.0,true,Bell tower,",
            "0.0000000,0.0000000,0.0,false,,"
    };

    @Test
    public void missionWaypointAndPoiRowsWriteBackUnchanged() {
        for (String row : WAYPOINT_ROWS) {
            assertEquals(row, new TrackNode(row).toString());
        }
        for (String row : POI_ROWS) {
            assertEquals(row, new PointOfInterest(row).toString());
        }

        MissionSettings settings = new MissionSettings();
        settings.setMissionName("Test");
        settings.setSpeed(5.0f);
        settings.setWaypointSpeed(false);
        settings.setWaypointHeading(true);
        settings.setWaypointGimbal(true);
        settings.setFinishAction(1);
        settings.setCurvedPath(1);
        settings.setReturnToHome(true);
        settings.setFirstWaypoint(-1);
        settings.setLastWaypoint(-1);
        settings.setRepetitions(0);
        settings.setMapType(1);
        settings.setZone("Rimini");
        settings.setTags(Arrays.asList("tagA"));
        settings.setHighAltitudeAllowed(false);
        settings.setNegativeAltitudeAllowed(false);
        settings.setSummary("Waypoint:2 - Distance:111m - Time:00:30");
        assertEquals(MISSION_ROW, settings.toString());
        settings.setTags(null);
        assertEquals(MISSION_ROW.replace("tagA", ""), settings.toString());
    }

    // Orbit (kind 1, five fields) with a params block, and outlined (kind 2)
    @Test
    public void transformedWaypointRowsWriteBackUnchanged() {
        String orbit = "45.1000000,9.2000000,30.0,false,5.0,10.0,0.0000000,2,1,0,-30.0,2,0,-2.0,-10.0,true,1,0,0,"
                + "1,30,-8,true,20,50,2,0,5,1,7,";
        String outlined = "45.1000000,9.2000000,30.0,false,5.0,10.0,0.0000000,2,1,0,-30.0,2,0,-2.0,-10.0,false,0,2,";
        assertEquals(orbit, new TrackNode(orbit).toString());
        assertEquals(outlined, new TrackNode(outlined).toString());
    }
}
