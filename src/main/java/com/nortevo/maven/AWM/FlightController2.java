/*
 * Runs a waypoint mission for a DJI drone and keeps the geometry and limits it needs. Mission
 * waypoints are expanded into `waypoints` by expandWaypoints, so that list must be filled before
 * computeWaypointHeadings adds turn angles and speed caps and computeAltitudeSpeeds lowers speeds
 * where altitude changes are steep. executeStep is a state machine driven by the `attempt` field:
 * it checks and prepares the mission, repeats it, and then runs the finish action. computeBearings
 * turns the radian position fields into bearings measured from the drone's nose,
 * checkSafetyConditions cancels the mission when flight mode, virtual stick, GPS or compass checks
 * fail, and the remaining methods start or stop the simulator, cycle the joystick mode and
 * throttle UI refreshes.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;
import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightMode;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.model.LocationCoordinate2D;
import dji.common.remotecontroller.SoftSwitchJoyStickMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.Simulator;
import dji.sdk.remotecontroller.RemoteController;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import mission.PointOfInterest;
import mission.TrackNode;
import app.util.GeoMath;

public class FlightController2 implements SensorEventListener {

    /**
     * Working list built by expandWaypoints from missionWaypoints; computeWaypointHeadings and
     * computeAltitudeSpeeds read it and write per-waypoint values into its entries.
     */
    private List<TrackNode> waypoints;
    private int loopCount;
    private double droneYaw;
    private double targetLat;
    private List<TrackNode> missionWaypoints;
    private double lastDistance;
    private double targetLng;
    boolean missionActive;
    private boolean abortRequested;
    FlightController flightController;
    private Timer missionTimer;
    private double bearing1;
    private RemoteController remoteController;
    private double bearing3;
    private double distanceA;
    private double bearing5;
    private double distanceB;
    private boolean isAlternateSpacing;
    private double angleA;
    private double angleC;
    private FlightMode flightMode;
    private double angleE;
    private double angleB;
    private int currentIndex;
    private long timestampMillis;
    private double angleD;
    private int actionValue;
    private double yaw;
    private double angleB2;
    private int alertCount;
    private double lastYaw;
    private double fovDiagonal;
    private double angleF;
    private double accelSpeed;
    private double desiredSpeed;
    LatLng targetLocation;
    private double fovAltitude;
    private double lastSetpoint;
    private double blendFactor;
    private double blendFactorDisplay;
    private double lastAltitude;
    private double scaleX;
    private double scaleY;
    private double currentLatRad;
    /**
     * Degree coordinates; startSimulator uses them as the simulator centre when the activity has
     * no waypoints.
     */
    private double latitude;
    /**
     * latitudeRadians/longitudeRadians give the current waypoint target,
     * currentLatRad/currentLonRad the drone, targetLat/targetLng the point of interest,
     * homeLatRad/homeLngRad home, refLat/refLng the reference point and
     * gridLatitudeRad/gridLongitudeRad the grid centre; all are fed to sin/cos directly, so they
     * must be in radians.
     */
    private double latitudeRadians;
    private double gridLatitudeRad;
    private boolean everyOtherTick;
    private double pitchAngle;
    private boolean alternateTick;
    private double fpvScale;
    private boolean cameraReady;
    private double currentLonRad;
    private double climbRate;
    private boolean decoderReady;
    private double longitude;
    private double longitudeRadians;
    private double climbSpeed;
    private double gridLongitudeRad;
    private float originalBrightness;
    private double homeLatRad;
    private double altitudeLimit;
    private int stepCount;
    private double maxYawRate;
    int currentLeg;
    private double homeLngRad;
    int connectStep;
    private double altitudeTarget;
    private PointOfInterest pointOfInterest;
    private boolean autoStart;
    private double gimbalRateCommand;
    private double headingOffset2;
    private boolean isSimulatorOn;
    private boolean paused;
    /**
     * Remaining mission repeats: loaded from mission.getRepeatCount() at attempt 1 and decremented
     * each time attempt reaches 190.
     */
    private int delayTicks;
    /**
     * Finish action code read at attempt 190: 1 starts go-home, 2 starts landing, 3 sets hoverMode
     * and loops back to attempt 10, and any other value only stops the mission.
     */
    private int actionIndex;
    private boolean hoverMode;
    private int headingIndex;
    private int missionState2;
    private boolean headingLocked;
    private int holdTicks;
    private boolean headingFollow;
    private boolean recording2;
    private double refLat;
    private double refLng;
    private int tickCount;
    GPSSignalLevel gpsLevel;
    private int missionState = 1;
    private boolean compassError = false;
    private boolean initialized;
    private Marker droneMarker;
    private Marker aircraftMarker;
    private double altitudeRate;
    private double accelLimit;
    private double estimatedTime;
    Boolean virtualStickEnabled;
    private Boolean wasVirtualStick;
    private double cruiseSpeed;
    private final Handler uiHandler;
    private Context context;
    private WaypointMissionPlannerActivity activity;
    private boolean flying;
    private Timer batteryTimer;
    private Timer controlTimer;
    private Timer altitudeTimer;
    private Timer altitudeTimer2;
    private Timer gimbalTimer3;
    private TextView statusText2;
    private TextView warningText;
    /**
     * State code for executeStep: 1 sets up the mission, 2..30 prepare the first waypoint, 40
     * updates control, 50 resets and jumps to 60, 60 runs the next action, and 190 either repeats
     * or finishes.
     */
    private int attempt;
    private double lastSpeed;
    /**
     * Climb-rate limit that computeAltitudeSpeeds compares with the required rate on rising legs.
     */
    private double accelLimit2;
    /**
     * Descent limit that computeAltitudeSpeeds compares directly with negative required rates, so
     * it takes effect as a signed value.
     */
    private double brakeLimit;

    private void tickCycle() {
        System.currentTimeMillis();
        // Le viste si aggiornano un tick su due, la telemetria un tick su quattro
        if (everyOtherTick) {
            everyOtherTick = false;
            updateRadarView();
            refreshViews();

            if (alternateTick) {
                alternateTick = false;
                updateTelemetryLabels();
            } else {
                alternateTick = true;
            }
        } else {
            everyOtherTick = true;
        }
    }

    private void computeBearings() {
        // 1. Rotta dal drone per arrivare al punto del waypoint
        bearing1 = Math.atan2(
                Math.sin(longitudeRadians - currentLonRad) * Math.cos(latitudeRadians),
                Math.cos(currentLatRad) * Math.sin(latitudeRadians) -
                        Math.sin(currentLatRad) * Math.cos(latitudeRadians) * Math.cos(longitudeRadians - currentLonRad)
        );

        // 1.1 Rotta dal punto di riferimento per arrivare al centro della griglia
        angleB = Math.atan2(
                Math.sin(gridLongitudeRad - refLng) * Math.cos(gridLatitudeRad),
                Math.cos(refLat) * Math.sin(gridLatitudeRad) -
                        Math.sin(refLat) * Math.cos(gridLatitudeRad) * Math.cos(gridLongitudeRad - refLng)
        );

        // 2. Rotta dal drone per arrivare al punto di interesse (POI)
        bearing3 = Math.atan2(
                Math.sin(targetLng - currentLonRad) * Math.cos(targetLat),
                Math.cos(currentLatRad) * Math.sin(targetLat) -
                        Math.sin(currentLatRad) * Math.cos(targetLat) * Math.cos(targetLng - currentLonRad)
        );

        // 2.1 Rotta dal punto di riferimento per arrivare al punto di interesse (POI)
        angleD = Math.atan2(
                Math.sin(targetLng - refLng) * Math.cos(targetLat),
                Math.cos(refLat) * Math.sin(targetLat) -
                        Math.sin(refLat) * Math.cos(targetLat) * Math.cos(targetLng - refLng)
        );

        // 3. Rotta dal drone per arrivare alla home
        bearing5 = Math.atan2(
                Math.sin(homeLngRad - currentLonRad) * Math.cos(homeLatRad),
                Math.cos(currentLatRad) * Math.sin(homeLatRad) -
                        Math.sin(currentLatRad) * Math.cos(homeLatRad) * Math.cos(homeLngRad - currentLonRad)
        );

        // atan2 returns values in (−π, π], so adding 2π moves every bearing into [0, 2π); for
        // example, −π/2 becomes 3π/2.
        if (bearing1 < 0) bearing1 += 2 * Math.PI;
        if (angleB < 0) angleB += 2 * Math.PI;
        if (bearing3 < 0) bearing3 += 2 * Math.PI;
        if (angleD < 0) angleD += 2 * Math.PI;
        if (bearing5 < 0) bearing5 += 2 * Math.PI;

        // Rotte relative alla prua del drone (droneYaw in gradi)
        angleA = GeoMath.normalizeRadians(bearing1 - droneYaw * 0.017453292519943295);
        angleB2 = GeoMath.normalizeRadians(angleB - droneYaw * 0.017453292519943295);
        angleC = GeoMath.normalizeRadians(bearing3 - droneYaw * 0.017453292519943295);
        angleF = GeoMath.normalizeRadians(angleD - droneYaw * 0.017453292519943295);
        angleE = GeoMath.normalizeRadians(bearing5 - droneYaw * 0.017453292519943295);
    }

    private void clearWarningText() {
        // INVISIBLE hides the label but keeps its layout space, so the views around it do not
        // shift.
        warningText.setText("");
        warningText.setVisibility(View.INVISIBLE);
    }

    private void executeStep() {
        switch (attempt) {
            case 1: {
                // Mission setup restarts from index 0, and turn modes are assigned before the
                // waypoint count is checked.
                currentIndex = 0;
                assignTurnModes();

                List<TrackNode> points = activity.waypoints;
                System.out.println("punti: " + points.size());

                // A mission needs at least two waypoints; with fewer, only a dialog is shown and
                // attempt stays at 1, so the next call checks again.
                if (points.size() < 2) {
                    showMessageDialog(
                            activity.getString(R.string.mission_error),
                            activity.getString(R.string.no_or_not_enough_waypoints_for_mission_required_min_2),
                            null
                    );
                    return;
                }

                delayTicks = activity.mission.getRepeatCount();
                actionIndex = activity.mission.getFinishAction();

                hoverMode = false;
                // A true result from initLimits ends the setup here, before the mission is
                // prepared or the altitude limit is set.
                if (initLimits()) return;

                prepareWaypointMission();

                // setMaxAltitudeThen receives onMissionTick and logMissionAborted as its two
                // continuations, so the mission only proceeds through whichever of them it calls.
                setMaxAltitudeThen(
                        () -> onMissionTick(),
                        () -> logMissionAborted()
                );

            } break;

            default:{
                // Every call while attempt is in 2..30 runs prepareFirstWaypoint again; attempt
                // 10, set when repeating, falls in this range, which is how a repeat re-enters the
                // approach.
                if (attempt > 1 && attempt <= 30) {
                    prepareFirstWaypoint();
                }

                // These checks run in order within one call: attempt 50 resets the motion and
                // heading state and becomes 60, so the attempt 60 check below runs
                // executeNextAction in the same call.
                if (attempt == 50) {
                    resetMotionValues(false);
                    headingIndex = -1;
                    missionState2 = 0;
                    holdTicks = 0;
                    headingFollow = true;
                    attempt = 60;
                }

                if (attempt == 60) {
                    executeNextAction();
                }

                if (attempt == 40) {
                    updateControl();
                }

                // Example: with repeatCount 2, the first two arrivals at 190 decrement delayTicks
                // to 1 and then 0 and restart at attempt 10; the third arrival runs the finish
                // action.
                if (attempt == 190) {
                    // Ripete la missione finché restano ripetizioni, poi esegue l'azione finale
                    if (delayTicks > 0) {
                        delayTicks--;
                        attempt = 10;
                    } else {
                        switch (actionIndex) {
                            case 1: // RTH
                                // The mission is stopped before go-home is requested. The SDK
                                // result is only logged and never retried, and attempt stays at
                                // 190.
                                stopMission(0);

                                if (flightController != null) {
                                    flightController.startGoHome(new CommonCallbacks.CompletionCallback() {
                                        @Override
                                        public void onResult(DJIError djiError) {
                                            if (djiError == null) {
                                                Log.d("missionExecutor", "Ritorno a casa avviato con successo!");
                                            } else {
                                                Log.e("missionExecutor", "Errore durante l'avvio del ritorno a casa: " + djiError.getDescription());
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("missionExecutor", "mFlightController è null! Verifica l'inizializzazione.");
                                }
                                break;
                            case 2:
                                // The landing branch follows the same pattern as go-home: stop the
                                // mission, request landing, and only log the outcome.
                                stopMission(0);

                                if (flightController != null) {
                                    flightController.startLanding(new CommonCallbacks.CompletionCallback() {
                                        @Override
                                        public void onResult(DJIError djiError) {
                                            if (djiError == null) {
                                                Log.d("missionExecutor", "Atterraggio avviato con successo!");
                                            } else {
                                                Log.e("missionExecutor", "Errore durante l'avvio dell'atterraggio: " + djiError.getDescription());
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("missionExecutor", "mFlightController è null! Verifica l'inizializzazione.");
                                }
                                break;
                            case 3:
                                // Hover finish: no stop is issued; hoverMode is raised and the
                                // state machine returns to attempt 10 for another pass.
                                hoverMode = true;
                                attempt = 10;
                                break;
                            default:
                                stopMission(0);
                                break;
                        }
                    }
                    // This break leaves the switch; it is reached only through the attempt 190
                    // branch, and the other default branches fall out at the end of the block.
                    break;
                }
            }
        }
    }

    private void computeSpacing() {
        // estimatedTime scales pitchAngle by 1/667 and by both scale factors; altitudeLimit starts
        // at 10 for the case where initialized is false.
        estimatedTime = (pitchAngle / 667) * scaleY * scaleX;
        altitudeLimit = 10;

        if (initialized) {
            if (isAlternateSpacing) {
                // When initialized, the base value is pitchAngle divided by the altitude or
                // diagonal field, chosen by isAlternateSpacing.
                altitudeLimit = pitchAngle / fovAltitude;

                // Verifica il controllo dell'orientamento
                headingOffset2 = fovAltitude * Math.cos(37);
                gimbalRateCommand = headingOffset2 / 16 * 9 / scaleY / scaleX; // Considerare scaleX e scaleY
            } else {
                altitudeLimit = pitchAngle / fovDiagonal;

                // Verifica il controllo dell'orientamento
                headingOffset2 = fovDiagonal * Math.cos(37);
                gimbalRateCommand = fovDiagonal / 16 * 9 / scaleY / scaleX; // Considerare scaleX e scaleY
            }
        }

        // Both paths are then multiplied by scaleY·scaleX and by 1.22. Example: pitchAngle 120,
        // fovDiagonal 4 and both scales at 1 give 30, then 36.6; when not initialized the result
        // is 12.2.
        altitudeLimit = altitudeLimit * scaleY * scaleX;

        altitudeLimit *= 1.22;

        Log.v("super pippo", "punti per angolo " + altitudeLimit);
    }

    private void clearStatusText() {
        statusText2.setText("");
        statusText2.setVisibility(View.INVISIBLE);
    }

    private void computeWaypointHeadings() {
        // Walks consecutive (previous, current) pairs with up to two lookahead points. current
        // receives its incoming bearing, the turn after it, the turn after that and the next two
        // leg lengths; previous receives curvature, local heading and a velocity.
        int n = waypoints.size();
        // With zero or one waypoint there is no leg, so nothing is written.
        if (n <= 1) return;

        TrackNode previous = waypoints.get(0);
        // π marks a turn that cannot be measured; the last waypoints get the same value below for
        // missing lookahead turns.
        previous.setScaleFactor(Math.PI);

        for (int i = 1; i < n; i++) {
            TrackNode current = waypoints.get(i);

            // Estrarre prossimi waypoint se disponibili
            TrackNode between = (i < n - 1) ? waypoints.get(i + 1) : null;
            TrackNode between2 = (i < n - 2) ? waypoints.get(i + 2) : null;

            double bearing = GeoMath.bearing(previous.getPosition(), current.getPosition());
            current.setBearing(bearing);

            double timer;
            double normalized;

            if (between != null) {
                // The turn at current is the next leg's bearing minus the incoming bearing,
                // normalised.
                normalized = GeoMath.normalizeRadians(GeoMath.bearing(current.getPosition(), between.getPosition()) - bearing);
                timer = GeoMath.haversineDistance(current.getPosition(), between.getPosition());
            } else {
                timer = 0.0;
                normalized = Math.PI;
            }

            double curvature;
            double strategy;
            if (between2 != null) {
                double futureBearing = GeoMath.bearing(between.getPosition(), between2.getPosition());
                // The following turn is measured against bearing + normalized, which is the
                // outgoing direction at current.
                curvature = GeoMath.normalizeRadians(futureBearing - (bearing + normalized));
                strategy = GeoMath.haversineDistance(between.getPosition(), between2.getPosition());
            } else {
                curvature = Math.PI;
                strategy = 0.0;
            }

            current.setScaleFactor(normalized);
            current.setPrecision(curvature);
            current.setQualityScore(strategy);
            current.setRefDistance(timer);

            // Se il waypoint successivo è vicino, la curva seguente conta già per il precedente
            if (timer < 20) {
                previous.setCurvature(curvature);
            } else {
                previous.setCurvature(0.0);
            }

            // The 100 defaults are above both thresholds below, so missing lookahead points leave
            // heading at previous's own turn angle.
            double distance = 100;
            double futureDistance = between2 != null ? GeoMath.haversineDistance(previous.getPosition(), between2.getPosition()) : 100;
            if (between != null) {
                distance = GeoMath.haversineDistance(previous.getPosition(), between.getPosition());
            }

            double heading;

            // Preference order: aim at the point two ahead if it is within 30, else at the next
            // point if it is within 20, else keep previous's turn angle. futureDistance can only
            // be under 30 when between2 exists, so between2 is never null here.
            if (futureDistance < 30) {
                LatLng futureLatLng = between2.getPosition();
                LatLng latLng = previous.getPosition();
                heading = GeoMath.normalizeRadians(GeoMath.bearing(latLng, futureLatLng) - previous.getBearing());
            } else if (!(distance < 20)) {
                heading = previous.getScaleFactor();
            } else {
                LatLng nextLatLng = between.getPosition();
                LatLng latLng = previous.getPosition();
                heading = GeoMath.normalizeRadians(GeoMath.bearing(latLng, nextLatLng) - previous.getBearing());
            }
            previous.setLocalHeading(heading);

            // The turn is clamped to π/2 before taking 10·cos: 0 gives 10, π/3 gives 5, and π/2
            // gives about 0, never negative.
            double angle = Math.abs(heading);
            angle = Math.min(angle, Math.PI / 2);

            // segmento dritto
            double result = Math.cos(angle) * 10;
            result = Math.max(result, 0.0);

            // caso con raggio (oltre 0.9 * π/2)
            if (angle > 1.413716694115407) {
                double inOut2 = Math.max(Math.max(Math.abs(previous.getScaleFactor()), Math.abs(previous.getPrecision())), Math.abs(previous.getCurvature()));
                if (inOut2 < 1.413716694115407) {
                    Math.max(Math.cos(inOut2) * 10, 1.5);
                }
            }

            Math.max(Math.cos(Math.min((Math.min(Math.abs(previous.getScaleFactor()), Math.PI / 2) + Math.abs(previous.getLocalHeading()) / 1.9) / 2.0 * 1.2, Math.PI / 2)) * 10, 1.6);

            double value;
            double maxDistance;

            // For isActive2 waypoints, computeTurnDistance receives 0 as the distance, so for any
            // non-zero turn its radius and result are 0.
            if (previous.isActive2()) {
                value = Math.abs(previous.getLocalHeading());
                maxDistance = 0.0;
            } else {
                value = Math.abs(previous.getLocalHeading());
                maxDistance = previous.getTimer() + 0.001f;
            }

            double distance2 = computeTurnDistance(value, maxDistance, 5.0);

            // The flag checks run in sequence, so a waypoint that is both locked and enabled or
            // selected ends up with distance2, not result.
            if (previous.isLocked()) {
                previous.setVelocity(result);
            }

            if (previous.isEnabled()) {
                previous.setVelocity(distance2);
            }

            if (previous.isSelected()) {
                previous.setVelocity(distance2);
            }

            // current becomes previous, so each waypoint except the last gets its previous-side
            // values on the next iteration.
            previous = current;
        }
    }

    private static void logSimulatorStopped(DJIError djiError) {
        if (djiError == null) {
            Log.d("Simulator", "Simulatore disabilitato");
        } else {
            Log.d("Simulator", "Errore disabilitando simulatore: " + djiError.getDescription());
        }
    }

    private void checkSafetyConditions() {

        if (missionActive && abortRequested) {
            // Only the first matching condition acts. Each branch cancels the mission, shows the
            // generic alert at level 2 and, except for the compass case, shows the specific reason
            // at level 1 four seconds later from a new java.util.Timer thread.
            if (flightMode == FlightMode.GPS_SPORT || flightMode == FlightMode.TRIPOD) {
                notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, false);

                cancelMission();

                new java.util.Timer().schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        notifyStatus(activity.getString(R.string.mode_error) + flightMode.toString(), 1, false);
                    }
                }, 4000);
            } else if (flightMode == FlightMode.GO_HOME) {
                notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, false);

                cancelMission();

                new java.util.Timer().schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        notifyStatus(activity.getString(R.string.waypoint_disabled_by_RTH), 1, false);
                    }
                }, 4000);
            } else if (flightMode == FlightMode.AUTO_LANDING || flightMode == FlightMode.CONFIRM_LANDING) {
                notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, true);

                cancelMission();

                new java.util.Timer().schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        notifyStatus(activity.getString(R.string.waypoint_disabled_by_auto_landing), 1, false);
                    }
                }, 4000);
            } else if (flightController != null && (!flightController.isVirtualStickAdvancedModeEnabled())) {
                notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, true);

                cancelMission();

                new java.util.Timer().schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        notifyStatus(activity.getString(R.string.waypoint_error_1002), 1, false);
                    }
                }, 4000);
            } else if (gpsLevel.ordinal() < GPSSignalLevel.LEVEL_3.ordinal()) {
                notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, true);

                cancelMission();

                new java.util.Timer().schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        notifyStatus(activity.getString(R.string.drone_has_a_weak_gps_signal), 1, false);
                    }
                }, 4000);
            } else if (compassError) {
                notifyStatus(activity.getString(R.string.alert_waypoint_disabled_compass_error), 2, true);

                cancelMission();
            } else {
                if (missionActive) {
                    if (virtualStickEnabled) {
                        // In flight with virtual stick on, JOYSTICK and AUTO_TAKEOFF are the only
                        // modes tolerated; on the ground no mode check is made.
                        if (flying) {
                            if (flightMode != FlightMode.JOYSTICK && flightMode != FlightMode.AUTO_TAKEOFF) {
                                notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, true);

                                cancelMission();

                                new java.util.Timer().schedule(new java.util.TimerTask() {
                                    @Override
                                    public void run() {
                                        notifyStatus(activity.getString(R.string.flight_mode_error) + flightMode.toString(), 1, false);
                                    }
                                }, 4000);
                            }
                        }
                    } else {
                        notifyStatus(activity.getString(R.string.alert_waypoint_disabled), 2, true);

                        cancelMission();

                        new java.util.Timer().schedule(new java.util.TimerTask() {
                            @Override
                            public void run() {
                                notifyStatus(activity.getString(R.string.waypoint_error_1004), 1, false);
                            }
                        }, 4000);
                    }
                }
            }
        }
    }

    /**
     * Treats defaultDistance as a chord across turnAngle: radius r = d / (2·sin(θ/2)) and the
     * result is √(r·i)·cos(θ/2). Example: θ = π/2, d = 10, i = 5 gives r ≈ 7.071, √35.36 ≈ 5.946,
     * and 5.946·0.7071 ≈ 4.20.
     */
    private static double computeTurnDistance(double turnAngle, double defaultDistance, double i) {
        double v = turnAngle / 2;
        double radius = defaultDistance / (2 * Math.sin(v));
        double cosHalfAngle = Math.cos(v);
        return Math.sqrt(radius * i) * cosHalfAngle;
    }

    private void stopSimulator(View view) {
        // Does nothing when there is no flight controller; the stop result is only logged through
        // logSimulatorStopped.
        if (flightController != null) {
            Simulator simulator = flightController.getSimulator();
            if (simulator != null) {
                simulator.stop(djiError -> logSimulatorStopped(djiError));
            } else {
                Log.d("Simulator", "Simulator non disponibile");
            }
        }
    }

    private void expandWaypoints() {
        // Appends to waypoints without clearing it first. The first and last mission waypoints,
        // isActive2 ones, and those with at most one point are copied as they are and enabled; the
        // others are replaced by generated waypoints.
        int numWaypoints = missionWaypoints.size();
        TrackNode previousAdded = null;

        for (int i = 0; i < numWaypoints; i++) {
            TrackNode original = missionWaypoints.get(i);
            // Each waypoint's velocities list is reset at the start of its turn, so values from an
            // earlier expansion do not stay.
            original.setVelocities(new ArrayList<>());
            int numPoints = original.getPoints().size();

            if (original.isActive2() ||
                    i == 0 ||
                    i == numWaypoints - 1 ||
                    numPoints <= 1) {

                // Add the waypoint as it is
                waypoints.add(original);
                original.setEnabled(true);
                previousAdded = original;

            } else {

                // Index of the middle point: 5 points give index 2, and 4 points give index 1, the
                // lower of the two middles.
                int center = (numPoints + 1) / 2 - 1;
                original.setVelocities(new ArrayList<>());

                // velocities gets, for each point in order, its distance to the middle point, so
                // the middle entry is 0.
                for (int j = 0; j < numPoints; j++) {
                    LatLng refPoint = (LatLng) original.getPoints().get(j);
                    double distanceFromRef = GeoMath.haversineDistance(
                            refPoint,
                            (LatLng) original.getPoints().get(center)
                    );
                    original.getVelocities().add(distanceFromRef);
                }

                // Only even point indices become waypoints: 5 points yield indices 0, 2 and 4,
                // while 4 points yield 0 and 2, so the last point is skipped when the count is
                // even.
                for (int j = 0; j < numPoints; j += 2) {
                    TrackNode newWp = createAdjustedWaypoint(j, original);

                    double distanceFromLast = 0;
                    if (previousAdded != null) {
                        distanceFromLast = GeoMath.haversineDistance(
                                newWp.getPosition(),
                                previousAdded.getPosition()
                        );
                    }

                    // Points after the first are always added, the first only if far enough from the last one
                    if (j > 0 || distanceFromLast > 1) {
                        waypoints.add(newWp);
                        if (j != 0 ) {
                            int centerIdx1 = numPoints - 1;
                        }

                        // The activity is told about each generated waypoint as soon as it is
                        // added.
                        activity.onWaypointChanged(newWp);
                        previousAdded = newWp;
                    }
                }
            }

            original.getRefDistance();
            original.getThickness();
        }
    }


    private void computeAltitudeSpeeds() {
        Log.v("missionExecutor", " calcolo velocita per differenza altezze ");
        // Verifica se ci sono variazioni di altezza
        int n = waypoints.size();
        // Se c'è una forte differenza di altezza calcolare la velocità per effetto di quest'altezza
        int i = 0;
        // Handles each leg from waypoint i to i+1; the last waypoint has no leg and keeps its
        // values. getRawValue is read as altitude, getCumulative as speed, and legTime = distance
        // / speed.
        while (i < n - 1) {
            TrackNode currentWaypoint = waypoints.get(i);
            i++;
            TrackNode aimPoint = waypoints.get(i);

            double currentAltitude = currentWaypoint.getRawValue();
            double aimAltitude = aimPoint.getRawValue();
            double speed = currentWaypoint.getCumulative();
            double distance = currentWaypoint.distanceToTrack(aimPoint);
            double legTime = distance / speed;
            double altitudeDifference = aimAltitude - currentAltitude; // differenza in metri
            double speedFactor = 0.9;
            double verticalSpeed;
            double timeSpan;
            double newSpeed;

            // Climbs above 0.1: if the needed rate exceeds accelLimit2, the leg time grows to diff
            // / limit and speed becomes distance / time · 0.9. Example: diff 20, distance 100,
            // speed 10, limit 1 give legTime 10 and rate 2, then timeSpan 20 and newSpeed 4.5.
            if (altitudeDifference > 0.1f) {
                double requiredRate = altitudeDifference / legTime;
                verticalSpeed = accelLimit2;
                if (requiredRate > verticalSpeed) {
                    // devo ridurre la velocita o aumentare il tempo
                    timeSpan = altitudeDifference / verticalSpeed;
                    newSpeed = distance / timeSpan * 0.9;
                } else {
                    // A rate within the limit is given a 10% margin; if that margin breaks the
                    // limit, speed is cut by the overshoot. Example: rate 1.0 and limit 1.05 give
                    // factor 1 − (0.1 − 0.05) = 0.95.
                    double rateWithMargin = requiredRate * 1.1;
                    if (!(rateWithMargin > verticalSpeed)) {
                        timeSpan = legTime;
                        verticalSpeed = rateWithMargin;
                        newSpeed = speed;
                    } else {
                        speedFactor = 1.0 - (0.1 - (verticalSpeed - requiredRate) / requiredRate);
                        newSpeed = speed * speedFactor;
                        timeSpan = legTime;
                    }
                }
            } else {
                verticalSpeed = 0.0;
                newSpeed = speed;
                timeSpan = legTime;
            }

            // Descents below −0.1 use brakeLimit the same way. The climb branch cannot have run,
            // so speedFactor here is always 0.9.
            if (altitudeDifference < -0.1f) {
                double requiredRate = altitudeDifference / legTime;
                verticalSpeed = brakeLimit;
                if (requiredRate < verticalSpeed) {
                    timeSpan = altitudeDifference / verticalSpeed;
                    newSpeed = distance / timeSpan * speedFactor;
                } else {
                    // Devo garantire la decelerazione
                    double rateWithMargin = requiredRate * 1.1;
                    if (rateWithMargin < verticalSpeed) {
                        newSpeed *= 1.0 - (0.1 - (verticalSpeed - requiredRate) / requiredRate);
                    } else {
                        verticalSpeed = rateWithMargin;
                    }
                }
            }

            // setDeltaValue stores the vertical speed for the leg, which is 0 for altitude changes
            // within ±0.1.
            currentWaypoint.setDeltaValue(verticalSpeed);

            // Modifico la velocità del waypoint corrente
            if (newSpeed < speed) {
                currentWaypoint.setCumulative(newSpeed);
            }

            // setZoomLevel stores the leg's time span, which is stretched when a climb or descent
            // is capped.
            currentWaypoint.setZoomLevel(timeSpan);
        }
    }

    private static void logSimulatorStarted(DJIError djiError) {
        if (djiError == null) {
            Log.d("Simulator", "Simulatore abilitato");
        } else {
            Log.d("Simulator", "Errore abilitando simulatore: " + djiError.getDescription());
        }
    }

    private void cycleJoyStickMode() {
        // Rotates the remote controller's soft switch SPORT → TRIPOD → POSITION → SPORT. Each test
        // compares the value read at the start, so only one set call runs per invocation.
        remoteController.getSoftSwitchJoyStickMode(new CommonCallbacks.CompletionCallbackWith<SoftSwitchJoyStickMode>() {
            @Override
            public void onSuccess(SoftSwitchJoyStickMode softSwitchJoyStickMode) {
                if (softSwitchJoyStickMode == SoftSwitchJoyStickMode.SPORT) {
                    remoteController.setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode.TRIPOD, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                // The confirmation message is posted only when the SDK reports
                                // success.
                                postMessage(context.getString(R.string.flight_mode_tripod));
                            }
                        }
                    });
                }
                if (softSwitchJoyStickMode == SoftSwitchJoyStickMode.TRIPOD) {
                    remoteController.setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode.POSITION, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                postMessage(context.getString(R.string.flight_mode_position));
                            }
                        }
                    });
                }
                if (softSwitchJoyStickMode == SoftSwitchJoyStickMode.POSITION) {
                    remoteController.setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode.SPORT, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                postMessage(context.getString(R.string.flight_mode_sport));
                            }
                        }
                    });
                }
                // recording2 is set on every successful read, whether or not the mode change
                // succeeds; failures to read are ignored.
                recording2 = true;
            }

            @Override
            public void onFailure(DJIError djiError) {}

        });
    }

    private void startSimulator(WaypointMissionPlannerActivity activity, View view) {
        if (flightController != null) {
            // The simulator is centred on the first planned waypoint, or on the current
            // latitude/longitude when none exist, then moved 5 along bearing 0 by
            // GeoMath.destination.
            LatLng center = activity.waypoints.size() == 0
                    ? new LatLng(latitude, longitude)
                    : activity.waypoints.get(0).getPosition();
            LatLng newCenter = GeoMath.destination(center, 5.0, 0.0);

            InitializationData initializationData = InitializationData.createInstance(
                    new LocationCoordinate2D(newCenter.latitude, newCenter.longitude), 10, 15);

            Simulator simulator = flightController.getSimulator();
            // The start result is only logged; when getSimulator returns null nothing starts.
            if (simulator != null) {
                simulator.start(initializationData, djiError -> logSimulatorStarted(djiError));
            } else {
                Log.d("Simulator", "Simulator non disponibile");
            }
        }
    }
}
