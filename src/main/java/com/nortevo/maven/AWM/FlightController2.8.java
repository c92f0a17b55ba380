/*
 * Flies a mission with virtual-stick commands and runs each waypoint's camera and aircraft
 * actions. prepareWaypointMission builds the working waypoints list, and configureVirtualStick
 * turns stick control on. Each sendVirtualStickCommands call runs updateFlightControl, which moves
 * the pitch, roll, yaw and throttle outputs (errorY, errorZ, lastErrorZ, errorX) a bounded step
 * toward their targets and then sends them. executeNextAction works through a waypoint's action
 * codes one at a time and holds further actions while missionState2 is 1. Most state lives in
 * shared fields that timer threads, SDK callbacks and the UI thread (through
 * activity.runOnUiThread) all read and write.
 */
package com.nortevo.maven.AWM;

import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import app.util.GeoMath;
import app.util.TtsSpeaker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightMode;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mission.TrackNode;

public class FlightController2 implements SensorEventListener {

    private double worldX;
    private double worldY;
    private double localX;
    private double localY;
    private double lastGroundSpeed;
    /**
     * When true, the next horizontal smoothing step in updateFlightControl copies the target
     * outright instead of moving 10% toward it; that first use clears it.
     */
    private boolean firstUpdate;
    /**
     * Raw stick-axis reading. In controlMode 3 it is divided by 660 and squared with its sign kept
     * to form the yaw command.
     */
    private long axisFour;
    /**
     * Target yaw rate. lastErrorZ ramps toward it in controlModes 1 and 2 and copies it outright
     * in modes 0 and 3. executeNextAction sets it while turning toward cruiseSpeed.
     */
    private double rotateSpeed;
    private double distanceMoved;
    private int actionValue;
    /**
     * Scalar that ramps toward targetHeading by a small step per tick; it sets the length of the
     * (errorY, errorZ) horizontal output vector.
     */
    private double currentHeading;
    /**
     * Holds the code of the action in progress, matched against the switch in executeNextAction; a
     * completed rotation sets it to -1.
     */
    private int alertCount;        // prossima azione.
    private double desiredHeading;
    /**
     * Read at the same headingIndex as actionParams, so the two lists must stay the same length.
     */
    private List<Integer> actionCodes;
    private Location photoLocation;
    /**
     * When true, prepareWaypointMission keeps the whole index range instead of only the first leg;
     * every non-curved build clears it.
     */
    private boolean recalculating;
    /**
     * Index of the last action started; executeNextAction increments it before reading, so it must
     * sit one below the first action to run.
     */
    private int headingIndex;
    private List<Integer> actionParams;
    private boolean dronePaused;
    private boolean isFlying;
    private double lastErrorZ;
    private final Handler uiHandler;
    private double currentYawRad;
    private  FlightMode flightMode;
    /**
     * Set to true only when configureVirtualStick enables stick mode itself; it is left unchanged
     * when the mode was already on.
     */
    Boolean virtualStickEnabled;
    private double photoDistanceInterval;
    private double delayTime;
    private int controlMode;
    /**
     * Counts sends but saturates at 5 through the decrement in sendVirtualStickCommands.
     */
    private long stickTicks;
    private boolean curvedPath;
    private boolean curveFinished;
    /**
     * errorX is sent as vertical throttle, errorY as pitch and errorZ as roll, following the
     * FlightControlData argument order.
     */
    private double errorX;
    private double errorY;
    private double errorZ;
    private int currentLeg;
    private int connectStep;
    private double altitude;
    private double totalPathLength;
    double aircraftAltitude;
    private double estimatedTime;
    /**
     * In controlMode 1, a value of 1 or more makes it run as a cycle counter that adds rollStep to
     * the yaw output on each tick until it wraps to 0.
     */
    private int gpsSatelliteCount;
    private double rollStep;
    /**
     * Moves toward gimbalRateCommand by at most 1 per control tick.
     */
    private double gimbalMaxSpeed;
    private double gimbalRateCommand;
    private double pitchOffset;
    private double localHeading;
    private double altitudeRate;
    private double smoothedVelY;
    private double localVertVel;
    private double centerLat;
    private double centerLon;
    private double targetAltitude;
    private List<TrackNode> waypoints;
    private double lastBearing;
    /**
     * Smoothing weight for radius and smoothedVelY: 1 copies the new value, 0.5 averages it with
     * the previous one.
     */
    private double blendFactor;
    private WaypointMissionPlannerActivity activity;
    private Camera camera;
    FlightController flightController;
    private boolean gimbalConfigured;
    private List<TrackNode> missionWaypoints;
    private int currentIndex;
    private boolean recording;          //video recording active
    private int attempt;
    /**
     * Flips on every send, so when the mission enables gimbal reset the pitch reset runs on every
     * second send.
     */
    private boolean decoderInitialized;
    private Timer controlTimer, countdownTimer, photoTimer, gimbalTimer, actionTimer;
    private Timer telemetryTimer, gimbalPollTimer, descendTimer, shootTimer, intervalTimer;
    boolean missionActive;
    private double headingOffset;
    private int connectRetry;
    private double distanceMeters;

