/*
 * Drives a waypoint mission on top of the DJI flight controller SDK. All per-leg targets live in
 * mutable fields that the methods share. queryFlightSettings fills the altitude, radius and
 * assistance settings asynchronously. loadNextWaypoint advances currentIndex, derives the leg's
 * bearing, horizontal and vertical speeds, and yaw and gimbal rates, then calls updateControl.
 * updateMissionState uses the attempt code to choose between a photo action, the next leg or the
 * end, while estimateTravelTime and buildSummaryText give planning figures without flying. Several
 * Timers carry timeouts and feedback, and release must tear them down.
 */
package com.nortevo.maven.AWM;

import android.content.BroadcastReceiver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.Log;
import android.widget.FrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mission.PointOfInterest;
import mission.RadarView;
import mission.TrackNode;
import app.util.GeoMath;
import app.util.TtsSpeaker;

/**
 * Implements SensorEventListener with empty callbacks, so sensor events reach it but change no
 * state.
 */
public class FlightController2 implements SensorEventListener {

    /**
     * Strong reference used for receivers, UI-thread posts, strings and mission settings. release
     * clears activityRef but keeps this one.
     */
    private WaypointMissionPlannerActivity activity;
    private WeakReference<WaypointMissionPlannerActivity> activityRef;
    FrameLayout fpvContainer;
    /**
     * Every SDK query in queryFlightSettings checks this for null before using it.
     */
    FlightController flightController; // DJI
    private GoogleMap map;

    /**
     * Stopped at the end of release when present.
     */
    private RadarView missionTask;
    /**
     * Set to a point of interest when the heading or gimbal mode of a waypoint is 2.
     */
    private PointOfInterest aircraftState;

    private Marker droneMarker;

    /**
     * release cancels photo, battery, control, altitude, descend, altitudeTimer2, gimbal and
     * gimbalTimer2 without a null check, so all eight must exist before release is called.
     */
    private Timer altitudeTimer2, batteryTimer, photoTimer, controlTimer, altitudeTimer, descendTimer, gimbalTimer, gimbalTimer2, actionTimer, missionTimer, shootTimer, startTimer;

    /**
     * Shut down by release only when non-null.
     */
    private TtsSpeaker mapOverlay;
    LatLng aircraftLatLng;
    /**
     * Leg list walked by loadNextWaypoint. Entry currentIndex supplies the target, and entry
     * loopCount supplies the previous leg's speed and time.
     */
    private List<TrackNode> waypoints;
    LatLng centerPoint;

    public int distanceUnit;

    /**
     * Filled asynchronously by queryFlightSettings and left unchanged until the SDK answers.
     */
    private float maxFlightRadius;
    private int maxAltitude;
    private int maxSpeed;

    /**
     * queryFlightSettings stores the SDK's max-flight-radius limitation flag here.
     */
    private boolean isFlying;
    private float droneHeading;

    Location currentLocation, homeLocation;

    private int missionState = 1;

    private int altitudeMode;
    private int controlMode;
    private boolean fpvVisible;
    private boolean flatModeSupported;
    private int loopCount;
    private float gimbalRoll;
    private float gimbalYawRate;
    boolean missionActive;
    private boolean hoverMode;
    double aircraftAltitude;
    private double rollStep;
    /**
     * Always currentIndex + 1 after loadNextWaypoint. updateMissionState compares it with the list
     * size to tell whether a further leg exists.
     */
    private int nextIndex;
    /**
     * The value -1 is treated as before the first waypoint. loadNextWaypoint turns -1 into 0 and
     * otherwise adds one.
     */
    private int currentIndex;
    private double brakeLimit;
    private double accelLimit2;
    private double climbLimit;
    private double maxYawRate;
    private double distanceToFirst;
    private float fpvScale;
    private boolean curvedPath;
    private boolean curveFinished;
    private double desiredSpeed;
    private double minSpeed;
    private double maxGimbalSpeed;
    private double gimbalMaxSpeed;
    private double arrivalRadius;
    private boolean cameraReady;

    private double cruiseSpeed;
    private double desiredYawRate;
    private double gimbalPitch;
    private boolean autoSpeed;
    private boolean altitudeReached;
    private double elapsed;
    private double currentSpeed;
    /**
     * Boxed, so null means the SDK callback has not stored a value yet.
     */
    private Boolean apasEnabled;
    private Boolean collisionAvoidanceEnabled;

    private boolean paused;
    private boolean missionStarted;
    private boolean missionLoaded;
    private boolean firstUpdate;

