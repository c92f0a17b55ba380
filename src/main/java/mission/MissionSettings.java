/*
 * Holds the settings of one waypoint mission and turns them into a single comma-separated line.
 * Most fields are plain values with getters and setters. Two setters also derive a dependent
 * value, and the tags list is held in an AtomicReference. toString writes the fields in a fixed
 * order, inverts three of the booleans and pads the tags to ten columns.
 */
package mission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class MissionSettings {

    private float speed;
    private String missionName;
    private int lastWaypoint;
    private boolean waypointGimbal;
    private boolean waypointSpeed;
    private int mapType;
    private int finishAction;
    private boolean waypointHeading;
    private int curvedPath;
    private boolean returnToHome;
    private int repetitions;
    private int firstWaypoint;
    private String zone;
    private boolean highAltitudeAllowed;
    private boolean negativeAltitudeAllowed;
    /**
     * Follows highAltitudeAllowed: 120 by default and 500 after setHighAltitudeAllowed(true). It has
     * no setter of its own.
     */
    private int maxAltitude = 120;
    /**
     * Follows negativeAltitudeAllowed: 0 by default and -200 when enabled.
     */
    private int minAltitude = 0;
    private String summary;
    /**
     * Flight and planner options that the mission row has no column for; they keep these values.
     */
    private double minimumRadius;
    private boolean correctionDisabled;
    private boolean gimbalResetEnabled;
    private boolean nonStopMode;
    private boolean smoothFlightEnabled;

    private AtomicReference<HashMap<String, Object>> paramsPrimary = new AtomicReference<>();
    private AtomicReference<HashMap<String, Object>> paramsSecondary = new AtomicReference<>();
    private AtomicReference<HashMap<String, Object>> paramsTertiary = new AtomicReference<>();

    /**
     * Null until setTags is called; toString then writes ten empty tags.
     */
    private AtomicReference<List<String>> tags = new AtomicReference<>();




    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setFinishAction(int finishAction) {
        this.finishAction = finishAction;
    }

    public int getMaxAltitude() {
        return maxAltitude;
    }

    public int getMinAltitude() {
        return minAltitude;
    }

    public int getLastWaypoint() {
        return lastWaypoint;
    }

    public void setMissionName(String name) {
        this.missionName = name;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getMapType() {
        return mapType;
    }

    public int getFinishAction() {
        return finishAction;
    }

    public String getMissionName() {
        // An empty name reads as "No Name" here, but toString still writes the raw field.
        if (Objects.equals(missionName, "")) return "No Name";
        return missionName;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSummary(String summary) {
        this.summary =summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setTags(List<String> names) {
        // Stores the caller's list itself, not a copy.
        tags.set(names);
    }

    public List<String> getTags() {
        return tags.get();

    }

    public int getRepetitions() {
        return repetitions;
    }

    public int getFirstWaypoint() {
        return firstWaypoint;
    }

    public void setRepetitions(int mode) {
        this.repetitions = mode;
    }

    public void setWaypointSpeed(boolean value) {
        this.waypointSpeed = value;
    }

    public void setFirstWaypoint(int firstWaypoint) {
        this.firstWaypoint = firstWaypoint;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public boolean isHighAltitudeAllowed() {
        return highAltitudeAllowed;
    }



    public boolean isNegativeAltitudeAllowed() {
        return negativeAltitudeAllowed;
    }

    public boolean isCurvedPath() {
        // Only the sign of the value matters here: any positive value means the mission flies a
        // curved path.
        return curvedPath > 0;
    }

    public boolean isReturnToHome() {
        return returnToHome;
    }

    public boolean isWaypointGimbal() {
        return waypointGimbal;
    }

    public boolean isWaypointHeading() {
        return waypointHeading;
    }

    public boolean isWaypointSpeed() {
        return waypointSpeed;
    }

    public void setHighAltitudeAllowed(boolean value) {
        this.highAltitudeAllowed = value;
        // Example: setHighAltitudeAllowed(true) makes getMaxAltitude return 500, and
        // setHighAltitudeAllowed(false) makes it return 120 again.
        this.maxAltitude = value ? 500 : 120;
    }

    public void setNegativeAltitudeAllowed(boolean value) {
        this.negativeAltitudeAllowed = value;
        // Example: enabling gives getMinAltitude -200, and disabling resets it to 0.
        this.minAltitude = value ? -200 : 0;
    }

    public void setCurvedPath(int value) {
        this.curvedPath = value;
    }

    public void setLastWaypoint(int lastWaypoint) {
        this.lastWaypoint = lastWaypoint;
    }

    public void setReturnToHome(boolean value) {
        this.returnToHome = value;
    }

    public void setWaypointGimbal(boolean value) {
        this.waypointGimbal = value;
    }

    public void setWaypointHeading(boolean value) {
        this.waypointHeading = value;
    }

    public double getMinimumRadius() {
        return minimumRadius;
    }

    public boolean isCorrectionDisabled() {
        return correctionDisabled;
    }

    public boolean isGimbalResetEnabled() {
        return gimbalResetEnabled;
    }

    public boolean isNonStopMode() {
        return nonStopMode;
    }

    public boolean isSmoothFlightEnabled() {
        return smoothFlightEnabled;
    }


    // Serializes to CSV; the tags list is padded to exactly ten entries
    @Override
    public String toString() {

        // Pads a copy, so the stored list is left as it is and may be unmodifiable; no list
        // gives ten empty tags.
        List<String> names = tags.get() == null ? new ArrayList<>() : new ArrayList<>(tags.get());
        while (names.size() < 10) {
            names.add("");
        }

        // waypointSpeed, waypointHeading and waypointGimbal are written negated, so a reader must
        // flip them back. maxAltitude and minAltitude are left out because they follow from
        // highAltitudeAllowed and negativeAltitudeAllowed. Example: with 3 tags the row carries
        // those 3 followed by 7 empty columns, and beyond 10 tags only the first 10 are written. Null text fields print
        // as "null".
        return missionName + "," +
                speed + "," +
                !waypointSpeed + "," +
                !waypointHeading + "," +
                !waypointGimbal + "," +
                finishAction + "," +
                curvedPath + "," +
                returnToHome + "," +
                firstWaypoint + "," +
                lastWaypoint + "," +
                repetitions + "," +
                mapType + "," +
                zone + "," +
                String.join(",", names.subList(0, 10)) + "," +
                highAltitudeAllowed + "," +
                negativeAltitudeAllowed + "," +
                summary;
    }
}
