/*
 * Runs an automated waypoint flight on a DJI aircraft, with a step counter in attempt moving
 * through takeoff, the climb to the first waypoint, flying between waypoints, and holding or
 * ending at them. prepareFirstWaypoint handles the climb. updateControl is called repeatedly with
 * fresh position, heading and altitude fields, and turns the errors toward the current waypoint
 * into vertical speed, yaw, horizontal speed and gimbal commands that it stores in fields. Camera
 * work (interval, distance-based and single photos, and video) runs through asynchronous SDK
 * callbacks, which move the mission on by calling loadNextWaypoint and setting attempt when they
 * finish. Stick axis indices are read from the remote controller, and messages reach the screen
 * through the activity's UI thread.
 */
package com.nortevo.maven.AWM;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.remotecontroller.AircraftMapping;
import dji.common.remotecontroller.AircraftMappingStyle;
import dji.common.remotecontroller.AircraftStickMappingTarget;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.RemoteController;
import dji.ux.widget.RemoteControlSignalWidget;
import dji.ux.widget.WiFiSignalWidget;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mission.PointOfInterest;
import mission.TrackNode;
import app.util.GeoMath;

public class FlightController2 implements SensorEventListener {

    /**
     * Waypoints of the current run: currentIndex and nextIndex index into this list, and entry 0
     * supplies the climb target in prepareFirstWaypoint.
     */
    private List<TrackNode> waypoints;
    private int actionIndex;
    private double gimbalSpeedSetting;
    /**
     * Looked up by getNextWaypoint using a waypoint's getLastIndex() plus one, so its indices
     * follow getLastIndex rather than currentIndex.
     */
    private List<TrackNode> missionWaypoints;
    private double cruiseSpeed;
    private double gimbalPitch;
    private boolean targetReached;
    private boolean curveFinished;
    boolean missionActive;
    private boolean abortRequested;
    private double lastAltitude;
    FlightController mFlightController;
    private Timer photoTimer;
    private double rollCommand;
    private RemoteController mRemoteController;
    /**
     * Holds a vertical speed command, not a height: step 30 of prepareFirstWaypoint and
     * updateControl both write a rate into it.
     */
    private double targetAltitude;
    /**
     * Yaw command, derived from a heading error in degrees and written by updateControl according
     * to controlMode.
     */
    private double lastHeading;
    private boolean mIsRecording;
    private Camera mCamera;
    /**
     * Gimbal pitch command written by updateControl according to altitudeMode.
     */
    private double gimbalCommand;
    private double initialHeading;
    private boolean paused;
    private int currentIndex;
    private int nextIndex;
    private double distanceThreshold;
    private double accelSpeed;
    private double lastSpeed;
    /**
     * Preferred vertical speed: updateControl uses it unchanged until the altitude is reached, it
     * is zero, or it points away from the target altitude.
     */
    private double desiredSpeed;
    private double maxYawRate;
    private double maxGimbalSpeed;
    private double minSpeed;
    private double currentLatRad;
    private boolean curvedPath;
    /**
     * altitudeReached, autoSpeed and cameraReady are latched true by updateControl, and together
     * with isTakingOff all four must hold before the mission moves past a waypoint.
     */
    private boolean altitudeReached;
    private double phaseOffset;
    private boolean autoSpeed;
    private double currentLonRad;
    private double climbSpeed;
    private boolean cameraReady;
    /**
     * axisOneIndex to axisFourIndex hold stick channel positions set by applyStickMapping: 0 to 3
     * for left vertical, left horizontal, right vertical and right horizontal, plus 4 when that
     * channel is reversed in a custom mapping.
     */
    private int axisOneIndex;
    private boolean homeSet;
    private int axisTwoIndex;
    private double climbRate;
    private int axisThreeIndex;
    private float fpvScale;
    private int axisFourIndex;
    private double altitudeTakeoff;
    private int controlMode;
    private double altitudeRate;
    private double distanceToFirst;
    private int altitudeMode;
    private double altitudeError;
    private double touchdownAlt;
    private PointOfInterest poi;
    double aircraftAltitude;
    private double speedCommand;
    private double lastGroundSpeed;
    private boolean timeoutOn;
    /**
     * Set by updateControl once the aircraft is within arrivalRadius of the current waypoint after
     * arrivalMargin is subtracted; it gates advancing, the speed floor and altitudeMode 0 of the
     * gimbal.
     */
    private boolean isTakingOff;
    private double targetLatRad;
    private boolean intervalShooting;
    private float accuracy;
    private boolean distancePhotoEnabled;
    private double arrivalRadius;
    private boolean motorsOn;
    private double targetLonRad;
    private double climbLimit;
    private float droneHeading;
    private double delayTime;
    private float gimbalRoll;
    private SettingsDefinitions.CameraMode cameraMode;
    private double photoDistanceInterval;
    private boolean hoverMode;
    private boolean holdAtWaypoint;
    private double altitudeOffset;
    private double headingRef;
    private double aircraftHeading;
    private double distanceMoved;
    private double waypointAltitude;
    /**
     * Anchor for distance-triggered photos; it is moved forward in whole photoDistanceInterval
     * steps, not placed on the aircraft.
     */
    private Location photoLocation;
    private double headingError;
    private boolean headingFollow;
    private double azimuthError;
    private double smoothedHeadingErrorDeg;
    private double arrivalMargin;
    private double currentSpeed;
    private double bearingToPoi;
    private boolean recording;
    private double altitude3;
    private boolean signalCamera;
    GPSSignalLevel gpsLevel;
    private int commandMode = 1;
    /**
     * Holds the horizontal speed command computed in updateControl, not a heading.
     */
    private double desiredHeading;
    private Marker aircraftMarker2;
    private List<Integer> distanceList;
    private double distanceMeters;
    private double blendFactor;
    private double distanceSmooth;
    /**
     * Low-pass filter state in radians, carried from one updateControl call to the next.
     */
    private double smoothedHeadingError;
    private double gimbalPitchLimit;
    private double brakeThreshold;
    protected BroadcastReceiver connectionReceiver;
    private final Handler mainHandler;
    private Context mContext;
    private WaypointMissionPlannerActivity mActivity;
    private boolean initialized2;
    Location currentLocation;
    /**
     * Recreated in step 30 of prepareFirstWaypoint so that it runs checkSafetyConditions every 500
     * ms after a 5 s delay.
     */
    private Timer altitudeTimer2;
    /**
     * Step of the mission state machine. The values seen here are 1, 10, 20, 30, 40, 50 and 190,
     * and both prepareFirstWaypoint and updateControl branch on it or write it.
     */
    private int attempt;
    private double accelLimit2;
    private double brakeLimit;
    private Timer mWaypointmissionTimer;
    private WiFiSignalWidget wifiSignalWidget;
    private RemoteControlSignalWidget remoteSignalWidget;