    private double elapsed;
    private boolean cancelDecoderPoll = false;
    private double lastCommandedSpeed;
    private int missionState = 1;
    private double radius;
    /**
     * Set to 1 by rotateDrone. executeNextAction then steers toward cruiseSpeed until the heading
     * error drops under 0.3 degrees.
     */
    private int delayTicks, holdTicks;
    /**
     * Only cancelTimers clears it to 0.
     */
    private int missionState2;// 1 = azione in corso
    private double targetHeading;

    private double lastSetpoint;
    private double lastYaw, lastYaw2;
    private double rollCommand;
    private double lastAltitude;
    private double accelLimit, brakeLimit, accelLimit2;
    private double altitudeLimit;
    private TtsSpeaker mapOverlay;
    private double gridAngleRad;
    private double rollRate;
    private double bearingToPoi;
    private double blendAltitude;
    private double errorAltitude;
    private boolean cameraReady;
    /**
     * Holds the target heading in radians for a rotate action.
     */
    private double cruiseSpeed;

    private boolean  intervalShooting;
    /**
     * Gain on each yaw step in controlMode 2: 0.95 by default, lower on reversed or muted
     * waypoints.
     */
    private double averageSpeed;

    private TextView speedLabel;
    private TextView distanceLabel;
    private TextView altitudeLabel;
    /**
     * 1 is m/s, 2 km/h and 3 mph; any other value leaves the speed label as it was.
     */
    public  int speedUnit;
    /**
     * 1 shows metres; any other value converts to feet.
     */
    public  int distanceUnit;
    private double headingRef;

    private boolean paused;
    private boolean distancePhotoEnabled;
    private boolean headingReached;
    private boolean cornerMode;

    private double holdRadius;
    private double approachDistance;
    private double deceleration;

    LatLng centerPoint;
    Locale locale;
    private Marker marker;

    private double lastDistance2;