    /**
     * Checked by isWithinRange.
     */
    private double aircraftLatitude, aircraftLongitude;
    private double bearingToPoi, lastYaw, lastSpeed2, bearingRad, currentYawRad, targetLatDeg, targetLonDeg, pendingDistance, desiredHeading, desiredHeadingTarget;
    private double headingAngle, currentHeading, altitudeTarget, lastHeading, lastAltitude3, altitude3, lastAltitude, targetAltitude, estimatedTimeRef;
    /**
     * The first two are the origin of the bearing computed in loadNextWaypoint, which reads but
     * never writes them.
     */
    private double currentLatRad, currentLonRad, targetLatRad, targetLonRad, climbRate, climbCommand, climbSpeed, altitudeRate;
    private double errorX, errorY, errorZ, aircraftHeading, rollCommand, lastErrorZ;
    private boolean checkedSoftwareDecoding;
    private double distanceToWaypoint;
    private int satellites;

    private int missionState2;
    private boolean paused2;
    private boolean isTakingOff, headingFollow;

    private double gimbalCommand;
    private double cruiseAltitude;
    private boolean missionPlayed;
    private List<Integer> actionCodes;
    private List<Integer> actionParams;
    private Timer countdownTimer;
    private double delayTime;
    private int alertCount;
    protected BroadcastReceiver connectionReceiver;

    private double lastSpeed;
    private boolean recalculating;
    private int mapStyleIndex;
    /**
     * Step code read and set by updateMissionState. The value 60 triggers the waypoint decision,
     * which moves it to 70, 40 or 190.
     */
    private int attempt;

    private int frameCounter;
    private double cumulativeFactor;

    private Compass compass; // bussola DJI

    // missione
    int screenHeight;

    @Override
    public void onSensorChanged(SensorEvent event) {}
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Unregisters connectionReceiver first, and Android throws if it was never registered. It then
     * clears callbacks, shuts the speaker, and cancels and purges each timer. cancel stops further
     * scheduling, purge drops cancelled tasks from the queue, and nulling lets later null checks
     * see the timer as gone.
     */
    public void release() {
        activity.unregisterReceiver(connectionReceiver);
        clearStateCallbacks();
        if (mapOverlay != null) {
            mapOverlay.shutdown();
        }
        photoTimer.cancel();
        photoTimer.purge();
        photoTimer = null;

        batteryTimer.cancel();
        batteryTimer.purge();
        batteryTimer = null;

        controlTimer.cancel();
        controlTimer.purge();
        controlTimer = null;

        altitudeTimer.cancel();
        altitudeTimer.purge();
        altitudeTimer = null;

        gimbalTimer2.cancel();
        gimbalTimer2.purge();
        gimbalTimer2 = null;

        descendTimer.cancel();
        descendTimer.purge();
        descendTimer = null;

        altitudeTimer2.cancel();
        altitudeTimer2.purge();
        altitudeTimer2 = null;

        gimbalTimer.cancel();
        gimbalTimer.purge();
        gimbalTimer = null;

        // These three are guarded because they may not exist yet; countdownTimer, for instance,
        // exists only after startTimeout has run.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }

        if (actionTimer != null) {
            actionTimer.cancel();
            actionTimer.purge();
            actionTimer = null;
        }

        if (shootTimer != null) {
            shootTimer.cancel();
            shootTimer.purge();
            shootTimer = null;
        }

        // Only the weak reference and the map are dropped; the activity field stays set.
        activityRef = null;
        map = null;
        if (missionTask != null) {
            missionTask.stop();
        }
    }

    /**
     * Returns whether the stored aircraft coordinates pass GeoMath.isValidCoordinate; no distance
     * or radius is compared here.
     */
    public boolean isWithinRange() {
        return GeoMath.isValidCoordinate(aircraftLatitude, aircraftLongitude);
    }

    /**
     * Always zeroes the command and target values. The error terms, currentHeading and
     * gimbalMaxSpeed are zeroed only when clearError is true, so passing false keeps them.
     */
    public void resetMotionValues(boolean clearError) {
        if (clearError) {
            errorX = 0.0;
            errorY = 0.0;
            errorZ = 0.0;
            lastErrorZ = 0.0;
            currentHeading = 0.0;
            gimbalMaxSpeed = 0.0;
        }
        targetAltitude = 0.0;
        rollCommand = 0.0;
        lastAltitude = 0.0;
        lastHeading = 0.0;
        climbCommand = 0.0;
        desiredHeading = 0.0;
        gimbalCommand = 0.0;
    }

    /**
     * Copies activity.getContentWidth() into screenHeight.
     */
    public void refreshWaypointCount() {screenHeight = activity.getContentWidth(); }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Fires five independent SDK queries, each answered later in its own callback. The fields keep
     * their previous values until then, so reading them straight after this call gives stale data.
     * Failures only log and leave the field untouched.
     */
    public void queryFlightSettings() {
        if (flightController != null) {
            flightController.getMaxFlightHeight(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                @Override
                public void onSuccess(Integer maxAltitude) {
                    FlightController2.this.maxAltitude = maxAltitude;
                    Log.d("FlightController", "Max Altitude: " + FlightController2.this.maxAltitude + " m");
                }

                @Override
                public void onFailure(DJIError djiError) {
                    Log.e("FlightController", "Errore ottenendo Max Altitude: " + djiError.getDescription());
                }
            });
        }