    /**
     * Reads the remote controller's stick mapping asynchronously. The axis indices keep their
     * previous values until onSuccess arrives, and stay unchanged if it fails.
     */
    private void applyStickMapping() {
        if (mRemoteController != null) {
            mRemoteController.getAircraftMappingStyle(new CommonCallbacks.CompletionCallbackWith<AircraftMappingStyle>() {
                @Override
                public void onSuccess(AircraftMappingStyle mappingStyle) {
                    // Each preset style fixes all four indices at once; only one branch can match,
                    // because mappingStyle holds a single value.
                    if (mappingStyle == AircraftMappingStyle.STYLE_1) {

                        axisThreeIndex = 2;
                        axisFourIndex = 1;
                        axisOneIndex = 0;
                        axisTwoIndex = 3;

                    }
                    if (mappingStyle == AircraftMappingStyle.STYLE_2) {

                        axisThreeIndex = 0;
                        axisFourIndex = 1;
                        axisOneIndex = 2;
                        axisTwoIndex = 3;

                    }
                    if (mappingStyle == AircraftMappingStyle.STYLE_3) {

                        axisThreeIndex = 2;
                        axisFourIndex = 3;
                        axisOneIndex = 0;
                        axisTwoIndex = 1;

                    }
                    // A custom mapping needs a second query. Each of the four channels is checked
                    // against each target, and every channel maps to at most one target.
                    if (mappingStyle == AircraftMappingStyle.STYLE_CUSTOM) {

                        mRemoteController.getCustomAircraftMapping(new CommonCallbacks.CompletionCallbackWith<AircraftMapping>() {
                            @Override
                            public void onSuccess(AircraftMapping aircraftMapping) {


                                // Left vertical is channel 0, so a reversed throttle on it gives
                                // axisThreeIndex 4 and a normal one gives 0; the same plus-4 rule
                                // applies to every channel below.
                                if (aircraftMapping.leftVertical.getMappingTarget() == AircraftStickMappingTarget.THROTTLE) {
                                    if (aircraftMapping.leftVertical.isReversed()) {
                                        axisThreeIndex = 4;
                                    } else {
                                        axisThreeIndex = 0;
                                    }
                                }
                                if (aircraftMapping.leftVertical.getMappingTarget() == AircraftStickMappingTarget.PITCH) {
                                    if (aircraftMapping.leftVertical.isReversed()) {
                                        axisOneIndex = 4;
                                    } else {
                                        axisOneIndex = 0;
                                    }
                                }
                                if (aircraftMapping.leftVertical.getMappingTarget() == AircraftStickMappingTarget.ROLL) {
                                    if (aircraftMapping.leftVertical.isReversed()) {
                                        axisTwoIndex = 4;
                                    } else {
                                        axisTwoIndex = 0;
                                    }
                                }
                                if (aircraftMapping.leftVertical.getMappingTarget() == AircraftStickMappingTarget.YAW) {
                                    if (aircraftMapping.leftVertical.isReversed()) {
                                        axisFourIndex = 4;
                                    } else {
                                        axisFourIndex = 0;
                                    }
                                }


                                // Left horizontal is channel 1, stored as 1, or as 5 when
                                // reversed.
                                if (aircraftMapping.leftHorizontal.getMappingTarget() == AircraftStickMappingTarget.THROTTLE) {
                                    if (aircraftMapping.leftHorizontal.isReversed()) {
                                        axisThreeIndex = 5;
                                    } else {
                                        axisThreeIndex = 1;
                                    }
                                }
                                if (aircraftMapping.leftHorizontal.getMappingTarget() == AircraftStickMappingTarget.PITCH) {
                                    if (aircraftMapping.leftHorizontal.isReversed()) {
                                        axisOneIndex = 5;
                                    } else {
                                        axisOneIndex = 1;
                                    }
                                }
                                if (aircraftMapping.leftHorizontal.getMappingTarget() == AircraftStickMappingTarget.ROLL) {
                                    if (aircraftMapping.leftHorizontal.isReversed()) {
                                        axisTwoIndex = 5;
                                    } else {
                                        axisTwoIndex = 1;
                                    }
                                }
                                if (aircraftMapping.leftHorizontal.getMappingTarget() == AircraftStickMappingTarget.YAW) {
                                    if (aircraftMapping.leftHorizontal.isReversed()) {
                                        axisFourIndex = 5;
                                    } else {
                                        axisFourIndex = 1;
                                    }
                                }


                                // Right vertical is channel 2, stored as 2, or as 6 when reversed.
                                if (aircraftMapping.rightVertical.getMappingTarget() == AircraftStickMappingTarget.THROTTLE) {
                                    if (aircraftMapping.rightVertical.isReversed()) {
                                        axisThreeIndex = 6;
                                    } else {
                                        axisThreeIndex = 2;
                                    }
                                }
                                if (aircraftMapping.rightVertical.getMappingTarget() == AircraftStickMappingTarget.PITCH) {
                                    if (aircraftMapping.rightVertical.isReversed()) {
                                        axisOneIndex = 6;
                                    } else {
                                        axisOneIndex = 2;
                                    }
                                }
                                if (aircraftMapping.rightVertical.getMappingTarget() == AircraftStickMappingTarget.ROLL) {
                                    if (aircraftMapping.rightVertical.isReversed()) {
                                        axisTwoIndex = 6;
                                    } else {
                                        axisTwoIndex = 2;
                                    }
                                }
                                if (aircraftMapping.rightVertical.getMappingTarget() == AircraftStickMappingTarget.YAW) {
                                    if (aircraftMapping.rightVertical.isReversed()) {
                                        axisFourIndex = 6;
                                    } else {
                                        axisFourIndex = 2;
                                    }
                                }


                                // Right horizontal is channel 3, stored as 3, or as 7 when
                                // reversed. A target that no channel carries keeps its earlier
                                // index.
                                if (aircraftMapping.rightHorizontal.getMappingTarget() == AircraftStickMappingTarget.THROTTLE) {
                                    if (aircraftMapping.rightHorizontal.isReversed()) {
                                        axisThreeIndex = 7;
                                    } else {
                                        axisThreeIndex = 3;
                                    }
                                }
                                if (aircraftMapping.rightHorizontal.getMappingTarget() == AircraftStickMappingTarget.PITCH) {
                                    if (aircraftMapping.rightHorizontal.isReversed()) {
                                        axisOneIndex = 7;
                                    } else {
                                        axisOneIndex = 3;
                                    }
                                }
                                if (aircraftMapping.rightHorizontal.getMappingTarget() == AircraftStickMappingTarget.ROLL) {
                                    if (aircraftMapping.rightHorizontal.isReversed()) {
                                        axisTwoIndex = 7;
                                    } else {
                                        axisTwoIndex = 3;
                                    }
                                }
                                if (aircraftMapping.rightHorizontal.getMappingTarget() == AircraftStickMappingTarget.YAW) {
                                    if (aircraftMapping.rightHorizontal.isReversed()) {
                                        axisFourIndex = 7;
                                    } else {
                                        axisFourIndex = 3;
                                    }
                                }
                            }

                            // Errors are dropped, so a failed custom query leaves the indices from
                            // the previous mapping in place.
                            @Override
                            public void onFailure(DJIError error) {

                            }
                        });
                    }
                }

                @Override
                public void onFailure(DJIError error) {

                }
            });
        }
    }

