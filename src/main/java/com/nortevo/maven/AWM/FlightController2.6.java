/*
 * Binds a connected aircraft's hardware to the app and turns its asynchronous callbacks into
 * shared field state that the rest of the program reads. onProductChanged resolves the current
 * product and caches its flight controller, battery, remote controller, gimbal and camera. It
 * retries every 2 seconds until all of them are present, and only then registers their callbacks.
 * The flight-controller callback refreshes position, attitude, mode flags and motor state on every
 * update, then runs helper work at full, half and quarter rate. Remote-controller callbacks map
 * stick positions through configurable axis indexes and turn button press and release edges into
 * timed long-press or short-press camera actions. onWaypointStatus restarts a fixed-rate timer
 * that sends virtual-stick commands.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.nortevo.maven.R;
import com.nortevo.maven.myPreFlightStatusWidget;

import dji.common.battery.BatteryState;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.FlightMode;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.GimbalState;
import dji.common.model.LocationCoordinate2D;
import dji.common.remotecontroller.HardwareState;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;
import dji.ux.widget.controls.CameraControlsWidget;
import java.util.Timer;
import java.util.TimerTask;

// Reacts to a connected or disconnected aircraft: binds the flight controller, battery, remote
// controller, gimbal and camera callbacks, tracks flight state and home position, and drives
// the camera shutter and recording buttons.
public class FlightController2 implements SensorEventListener {

    /* ---- Timing / limits ---- */
    private static final long   INTERVAL_MS        = 66;
    /**
     * onProductChanged calls onStop only when attempt lies strictly between 0 and this bound, that
     * is from 1 to 299.
     */
    private static final int    MAX_ATTEMPTS       = 300;
    /**
     * attempt is reset to this value when a paused aircraft reports that it is flying again.
     */
    private static final int    RETRY_ATTEMPTS     = 30;

    /* =======================  Aircraft hardware  ======================= */
    BaseProduct          product;
    /**
     * Reassigned from the Aircraft on every product change. If it is null, callback registration
     * is skipped and a retry is scheduled instead.
     */
    FlightController     flightController;
    private Battery      aircraftBattery;
    private RemoteController remoteController;
    private Gimbal       gimbal;
    private Camera       camera;
    /**
     * Obtained only when the flight controller is non-null; otherwise it keeps its previous value.
     * It is read on each flight-controller update to refresh compassError.
     */
    private Compass      compass;

    /* =======================  Mission / connection state  ======================= */
    int               connectStep;
    private int       missionState         = 1;
    /**
     * Recomputed after each product change from the product's connection state. It chooses between
     * binding the callbacks with runPlannerStep(0) and calling runPlannerStep(-1).
     */
    private Boolean   connected;
    /**
     * When true, a disconnect cancels the mission, and the camera callbacks may show status
     * messages.
     */
    boolean           missionActive;
    /**
     * Compared against MAX_ATTEMPTS at the start of onProductChanged, and set to RETRY_ATTEMPTS
     * when a paused aircraft takes off.
     */
    private int       attempt;
    private boolean   paused;

    /* =======================  Map / location  ======================= */
    LatLng         aircraftLatLng;
    /**
     * Its latitude and longitude are overwritten with the home coordinate whenever the reported
     * home point changes.
     */
    Location       droneLocation;
    /**
     * Null until the first home location arrives. Afterwards it is compared field by field with
     * each new report, so updateHomePoint runs only on a real change.
     */
    LocationCoordinate2D homeCoordinate;
    private GoogleMap googleMap;
    double         aircraftAltitude;
    private double aircraftLatitude;
    /**
     * Degrees multiplied by pi/180. For example, 45 degrees becomes about 0.785 rad.
     */
    private double currentLatRad;
    private double aircraftLongitude;
    private double currentLonRad;
    /**
     * Yaw in degrees taken straight from the attitude. aircraftHeading holds the same angle in
     * radians, and droneHeadingDeg holds a copy in degrees.
     */
    private double aircraftYaw;
    private double aircraftHeading;
    private double droneHeadingDeg;
    /**
     * Refreshed on each update only while a compass is bound; otherwise it keeps its last value.
     */
    private boolean compassError = false;

    /* =======================  Flight state  ======================= */
    GPSSignalLevel      gpsLevel;
    int                 satelliteCount;
    private FlightMode  flightMode;
    private boolean     goHomeActive;
    private boolean     homeSet;
    private boolean     isSimulatorOn;
    private boolean     landingNotified;
    private boolean     returnHomeNotified;
    private boolean     motorsOn;
    private boolean     flying;
    private boolean     initialized2;
    /**
     * localX, localY and altitudeOffset hold the X, Y and Z velocities from the latest
     * flight-controller state.
     */
    private double      localX;
    private double      localY;
    private double      altitudeOffset;
    /**
     * Flips on every flight-controller update. The half-rate group runs only on the update that
     * finds it true.
     */
    private boolean     everyOtherTick;
    /**
     * Flips each time the half-rate group runs, so the quarter-rate group runs on every fourth
     * update.
     */
    private boolean     alternateTick;

    /* =======================  Gimbal  ======================= */
    private double   gimbalRelativeYaw;
    /**
     * Aircraft yaw plus gimbal yaw relative to the heading. For example, 90 + (-30) gives 60
     * degrees. aircraftYaw comes from the flight-controller callback, so the sum uses the latest
     * yaw that callback has stored.
     */
    private double   droneYaw;
    private double   gimbalPitch;
    /**
     * True while the gimbal reports FPV mode. Each change between FPV and other modes posts one
     * message.
     */
    private boolean  gimbalFollowYaw;

    /* =======================  Battery  ======================= */
    int aircraftBatteryPercent = 101;
    /**
     * Uses the same 101 starting value as the aircraft battery, so the first remote report is
     * always forwarded.
     */
    int remoteBatteryPercent   = 101;

    /* =======================  Joystick axes and buttons  ======================= */
    private long[]   stickValues;
    /**
     * Each axis index picks one of the eight stickValues slots, so an axis can be remapped or
     * inverted without changing the callback.
     */
    private int      axisOneIndex;
    private int      axisTwoIndex;
    private int      axisThreeIndex;
    private int      axisFourIndex;
    private long     axisOne;
    private long     axisTwo;
    private long     axisThree;
    private long     axisFour;
    /**
     * Press latch for the shoot-photo-and-record button. It is set on press and cleared on
     * release, so toggleRecording runs once per press.
     */
    private Boolean  missionStopped;
    /**
     * Press latch for the shutter button, used to detect the press and release edges.
     */
    private boolean  shutterHeld;
    /**
     * Press latch for the record button, used the same way as shutterHeld.
     */
    private boolean  fpvSwitchEnabled;
    /**
     * When true at shutter release, the release is consumed: the flag is cleared and no photo
     * action runs.
     */
    private boolean  gimbalConfigured;
    /**
     * When true at record-button release, the release is consumed in the same way as
     * gimbalConfigured.
     */
    private boolean  recording2;
    /**
     * Together with finished, this decides whether a button press arms the 1500 ms long-press
     * timers.
     */
    private boolean  autoStart;
    private boolean  finished;
    /**
     * Gates the short-press actions on release of the shutter and record buttons.
     */
    private boolean  autoShootEnabled;

    /* =======================  Camera  ======================= */
    private SettingsDefinitions.CameraMode cameraMode;
    private boolean  recording;
    /**
     * Mirrors whether the camera reports interval photo shooting; each rising edge can show a
     * status message.
     */
    private boolean  pendingFpvMode;
    private boolean  cameraMessageSuppressed;
    /**
     * One-shot request. On the next report of playback, media download or broadcast mode it is
     * cleared and setPhotoMode is called.
     */
    private boolean  modeChangePending;
    /**
     * False in photo mode and after a wide-FOV video report. Otherwise it is true in video mode.
     */
    private boolean  isAlternateSpacing;
    /**
     * ratio4x3 and ratio3x2 are mutually exclusive. Any other photo aspect ratio leaves both
     * false, and video mode clears both.
     */
    private boolean  ratio4x3;
    private boolean  ratio3x2;

    /* =======================  UI  ======================= */
    private Context  context;
    private WaypointMissionPlannerActivity  activity;
    FrameLayout      fpvContainer;
    private myPreFlightStatusWidget preFlightWidget;
    private ImageButton    cameraModeButton;
    private CameraControlsWidget cameraControlsWidget;

    /* =======================  Timers  ======================= */
    private Timer controlTimer;
    private Timer missionTimer;
    private Timer altitudeTimer;
    private Timer gimbalTimer2;
    private Timer gimbalTimer3;
    /**
     * Must be non-null before the first shutter release, because it is cancelled unconditionally
     * there.
     */
    private Timer shootTimer;
    /**
     * Long-press timer for the record button. It must also be non-null before the first release.
     */
    private Timer photoTimer2;

    /* =======================  Waypoint timing  ======================= */
    private long    startTime;

    /* =======================  Further state  ======================= */
    private int      actionValue;
    private int      cameraZoom;
    private int      modeIndex;
    private boolean  dronePaused;
    private double   distanceToHome;
    private double   lastBearing;
    private double   lastTilt;
    private double   lastDistance2;
    private double   lastAltitude2;
    private double   prevLatitude;
    private double   lastHeading;
    private double   lastRoll;
    private double   distanceA;
    private double   distanceB;
    private double   lastDistance;
    private double   lastAltitude3;
    private double   altitudeRate;
    private double   targetAltitude;
    private double   prevLongitude;
    private double   lastPitch;

    /* =======================  Lifecycle callbacks  ======================= */

    public void onProductChanged() {
        // The previous session is stopped only when attempt is in range. The method can also be
        // re-entered from its own 2-second retry timer.
        if (attempt > 0 && attempt < MAX_ATTEMPTS) {
            onStop();
        }

        // Reset on every product change and again just before the flight-controller callback is
        // registered.
        connectStep = -1;
        Log.v("on product change", "-----");
        product = com.nortevo.maven.SdkApplication.getCurrentProduct();
        if (product != null) Log.v("on product change", "product " + product.getModel());

        // Components are bound only for a connected Aircraft. For any other product the cached
        // fields keep their earlier values.
        if (product != null && product.isConnected()) {
            if (product instanceof Aircraft) {
                flightController = ((Aircraft) product).getFlightController();
                aircraftBattery  = ((Aircraft) product).getBattery();
                remoteController = ((Aircraft) product).getRemoteController();
                gimbal           = ((Aircraft) product).getGimbal();
                camera           = ((Aircraft) product).getCamera();
                if (flightController != null) {
                    compass = flightController.getCompass();
                }
                // Air-link configuration and decoder polling start as soon as the components are
                // cached, before any callback is registered.
                configureAirLink();
                pollDecoderReady();
            }
        } else {
            // connected still holds the value from the previous call here, because it is
            // recomputed only below.
            if (connected) Log.v("on product change", "DISCONNECT!!");
            // On disconnect, an active mission is cancelled before the last aircraft position is
            // saved.
            if (missionActive) cancelMission();
            saveLastDronePosition();
        }

        // Recomputed after the branch above, so it reflects the product obtained on this call.
        connected = product != null && product.isConnected();
        if (connected) {
            Log.v("flight controller call back", "connesso");
            queryFlightSettings();
        } else {
            Log.v("flight controller call back", "non connesso");
        }

        if (connected) {
            // The planner step is 0 on connect and -1 at the end when not connected.
            activity.runPlannerStep(0);
            // If any component is still null, a new Timer calls this method again after 2000 ms,
            // and it returns without registering callbacks. This repeats until all five components
            // exist, and each retry starts again from the onStop check at the top.
            if (flightController == null || aircraftBattery == null
                    || remoteController == null || gimbal == null || camera == null) {
                /* Components not yet initialised – retry shortly */
                Timer retry = new Timer();
                retry.schedule(new TimerTask() {
                    @Override public void run() { onProductChanged(); }
                }, 2000);
                return;
            }

            if (flightController != null) {
                Log.v("on product change", "mFlightController " + flightController);
                connectStep = -1;
                // Each state update refreshes flags and coordinates, then runs the rate-divided
                // helpers. Window flag changes are posted through runOnUiThread.
                flightController.setStateCallback(new FlightControllerState.Callback() {

                    /* ---- Helper: keep screen on while motors spinning ---- */
                    private void keepScreenOn() {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    private void releaseScreenOn() {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    private void warnImageTransmission() {
                        preFlightWidget.showImageTransmissionWarning();
                    }

                    @Override
                    public void onUpdate(FlightControllerState state) {

                        /* Log GPS signal level changes */
                        GPSSignalLevel level = state.getGPSSignalLevel();
                        if (level != null) {
                            if (level != gpsLevel) {
                                Log.v("flight controller call back", "Current GPS signal level: " + level.name());
                                gpsLevel = level;
                            }
                        } else {
                            Log.v("flight controller call back", "GPS signal level is null");
                        }

                        /* Mark home point set */
                        if (state.isHomeLocationSet() && !homeSet) {
                            homeSet = true;
                        }
                        if (homeSet && !state.isHomeLocationSet()) {
                            homeSet = false;
                            scheduleMarkerRemoval();
                        }

                        /* Update home point coordinates */
                        if (homeSet && state.getHomeLocation() != null) {
                            // Exact coordinate comparison, so droneLocation and updateHomePoint
                            // change only when the home point actually moves.
                            if (homeCoordinate == null ||
                                    homeCoordinate.getLatitude()  != state.getHomeLocation().getLatitude() ||
                                    homeCoordinate.getLongitude() != state.getHomeLocation().getLongitude()) {
                                homeCoordinate = state.getHomeLocation();
                                droneLocation.setLongitude(homeCoordinate.getLongitude());
                                droneLocation.setLatitude(homeCoordinate.getLatitude());
                                updateHomePoint();
                            }
                        }

                        /* Track flight-mode transitions */
                        if (state.getFlightMode() != flightMode) {
                            flightMode = state.getFlightMode();
                            goHomeActive = state.getFlightMode() == FlightMode.GO_HOME;
                            if (state.getFlightMode() == FlightMode.ASSISTED_TAKEOFF
                                    || state.getFlightMode() == FlightMode.AUTO_TAKEOFF) {
                                // Entering either takeoff mode sets isSimulatorOn and shows the
                                // take-off message once.
                                if (!isSimulatorOn) {
                                    isSimulatorOn = true;
                                    showTransientMessage(context.getString(R.string.take_off));
                                }
                            }
                            // On the first mode change after leaving takeoff, homeSet and
                            // isSimulatorOn are cleared after 2000 ms. If the aircraft still
                            // reports a home point, homeSet is set again on the next update.
                            if (isSimulatorOn
                                    && state.getFlightMode() != FlightMode.ASSISTED_TAKEOFF
                                    && state.getFlightMode() != FlightMode.AUTO_TAKEOFF) {
                                new Timer().schedule(new TimerTask() {
                                    @Override public void run() {
                                        homeSet        = false;
                                        isSimulatorOn  = false;
                                    }
                                }, 2000);
                            }
                            // The landing and return-to-home messages each use a flag that is set
                            // on entering the mode and cleared on leaving it, so each message
                            // shows once per entry.
                            if (state.getFlightMode() == FlightMode.AUTO_LANDING && !landingNotified) {
                                landingNotified = true;
                                showTransientMessage(context.getString(R.string.landing));
                            }
                            if (landingNotified && state.getFlightMode() != FlightMode.AUTO_LANDING) {
                                landingNotified = false;
                            }
                            if (state.getFlightMode() == FlightMode.GO_HOME && !returnHomeNotified) {
                                returnHomeNotified = true;
                                showTransientMessage(context.getString(R.string.return_to_home));
                            }
                            if (returnHomeNotified && state.getFlightMode() != FlightMode.GO_HOME) {
                                returnHomeNotified = false;
                            }
                        }

                        /* Refresh aircraft coordinates */
                        aircraftLatitude  = state.getAircraftLocation().getLatitude();
                        aircraftLongitude = state.getAircraftLocation().getLongitude();
                        aircraftAltitude  = state.getAircraftLocation().getAltitude();
                        currentLatRad = aircraftLatitude  * (Math.PI / 180.0);
                        currentLonRad = aircraftLongitude * (Math.PI / 180.0);
                        aircraftLatLng = new LatLng(aircraftLatitude, aircraftLongitude);

                        /* Attitude / heading */
                        aircraftYaw     = state.getAttitude().yaw;
                        aircraftHeading = aircraftYaw * (Math.PI / 180.0);
                        droneHeadingDeg = aircraftYaw;
                        if (compass != null) compassError = compass.hasError();

                        /* Satellites and speed components */
                        satelliteCount = state.getSatelliteCount();
                        localX         = state.getVelocityX();
                        localY         = state.getVelocityY();
                        altitudeOffset = state.getVelocityZ();

                        /* Motors on/off */
                        if (motorsOn != state.areMotorsOn()) {
                            activity.runOnUiThread(state.areMotorsOn() ? () -> keepScreenOn() : () -> releaseScreenOn());
                        }
                        motorsOn = state.areMotorsOn();

                        /* In-flight state change */
                        if (flying != state.isFlying()) {
                            flying = state.isFlying();
                            initialized2 = !flying;
                            if (paused && flying) {
                                paused  = false;
                                attempt = RETRY_ATTEMPTS;
                            }
                            // The widget learns the new flying state, and the weak-transmission
                            // warning is shown again on each change while the link is weak.
                            preFlightWidget.inFlight = flying;
                            if (preFlightWidget.imageTransmissionWeak) {
                                activity.runOnUiThread(() -> warnImageTransmission());
                            }
                        }

                        /* Sequential per-tick updates */
                        computeBearing();
                        updateLocation();
                        computeBearings();
                        updateNavigationData();

                        // Trace from both flags false: update 1 sets everyOtherTick; update 2 runs
                        // the half-rate group and sets alternateTick; update 3 sets
                        // everyOtherTick; update 4 runs both groups and clears alternateTick.
                        if (everyOtherTick) {
                            everyOtherTick = false;
                            updateTelemetryLabels();
                            computeGimbalAngles();
                            refreshDisplay();
                            if (alternateTick) {
                                alternateTick = false;
                                updateOnUiThread();
                                updateRadarView();
                            } else {
                                alternateTick = true;
                            }
                        } else {
                            everyOtherTick = true;
                        }
                    }
                });
            }

            if (aircraftBattery != null) {
                Log.v("on product change", "mAircraftBattery " + aircraftBattery);
                // Reset for each new connection so the first battery report always reaches
                // updateMissionState.
                aircraftBatteryPercent = 101;
                aircraftBattery.setStateCallback(new BatteryState.Callback() {
                    @Override public void onUpdate(BatteryState state) {
                        // Only changes are propagated. For example, 101 changing to 87 calls
                        // updateMissionState(87) once.
                        if (aircraftBatteryPercent != state.getChargeRemainingInPercent()) {
                            aircraftBatteryPercent = state.getChargeRemainingInPercent();
                            updateMissionState(aircraftBatteryPercent);
                            Log.v("binding", "binding stato_batteria_drone " + aircraftBatteryPercent);
                        }
                    }
                });
            }

            if (remoteController != null) {
                // Button bindings are set up before the battery and hardware callbacks are
                // registered.
                bindRemoteControllerButtons();
                remoteBatteryPercent = 101;
                remoteController.setChargeRemainingCallback(new dji.common.remotecontroller.BatteryState.Callback() {
                    @Override public void onUpdate(@NonNull dji.common.remotecontroller.BatteryState state) {
                        if (remoteBatteryPercent != state.getRemainingChargeInPercent()) {
                            remoteBatteryPercent = state.getRemainingChargeInPercent();
                            // Only a change in remote charge is forwarded to
                            // updateSatelliteDisplay.
                            updateSatelliteDisplay(remoteBatteryPercent);
                            Log.v("binding", "binding stato_batteria_remote " + remoteBatteryPercent);
                        }
                    }
                });

                remoteController.setHardwareStateCallback(new HardwareState.HardwareStateCallback() {
                    @Override public void onUpdate(@NonNull HardwareState state) {
                        // For example, axisOneIndex of 6 makes axisOne the inverted vertical
                        // position of the right stick.
                        stickValues[0] = state.getLeftStick().getVerticalPosition();
                        stickValues[1] = state.getLeftStick().getHorizontalPosition();
                        stickValues[2] = state.getRightStick().getVerticalPosition();
                        stickValues[3] = state.getRightStick().getHorizontalPosition();
                        stickValues[4] = -state.getLeftStick().getVerticalPosition();
                        stickValues[5] = -state.getLeftStick().getHorizontalPosition();
                        stickValues[6] = -state.getRightStick().getVerticalPosition();
                        stickValues[7] = -state.getRightStick().getHorizontalPosition();

                        axisOne   = stickValues[axisOneIndex];
                        axisTwo   = stickValues[axisTwoIndex];
                        axisThree = stickValues[axisThreeIndex];
                        axisFour  = stickValues[axisFourIndex];

                        /* Shoot-photo-and-record button */
                        if (!missionStopped && state.getShootPhotoAndRecordButton().isClicked()) {
                            missionStopped = true;
                            toggleRecording();
                            Log.v("binding", "getShootPhotoAndRecordButton  clic ");
                        }
                        if (missionStopped && !state.getShootPhotoAndRecordButton().isClicked()) {
                            missionStopped = false;
                            Log.v("binding", "getShootPhotoAndRecordButton not clic ");
                        }

                        /* Shutter button */
                        if (state.getShutterButton().isClicked()) {
                            Log.v("binding", "shutter clic ");
                        }
                        // On the press edge, if autoStart or finished is set, a fresh 1500 ms
                        // timer is armed to call applyGimbalMode. Releasing before it fires
                        // cancels it, so a long press changes the gimbal mode and a short press
                        // shoots.
                        if (state.getShutterButton().isClicked() && !shutterHeld) {
                            Log.v("binding", "getShutterButton  clic ");
                            shutterHeld = true;
                            if (autoStart || finished) {
                                shootTimer.cancel();
                                shootTimer = new Timer();
                                shootTimer.schedule(new TimerTask() {
                                    @Override public void run() { applyGimbalMode(); }
                                }, 1500);
                            }
                        }
                        // On release the long-press timer is cancelled. Unless the release is
                        // consumed by gimbalConfigured, autoShootEnabled takes a photo in photo
                        // mode or otherwise switches to photo mode first.
                        if (!state.getShutterButton().isClicked() && shutterHeld) {
                            Log.v("binding", "getShutterButton  non clic ");
                            shutterHeld = false;
                            shootTimer.cancel();
                            if (gimbalConfigured) {
                                gimbalConfigured = false;
                            } else if (autoShootEnabled) {
                                if (cameraMode == SettingsDefinitions.CameraMode.SHOOT_PHOTO) {
                                    takePhoto3();
                                } else {
                                    setPhotoMode();
                                }
                            }
                        }

                        /* Record button */
                        if (state.getRecordButton().isClicked() && !fpvSwitchEnabled) {
                            Log.v("binding", "getRecordButton   clic ");
                            fpvSwitchEnabled = true;
                            if (autoStart || finished) {
                                photoTimer2.cancel();
                                photoTimer2 = new Timer();
                                photoTimer2.schedule(new TimerTask() {
                                    @Override public void run() { cycleJoyStickMode(); }
                                }, 1500);
                            }
                        }
                        // A short record press toggles recording in video mode or switches to
                        // video mode first, unless recording2 consumes the release.
                        if (!state.getRecordButton().isClicked() && fpvSwitchEnabled) {
                            Log.v("binding", "getRecordButton  non clic ");
                            fpvSwitchEnabled = false;
                            photoTimer2.cancel();
                            if (recording2) {
                                recording2 = false;
                            } else if (autoShootEnabled) {
                                if (cameraMode == SettingsDefinitions.CameraMode.RECORD_VIDEO) {
                                    toggleRecording();
                                } else {
                                    setVideoMode();
                                }
                            }
                        }
                    }
                });
            }

            if (gimbal != null) {
                gimbal.setStateCallback(new GimbalState.Callback() {
                    @Override public void onUpdate(@NonNull GimbalState state) {
                        gimbalRelativeYaw = state.getYawRelativeToAircraftHeading();
                        droneYaw          = aircraftYaw + gimbalRelativeYaw;
                        gimbalPitch       = state.getAttitudeInDegrees().getPitch();

                        // A message is posted only on the update where the mode enters or leaves
                        // FPV.
                        if (state.getMode() == GimbalMode.FPV) {
                            if (!gimbalFollowYaw) {
                                postMessage(context.getString(R.string.gimbal_mode_fpv));
                            }
                            gimbalFollowYaw = true;
                        } else {
                            if (gimbalFollowYaw) {
                                postMessage(context.getString(R.string.gimbal_mode_follow));
                            }
                            gimbalFollowYaw = false;
                        }
                    }
                });
            }

            if (camera != null) {
                camera.setSystemStateCallback(new SystemState.Callback() {

                    /* ---- Helper: update recording-indicator UI ---- */
                    private void updateRecordingIndicator() {
                        if (recording) {
                            cameraModeButton.setBackgroundResource(R.color.red);
                            if (!cameraMessageSuppressed && missionActive) {
                                showCameraStatusMessage(true);
                            }
                        } else {
                            cameraModeButton.setBackgroundResource(R.color.grigioMaven);
                        }
                    }

                    private void showPhotoIcon() {
                        cameraModeButton.setImageResource(R.drawable.camerashow);
                    }

                    private void showVideoIcon() {
                        cameraModeButton.setImageResource(R.drawable.videoshow);
                    }

                    @Override
                    public void onUpdate(@NonNull SystemState state) {

                        /* Recording start/stop */
                        if (recording != state.isRecording()) {
                            recording = state.isRecording();
                            activity.runOnUiThread(() -> updateRecordingIndicator());
                        }

                        /* Interval photo shooting */
                        if (pendingFpvMode != state.isShootingIntervalPhoto()) {
                            pendingFpvMode = state.isShootingIntervalPhoto();
                            if (pendingFpvMode && missionActive && !cameraMessageSuppressed) {
                                showCameraStatusMessage(false);
                            }
                        }

                        /* Leave playback, download or broadcast mode when flagged */
                        if ((state.getMode() == SettingsDefinitions.CameraMode.PLAYBACK
                                || state.getMode() == SettingsDefinitions.CameraMode.MEDIA_DOWNLOAD
                                || state.getMode() == SettingsDefinitions.CameraMode.BROADCAST)
                                && modeChangePending) {
                            modeChangePending = false;
                            setPhotoMode();
                        }

                        // Mode-specific UI and layout work runs only when the reported mode
                        // changes.
                        if (state.getMode() != cameraMode) {
                            cameraMode = state.getMode();
                            if (cameraMode == SettingsDefinitions.CameraMode.SHOOT_PHOTO) {
                                /* Camera switched to photo mode */
                                activity.runOnUiThread(() -> showPhotoIcon());
                                // The aspect ratio is queried 500 ms after entering photo mode. On
                                // failure the ratio flags keep their previous values.
                                new Timer().schedule(new TimerTask() {
                                    @Override public void run() {
                                        isAlternateSpacing = false;
                                        if (camera != null) {
                                            camera.getPhotoAspectRatio(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio>() {
                                                @Override
                                                public void onSuccess(SettingsDefinitions.PhotoAspectRatio ratio) {
                                                    ratio4x3 = ratio == SettingsDefinitions.PhotoAspectRatio.RATIO_4_3;
                                                    ratio3x2 = ratio == SettingsDefinitions.PhotoAspectRatio.RATIO_3_2;
                                                    updateLayoutOnUi();
                                                }
                                                @Override public void onFailure(DJIError error) { }
                                            });
                                        }
                                    }
                                }, 500);
                            } else if (cameraMode == SettingsDefinitions.CameraMode.RECORD_VIDEO) {
                                /* Camera switched to video mode */
                                activity.runOnUiThread(() -> showVideoIcon());
                                // Video mode first assumes alternate spacing. A successful query
                                // reporting WIDE FOV clears it before computeSpacing. On failure
                                // computeSpacing is not called and the flag stays true.
                                ratio4x3 = false;
                                ratio3x2 = false;
                                isAlternateSpacing = true;
                                updateLayoutOnUi();
                                if (camera != null) {
                                    camera.getVideoResolutionAndFrameRate(new CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate>() {
                                        @Override
                                        public void onSuccess(ResolutionAndFrameRate rate) {
                                            if (rate.getFov() == SettingsDefinitions.VideoFov.WIDE) {
                                                isAlternateSpacing = false;
                                            }
                                            computeSpacing();
                                        }
                                        @Override public void onFailure(DJIError error) { }
                                    });
                                }
                            }
                        }
                    }
                });
            }
            // Defaults are applied only after every available callback has been registered.
            initDefaults();
        } else {
            activity.runPlannerStep(-1);
        }
    }

    public void onWaypointStatus(int statusCode) {
        // Any status code other than 1 leaves statusText null, and that null is passed to
        // postMessage.
        String statusText = null;
        if (statusCode == 1) {
            statusText = activity.getString(R.string.waypoint_active);
        }
        postMessage(statusText);

        // The old control timer is cancelled and purged, then a new one sends virtual-stick
        // commands every 66 ms after a 2000 ms delay. That is about 15 commands per second.
        startTime = 0;
        controlTimer.cancel();
        controlTimer.purge();
        controlTimer = new Timer();
        controlTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() { sendVirtualStickCommands(); }
        }, 2000, INTERVAL_MS);

        // Takeoff starts only for status 1, after the virtual-stick timer has been scheduled.
        if (statusCode == 1) {
            startTakeoff();
        }
    }

    /* ---- Query whether the drone is currently airborne ---- */
    public boolean isFlying() {
        // Returns the flag kept by the flight-controller callback. It is false until the aircraft
        // first reports that it is flying.
        return flying;
    }
}