    /**
     * Chooses the photo behaviour for the waypoint at currentIndex. A positive min level starts
     * interval shooting. Otherwise a positive gap sets up distance-based single shots. When both
     * are zero or less, only intervalShooting is set. Each path first tries flat camera mode and
     * falls back to setMode followed by setShootPhotoMode. Any SDK error or a null camera calls
     * loadNextWaypoint and then sets attempt to 40. The callbacks run asynchronously, so the
     * shooting starts after this method returns.
     */
    public void startPhotoAction() {

        Log.d("startIntervalShooting","performStartIntervalPhotosWMVS ############## ");
        intervalShooting=true;

        TrackNode node = waypoints.get(currentIndex);

        if (node.getMinLevel() > 0) {
            // ——— scatto INTERVALLATO ———

            distancePhotoEnabled = false;

            if (camera != null) {
                // Controlla se la modalità FlatCameraMode è supportata
                if (camera.isFlatCameraModeSupported()) {
                    Log.d("startIntervalShooting", "FlatCameraMode supportato. Imposto PHOTO_INTERVAL.");
                    // Imposta la modalità su PHOTO_INTERVAL
                    camera.setFlatMode(SettingsDefinitions.FlatCameraMode.PHOTO_INTERVAL, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                Log.d("startIntervalShooting", "FlatCameraMode impostato con successo su PHOTO_INTERVAL.");
                                Log.d("startIntervalShooting", "startIntervalShooting ##############_______ ");
                                startIntervalShooting();
                            } else {
                                Log.e("startIntervalShooting", "Errore nell'impostare FlatCameraMode: " + djiError.getDescription());
                                // Gestisci l'errore e passa al prossimo waypoint
                                loadNextWaypoint();
                                attempt = 40;
                            }
                        }
                    });
                } else {
                    Log.d("Activity", "FlatCameraMode non supportato. Uso setMode e setShootPhotoMode.");
                    // Fallback per altri modelli o se FlatCameraMode non è supportato
                    camera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                Log.d("Activity", "Modalità SHOOT_PHOTO impostata con successo.");
                                // Imposta la modalità di scatto su INTERVAL
                                camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.INTERVAL, new CommonCallbacks.CompletionCallback() {
                                    @Override
                                    public void onResult(DJIError djiError) {
                                        if (djiError == null) {
                                            Log.d("Activity", "Modalità INTERVAL impostata con successo.");
                                            Log.d("Activity", "startIntervalShooting ##############-------- ");
                                            startIntervalShooting();
                                        } else {
                                            Log.e("Activity", "Errore nell'impostare ShootPhotoMode: " + djiError.getDescription());
                                            // Gestisci l'errore e passa al prossimo waypoint
                                            loadNextWaypoint();
                                            attempt = 40;
                                        }
                                    }
                                });
                            } else {
                                Log.e("Activity", "Errore nell'impostare CameraMode: " + djiError.getDescription());
                                // Gestisci l'errore e passa al prossimo waypoint
                                loadNextWaypoint();
                                attempt = 40;
                            }
                        }
                    });
                }
            } else {
                Log.e("Activity", "mCamera è null! Impossibile avviare lo scatto intervallato.");
                // Gestisci l'errore e passa al prossimo waypoint
                loadNextWaypoint();
                attempt = 40;
            }
        } else if (node.getGap() > 0) {
            // ——— scatto A DISTANZA ———
            distancePhotoEnabled = true;
            // Resets the distance counted since the last shot. The spacing comes from delayTime
            // through headingRef, and the waypoint's location becomes the reference point for
            // measuring distance.
            distanceMoved = 0;
            headingRef = delayTime;
            photoDistanceInterval = headingRef;
            photoLocation = node.getLocation();

            if (camera != null) {
                // Controlla se la modalità FlatCameraMode è supportata
                if (camera.isFlatCameraModeSupported()) {
                    Log.d("missionExecutor", "FlatCameraMode supportato. Imposto PHOTO_SINGLE.");
                    // Imposta la modalità su PHOTO_SINGLE
                    camera.setFlatMode(SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                Log.d("missionExecutor", "FlatCameraMode impostato con successo su PHOTO_SINGLE.");
                                // Ora procedi con lo scatto della foto
                                takePhoto4();
                            } else {
                                Log.e("missionExecutor", "Errore nell'impostare FlatCameraMode: " + djiError.getDescription());
                                // Gestisci l'errore e passa al prossimo waypoint
                                loadNextWaypoint();
                                attempt = 40;
                            }
                        }
                    });
                } else {
                    Log.d("missionExecutor", "FlatCameraMode non supportato. Uso setMode e setShootPhotoMode SINGLE.");
                    // Fallback per altri modelli o se FlatCameraMode non è supportato
                    camera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO, new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                            if (djiError == null) {
                                Log.d("missionExecutor", "Modalità SHOOT_PHOTO impostata con successo.");
                                // Imposta la modalità di scatto su SINGLE
                                camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.SINGLE, new CommonCallbacks.CompletionCallback() {
                                    @Override
                                    public void onResult(DJIError djiError) {
                                        if (djiError == null) {
                                            Log.d("missionExecutor", "Modalità foto singola impostata con successo.");
                                            // Ora procedi con lo scatto della foto
                                            takePhoto4();
                                        } else {
                                            Log.e("missionExecutor", "Errore nell'impostare la modalità foto singola: " + djiError.getDescription());
                                            // Gestisci l'errore e passa al prossimo waypoint
                                            loadNextWaypoint();
                                            attempt = 40;
                                        }
                                    }
                                });
                            } else {
                                Log.e("missionExecutor", "Errore nell'impostare CameraMode: " + djiError.getDescription());
                                // Gestisci l'errore e passa al prossimo waypoint
                                loadNextWaypoint();
                                attempt = 40;
                            }
                        }
                    });
                }
            } else {
                Log.e("missionExecutor", "mCamera è null! Impossibile scattare la foto.");
                // Gestisci l'errore e passa al prossimo waypoint
                loadNextWaypoint();
                attempt = 40;
            }
        }
    }

    /**
     * Formats altitude, speed and a third value into the labels on the UI thread. Altitude below
     * 10 m shows one decimal, for example 7.34 gives "7.3 m". Values up to 1000 show whole metres.
     * At 1000 m or more the label shows "0 m".
     */
    public void updateTelemetryLabels() {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                if (distanceUnit==1) {
                    if (aircraftAltitude<1000)
                        if (aircraftAltitude<10) distanceLabel.setText(String.format("%.1f m", aircraftAltitude));
                        else distanceLabel.setText(String.format("%.0f m", aircraftAltitude));
                    else distanceLabel.setText(String.format("0 m"));
                }else {
                    // Metres are converted to feet here, so the 1000 cut-off applies to the metre
                    // value: 500 m shows "1640 ft".
                    if (aircraftAltitude < 1000) distanceLabel.setText(String.format("%.0f ft", aircraftAltitude * 3.28084));
                    else distanceLabel.setText(String.format("0 ft"));
                }

                if (speedUnit==1)        //m/s
                    if (lastGroundSpeed<10) speedLabel.setText(String.format("%.1f m/s", lastGroundSpeed));
                    else speedLabel.setText(String.format("%.0f m/s", lastGroundSpeed));

                if (speedUnit==2)   //km/h
                    speedLabel.setText(String.format("%.0f km/h", lastGroundSpeed * 3.6));

                if (speedUnit==3)   //mph
                    speedLabel.setText(String.format("%.0f mph", lastGroundSpeed * 2.23694));

                // A negative currentLeg or a connectStep below 1 shows a "/" placeholder instead
                // of the altitude field.
                if (currentLeg<0 || connectStep<1) {
                    if (distanceUnit==1) altitudeLabel.setText(String.format("/ m"));
                    else altitudeLabel.setText(String.format("/ ft"));
                }else {
                    if (distanceUnit==1) altitudeLabel.setText(String.format("%.0f m", altitude));
                    else altitudeLabel.setText(String.format("%.0f ft", altitude * 3.28084));
                }
                // A pending flag on the activity makes it refresh its telemetry views after the
                // labels change.
                if (activity.getPendingFlag()) activity.refreshTelemetryViews();
            }
        });
    }

    /**
     * Rotates the local velocity (localX, localY) by aircraftHeading into world axes. In a mission
     * it also splits lastGroundSpeed into a component along the offset between desiredHeading and
     * bearingToPoi and a component across it. Then it smooths worldX into radius and worldY into
     * smoothedVelY. Outside a mission, blendFactor keeps its last value.
     */
    public void updateSmoothedVelocity() {
        worldX = localX * Math.cos(aircraftHeading) + localY * Math.sin(aircraftHeading);
        worldY = localY * Math.cos(aircraftHeading) - localX * Math.sin(aircraftHeading);
        if(missionActive) {
            // —— 0. Fattore di blend dinamico ——
            blendFactor = 1;
            // Reversed or muted waypoints halve the weight. Example: radius 2 and worldX 4 with
            // weight 0.5 give 3.
            if(waypoints.get(currentIndex).isReversed() || waypoints.get(currentIndex).isMuted() ) blendFactor = 0.5;

            // —— 1. Componenti della velocità rispetto alla direzione desiderata ——
            headingOffset       = desiredHeading - bearingToPoi;
            distanceMeters      = lastGroundSpeed * Math.cos(headingOffset);
            lastDistance2 = lastGroundSpeed * Math.sin(headingOffset);
        }

        radius = (1 - blendFactor) * radius + blendFactor * worldX;
        smoothedVelY = (1 - blendFactor) * smoothedVelY + blendFactor * worldY;
    }

    /**
     * Cancelling the previous timer first means only one stay-end is ever pending. resetTimeout
     * runs on the timer thread after the given whole seconds.
     */
    public void scheduleStayEnd(int seconds) {
        // cancella timer precedente se presente
        if (gimbalTimer != null) {
            gimbalTimer.cancel();
        }
        gimbalTimer = new Timer();
        gimbalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                resetTimeout();
            }
        }, seconds * 1000);
    }

    /**
     * Updates the outputs and then sends them as pitch errorY, roll errorZ, yaw lastErrorZ and
     * throttle errorX. A send error is only logged, and a null controller skips the send but still
     * toggles the gimbal-reset flag.
     */
    public void sendVirtualStickCommands() {
        updateFlightControl();
        stickTicks++;
        if (stickTicks>5) stickTicks--;
        if (flightController != null) {
            FlightControlData flightControlData = new FlightControlData((float) errorY, (float) errorZ, (float) lastErrorZ, (float) errorX);
            flightController.sendVirtualStickFlightControlData(flightControlData, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        Log.e("VirtualStick", "Errore nell'invio dei comandi: " + djiError.getDescription());
                    }
                }
            });
        } else Log.e("VirtualStick", "mFlightController è null! Impossibile inviare i comandi.");
        decoderInitialized=!decoderInitialized;
        if (decoderInitialized && activity.mission.isGimbalResetEnabled()) resetGimbalPitch();
    }

    /**
     * While an action is pending (missionState2 1), no new action starts. The only work then is
     * steering a pending rotation toward cruiseSpeed. Otherwise it moves to the next action code,
     * sets the pause for any code of 0 or more, and starts that action with a timeout. After the
     * last code it resets the timeout and moves the mission state on.
     */
    public void executeNextAction() {
        int actionNumber;

        if (missionState2 == 1) {
            if (holdTicks == 1 && alertCount == 4) {// rotazione del drone verso l'heading richiesto
                // The heading error in degrees is divided by 1.9 and limited to ±25. Example: 30
                // degrees gives 15.8, and 60 degrees gives 31.6, which is limited to 25.
                double headingError = GeoMath.normalizeRadians(cruiseSpeed - aircraftHeading) * (180 / Math.PI);
                rotateSpeed = Math.max(Math.min(headingError / 1.9, 25.0), -25.0);
                if (Math.abs(headingError) < 0.3) {
                    holdTicks=0;
                    rotateSpeed = 0;
                    alertCount=-1;
                    resetTimeout();
                }
                System.out.println("heading dif "+headingError+" valoreComandoRotazione "+rotateSpeed);
            }
            return;// pausa: nessuna nuova azione in arrivo
        }

        actionNumber = actionCodes.size();
        headingIndex++;

        if (headingIndex < actionNumber) {
            alertCount = actionCodes.get(headingIndex);
            actionValue = actionParams.get(headingIndex);
            // A code of -1 or lower leaves the pause off. No switch case matches it, so the next
            // call moves straight on to the following action.
            if (alertCount > -1 ) missionState2=1; // attiva pausa

            switch (alertCount) {
                case 0:// sosta (Stay)
                    // The stay lasts one second more than the stored parameter. Its timeout is set
                    // 5 seconds beyond that, so the stay-end timer fires first.
                    actionValue++;      //hold seconds
                    postMessage(String.format(activity.getString(R.string.stay_for_ds), this.actionValue));
                    startTimeout(actionValue+5);
                    scheduleStayEnd(actionValue);
                    break;
                case 1:// scatta foto
                    postMessage(activity.getString(R.string.take_photo));
                    // While video is recording no photo is taken, and the timeout is reset at
                    // once.
                    if (!recording) {
                        startTimeout(20);
                        takePhoto2();
                    }else resetTimeout();
                    break;
                case 2:// avvia video
                    postMessage(activity.getString(R.string.start_recording));
                    startTimeout(20);
                    if (!recording) startVideoRecording();
                    else resetTimeout();
                    break;
                case 3:// ferma video
                    postMessage(activity.getString(R.string.stop_recording));
                    startTimeout(20);
                    if (recording) stopRecording();
                    else resetTimeout();
                    break;
                case 4:// ruota drone
                    // The stored parameter is shifted by 180. Example: 270 becomes a 90 degree
                    // rotation, and 0 becomes -180.
                    actionValue = actionValue-180;
                    postMessage(String.format(activity.getString(R.string.rotate_drone_d), this.actionValue));
                    startTimeout(20);
                    rotateDrone(actionValue);
                    break;
                case 5:// ruota camera
                    // The stored parameter is shifted by 60 and negated. Example: 90 becomes a -30
                    // degree tilt, and 30 becomes 30.
                    actionValue = (actionValue - 60) * -1;
                    postMessage(String.format(activity.getString(R.string.tilt_camera_d), this.actionValue));
                    startTimeout(20);
                    rotateGimbal(actionValue);
                    break;
            }
        } else {
            resetTimeout();
            updateMissionState();// tutte le azioni del waypoint sono state fatte
        }
    }

    /**
     * Reads the virtual-stick state first. If it is already enabled it goes straight to
     * configureVirtualStick2; otherwise it enables it and configures only on success. Every
     * failure is only logged, so the stick stays unconfigured with no retry.
     */
    public void configureVirtualStick() {
        Log.v("virtual stick", "virtual stick configure");
        if (flightController != null) {
            // Recupera lo stato attuale del Virtual Stick
            flightController.getVirtualStickModeEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean isEnabled) {
                    if (isEnabled) {
                        Log.v("virtual stick", "Virtual Stick è già abilitato. Configuro i parametri...");
                        // Virtual Stick è già abilitato, puoi configurare i parametri
                        configureVirtualStick2();
                    } else {
                        Log.v("virtual stick", "Virtual Stick non abilitato. Abilito ora...");
                        // Abilita il Virtual Stick
                        flightController.setVirtualStickModeEnabled(true, new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                if (djiError == null) {
                                    virtualStickEnabled=true;
                                    Log.v("virtual stick", "Virtual Stick abilitato con successo");
                                    // Configura i parametri del Virtual Stick
                                    configureVirtualStick2();
                                } else {
                                    Log.e("virtual stick", "Errore nell'abilitare il Virtual Stick: " + djiError.getDescription());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(DJIError djiError) {
                    Log.e("virtual stick", "Errore nel recuperare lo stato del Virtual Stick: " + djiError.getDescription());
                }
            });
        } else {
            Log.e("virtual stick", "mFlightController è null! Impossibile configurare il Virtual Stick.");
        }
    }

    /**
     * Rebuilds the working waypoints list from the activity's waypoints. Non-curved missions take
     * an index range, and curved missions go through expandWaypoints. The shared heading, speed,
     * altitude-speed and timing passes then run in this order over the new list.
     */
    public void prepareWaypointMission() {

        Log.v("missionExecutor", "preparaWMVSmissionV2");

        // 1) nuova lista di lavoro
        missionWaypoints = new ArrayList<>();
        queueWaypoints();

        waypoints = new ArrayList<>();

        if (!activity.mission.isCurved()) {
            // ——— modalità “NC” (non curva) ———

            int start, limit;

            if (activity.getVirtualPath().getStartIndex() > 0) {// ----- se c'e un percorso virtuale, aggiungi i waypoints tra l'inizio
                                // ----- e la fine del percorso virtuale
                start = activity.getVirtualPath().getStartIndex() - 1;
                limit = activity.getVirtualPath().getEndIndex() - 1;
            } else {// ----- dalla prima all'ultima posizione
                start = 0;
                limit = activity.waypoints.size() - 1;
            }

            if (!dronePaused && !recalculating) {
                // Unless the drone is paused or a recalculation was asked for, only two waypoints
                // are kept. With start 2 that is items 2 and 3.
                limit = start + 1;   // solo il primo tratto
            }

            recalculating = false;

            Log.v("missionExecutor", "preparaWMVSmissionV2 not curved");

            for (int i = start; i <= limit; i++) {
                waypoints.add(activity.waypoints.get(i));
            }

        } else {
            // ——— modalità curva ———
            expandWaypoints();
            curvedPath = false;
            curveFinished = false;
        }

        // ——— fasi post-processing comuni ———
        computeWaypointHeadings();  // headings
        correctReturnSpeeds();
        adjustForwardSpeeds();

        computeAltitudeSpeeds();

        // ——— finalizzazione ———
        finalizeSpeedsAndTimes();

    }

    public void clearPendingAction() {}

    /**
     * Visits each waypoint once by stepping the index modulo the count until it wraps back to 0.
     * The maximum starts at 0, so a list of only negative values returns 0. An empty list makes
     * the modulo divide by zero and throw ArithmeticException.
     */
    public float getMaxWaypointAltitude() {
        // Returns the largest raw value among the mission waypoints.
        float maxAltitude = 0;
        float altitude;
        int nextWaypoint;
        int count;
        int index = 0;
        count = waypoints.size();

        while (true) {

            nextWaypoint = (index + 1) % count;
            altitude = waypoints.get(index).getRawValue();

            if (altitude > maxAltitude) {
                maxAltitude = altitude;
            }

            index = nextWaypoint;
            if (nextWaypoint == 0) return maxAltitude;
        }
    }

    void stopMissionAction() {
        stopMission(2);
    }

    /**
     * Uses the same wrap-around walk as getMaxWaypointAltitude and returns the largest
     * Location.distanceTo result in metres. An empty list throws in the same way.
     */
    public float getMaxDistanceFrom(Location location) {
        // This function returns the maximum distance from a location
        // out of all the waypoints in the mission.
        float maxDistance = 0;
        float distance;
        int nextWaypoint;
        int count;
        int index = 0;
        count = waypoints.size();

        while (true) {
            nextWaypoint = (index + 1) % count;
            distance = location.distanceTo(waypoints.get(index).getLocation());

            if (distance > maxDistance) {
                maxDistance = distance;
            }

            index = nextWaypoint;
            if (nextWaypoint == 0) return maxDistance;
        }
    }

    /**
     * Cancels only the countdown and action timers. Clearing missionState2 lets executeNextAction
     * start the next action on its following call.
     */
    public void cancelTimers() {
        if (countdownTimer != null ) {
            countdownTimer.cancel();
        }
        if (actionTimer != null) actionTimer.cancel();
        missionState2 = 0;
    }

    /**
     * Sets the yaw and acceleration limits. It always returns false.
     */
    public boolean initLimits() {
        // —— limiti di sicurezza ——
        lastYaw2 = 10;
        accelLimit2  = 3.0;          // m/s²
        brakeLimit   = -1.9;         // m/s²
        return false;
    }

    /**
     * Advances every output one control tick. Yaw heading turns toward desiredHeading by at most 6
     * degrees. currentHeading ramps toward targetHeading, and the horizontal pitch and roll pair
     * follows that heading with its length set to currentHeading. Throttle errorX steps toward
     * targetAltitude. The yaw-rate output is built according to controlMode, and the gimbal rate
     * steps toward its command.
     */
    public void updateFlightControl() {

        // ===== 1) Yaw: avvicinamento graduale + clamp =====
        double yawErr =  GeoMath.normalizeRadians(desiredHeading - currentYawRad);
        double maxStep = 0.10471975511965977; // 6° per passo
        currentYawRad = yawErr > 0 ? currentYawRad + Math.min(maxStep,  yawErr)
                : currentYawRad - Math.min(maxStep, -yawErr);
        currentYawRad = GeoMath.normalizeRadians(currentYawRad);

        // ===== 2) Rampa verso targetHeading =====
        double turnRate = Math.abs(yawErr * (180 / Math.PI));     // gradi
        double aErr   = targetHeading - currentHeading;
        int    aSign  = aErr > 0 ? 1 : -1;
        double aMag   = Math.abs(aErr);
        if (aSign > 0) aMag = aMag/turnRate;

        // The limits passed to clamp are the smaller of 0.03 and the gap and the smaller of 0.08
        // and the gap, so a step never jumps past the target. Example: a gap of -2 gives 0.2,
        // limited to -0.08.
        double stepDeg= clamp(aMag/10, Math.min(0.03f,aMag), Math.min(0.08f,aMag)) * aSign;

        currentHeading += stepDeg;

        if (currentHeading!=0) {
            rollCommand =  currentHeading *  (float)Math.sin(currentYawRad);
            lastAltitude =  currentHeading *  (float)Math.cos(currentYawRad);

            // ===== 3) Smoothing + normalizzazione =====
            double invChange = firstUpdate ? 1.0 : 0.1;
            firstUpdate = false;

            // A 10% low-pass toward the new components. Rescaling afterwards keeps the direction
            // smooth while the length always equals currentHeading.
            errorY += invChange * (rollCommand - errorY);
            errorZ += invChange * (lastAltitude        - errorZ);

            double lengths = Math.sqrt(errorY*errorY +
                    errorZ*errorZ);
            errorY = (float)((errorY / lengths) *  currentHeading);
            errorZ = (float)((errorZ / lengths) *  currentHeading);

        } else {
            // With no horizontal demand the outputs decay by 10% per tick and snap to 0 below
            // 0.01.
            errorY += -0.1 * errorY;
            errorZ += -0.1 * errorZ;
            if (Math.abs(errorY) < 0.01) errorY = 0f;
            if (Math.abs(errorZ) < 0.01) errorZ = 0f;
        }

        // Verticale
        double altDiff =targetAltitude - errorX;   // m/s
        int   vSign     = altDiff > 0 ? 1 : -1;
        double vMag      = Math.abs(altDiff);
        // The step is the gap divided by 7, kept between 0.05 and 0.5 but never beyond the gap.
        // Example: a gap of 2 steps 0.286, 10 steps 0.5, and 0.02 steps exactly 0.02.
        vMag = Math.min(Math.max(Math.min(vMag/7,0.5),0.05f),vMag);
        errorX += vMag*vSign;

        averageSpeed = 0.95;
        // Reversed or muted waypoints scale yaw steps by |elapsed| kept between 0.5 and 1.9 and
        // then halved, so the gain runs from 0.25 to 0.95.
        if(waypoints.get(currentIndex).isReversed() || waypoints.get(currentIndex).isMuted() ) averageSpeed = Math.max( Math.min(Math.abs(elapsed), 1.9), 0.5) / 2.0;
        if (controlMode==2) {
            double yawError   = rotateSpeed - lastErrorZ;
            int    sign  = yawError > 0 ? 1 : -1;
            double mag   = Math.abs(yawError);
            double yawstep= Math.min(Math.max(Math.min(mag/8,0.5),0.01f),mag) * sign;

            // The blend works out to lastErrorZ + averageSpeed × yawstep. The raw step is a
            // quarter-eighth of the gap, written as gap/8, kept between 0.01 and 0.5.
            lastErrorZ= (1.0 - averageSpeed)*lastErrorZ + averageSpeed * (lastErrorZ+yawstep);
        }

        if (controlMode==1) {
            if (gpsSatelliteCount>= 1) {
                // Starting from 1, the counter adds rollStep on 29 ticks before it wraps to 0.
                // After that the else branch steers toward rotateSpeed.
                gpsSatelliteCount++;
                if (gpsSatelliteCount==30) {    // ciclo di 30 passi
                    gpsSatelliteCount=0;
                }
                lastErrorZ=lastErrorZ+rollStep;
            } else {
                double heading = rotateSpeed - lastErrorZ;
                int sign = heading > 0 ? 1 : -1;
                // The step is 10% of the yaw-rate gap, kept between 0.1 and 1.0, so a gap smaller
                // than 0.1 can overshoot.
                double deg = Math.min(Math.max(0.1*Math.abs(heading),0.1),1.0);
                lastErrorZ += deg*sign ;
            }
        }

        if (controlMode==3) {
            // comando di rotazione quadratico dall'asse dello stick
            float axis = axisFour/660.0f;
            // Squaring while keeping the sign gives fine control near centre. Example: axisFour
            // 330 gives an axis of 0.5 and a rate of 0.25 × lastBearing.
            rotateSpeed = (axis*Math.abs(axis))*(float)lastBearing;
        }

        if (controlMode==0 || controlMode==3)
            lastErrorZ=rotateSpeed;




        // Moves by 1 per tick and snaps once within 1. Example: from 5 toward 0 it goes 4, 3, 2, 1
        // and then 0.
        if (Math.abs(gimbalMaxSpeed-gimbalRateCommand) > 1) {
            gimbalMaxSpeed=gimbalMaxSpeed < gimbalRateCommand? gimbalMaxSpeed+1:gimbalMaxSpeed-1;
            System.out.printf(("%.2f - %.2f%n"), gimbalMaxSpeed,gimbalRateCommand);
        }
        else gimbalMaxSpeed=gimbalRateCommand;

    }


    /**
     * Schedules a one-shot joystick-timeout check for 3 seconds later on a timer that is not kept
     * in any field, so cancelTimers cannot stop it. It then re-enables decoder polling, sets the
     * video source on the UI thread and handles product change.
     */
    public void onResumeMission() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                onJoystickTimeout();
            }
        }, 3000);

        cancelDecoderPoll = false;
        Log.v("onresume","main camera");
        activity.runOnUiThread(() -> setAutoVideoSource());
        onProductChanged();
    }

    /**
     * Has an effect only during a mission. The target is stored in radians and holdTicks is set to
     * 1, which makes executeNextAction's paused branch drive rotateSpeed until the heading
     * matches.
     */
    public void rotateDrone(int angleDegrees) {
        if (missionActive) {
            cruiseSpeed = Math.toRadians(angleDegrees);
            holdTicks = 1;
        }
    }

    public void onJoystickTimeout() {
         // Cancels the mission only when none is active and the aircraft reports joystick flight
         // mode.
         if (!missionActive && flightMode== FlightMode.JOYSTICK) cancelMission();
    }

}
