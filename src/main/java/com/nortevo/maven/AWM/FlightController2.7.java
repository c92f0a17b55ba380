/*
 * Flies a waypoint mission on a DJI aircraft by driving it through virtual stick commands from an
 * Android activity, keeping all mission, position and camera state in shared fields.
 * startWaypointMission checks the compass and home point, resets motion values, widens or lifts
 * the flight radius limit and sets the connection failsafe to go home, then calls
 * resetFlightAssistant, which stops the control timers, configures the flight assistant and hands
 * over to enableVirtualStick. startTakeoff starts a 200 ms loop that calls executeStep, while
 * computeBearing and updateNavigationData turn local offsets and GPS fixes into a heading, a
 * projected target and several distances. Camera helpers switch the camera mode asynchronously
 * before shooting or recording and call resetTimeout on any error, and UI text is always set
 * through runOnUiThread.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.BatteryManager;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.nortevo.maven.R;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightAssistant;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.ux.widget.WiFiSignalWidget;
import java.util.Timer;
import java.util.TimerTask;
import app.util.GeoMath;

/**
 * Holds the mission state that the navigation, camera and timer methods read and write, so a value
 * set in one callback is seen by the step loop on another thread.
 */
public class FlightController2 implements SensorEventListener {

    LatLng aircraftLatLng;
    /**
     * Reference yaw; updateNavigationData reports the aircraft's rotation since then in yawDelta.
     */
    private double startYaw;
    private int actionValue;
    private double gimbalYawDelta;
    private double yawDelta;
    boolean missionActive;
    private Timer gimbalTimer;
    /**
     * Subtracted from the aircraft yaw before gimbalYawDelta is computed, but only while
     * useFirstOffset is true.
     */
    private double yawBase;
    private boolean abortRequested;                                    // Flag per l'interruzione della missione
    FlightController flightController;
    private Timer missionTimer;
    Location homeLocation;
    private Boolean collisionAvoidanceEnabled;
    private Gimbal gimbal;
    private boolean recording;
    private double gridDistance;
    private double altitude3;
    private Camera camera;
    private double homeDistance;
    private double lastAltitude3;
    private double startDistance;
    private double lastTilt;
    /**
     * Last radius the aircraft accepted; startWaypointMission raises it only inside the
     * setMaxFlightRadius success callback.
     */
    private float maxFlightRadius;
    int batteryLevel;
    private double lastRoll;
    private boolean radiusLimitEnabled;
    private boolean pendingFpvMode;
    private double rollAngle;
    private Timer photoTimer;
    private boolean dronePaused;
    private long takeoffCounter;
    /**
     * computeBearing reads these local offsets in metres, X along the zero angle and Y along the
     * quarter turn, and derives distance and angle from them.
     */
    private double radius;
    private double secondDistance;
    private double homeSecondDistance;
    /**
     * Latest aircraft position in degrees, copied into currentLocation by updateNavigationData.
     */
    private double aircraftLatitude;
    private double gridLatitude;
    /**
     * Kept in radians; updateNavigationData converts it to degrees for projectedGridLocation,
     * unlike gridLatitude, which is already in degrees.
     */
    private double gridLatitudeRad;
    private double aircraftLongitude;
    private boolean isMacro;
    private double elapsed;
    private boolean pendingZoom;
    private double gridLongitude;
    private double turnSmooth;
    private boolean hoverMode;
    private double gridLongitudeRad;
    int waypointIndex;
    double aircraftYaw;
    private boolean homeSet;                                           // Indica se il punto Home è stato registrato
    private double altitudeTarget;
    /**
     * With localY, the offset that computeBearing turns into a distance and angle.
     */
    private double localX;
    private float gimbalRoll;
    private double localY;
    private boolean autoSpeed;
    LatLng targetLatLng;
    private boolean hasMissionData;
    /**
     * Updated only when the move is at least 0.1 m, so it keeps the last useful direction while
     * angleRad follows every update.
     */
    private double headingRad;                                         // Angolo attuale in radianti
    private double headingDeg;
    /**
     * Always headingRad plus a quarter turn, recomputed in computeBearing.
     */
    private double perpendicularBearing;
    /**
     * Set to the full offset length by computeBearing and used as the projection distance in
     * updateNavigationData.
     */
    private double arrivalMargin;
    /**
     * Raw bearing of the latest offset in radians, written even for tiny moves and set to 0 when
     * the offset is zero.
     */
    private double angleRad;
    private boolean cameraReady;
    private double refLat;
    /**
     * A home latitude and longitude that are both zero are treated as a home point not yet known.
     */
    private double homeLatitude;
    private double minAltitude;
    private double refLng;
    private double homeLongitude;
    private int delay;
    /**
     * Starts at 1 before any mission method runs.
     */
    private int missionState = 1;
    boolean useFirstOffset = false;                                    // Se true, sottrae yawBase dallo yaw del drone
    private boolean compassError = false;
    private Boolean apasEnabled;
    double gimbalYawOffset;
    private double remainingDistance;
    private double gimbalYawAngle;
    private double altitude;
    private Context context;
    private WaypointMissionPlannerActivity activity;
    Location currentLocation;
    Location projectedLocation;
    Location gridLocation;
    Location projectedGridLocation;
    Location startLocation;
    private TextView statusText;                                       // Stato mission planner
    /**
     * Cancelled and purged by resetFlightAssistant and startWaypointMission so that no earlier
     * control task keeps sending commands during setup.
     */
    private Timer controlTimer;
    private Timer altitudeTimer;
    private Timer altitudeTimer2;
    /**
     * Drives executeStep every 200 ms once startTakeoff has replaced it.
     */
    private Timer stepTimer;
    private int attempt;
    private WiFiSignalWidget wifiSignalWidget;