        if (flightController != null) {
            flightController.getMaxFlightRadius(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                @Override
                public void onSuccess(Integer maxFlightRadius) {
                    // The SDK returns an Integer radius, which is widened to the float field.
                    FlightController2.this.maxFlightRadius = maxFlightRadius.floatValue(); // conversione da Integer a float
                    Log.d("FlightController", "Max Flight Radius: " + FlightController2.this.maxFlightRadius + " m");
                }

                @Override
                public void onFailure(DJIError djiError) {
                    Log.e("FlightController", "Errore ottenendo Max Flight Radius: " + djiError.getDescription());
                }
            });
        }

        // leggi stato limitazione limite raggio di volo
        if (flightController != null) {
            flightController.getMaxFlightRadiusLimitationEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean isEnabled) {
                    FlightController2.this.isFlying = isEnabled;
                    Log.d("FlightController", "Max Flight Radius Limitation Enabled: " + FlightController2.this.isFlying);

                    // Only logging is posted to the UI thread; the field itself is written on the
                    // callback's thread.
                    activity.runOnUiThread(() -> {
                        if (FlightController2.this.isFlying) {
                            Log.d("FlightController", "Il raggio massimo di volo \u00e8 limitato.");
                        } else {
                            Log.d("FlightController", "Il raggio massimo di volo NON \u00e8 limitato.");
                        }
                    });
                }

                @Override
                public void onFailure(DJIError djiError) {
                    Log.e("FlightController", "Errore ottenendo lo stato di MaxFlightRadiusLimitationEnabled: " + djiError.getDescription());
                }
            });
        }

        // Skipped when there is no flight assistant, leaving apasEnabled and
        // collisionAvoidanceEnabled null.
        if (flightController != null && flightController.getFlightAssistant() != null) {
            flightController.getFlightAssistant().getAdvancedPilotAssistanceSystemEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean isEnabled) {
                    apasEnabled = isEnabled;
                    Log.d("FlightAssistant", "APAS is enabled: " + isEnabled);
                }

                @Override
                public void onFailure(DJIError djiError) {
                    Log.e("FlightAssistant", "Failed to get APAS state: " + djiError.getDescription());
                }
            });
        }

        if (flightController != null && flightController.getFlightAssistant() != null) {
            flightController.getFlightAssistant().getCollisionAvoidanceEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean isEnabled) {
                    collisionAvoidanceEnabled = isEnabled;
                    Log.d("FlightAssistant", "Obstacle Avoidance is enabled: " + isEnabled);
                }

                @Override
                public void onFailure(DJIError djiError) {
                    Log.e("FlightAssistant", "Failed to get Obstacle Avoidance state: " + djiError.getDescription());
                }
            });
        }
    }

    /**
     * Advances one leg and derives every per-leg target from the waypoint list, currentLocation,
     * aircraftAltitude and the previous leg. waypoints, currentLocation, activity.mission and the
     * current-position radians must be set beforehand.
     */
    public void loadNextWaypoint() {
        // Stays true while the leg is computed and is cleared just before updateControl; the
        // out-of-range return below leaves it true.
        flatModeSupported = true;

        // With 5 waypoints, currentIndex values -1 through 3 can advance. At 4, the last index, or
        // below -1, the call only logs and returns without changing any leg data.
        if (currentIndex < -1 || (currentIndex + 1) >= waypoints.size()) {
            Log.e("missionExecutor", "Indice fuori dai limiti: WMVSCurrentWaypoint=" + currentIndex + ", dimensione lista=" + waypoints.size());
            return;
        }

        // The first leg uses index 0 as both current and previous waypoint. Clearing minSpeed
        // makes it start from rest.
        if (currentIndex == -1){
            currentIndex = 0;
            loopCount = 0;
            nextIndex = 1;
            minSpeed = 0.0;
        } else {
            currentIndex += 1;
            // loopCount names the previous waypoint; moving from 2 to 3 gives loopCount 2 and
            // nextIndex 4.
            loopCount = currentIndex - 1;
            nextIndex = currentIndex + 1;
        }

        Log.v("missionExecutor", "@@@@@@@@@@@@@@@@@@    loadNextWaypoint current waypoint " + currentIndex);
        altitudeReached = false;
        autoSpeed = false;
        cameraReady = false;
        isTakingOff = false;
        // Keeps the entry speed chosen for the previous leg, read before minSpeed is recomputed
        // below. A value of zero later makes the yaw command snap to the bearing.
        headingAngle = minSpeed;

        TrackNode waypoint = waypoints.get(currentIndex);
        actionCodes = waypoint.getIndexesA();
        actionParams = waypoint.getIndexesB();

        waypoint.getSumDistance();
        waypoint.isDragging();
        boolean isOrbitWaypoint = waypoint.isReversed();

        // velocità orizzontale del tratto precedente, limitata
        double speed = waypoints.get(loopCount).getCumulative();
        // Caps the previous leg's speed at lastYaw and floors it at 0.1. For example, 12 with
        // lastYaw 10 becomes 10, and 0 becomes 0.1, which keeps the divisions below away from
        // zero.
        if (speed > lastYaw) speed = lastYaw;
        if (speed < 0.1f) speed = 0.1f;
        currentSpeed = speed;

        // Straight-line metres to the target, which also selects the smooth-flight yaw rate below.
        distanceToWaypoint = currentLocation.distanceTo(waypoints.get(currentIndex).getLocation());

        cruiseAltitude = waypoint.getRawValue();
        // Only the first leg blends climb and horizontal speed, because it starts from the
        // aircraft's actual height; later legs take their vertical speed from the previous
        // waypoint.
        if (currentIndex == 0){
            double distance = currentLocation.distanceTo(waypoints.get(currentIndex).getLocation());
            double cruiseTime = distance / speed;

            double deltaHeight = cruiseAltitude - aircraftAltitude;

            double verticalSpeed;
            double horizontalSpeed;
            // Climb case. For 100 m at 5 m/s, cruiseTime is 20 s, and a 30 m climb needs 1.5 m/s.
            // With accelLimit2 at 3 the 10% margin of 1.65 fits, so horizontal stays 5 and
            // vertical is 1.65. With accelLimit2 at 1 the climb takes 30 s and horizontal drops to
            // 100/30*0.9 = 3.0.
            if (deltaHeight > 0.1f) {
                double requiredVertical = deltaHeight / cruiseTime;
                verticalSpeed = accelLimit2;
                if (requiredVertical > verticalSpeed) {
                    // velocità verticale supera il limite hardware: riduce l'orizzontale
                    horizontalSpeed = distance / (deltaHeight / verticalSpeed) * 0.9;
                } else {
                    double marginVertical = requiredVertical * 1.1;
                    if (marginVertical > verticalSpeed) {
                        // margine di sicurezza
                        double reductionFactor = 1.0 - (0.1 - (verticalSpeed - requiredVertical) / requiredVertical);
                        // With accelLimit2 at 1.6 and 1.5 required, the factor is 1 - (0.1 -
                        // 0.1/1.5), about 0.967, so 5 m/s becomes about 4.83.
                        horizontalSpeed = speed * reductionFactor;
                    } else {
                        horizontalSpeed = speed;
                        verticalSpeed = marginVertical;
                    }
                }
            } else {
                horizontalSpeed = speed;
                verticalSpeed = 0.0;
            }

            // Descent mirrors the climb with brakeLimit as the bound and the comparisons reversed
            // for negative rates. It overwrites the zero vertical speed set just above. For
            // example, -30 m over 20 s is -1.5 m/s, and with brakeLimit -1 horizontal becomes
            // 100/30*0.9 = 3.0.
            if (deltaHeight < -0.1f) {
                double requiredVertical = deltaHeight / cruiseTime;
                verticalSpeed = brakeLimit;
                if (requiredVertical < verticalSpeed) {
                    // velocità verticale supera il limite hardware: riduce l'orizzontale
                    horizontalSpeed = distance / (deltaHeight / verticalSpeed) * 0.9;
                } else {
                    double marginVertical = requiredVertical * 1.1;
                    if (marginVertical < verticalSpeed) {
                        // margine di sicurezza
                        horizontalSpeed *= 1.0 - (0.1 - (verticalSpeed - requiredVertical) / requiredVertical);
                    } else {
                        verticalSpeed = marginVertical;
                    }
                }
            }
            // desiredSpeed carries the vertical speed, not a horizontal one.
            desiredSpeed = verticalSpeed;

            // Clamped like the base speed, but it can only ever lower currentSpeed.
            if (horizontalSpeed > lastYaw) horizontalSpeed = lastYaw;
            if (horizontalSpeed < 0.1f) horizontalSpeed = 0.1f;

            if (horizontalSpeed < speed) {
                currentSpeed = horizontalSpeed;
            }
        } else {
            // Later legs reuse the previous waypoint's stored vertical speed unchanged.
            desiredSpeed = waypoints.get(loopCount).getDeltaValue(); // verticalSpeed
        }

        targetLatDeg = waypoints.get(currentIndex).getPosition().latitude;
        targetLonDeg = waypoints.get(currentIndex).getPosition().longitude;

        // conversione in Radianti (per il calcolo della Bearing):
        targetLatRad = Math.toRadians(targetLatDeg);
        targetLonRad = Math.toRadians(targetLonDeg);

        Log.v("missionExecutor", "#############   WP " + waypoint + "   isOrbitPart " + isOrbitWaypoint + " speedFinalePrew " + headingAngle + " speed " + currentSpeed);

        // bearing in radianti verso il waypoint
        double dLon = targetLonRad - currentLonRad;
        // Initial great-circle bearing from the current position to the target. atan2(y, x) gives
        // radians in (-π, π], measured from north and positive eastward.
        double y = Math.sin(dLon) * Math.cos(targetLatRad);
        double x = Math.cos(currentLatRad) * Math.sin(targetLatRad) - Math.sin(currentLatRad) * Math.cos(targetLatRad) * Math.cos(dLon);

        bearingRad = Math.atan2(y, x);

        // On the first leg, or when the previous leg ended at zero speed, the yaw command starts
        // at the bearing and firstUpdate is raised.
        if (currentIndex == 0) {
            currentYawRad = bearingRad;
            firstUpdate = true;
        }

        if (headingAngle == 0.0) {
            currentYawRad = bearingRad;
            firstUpdate = true;
            Log.v("missionExecutor", "#############   WP " + currentIndex + " comandoHeading = heading " + currentYawRad * (180.0 / Math.PI));
        }
        boolean isRecording = waypoints.get(currentIndex).isRecording();
        // Smooth flight applies only to non-recording waypoints and loosens the gains and arrival
        // radius. The yaw rate tightens near the target: 3.0 beyond 5 m, 2.0 under 5 m, and 0.35
        // under 1 m.
        if (activity.mission.isSmoothFlightEnabled() && !isRecording) {
            gimbalRoll = 1.8f;
            droneHeading = 2.0f;
            gimbalYawRate = 3.0f;
            if (distanceToWaypoint < 5.0) {
                gimbalYawRate = 2.0f;
            }
            if (distanceToWaypoint < 1.0) {
                gimbalYawRate = 0.35f;
            }
            // velocità in ingresso al waypoint in volo smooth
            minSpeed = waypoints.get(currentIndex).getMidpoint();
            arrivalRadius = 0.5;
        } else {
            gimbalRoll = 1.0f;
            droneHeading = 1.0f;
            gimbalYawRate = 0.35f;
            arrivalRadius = 0.4f;
            minSpeed = 0.0;
        }
        // These overrides run after the smooth-or-normal choice. The first leg therefore always
        // gets the tight settings, and a recording waypoint's values, set last, win over both.
        if (currentIndex == 0) {
            gimbalRoll = 1.0f;
            droneHeading = 1.0f;
            gimbalYawRate = 0.1f;
            arrivalRadius = 0.4f;
            minSpeed = 0.0;
        }
        if (isRecording) {
            arrivalRadius = 0.1f;
            gimbalYawRate = 0.1f;
            gimbalRoll = 0.5f;
            droneHeading = 0.5f;
        }

        // Time budget for the leg: the previous waypoint's stored time, or on the first leg
        // distance over currentSpeed, such as 100 m at 3 m/s giving about 33.3 s.
        double cumulativeTime = waypoints.get(loopCount).getZoomLevel();

        if (currentIndex == 0) {
            distanceToFirst = currentLocation.distanceTo(waypoints.get(currentIndex).getLocation());
            cumulativeTime = distanceToFirst / currentSpeed;
        }

        // ORIENTAMENTO heading
        if (activity.mission.isHeadingControlEnabled()) {
            // controlMode picks the yaw strategy. Mode 0 turns quickly toward the waypoint
            // heading, mode 1 spreads the turn over the leg, mode 2 faces a point of interest, and
            // 3 marks heading control off.
            controlMode = waypoints.get(currentIndex).getWidth();
            int poiId = waypoints.get(currentIndex).getZoom();
            if (controlMode == 0) {
                lastHeading = 0.0;
            }
            // While curvedPath is latched, climbRate keeps the heading taken from the previous
            // track instead of the waypoint's own.
            if (!curvedPath) {
                climbRate = waypoints.get(currentIndex).getRefDistance();
            }

            // normalizzazione
            double headingError = climbRate - aircraftHeading;
            // GeoMath.normalizeRadians reduces the difference before it is converted to degrees,
            // and the 120° test below compares against that result.
            headingError = GeoMath.normalizeRadians(headingError);
            headingError *= (180.0 / Math.PI);

            if (controlMode == 1) { // azimuth
                if (!curvedPath) {
                    // A looping waypoint latches curvedPath and takes heading and time from its
                    // previous track, so the turn is planned once for the whole curve.
                    if (waypoints.get(currentIndex).isLooping()) {
                        curvedPath = true;
                        climbRate = waypoints.get(currentIndex).getPreviousTrack().getRefDistance();
                        double teoricalTime = waypoints.get(currentIndex).getPreviousTrack().getProgress();
                        headingError = climbRate - aircraftHeading;
                        headingError = GeoMath.normalizeRadians(headingError);
                        headingError *= (180.0 / Math.PI);
                        // Degrees per second over the turn time; a 45° error over 15 s gives 3.0.
                        maxYawRate = headingError / teoricalTime * 1.0;
                        Log.v("missionExecutor", "loadwaypoint WMVSSpeedRotationCurrentWP   " + maxYawRate);
                        Log.v("missionExecutor", "loadwaypoint teoricalTimeCurrentWPpass  " + teoricalTime);
                        if (teoricalTime > 3.0) {
                            // Set to 1 when the turn time exceeds 3 s and not reset anywhere in
                            // this method.
                            satellites = 1;
                        }
                    } else {
                        headingError = climbRate - aircraftHeading;
                        headingError = GeoMath.normalizeRadians(headingError);
                        headingError *= (180.0 / Math.PI);
                        maxYawRate = headingError / cumulativeTime * 1.0;
                        if (cumulativeTime > 3.0) {
                            satellites = 1;
                        }
                    }
                    // Splits the change from lastErrorZ to the new rate into 30 equal steps; going
                    // from 0 to 3.0 gives 0.1 per step.
                    rollStep = (maxYawRate - lastErrorZ) / 30.0;
                }
                // Releases the latch once a non-looping waypoint is loaded.
                if (curvedPath && !waypoints.get(currentIndex).isLooping()) {
                    curvedPath = false;
                }
                // In this mode autoSpeed is true except on the first and last legs.
                autoSpeed = true;
                if (currentIndex == 0) {
                    autoSpeed = false;
                }
                if (currentIndex == (waypoints.size() - 1)) {
                    autoSpeed = false;
                }
            }
            if (controlMode == 0) {
                climbRate = waypoints.get(currentIndex).getRefDistance();
                // Large errors get a fixed 80, and smaller ones get error/1.5; 90° gives 60 and
                // 150° gives 80. minSpeed 0 makes the leg end at rest.
                if (Math.abs(headingError) > 120.0) { // 120°
                    maxYawRate = 80.0;
                } else {
                    maxYawRate = headingError / 1.5;
                }
                minSpeed = 0.0;
            }
            if (controlMode == 2) {
                // POI ids are 1-based, so id 1 reads index 0, and an id of 0 would throw
                // IndexOutOfBoundsException.
                aircraftState = activity.pois.get(poiId - 1);
                maxYawRate = 30.0;
                autoSpeed = true;
            }
            System.out.println(String.format("heading %.1f ,speed %.1f", climbRate, maxYawRate));
        } else { // heading inactive
            autoSpeed = true;
            controlMode = 3;
        }
        // The first and last legs never carry an entry speed, and the last also widens the arrival
        // radius to 0.5.
        if (currentIndex == 0) {
            minSpeed = 0.0;
        }
        if (currentIndex == waypoints.size() - 1) {
            minSpeed = 0.0;
            arrivalRadius = 0.5;
        }
        // gimbal camera
        if (activity.mission.isGimbalControlEnabled()) {
            // altitudeMode follows the same pattern for the gimbal. Mode 0 sets a fixed pitch at
            // speed 60, mode 1 spreads the change over the leg, mode 2 targets a point of
            // interest, and 3 marks gimbal control off.
            altitudeMode = waypoints.get(currentIndex).getLineWidth();
            int poiId = waypoints.get(currentIndex).getZoom();
            waypoints.get(currentIndex).getSampleCount();
            waypoints.get(currentIndex).getThickness();
            waypoints.get(loopCount).getThickness();
            if (altitudeMode == 0) {
                gimbalCommand = 0.0;
            }
            // curveFinished latches like curvedPath; while it is set, fpvScale keeps the pitch
            // taken from the main track.
            if (!curveFinished) {
                fpvScale = waypoints.get(currentIndex).getThickness();
            }

            if (altitudeMode == 1) {
                if (!curveFinished) {
                    if (waypoints.get(currentIndex).isClosed()) {
                        curveFinished = true;
                        fpvScale = waypoints.get(currentIndex).getMainTrack().getThickness();
                        cumulativeTime = waypoints.get(currentIndex).getMainTrack().getProgress();
                    }

                    // The pitch change, wrapped by GeoMath.normalizeLongitude, is divided by the
                    // leg time with a 10% margin; going from -30 to -90 over 20 s gives -3.3. Any
                    // magnitude under 0.1 is raised to ±0.1, and a zero result becomes -0.1.
                    maxGimbalSpeed = GeoMath.normalizeLongitude(fpvScale - gimbalPitch) / cumulativeTime * 1.1f;
                    if (Math.abs(maxGimbalSpeed) < 0.1){
                        maxGimbalSpeed = maxGimbalSpeed > 0.0 ? 0.1 : -0.1;
                    }
                }
                if (curveFinished && !waypoints.get(currentIndex).isClosed()) {
                    curveFinished = false;
                }
                // In mode 1 cameraReady is true except on the first and last legs.
                cameraReady = true;
                if (currentIndex == 0) {
                    cameraReady = false;
                }
                if (currentIndex == (waypoints.size() - 1)) {
                    cameraReady = false;
                }
            }

            if (altitudeMode == 0)  {
                fpvScale = waypoints.get(currentIndex).getThickness();
                maxGimbalSpeed = 60.0;
                minSpeed = 0.0;
            }
            if (altitudeMode == 2) { // POI
                aircraftState = activity.pois.get(poiId - 1);
                maxGimbalSpeed = 30.0;
                cameraReady = true;
            }
        } else { // gimbal inactive
            altitudeMode = 3;
            cameraReady = true;
        }
        // updateMissionState reads the same minLevel and gap getters to decide whether a photo
        // action precedes the next leg. updateControl runs last so that it sees every field of the
        // new leg.
        climbLimit = waypoints.get(currentIndex).getMinLevel();
        delayTime = waypoints.get(currentIndex).getGap();
        flatModeSupported = false;
        updateControl();
    }

    /**
     * Cancels pending action and mission timers. When active, it resolves step code 60: 70 with
     * startPhotoAction and an early return if the current waypoint has a minLevel or gap,
     * otherwise the next leg is loaded and the code becomes 40, or 190 when no leg remains. Any
     * other code goes straight to advanceMission, and when inactive only stopTimers runs.
     */
    public void updateMissionState() {
        headingFollow = false;

        if (actionTimer != null) actionTimer.cancel();
        if (missionTimer != null) missionTimer.cancel();

        if (missionActive) {
            if (attempt == 60) {
                // A further waypoint exists when size > nextIndex; with 5 waypoints and nextIndex
                // 4 the next leg is loaded.
                if (waypoints.size() > nextIndex) {
                    TrackNode waypoint = waypoints.get(currentIndex);
                    if (waypoint.getMinLevel() > 0.0 || waypoint.getGap() > 0.0) {
                        attempt = 70;
                        startPhotoAction();
                        return;
                    } else {
                        loadNextWaypoint();
                    }
                    attempt = 40;
                } else {
                    attempt = 190;
                }
            }

            advanceMission();
        } else {
            stopTimers();
        }
    }

    /**
     * Simulates a leg of s metres in 1/15 s steps, starting at v0, and returns the elapsed
     * seconds. Each step aims for min(vTarget, max(vReq + √vReq, vEnd)), where vReq is the
     * remaining distance over 5.8. The aim therefore falls as the end nears, but not below vEnd
     * unless vTarget is lower; 58 m left gives vReq 10 and an aim of 13.16, capped at vTarget. An
     * s of zero or less returns 0.
     */
    public double estimateTravelTime(double s, double v0, double vTarget, double vEnd) {
        double s2 = 0.0;
        double t = 0.0;
        double vTmp = v0;
        double dt = 0.06666666666666667;

        while (s2 < s) {
            double vRequested = (s - s2) / 5.8;

            double dV = Math.min(vTarget, Math.max(vRequested + Math.sqrt(vRequested), vEnd)) - vTmp;

            int sign = (dV > 0.0) ? 1 : -1;
            double deltaV = Math.abs(dV);

            // The per-step speed change is clamp applied to half the gap, with bounds 0.03 and
            // min(0.09, gap), signed toward the aim.
            vTmp += clamp(deltaV / 2.0, 0.03, Math.min(0.09, deltaV)) * sign;

            s2 += vTmp * dt;
            t += dt;

            // Capping s2 ends the loop exactly at s, and a negative speed is floored to 0.
            if (s2 > s) s2 = s;
            if (vTmp < 0.0) vTmp = 0.0;
        }
        return t;
    }

    /**
     * Reruns prepareWaypointMission with recalculating raised so the per-waypoint distance and
     * time are fresh, then sums them over the waypoints field rather than activity.waypoints.
     */
    public String buildSummaryText(){
        int startIdx;
        int stopIdx;

        if (activity.getMissionRange().getStartIndex() > 0) {
            startIdx = activity.getMissionRange().getStartIndex();
            stopIdx = activity.getMissionRange().getEndIndex();
        } else {
            stopIdx = activity.waypoints.size();
            startIdx = 1;
        }

        // Inclusive count, so start 3 and end 7 gives 5. Without a range the whole list from 1 to
        // size is counted.
        int wpTot = stopIdx - startIdx + 1;
        recalculating = true;
        prepareWaypointMission();
        recalculating = false;

        double totDistanceMetri = 0.0;
        double cumulativeTime = 0.0;
        for (TrackNode point : waypoints) {
            Log.v("totDistanceMetri", "totDistanceMetri");
            totDistanceMetri += point.getOffset();
            cumulativeTime += point.getZoomLevel();
        }

        String distanceText;
        // distanceUnit 1 is metric, so 1500 m prints 1.50km and 800 m prints 800m. Otherwise feet
        // are used: 2000 m is about 6562 ft and prints 1.24mi.
        if (distanceUnit == 1) {
            if (totDistanceMetri >= 1000.0) {
                distanceText = String.format("%.2fkm", totDistanceMetri / 1000.0);
            } else {
                distanceText = String.format("%.0fm", totDistanceMetri);
            }
        } else {
            double feet = totDistanceMetri * 3.28084;
            if (feet >= 5280.0) {
                distanceText = String.format("%.2fmi", feet / 5280.0);
            } else {
                distanceText = String.format("%.0fft", feet);
            }
        }

        // 3725 s splits into 1 h, 2 min and 5 s.
        int totalSeconds = (int) cumulativeTime;
        int hours = totalSeconds / 3600;
        int remainingMinutes = (int) (cumulativeTime % 3600.0) / 60;
        int seconds = totalSeconds % 60;

        // The hours-free string is used below one hour. String.format follows the default locale,
        // so a decimal comma in the distance is turned back into a point.
        return hours > 0
                ? String.format(activity.getString(R.string.summary_text_with_hours), wpTot, distanceText.replace(",", "."), hours, remainingMinutes, seconds)
                : String.format(activity.getString(R.string.summary_text_without_hours), wpTot, distanceText.replace(",", "."), remainingMinutes, seconds);
    }

    /**
     * Cancels the countdown without running clearCountdown, resets the watchdog and sets
     * missionState2 to 0 directly.
     */
    public void resetTimeout() {
        if (countdownTimer != null) countdownTimer.cancel();
        resetWatchdog();
        missionState2 = 0;
    }

    /**
     * A cancelled Timer cannot schedule again, so each call creates a fresh one. After
     * timeoutSeconds seconds, clearCountdown runs on that timer's thread, and calling again before
     * then replaces the earlier countdown.
     */
    public void startTimeout(int timeoutSeconds) {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                clearCountdown();
            }
        }, timeoutSeconds * 1000);
        resetWatchdog();
    }

    /**
     * Works on activity.waypoints, not the field. For each later waypoint, the signed heading
     * change from its predecessor sets the predecessor's sequence: positive gives 1 (clockwise),
     * zero or negative gives 2. Headings 0.2 then 0.5 rad give the first waypoint 1.
     */
    public void assignTurnModes() {
        List<TrackNode> waypoints = activity.waypoints;
        System.out.println("punti: " + waypoints.size());
        if (waypoints.size() < 2) return; // almeno 2 punti per determinare direzione
        for (int i = 0; i < waypoints.size(); i++) {
            TrackNode wp = waypoints.get(i);
            if (wp == null || !GeoMath.isValidLatLng(wp.getPosition())) continue;
            if (i > 0) {
                // This local shadows the field of the same name.
                double currentHeading = activity.waypoints.get(i).getRefDistance();
                float deltaHeading = (float) GeoMath.normalizeRadians(currentHeading - activity.waypoints.get(i - 1).getRefDistance());
                if (deltaHeading > 0f) {
                    // rotazione a destra → turnmode clockwise
                    activity.waypoints.get(i - 1).setSequence(1);
                    Log.v("missionExecutor", "WP " + i + " turnmode clockwise");
                } else {
                    // rotazione a sinistra → turnmode counterclockwise
                    activity.waypoints.get(i - 1).setSequence(2);
                    Log.v("missionExecutor", "WP " + i + " turnmode counter clockwise");
                }
            }
        }
    }

    /**
     * Stops the timers before telling the user about the action timeout.
     */
    public void handleTimeout() {
        stopTimers();
        showMessage(activity.getString(R.string.mission_action_time_out));
    }

    /**
     * Returns aircraftLatLng; homeLocation is not read here.
     */
    public LatLng getHome() {
        return aircraftLatLng;
    }

    /**
     * Runs on the countdown timer's thread when startTimeout expires.
     */
    public void clearCountdown() {
        if (shootTimer != null) shootTimer.cancel();
        missionState2 = 0;
    }

    public double getBaseAltitude() {
        return aircraftAltitude;
    }

    /**
     * Posts to the UI thread, so it can be called from Timer and SDK callback threads.
     */
    public void showMessage(String content) {
        activity.runOnUiThread(() -> showErrorMessage(content));
    }

    /**
     * buzzer 1 vibrates once, and 2 vibrates now and again after 1000 ms on a new one-off Timer;
     * any other value does not vibrate. showWindow also shows the text as a transient message.
     */
    public void notifyStatus(String messagesent, int buzzer, boolean showWindow) {
        showMessage(messagesent);
        if (buzzer == 1) {
            // single buzz
            vibrateFeedback();
        }
        if (buzzer == 2) {
            // double buzz
            vibrateFeedback();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    vibrateFeedback();
                }
            }, 1000L);
        }
        if (showWindow) {
            showTransientMessage(messagesent);
        }
    }
}