    /**
     * Configures timed shooting from the current waypoint, then starts it. Every path, whether it
     * succeeds or fails, ends by calling loadNextWaypoint and setting attempt to 40, so a camera
     * error does not stall the mission.
     */
    private void startIntervalShooting() {
        Log.d("startIntervalShooting", "startIntervalShooting ############## ");

        // An out-of-range currentIndex, such as -1 or waypoints.size(), skips the camera entirely
        // and goes to the else branch.
        if (currentIndex >= 0 && currentIndex < waypoints.size()) {
            TrackNode waypoint = waypoints.get(currentIndex);
            // The second argument is the waypoint's getMinLevel() truncated toward zero by the int
            // cast, so 2.9 becomes 2.
            SettingsDefinitions.PhotoTimeIntervalSettings settings = new SettingsDefinitions.PhotoTimeIntervalSettings(
                    255,
                    (int) waypoint.getMinLevel()
            );

            // Shooting starts only inside this callback, so capture never begins before the
            // settings call has returned without error.
            mCamera.setPhotoTimeIntervalSettings(settings, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        Log.d("startIntervalShooting", "Impostazioni di scatto intervallato configurate con successo.");

                        mCamera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
                            // The SDK may deliver this callback more than once
                            private boolean handled = false;

                            @Override
                            public void onResult(DJIError djiError) {
                                Log.d("startIntervalShooting", "Callback ricevuto. DJIError: " + (djiError == null ? "null (successo)" : djiError.getDescription()) + ", Thread: " + Thread.currentThread().getName());
                                // handled belongs to this one callback object, so the advance
                                // below runs at most once per startShootPhoto call.
                                if (handled) {
                                    Log.e("startIntervalShooting", "Callback già gestito. Ignorato.");
                                    return;
                                }
                                handled=true;
                                if (djiError == null) {
                                    Log.d("startIntervalShooting", "Scatto foto a intervallo avviato con successo.");
                                } else {
                                    Log.e("startIntervalShooting", "Errore durante l'avvio dello scatto intervallato: " + djiError.getDescription());
                                }
                                // The mission advances after the start result even when that
                                // result is an error.
                                loadNextWaypoint();
                                attempt = 40;
                            }
                        });
                    } else {
                        Log.e("startIntervalShooting", "Errore nella configurazione delle impostazioni di scatto intervallato: " + djiError.getDescription());
                        loadNextWaypoint();
                        attempt = 40;
                    }
                }
            });
        } else {

            Log.e("startIntervalShooting", "Indice waypoint non valido: " + currentIndex);
            loadNextWaypoint();
            attempt = 40;
        }
    }

    /**
     * Starts video recording and calls resetTimeout once the SDK answers, whatever the outcome;
     * with no camera, neither step happens.
     */
    private void startVideoRecording2(){
        if(mCamera!=null){
            mCamera.startRecordVideo(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        Log.d("missionexecutor", "Registrazione avviata con successo");
                    } else {
                        Log.e("missionexecutor", "Errore durante l'avvio della registrazione: " + djiError.getDescription());
                    }
                    resetTimeout();
                }
            });
        }

    }
    /**
     * Takes one photo, then moves to the next waypoint and sets attempt to 40 once the result
     * comes back, whether or not the shot worked.
     */
    private void takePhoto4() {
        mCamera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    Log.d("missionExecutor", "Foto scattata con successo");
                } else {
                    Log.e("missionExecutor", "Errore durante lo scatto della foto: " + djiError.getDescription());
                }

                loadNextWaypoint();
                attempt = 40;
            }
        });
    }

    /**
     * Returns the entry after the given waypoint in missionWaypoints, or the given waypoint itself
     * at the end. For example, getLastIndex() 4 with five entries gives nextIndex 5, which is not
     * below size 5, so the argument is returned.
     */
    private TrackNode getNextWaypoint(TrackNode index) {
        int nextIndex = index.getLastIndex() + 1;
        return missionWaypoints.size() > nextIndex ? missionWaypoints.get(nextIndex) : index;
    }

    /**
     * Starts or stops recording according to mIsRecording, only when the camera is in RECORD_VIDEO
     * mode. The callbacks are empty, so this method does not change mIsRecording itself.
     */
    private void toggleRecording() {
        if (mCamera!= null) {
            Log.v("binding", "binding click ");


            if (cameraMode == SettingsDefinitions.CameraMode.RECORD_VIDEO) {

                Log.v("binding", "record video state ");


                if (mIsRecording) {

                    Log.v("binding", "binding stop ");
                    mCamera.stopRecordVideo(new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                        }
                    });
                } else {
                    Log.v("binding", "binding start ");


                    mCamera.startRecordVideo(new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                        }


                    });

                }
            }else{

                Log.v("binding", "NOON record video state ");
                Log.v("binding", "statocamera "+cameraMode.toString());

            }
        }
    }


    /**
     * Can be called from any thread, because the message is shown through the activity's UI
     * thread.
     */
    public void postMessage(String info2) {

        mActivity.runOnUiThread(() -> showInfoMessage(info2));
    }

    /**
     * Resets the state machine to step 1 and runs executeStep straight away.
     */
    public void restartMission() {
        attempt = 1;
        executeStep();
    }



    /**
     * Step handler for the climb before the first waypoint, driven by attempt. Step 10 decides on
     * takeoff, and step 30 computes a climb rate until the first waypoint's altitude is close,
     * then hands over to step 40. It does nothing while missionActive is false.
     */
    public void prepareFirstWaypoint() {
        Log.v("missionExecutor", "getReadyToReachFirstWaypointWMVS "+attempt+" - "+missionActive);
        if (missionActive) {


            if (attempt == 10){
                Log.v("missionExecutor", "getReadyToReachFirstWaypointWMVS takeoff "+attempt);
                    // Takeoff is issued only when initialized2 is set and the motors are off.
                    // attempt moves to 20 before the asynchronous call, so a repeated call does
                    // not reach step 10 again and start a second takeoff.
                    if (initialized2&&!motorsOn) {

                        paused=true;

                        attempt=20;

                        if (mFlightController != null) {
                                mFlightController.startTakeoff(new CommonCallbacks.CompletionCallback() {
                                    @Override
                                    public void onResult(DJIError djiError) {
                                        if (djiError == null) {
                                            Log.d("missionExecutor", "Il drone è decollato con successo!");
                                        } else {
                                            Log.e("missionExecutor", "Errore durante il decollo: " + djiError.getDescription());
                                            // On takeoff failure the pause is lifted before
                                            // cancelMission runs.
                                            paused=false;

                                            cancelMission();
                                        }
                                    }
                                });
                            } else {
                                Log.e("missionExecutor", "mFlightController è null! Impossibile avviare il decollo.");
                                cancelMission();
                            }

                    } else{
                        // Already airborne: go straight to reaching the altitude
                        attempt=30;
                        Log.v("missionExecutor", "getReadyToReachFirstWaypointWMVS reach altitude "+attempt);

                    }


            }

            // This is not an else branch: an aircraft that was already airborne in step 10 reaches
            // this block in the same call.
            if (attempt == 30) {
                abortRequested = true;

                // Restart the periodic safety check
                    altitudeTimer2.cancel();
                    altitudeTimer2.purge();
                    // A cancelled java.util.Timer cannot schedule new tasks, so a fresh Timer is
                    // created after cancel and purge.
                    altitudeTimer2 = new Timer();
                    altitudeTimer2.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            checkSafetyConditions();
                        }
                    }, 5000, 500);


                // The first waypoint's raw value is the climb target and is compared with
                // aircraftAltitude.
                float targetAlt = waypoints.get(0).getRawValue();

                // The yaw and horizontal speed commands, together with lastAltitude and
                // rollCommand, are cleared on every step-30 call.
                lastHeading = 0.0;
                lastAltitude = 0.0;
                rollCommand = 0.0;
                desiredHeading = 0.0;

                // Climbs only while the target is more than 0.6 above the aircraft. For example,
                // target 50 at altitude 10 gives diff 40/2.1 ≈ 19.05, and with accelLimit2 at 4
                // the smaller magnitude 4 is kept; at altitude 48, diff ≈ 0.95 is used instead.
                if (targetAlt> aircraftAltitude+0.6) {
                    targetAltitude = accelLimit2;
                    double diff = (targetAlt - aircraftAltitude)/2.1;

                    if (Math.abs(diff) < Math.abs(targetAltitude)) {
                        targetAltitude = diff;
                    }

                } else {

                    // Once close enough, vertical speed stops, currentIndex is set to -1 before
                    // loadNextWaypoint, and the machine moves to step 40. While the climb goes on,
                    // attempt stays 30, so each call recomputes the rate.
                    targetAltitude = 0;

                    currentIndex =-1;
                    loadNextWaypoint();

                    attempt = 40;
                    Log.v("missionExecutor", "getReadyToReachFirstWaypointWMVS set state to WMVS_STATE_MOVING_TO_WAYPOINT "+attempt);
                }
            }
        }
    }


    /**
     * Runs one control tick toward waypoints.get(currentIndex): fills the vertical speed, yaw,
     * horizontal speed and gimbal command fields, fires distance photos, and decides whether to
     * advance. It relies on currentLocation, the Rad fields and aircraftAltitude being updated
     * before each call, and returns at once while homeSet is true.
     */
    public void updateControl() {

        if (homeSet) return;

        // Straight-line distance in meters from Location.distanceTo; currentIndex must be a valid
        // index here.
        distanceToFirst = currentLocation.distanceTo(waypoints.get(currentIndex).getLocation());

        // Initial great-circle bearing from the current position to the target
        double dx = Math.sin(targetLonRad - currentLonRad) * Math.cos(targetLatRad);
        // dx and dy are the east and north parts, so atan2(dx, dy) gives radians clockwise from
        // north, in the range -π to π.
        double dy = Math.cos(currentLatRad) * Math.sin(targetLatRad)
                - Math.sin(currentLatRad) * Math.cos(targetLatRad) * Math.cos(targetLonRad - currentLonRad);

        initialHeading = Math.atan2(dx, dy);

        // Arrival test with arrivalMargin subtracted: distance 6, margin 2 and radius 5 give 4 <
        // 5, so arrival is set. Before altitude is reached, minSpeed drops to zero so horizontal
        // speed can stop while the climb finishes.
        if (distanceToFirst - arrivalMargin < arrivalRadius) {
            isTakingOff = true;
            if (!altitudeReached) {

                minSpeed = 0;

            }
        }

        // Positive when the aircraft is below the waypoint altitude.
        altitudeError = waypointAltitude - aircraftAltitude;

        // altitudeOffset shifts the tolerance band, and once set, altitudeReached is not cleared
        // in this method.
        if (Math.abs(altitudeError + altitudeOffset) < accuracy) {
            altitudeReached = true;
        }

        targetAltitude = desiredSpeed;

        // desiredSpeed is kept only while climbing in its own direction. For example, an error of
        // 10 with desiredSpeed -2 gives a negative product, so the proportional rate is used.
        if (altitudeReached || desiredSpeed == 0 || altitudeError * desiredSpeed < 0.0) {
            // Vertical speed proportional to the remaining altitude error
            targetAltitude = altitudeError / 2.1f;

            // Example: an error of 10 gives 10/2.1 ≈ 4.76 before clamp bounds it with brakeLimit
            // and accelLimit2.
            targetAltitude = clamp(targetAltitude, brakeLimit, accelLimit2);

        }
            if (mActivity.mission.isHeadingControlEnabled()) {

                if (controlMode == 1) {
                    // normalizeRadians(climbRate - aircraftHeading) is converted to degrees, and
                    // the yaw defaults to maxYawRate.
                    double headingDiff = GeoMath.normalizeRadians(climbRate - aircraftHeading) * (180.0 / Math.PI);
                    lastHeading = maxYawRate;
                    double command = headingDiff / 1.5;

                    // Slow the yaw down as the target heading is approached
                    if (Math.abs(command) < Math.abs(maxYawRate) || maxYawRate * headingDiff < 0) {
                        // Example with maxYawRate 30: diff 15 gives command 10 and yaw 10; diff 60
                        // gives 40 with the same sign, so yaw stays 30; diff -60 gives -40 with
                        // the opposite sign, so yaw becomes -30.
                        if (Math.abs(command) < Math.abs(maxYawRate)) {
                            lastHeading = command;
                        } else {
                            lastHeading = -maxYawRate;
                        }
                        // Yaw commands smaller than 0.05 are set to zero.
                        if (Math.abs(lastHeading) < 0.05) {
                            lastHeading = 0.0;
                        }
                    }

                    // autoSpeed latches once the difference is inside droneHeading degrees, and it
                    // is one of the four conditions for advancing.
                    if (!autoSpeed) {
                        if (Math.abs(headingDiff) < droneHeading) {
                            autoSpeed = true;
                            System.out.println("Rotation reached, difference: " + headingDiff);
                        }
                    }
                }
                if (controlMode == 0) {
                    Log.v("missionExecutor", "heading style on waypoint  " + controlMode);
                    // Mode 0 turns only after both arrival and altitude are reached, using an
                    // unbounded yaw of diff/1.9.
                    if (altitudeReached) {
                        if (isTakingOff) {


                            double headingDiff = GeoMath.normalizeRadians(climbRate - aircraftHeading) * (180.0 / Math.PI);
                            lastHeading = headingDiff / 1.9f;
                            System.out.println("Rotation reached, difference: " + headingDiff);
                            if (Math.abs(headingDiff) < droneHeading) {
                                autoSpeed = true;
                                System.out.println("Rotation reached, difference: " + headingDiff);
                            }
                            System.out.println("Heading difference: " + headingDiff);
                        }

                    }
                }
                if (controlMode == 2&&!headingFollow) {

                    // Point-of-interest mode: the aircraft yaws to face poi, and this is skipped
                    // while headingFollow is set.
                    bearingToPoi = GeoMath.bearingBetweenLocations(currentLocation, poi.getLocation());
                    headingError = GeoMath.normalizeRadians(bearingToPoi - aircraftHeading);

                    altitude3 = currentLocation.distanceTo(poi.getLocation());

                    gimbalPitchLimit = 0.95;

                    // Lower smoothing factor on curved segments
                    if (waypoints.get(currentIndex).isReversed() || waypoints.get(currentIndex).isMuted()) {
                        gimbalPitchLimit = 0.6;
                    }

                    // Low-pass filter of the heading error and of the distance to the point of interest
                    smoothedHeadingError = (1 - gimbalPitchLimit) * smoothedHeadingError + gimbalPitchLimit * headingError;

                    // With weight 0.95, a new error of 0.2 rad after 0 gives 0.19; with 0.6 it
                    // gives 0.12, so reversed or muted waypoints respond more slowly.
                    distanceSmooth = (1 - gimbalPitchLimit) * distanceSmooth + gimbalPitchLimit * altitude3;

                    azimuthError = headingError * (180.0 / Math.PI);
                    smoothedHeadingErrorDeg = smoothedHeadingError * (180.0 / Math.PI);

                    // The gain is 1/2, or 1/3 on those waypoints, so 11.46 smoothed degrees gives
                    // 5.73 or 3.82.
                    lastSpeed = smoothedHeadingErrorDeg / 2;
                    if (waypoints.get(currentIndex).isReversed() || waypoints.get(currentIndex).isMuted()) {
                        lastSpeed = smoothedHeadingErrorDeg / 3.0;
                    }

                    altitudeRate = -lastAltitude * Math.sin(aircraftHeading) + rollCommand * Math.cos(aircraftHeading);

                    // Second yaw term: -distanceMeters divided by altitude3, which holds the
                    // distance to poi, converted to degrees, so the term shrinks as the aircraft
                    // moves away.
                    accelSpeed = (float) (-distanceMeters / altitude3 * (180.0 / Math.PI));
                    lastHeading = lastSpeed + accelSpeed;
                    // The sum is bounded to ±30, and very small values are zeroed.
                    lastHeading = clamp(lastHeading, -30, 30);
                    if (Math.abs(lastHeading) < 0.05) {
                        lastHeading = 0.0;
                    }
                }

            }

            // Horizontal speed falls off as the waypoint gets closer
            speedCommand = distanceToFirst;
            // Example: distance 60 and margin 2 give (60 - 2.2)/6 + sqrt(10) ≈ 9.63 + 3.16 = 12.8,
            // before clamping between minSpeed and currentSpeed.
            speedCommand = (speedCommand - arrivalMargin * 1.1) / 6 + Math.sqrt(speedCommand / 6.0);

            // Before arrival the command keeps a floor of 0.1, even when the distance is below 1.1
            // × arrivalMargin and the formula falls near or below zero; after arrival it can drop
            // to minSpeed.
            if (!isTakingOff) {

                if (speedCommand < 0.1) {
                    speedCommand = 0.1;
                }
            }

            desiredHeading = clamp(speedCommand, minSpeed, currentSpeed);

            if (controlMode == 2) {
                // Caps speed near the point of interest: 35 m away gives 10, and anything under
                // 8.75 m gets the 2.5 floor.
                double speedClamp = (float) Math.max(altitude3 / 3.5, 2.5);
                if (speedClamp < desiredHeading) System.out.println("speed clamp for poi");
                desiredHeading = clamp(desiredHeading, 0, speedClamp);

            }
            if (mActivity.mission.isGimbalControlEnabled()) {

                if (altitudeMode == 1) {
                    // Mode 1 drives the gimbal toward fpvScale. The command takes maxGimbalSpeed
                    // when the difference is larger, and otherwise equals the difference.
                    double difference =GeoMath.normalizeLongitude(fpvScale - gimbalPitch);
                    if (Math.abs(maxGimbalSpeed) < Math.abs(difference)) {
                        gimbalCommand = maxGimbalSpeed;

                    } else {
                        gimbalCommand = difference;
                    }
                    // cameraReady latches once the difference is within gimbalRoll; after that the
                    // gimbal keeps moving, but the test is no longer made.
                    if (!cameraReady) {
                        System.out.println("gimbal not reached, difference: " + difference + " speed " + gimbalCommand + " - " + gimbalSpeedSetting);
                        if (Math.abs(difference) < gimbalRoll) {
                            cameraReady = true;
                            System.out.println("gimbal reached, difference: " + difference);

                        }
                    }

                }
                // Mode 0 waits for arrival and altitude, then commands the whole difference at
                // once.
                if (altitudeMode == 0 && isTakingOff) {
                    if (altitudeReached) {

                        gimbalCommand = GeoMath.normalizeLongitude(fpvScale - gimbalPitch);

                        if (Math.abs(gimbalCommand) < gimbalRoll) {

                            cameraReady = true;
                        }
                    }
                }
                if (altitudeMode == 2) {
                    // Gimbal pitch that points the camera at the point of interest
                    double difference = GeoMath.normalizeLongitude(-Math.toDegrees(Math.atan((aircraftAltitude - poi.getHeight()) / currentLocation.distanceTo(poi.getLocation()))) - gimbalPitch);

                    // Example: altitude 50, poi height 10 and 40 m away give atan(1) = 45°, so the
                    // pitch target is -45. The gap from gimbalPitch is limited to ±maxGimbalSpeed,
                    // and this mode does not set cameraReady.
                    if (maxGimbalSpeed < Math.abs(difference)) {
                        if (difference > 0) {
                            gimbalCommand = maxGimbalSpeed;
                        } else {
                            gimbalCommand = -maxGimbalSpeed;
                        }
                    } else {
                        gimbalCommand = difference;

                    }
                }
            }

            // Photo every photoDistanceInterval meters flown
            if (distancePhotoEnabled && intervalShooting) {
                // photoLocation must already be set whenever distance photos are enabled.
                distanceMoved = (currentLocation.distanceTo(photoLocation));

                if (distanceMoved > photoDistanceInterval) {

                    // The anchor moves exactly photoDistanceInterval along the travelled bearing,
                    // so overshoot carries over: with interval 10 and 10.4 m moved, the anchor
                    // ends 0.4 m behind. Only one photo is taken per call.
                    double heading = GeoMath.bearingBetweenLocations(photoLocation, currentLocation);
                    LatLng position = GeoMath.destination(new LatLng(photoLocation.getLatitude(), photoLocation.getLongitude()), photoDistanceInterval, heading);
                    photoLocation.setLatitude(position.latitude);
                    photoLocation.setLongitude(position.longitude);

                    if (mCamera != null) {
                        mCamera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                if (djiError == null) {
                                    Log.d("missionExecutor", "Foto scattata con successo");
                                } else {
                                    Log.e("missionExecutor", "Errore durante lo scatto della foto: " + djiError.getDescription());
                                }



                            }
                        });
                    } else {
                        Log.e("missionExecutor", "mCamera è null! Impossibile scattare la foto.");
                    }


                }
            }

            if (isTakingOff) {

                // After arrival, interval shooting stops unless the current waypoint isClipped.
                if (intervalShooting) {


                    if (!waypoints.get(currentIndex).isClipped()) {
                        stopIntervalShooting();
                    }
                }
            }


            if (isTakingOff && altitudeReached && autoSpeed&&cameraReady) {


                // Reached only when all four latches hold at the same time.
                System.out.println("Next waypoint");


                if (hoverMode) {

                    // In hoverMode, reaching index 0 stops the mission instead of advancing.
                    if (currentIndex == 0) {


                          stopMission(0);

                        return;

                    }
                }

                boolean stayAtWaypoint = true;


                // holdAtWaypoint comes from the waypoint's isRecording flag.
                holdAtWaypoint = waypoints.get(currentIndex).isRecording();


                // Fly on only when nothing has to be done at this waypoint
                if (mActivity.mission.isNonStopMode() && !holdAtWaypoint && !(climbLimit > 0.0) && !(delayTime > 0.0)) {


                    // The !(x > 0.0) tests also pass for NaN, the same as for zero or negative
                    // values.
                    stayAtWaypoint = false;

                }

                // Step 50 is set whenever the aircraft stays, whether or not more waypoints
                // remain.
                if (stayAtWaypoint) attempt = 50;
                // loadNextWaypoint is called only while nextIndex is within waypoints; with none
                // left and no stay, the machine moves to step 190.
                if (waypoints.size() > nextIndex) {
                    if (!stayAtWaypoint) {

                        loadNextWaypoint();
                    }


                } else if (attempt != 50) attempt = 190;
            }
    }



    /**
     * Only warningLevel 1 cancels the mission; every other value is ignored.
     */
    public void onAircraftEvent(int warningLevel) {

        if (warningLevel == 1) {

            cancelMission();
        }
    }


    public double getGimbalPitch() {
        return gimbalPitch;
    }

    /**
     * Stops the camera only if interval shooting was on, and restores photo mode once the SDK
     * answers. The fields below are reset in every case, and an interval of 10000 with
     * distancePhotoEnabled false keeps distance photos off.
     */
    public void stopIntervalShooting() {

        if (intervalShooting) {
            if (mCamera != null) {
                mCamera.stopShootPhoto(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("Activity", "Scatto foto a intervallo fermato con successo");
                        } else {
                            Log.e("Activity", "Errore nel fermare lo scatto intervallato: " + djiError.getDescription());
                        }

                        setPhotoMode();
                    }
                });
            } else {
                Log.e("Activity", "mCamera è null! Impossibile fermare lo scatto intervallato.");
            }
        }
        intervalShooting = false;
        photoDistanceInterval = 10000.0;
        headingRef = 0;
        distancePhotoEnabled = false;
    }



    public double getAircraftHeading(){ return aircraftHeading; }



    /**
     * Clears the warning text on the UI thread, so it can be called from SDK callbacks.
     */
    public void refreshUi() {
        mActivity.runOnUiThread(() -> clearWarningText());
    }
}
