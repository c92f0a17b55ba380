/*
 * Holds the settings of one waypoint mission and turns them into a single comma-separated line.
 * Most fields are plain values with getters and setters. Two setters also derive a dependent
 * value, and the waypoint names list is held in an AtomicReference. toString writes the fields in
 * a fixed order, inverts three of the booleans and pads the names to ten columns.
 */
package mission;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public class MissionSettings {

    private float speed;
    private String missionName;
    private int maxSpeed;
    private boolean recording;
    private boolean avoidanceEnabled;
    private int pitch;
    private int repeatCount;
    private boolean gimbalLock;
    private int photoCount;
    private boolean returnToHome;
    private int flightMode;
    private int delay;
    private String label;
    private boolean fastMode;
    private boolean altitudeOffsetEnabled;
    /**
     * Follows fastMode: 120 by default and 500 after setFastMode(true). It has no setter of its
     * own.
     */
    private int speedLimit = 120;
    /**
     * Follows altitudeOffsetEnabled: 0 by default and -200 when enabled.
     */
    private int altitudeOffset = 0;
    private String notes;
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
     * Null until setWaypointNames is called, and toString needs it set.
     */
    private AtomicReference<List<String>> waypointNames = new AtomicReference<>();




    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public int getAltitudeOffset() {
        return altitudeOffset;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMissionName(String name) {
        this.missionName = name;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getPitch() {
        return pitch;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public String getMissionName() {
        // An empty name reads as "No Name" here, but toString still writes the raw field.
        if (Objects.equals(missionName, "")) return "No Name";
        return missionName;
    }

    public float getSpeed() {
        return speed;
    }

    public void setNotes(String notes) {
        this.notes =notes;
    }

    public String getNotes() {
        return notes;
    }

    public void setWaypointNames(List<String> names) {
        // Stores the caller's list itself, not a copy, so toString's padding grows that same list.
        waypointNames.set(names);
    }

    public List<String> getWaypointNames() {
        return waypointNames.get();

    }

    public int getFlightMode() {
        return flightMode;
    }

    public int getDelay() {
        return delay;
    }

    public void setFlightMode(int mode) {
        this.flightMode = mode;
    }

    public void setAvoidanceEnabled(boolean value) {
        this.avoidanceEnabled = value;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isFastMode() {
        return fastMode;
    }



    public boolean isAltitudeOffsetEnabled() {
        return altitudeOffsetEnabled;
    }

    public boolean hasPhotos() {
        // Only the sign of the count matters here: any positive count means the mission has
        // photos.
        return photoCount > 0;
    }

    public boolean isReturnToHome() {
        return returnToHome;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isGimbalLock() {
        return gimbalLock;
    }

    public boolean isAvoidanceEnabled() {
        return avoidanceEnabled;
    }

    public void setFastMode(boolean value) {
        this.fastMode = value;
        // Example: setFastMode(true) makes getSpeedLimit return 500, and setFastMode(false) makes
        // it return 120 again.
        this.speedLimit = value ? 500 : 120;
    }

    public void setAltitudeOffsetEnabled(boolean value) {
        this.altitudeOffsetEnabled = value;
        // Example: enabling gives getAltitudeOffset -200, and disabling resets it to 0.
        this.altitudeOffset = value ? -200 : 0;
    }

    public void setPhotoCount(int count) {
        this.photoCount = count;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setReturnToHome(boolean value) {
        this.returnToHome = value;
    }

    public void setRecording(boolean value) {
        this.recording = value;
    }

    public void setGimbalLock(boolean value) {
        this.gimbalLock = value;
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


    // Serializes to CSV; the names list is padded to exactly ten entries
    @Override
    public String toString() {

        // Pads the stored list in place, so it must be non-null and modifiable; a list from
        // Arrays.asList would throw on add.
        List<String> names = waypointNames.get();
        while (names.size() < 10) {
            names.add("");
        }

        // avoidanceEnabled, gimbalLock and recording are written negated, so a reader must flip
        // them back. speedLimit and altitudeOffset are left out because they follow from fastMode
        // and altitudeOffsetEnabled. Example: with 3 names the row carries those 3 followed by 7
        // empty columns, and beyond 10 names only the first 10 are written. Null text fields print
        // as "null".
        return missionName + "," +
                speed + "," +
                !avoidanceEnabled + "," +
                !gimbalLock + "," +
                !recording + "," +
                repeatCount + "," +
                photoCount + "," +
                returnToHome + "," +
                delay + "," +
                maxSpeed + "," +
                flightMode + "," +
                pitch + "," +
                label + "," +
                String.join(",", names.subList(0, 10)) + "," +
                fastMode + "," +
                altitudeOffsetEnabled + "," +
                notes;
    }
}