    /**
     * Stops the control, altitude and step timers, then sends requests to turn APAS off and
     * collision avoidance off and then on, and finally calls enableVirtualStick with the same
     * step. The SDK requests return asynchronously, so enableVirtualStick may run before any of
     * these callbacks, and the apasEnabled and collisionAvoidanceEnabled fields change only when
     * each callback reports success; collisionAvoidanceEnabled ends with the value of whichever of
     * the two callbacks finishes last.
     */
    public void resetFlightAssistant(final int step) {
        if (step == 1) {
            // Stringa letta ma non usata
            activity.getString(R.string.waypoint_error_drone_not_responding);
        }
        // cancel stops future runs of the timer and purge drops the cancelled tasks from its
        // queue; a cancelled Timer cannot be scheduled again, so later code has to create a new
        // one.
        controlTimer.cancel();
        controlTimer.purge();
        altitudeTimer.cancel();
        altitudeTimer.purge();
        altitudeTimer2.cancel();
        altitudeTimer2.purge();
        stepTimer.cancel();
        stepTimer.purge();
        // The notice is posted before the disable request completes, so it reflects what was asked
        // for rather than a confirmed result.
        if (apasEnabled) postMessage(activity.getString(R.string.apas_disabled));
        if (flightController != null) {
            FlightAssistant flightAssistant = flightController.getFlightAssistant();
            if (flightAssistant != null) {
                // Disabilita APAS
                flightAssistant.setAdvancedPilotAssistanceSystemEnabled(false, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            apasEnabled = false;
                            Log.d("FlightAssistant", "APAS disabilitato con successo");
                        } else {
                            Log.e("FlightAssistant", "Errore nel disabilitare APAS: " + error.getDescription());
                        }
                    }
                });
                // Disabilita l'evitamento ostacoli
                flightAssistant.setCollisionAvoidanceEnabled(false, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            collisionAvoidanceEnabled = false;
                            Log.d("FlightAssistant", "Evitamento ostacoli disabilitato con successo");
                        } else {
                            Log.e("FlightAssistant", "Errore nel disabilitare l'evitamento ostacoli: " + error.getDescription());
                        }
                    }
                });

                // Abilita l'evitamento ostacoli
                flightAssistant.setCollisionAvoidanceEnabled(true, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            collisionAvoidanceEnabled = true;
                            Log.d("FlightAssistant", "Evitamento ostacoli abilitato con successo");
                        } else {
                            Log.e("FlightAssistant", "Errore nell'abilitare l'evitamento ostacoli: " + error.getDescription());
                        }
                    }
                });
            } else {
                Log.e("FlightAssistant", "FlightAssistant non disponibile per questo drone.");
            }
        } else {
            // Even without a flight controller the method still goes on to enableVirtualStick,
            // which handles the null case itself.
            Log.e("FlightController", "mFlightController è null! Impossibile configurare APAS o evitamento ostacoli.");
        }
        // Abilita il virtual stick
        enableVirtualStick(step);
    }

    /**
     * Converts the local offset into a distance and a bearing. For the offset (3, 4) the distance
     * is 5 and asin(4/5) gives about 0.927 rad; for (-3, 4) the else branch gives PI - 0.927,
     * about 2.214 rad, so the result covers the left half-plane that asin alone cannot reach, in
     * the range from -PI/2 to 3PI/2. The distance is then used by updateNavigationData as the
     * projection length.
     */
    public void computeBearing() {
        // Calcola la distanza da percorrere
        double distM = Math.sqrt(localX * localX + localY * localY);
        arrivalMargin = distM;
        // Calcola l'angolo del bearing.
        if (distM > 0) {
            // A zero localX with a nonzero localY falls into the else branch; with (0, 4) that
            // gives PI - PI/2 = PI/2, the same as the first branch would.
            if (localX > 0) {
                angleRad = Math.asin(localY / distM);
            } else {
                angleRad = Math.PI - Math.asin(localY / distM);
            }
        } else angleRad = 0;
        // Aggiorna la direzione solo se lo spostamento è significativo
        if (arrivalMargin >= 0.1) {
            headingRad = angleRad;
        }
        perpendicularBearing = headingRad + Math.PI/2;
        updateSmoothedVelocity();
    }

    /**
     * Asks the flight controller for its current virtual stick state and lets
     * VirtualStickStateCallback continue with this object and the given step. Without a flight
     * controller the user is told and onAircraftEvent receives the same step, so the caller's flow
     * still moves on.
     */
    public void enableVirtualStick(final int step) {
        if (step == 1) {
            // Stringhe lette ma non usate
            activity.getString(R.string.waypoint_error_disable_sport_mode_before);
            activity.getString(R.string.waypoint_error_disable_tripod_mode_before);
            activity.getString(R.string.waypoint_error_1001);
        }

        if (flightController != null) {
            flightController.getVirtualStickModeEnabled(new VirtualStickStateCallback(this, step));
        } else {
            Log.e("virtual stick", "mFlightController è null! Impossibile abilitare il Virtual Stick.");
            showMessage(activity.getString(R.string.flight_controller_not_initialized));
            onAircraftEvent(step);
        }
    }

    /**
     * Rotates the gimbal pitch to an absolute angle over one second, with roll and yaw at 0, but
     * only while a mission is active. For angle -90 the pitch sent is -90.0. resetTimeout is
     * scheduled 1.5 s later whether the rotation succeeded, failed or was never sent because the
     * gimbal is null, so the mission moves on after a fixed wait rather than on the callback.
     */
    public void rotateGimbal(final int angle) {
        if (missionActive) {
            final float pitchValue = angle;
            // Verifica che il gimbal sia disponibile
            if (gimbal != null) {
                // Rotazione ad angolo assoluto
                Rotation rotation = new Rotation.Builder()
                        .mode(RotationMode.ABSOLUTE_ANGLE)
                        .pitch(pitchValue)
                        .roll(0)
                        .yaw(0)
                        .time(1.0)
                        .build();
                // Esegui la rotazione del gimbal
                gimbal.rotate(rotation, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            Log.d("Gimbal", "Gimbal ruotato con successo all'angolo assoluto: " + pitchValue);
                        } else {
                            Log.e("Gimbal", "Errore durante la rotazione del gimbal: " + error.getDescription());
                        }
                    }
                });
            } else {
                Log.e("Gimbal", "mGimbal è null! Impossibile ruotare il gimbal.");
            }
            gimbalTimer = new Timer();
            gimbalTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    resetTimeout();
                }
            }, 1500L); // 1500 ms
        }
    }

    /**
     * Returns true when the mission is refused and cancelled, and false once setup has been
     * started; the radius, failsafe and flight assistant requests are all asynchronous, so false
     * does not mean they have succeeded.
     */
    public boolean startWaypointMission() {
        // Reset interruption requested variable
        abortRequested = false;

        // The compass check comes before the home check, so a missing calibration is reported even
        // when the home point is also missing.
        if (compassError) {
            notifyStatus(activity.getString(R.string.mission_error_compass_needs_to_be_calibrated), 1, false);
            cancelMission();
            return true;
        }

        // Check if Home point has been recorded yet and return an error if necessary
        if (!homeSet) {
            notifyStatus(activity.getString(R.string.mission_error_home_point_not_recorded_yet), 1, false);
            cancelMission();
            return true;
        }

        // Motion values are reset before any timer is stopped or the aircraft reconfigured.
        resetMotionValues(true);

        // Ferma i timer di controllo
        if (controlTimer != null) {
            controlTimer.cancel();
            controlTimer.purge();
        }

        if (altitudeTimer != null) {
            altitudeTimer.cancel();
            altitudeTimer.purge();
        }

        // manage mission radius
        if (radiusLimitEnabled) {
            // Farthest waypoint distance from the start location, in metres.
            float lastWaypoint = getMaxDistanceFrom(startLocation);
            Log.v("missionExecutor", "distanza massima waypoint " + lastWaypoint);
            // The limit must cover the farthest waypoint plus a 10 m margin. For a farthest
            // waypoint at 500.4 m, Math.round(510.4) is 510, so a current radius of 500 triggers a
            // change and setMaxFlightRadius receives (int) 510.4 = 510.
            if (maxFlightRadius < Math.round(lastWaypoint + 10)) {
                if (flightController != null) {
                    // Beyond 1990 m the limit is switched off entirely instead of being raised.
                    if (lastWaypoint > 1990) {
                        flightController.setMaxFlightRadiusLimitationEnabled(false, new CommonCallbacks.CompletionCallback() {
                                    @Override
                                    public void onResult(DJIError error) {
                                        if (error == null) {
                                            radiusLimitEnabled = false;
                                            Log.d("FlightRadius", "Limite del raggio di volo disabilitato con successo");
                                        } else {
                                            Log.e("FlightRadius", "Errore nel disabilitare il limite del raggio di volo: " + error.getDescription());
                                        }
                                    }
                                }
                        );
                    } else {
                        int maxFlightRadius2 = (int) (lastWaypoint + 10);
                        // Imposta il raggio massimo di volo
                        flightController.setMaxFlightRadius(maxFlightRadius2, new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError error) {
                                if (error == null) {
                                    maxFlightRadius = maxFlightRadius2;
                                    Log.d("FlightRadius", "Raggio massimo di volo impostato con successo a " + maxFlightRadius2 + " metri");
                                } else {
                                    Log.e("FlightRadius", "Errore nell'impostare il raggio massimo di volo: " + error.getDescription());
                                }
                            }
                        });
                    }
                } else {
                    Log.e("FlightController", "mFlightController è null! Impossibile configurare il raggio massimo di volo.");
                }
            }
        }

        // Recupera il comportamento di failsafe corrente
        if (flightController != null) {
            // Reads the current failsafe first and writes GO_HOME only when it differs, so a value
            // that is already correct is not sent again.
            flightController.getConnectionFailSafeBehavior(new CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>() {
                @Override
                public void onSuccess(ConnectionFailSafeBehavior currentBehavior) {
                    // Controlla se il comportamento è già GO_HOME
                    if (currentBehavior != ConnectionFailSafeBehavior.GO_HOME) {
                        // Imposta il comportamento di failsafe su GO_HOME
                        flightController.setConnectionFailSafeBehavior(ConnectionFailSafeBehavior.GO_HOME, new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError error) {
                                if (error == null) {
                                    Log.d("Failsafe", "Comportamento di failsafe impostato con successo su GO_HOME");
                                } else {
                                    Log.e("Failsafe", "Errore nell'impostare il comportamento di failsafe: " + error.getDescription());
                                }
                            }
                        });
                    } else {
                        Log.d("Failsafe", "Comportamento di failsafe già impostato su GO_HOME");
                    }
                }

                @Override
                public void onFailure(DJIError error) {
                    Log.e("Failsafe", "Errore nel recuperare il comportamento di failsafe: " + error.getDescription());
                }
            });
        } else {
            Log.e("Failsafe", "mFlightController è null! Impossibile configurare il comportamento di failsafe.");
        }
        // Continue with virtual stick activation
        System.out.println("Attivo stick for waypoint Mission");
        // Step 1 also selects the extra error strings read in resetFlightAssistant and
        // enableVirtualStick.
        resetFlightAssistant(1);
        return false;
    }

    /**
     * TextView changes must happen on the Android UI thread, while this method is called from
     * timer and SDK callback threads, so the update is posted there; the message is final so the
     * Runnable can capture it.
     */
    public void showStatusMessage(final String message) {
        // Aggiorna la TextView sul thread UI
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(message);
            }
        });
    }

    /**
     * Marks the mission active with mission data present, runs planner step 1 and replaces the
     * step timer with a loop that calls executeStep every 200 ms, first after 200 ms, which is
     * five steps per second. The old timer is cancelled before the new one is created so that only
     * one step loop runs. Because missionActive has just been set, the camera messages depend only
     * on dronePaused.
     */
    public void startTakeoff() {
        takeoffCounter = 0;
        missionActive = true;
        Log.v("missionExecutor", "attivo takeoff " + attempt);
        // attempt is logged before and after being set to 10, so the log shows the old and the new
        // value.
        attempt = 10;
        Log.v("missionExecutor", "attivato takeoff " + attempt);
        hasMissionData = true;
        activity.runPlannerStep(1);
        stepTimer.cancel();
        stepTimer.purge();
        stepTimer = new Timer();
        stepTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                executeStep();
            }
        }, 200L, 200L);
        if (!dronePaused && missionActive) {
            if (recording) showCameraStatusMessage(true);
            if (pendingFpvMode) showCameraStatusMessage(false);
        }
    }

    /**
     * Puts the camera in video mode and then calls startVideoRecording2. Cameras with flat camera
     * mode use VIDEO_NORMAL, the others use RECORD_VIDEO, and the mode is written only when the
     * current one differs. Every failure path, including a null camera, calls resetTimeout, so the
     * mission is moved on instead of waiting for a recording that never starts.
     */
    public void startVideoRecording() {
        if (camera != null) {
            if (camera.isFlatCameraModeSupported()) {
                // La fotocamera supporta Flat Camera Mode
                Log.d("missionexecutor", "La fotocamera supporta Flat Camera Mode.");
                // Verifica la modalità corrente della camera
                camera.getFlatMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FlatCameraMode>() {
                    @Override
                    public void onSuccess(SettingsDefinitions.FlatCameraMode mode) {
                        if (mode == SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL) {
                            // Modalità già impostata su VIDEO_NORMAL
                            Log.d("missionexecutor", "La fotocamera è già in modalità VIDEO_NORMAL.");
                            startVideoRecording2();
                        } else {
                            // Imposta VIDEO_NORMAL
                            Log.d("missionexecutor", "La fotocamera non è in modalità VIDEO_NORMAL. Imposto FlatCameraMode.VIDEO_NORMAL...");
                            camera.setFlatMode(SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError error) {
                                    if (error == null) {
                                        Log.d("missionexecutor", "FlatCameraMode impostata con successo su VIDEO_NORMAL.");
                                        startVideoRecording2();
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare FlatCameraMode: " + error.getDescription());
                                        // Gestisci l'errore
                                        resetTimeout();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(DJIError error) {
                        Log.e("missionexecutor", "Errore nel recuperare la modalità Flat della fotocamera: " + error.getDescription());
                        // Gestisci l'errore
                        resetTimeout();
                    }
                });
            } else {
                // La fotocamera non supporta Flat Camera Mode, utilizza setMode per video
                Log.d("missionexecutor", "Flat Camera Mode non è supportata. Uso setMode...");
                // Verifica la modalità corrente della camera
                camera.getMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.CameraMode>() {
                    @Override
                    public void onSuccess(SettingsDefinitions.CameraMode mode) {
                        if (mode == SettingsDefinitions.CameraMode.RECORD_VIDEO) {
                            // Modalità video già impostata
                            Log.d("missionexecutor", "La fotocamera è già in modalità video.");
                            startVideoRecording2();
                        } else {
                            // Cambia modalità a video
                            Log.d("missionexecutor", "La fotocamera non è in modalità video. Imposto la modalità video...");
                            camera.setMode(SettingsDefinitions.CameraMode.RECORD_VIDEO, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError error) {
                                    if (error == null) {
                                        Log.d("missionexecutor", "Modalità video impostata con successo.");
                                        startVideoRecording2();
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare la modalità video: " + error.getDescription());
                                        // Gestisci l'errore
                                        resetTimeout();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(DJIError error) {
                        Log.e("missionexecutor", "Errore nel recuperare la modalità della fotocamera: " + error.getDescription());
                        // Gestisci l'errore
                        resetTimeout();
                    }
                });
            }
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile avviare la registrazione.");
            // Gestisci l'errore
            resetTimeout();
        }
    }

    /**
     * Refreshes every position and distance derived from the latest aircraft fix and the bearing
     * from computeBearing. The projected target lies arrivalMargin metres from the aircraft along
     * angleRad. All distances are floored at 0.01 m, so later users of these fields never see zero
     * or a negative value.
     */
    public void updateNavigationData() {
        // === Distanze ===

        // Posizione attuale
        currentLocation.setLatitude(aircraftLatitude);
        currentLocation.setLongitude(aircraftLongitude);

        // Proiezione lungo angleRad
        LatLng projectedLatLng = GeoMath.destination(aircraftLatLng, arrivalMargin * 1.0, angleRad);
        targetLatLng = projectedLatLng;

        // Posizione proiettata in radianti e in gradi
        refLng = projectedLatLng.longitude * 0.017453292519943295;
        refLat = projectedLatLng.latitude * 0.017453292519943295;
        projectedLocation.setLatitude(refLat * 57.29577951308232);
        projectedLocation.setLongitude(refLng * 57.29577951308232);

        // Punti della griglia
        gridLocation.setLatitude(gridLatitude);
        gridLocation.setLongitude(gridLongitude);
        projectedGridLocation.setLatitude(gridLatitudeRad * 57.29577951308232);
        projectedGridLocation.setLongitude(gridLongitudeRad * 57.29577951308232);
        // Waypoint index 0 measures from the start location instead of a grid point, and
        // secondDistance is left as it was.
        if (waypointIndex > 0) {
            gridDistance = gridLocation.distanceTo(currentLocation);
            secondDistance = projectedGridLocation.distanceTo(projectedLocation);
        } else {
            gridDistance = startLocation.distanceTo(currentLocation);
        }
        if (gridDistance <= 0.01) gridDistance = 0.01;
        if (secondDistance <= 0.01) secondDistance = 0.01;

        // A home point at exactly latitude 0 and longitude 0 counts as not set; in that case
        // homeSecondDistance keeps its previous value.
        if (homeLatitude != 0 || homeLongitude != 0) {
            // --- Distanze home point ---
            homeDistance = homeLocation.distanceTo(currentLocation);
            homeSecondDistance = homeLocation.distanceTo(projectedLocation);
            if (homeDistance <= 0.01) homeDistance = 0.01;
            if (homeSecondDistance <= 0.01) homeSecondDistance = 0.01;
        } else {
            // Punto home non ancora impostato
            homeDistance = 0.01;
        }

        // startDistance depends on homeSet rather than on the start location itself; until the
        // home point is recorded it stays at the 0.01 floor.
        if (homeSet) {
            startDistance = startLocation.distanceTo(currentLocation);
            if (startDistance <= 0.01) startDistance = 0.01;
        } else {
            startDistance = 0.01;
        }

        // Plain difference in the same units as aircraftYaw, with no wrap-around, so 10 minus 350
        // gives -340.
        yawDelta = aircraftYaw - startYaw;

        // Yaw del drone, con offset fisso se attivo
        double gimbalYawForRelY = aircraftYaw;
        if (useFirstOffset) {
            gimbalYawForRelY = aircraftYaw - yawBase;
        }

        // For aircraftYaw 90, yawBase 30 and gimbalYawOffset 10 the result is 50 with
        // useFirstOffset and 80 without it.
        gimbalYawDelta = gimbalYawForRelY - gimbalYawOffset;
    }

    /**
     * Every error path, including a null camera and a failed mode read or write, calls
     * resetTimeout, so a missed photo does not stop the mission.
     */
    public void takePhoto2() {
        // Sequenza:
        // 1) Se il drone supporta la Flat Camera Mode, attiva "PHOTO_SINGLE".
        // 2) Altrimenti, cambia la modalità a "SHOOT_PHOTO".
        // 3) Da qui, esegui lo scatto.
        if (camera != null) {
            if (camera.isFlatCameraModeSupported()) {
                // La fotocamera supporta Flat Camera Mode
                Log.d("missionexecutor", "La fotocamera supporta Flat Camera Mode.");
                // Verifica la modalità corrente della camera
                camera.getFlatMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FlatCameraMode>() {
                    @Override
                    public void onSuccess(SettingsDefinitions.FlatCameraMode mode) {
                        if (mode == SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE) {
                            // Modalità già impostata su PHOTO_SINGLE
                            Log.d("missionexecutor", "La fotocamera è già in modalità PHOTO_SINGLE.");
                            takePhoto();
                        } else {
                            // Imposta PHOTO_SINGLE
                            Log.d("missionexecutor", "La fotocamera non è in modalità PHOTO_SINGLE. Imposto FlatCameraMode.PHOTO_SINGLE...");
                            camera.setFlatMode(SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError error) {
                                    if (error == null) {
                                        Log.d("missionexecutor", "FlatCameraMode impostata con successo su PHOTO_SINGLE.");
                                        takePhoto();
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare FlatCameraMode: " + error.getDescription());
                                        // Gestisci l'errore
                                        resetTimeout();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(DJIError error) {
                        Log.e("missionexecutor", "Errore nel recuperare la modalità Flat della fotocamera: " + error.getDescription());
                        // Gestisci l'errore
                        resetTimeout();
                    }
                });

            } else {
                // La fotocamera non supporta Flat Camera Mode, utilizza setMode
                Log.d("missionexecutor", "Flat Camera Mode non è supportata. Uso setMode...");
                // Verifica la modalità corrente della camera
                camera.getMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.CameraMode>() {
                    @Override
                    public void onSuccess(SettingsDefinitions.CameraMode mode) {
                        if (mode == SettingsDefinitions.CameraMode.SHOOT_PHOTO) {
                            // Modalità foto già impostata
                            Log.d("missionexecutor", "La fotocamera è già in modalità foto.");
                            takePhoto();
                        } else {
                            // Cambia modalità a foto
                            Log.d("missionexecutor", "La fotocamera non è in modalità foto. Imposto la modalità foto...");
                            camera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError error) {
                                    if (error == null) {
                                        Log.d("missionexecutor", "Modalità foto impostata con successo.");
                                        takePhoto();
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare la modalità foto: " + error.getDescription());
                                        // Gestisci l'errore
                                        resetTimeout();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(DJIError error) {
                        Log.e("missionexecutor", "Errore nel recuperare la modalità della fotocamera: " + error.getDescription());
                        // Gestisci l'errore
                        resetTimeout();
                    }
                });
            }
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile scattare la foto.");
            // Gestisci l'errore
            resetTimeout();
        }
    }

    /**
     * Reads the charge of the Android device running the app, not of the aircraft, as a percentage
     * through BATTERY_PROPERTY_CAPACITY, then refreshes the counter on the UI thread because this
     * can be called from a background thread.
     */
    public void updateBatteryLevel() {
        // Recuperare il livello della batteria
        BatteryManager bm = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Aggiornare il contatore sul thread UI
        activity.runOnUiThread(this::updateCounter);
    }
}
