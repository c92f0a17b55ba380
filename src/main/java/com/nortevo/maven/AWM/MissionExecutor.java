/*
 * Runs the flight-side part of a waypoint mission screen: it holds mission, telemetry, camera and
 * layout state for a DJI aircraft and drives the views of the layout it is given. The constructor
 * sets defaults, opens two preference files, binds views and buttons, creates the timers, starts
 * the radar view and finally calls start(). Work that may begin on a Timer thread or an SDK
 * callback reaches the views through activity.runOnUiThread. stopMission is the single teardown
 * path: it clears the run flags, cancels the timers and virtual stick, and reports the outcome to
 * the activity through runPlannerStep. The message helpers restart a replaceable Timer so that
 * each new message gets its full display time.
 */
package com.nortevo.maven.AWM;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.R;
import com.nortevo.maven.myFPVWidget;
import com.nortevo.maven.myPreFlightStatusWidget;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.FlightMode;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.remotecontroller.RemoteController;
import dji.ux.widget.RemoteControlSignalWidget;
import dji.ux.widget.WiFiSignalWidget;
import dji.ux.widget.controls.CameraControlsWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.util.GeoMath;
import app.util.TtsSpeaker;
import mission.PointOfInterest;
import mission.RadarView;
import mission.TrackNode;

/**
 * Implements SensorEventListener so it can receive sensor updates. Its fields are shared between
 * the UI thread, the Timer threads it creates and SDK callbacks.
 */
public class MissionExecutor extends FlightController2 implements SensorEventListener {

    private Timer preparationTimer;
    Location lastKnownLocation;
    private double bearing2;
    private double propagationDelay;
    private double bearingOffset;
    private double maxTiltAngle;
    private double maxAngularVelocity;
    private double maxHorizontalSpeed;
    private double maxVerticalSpeed;
    private boolean ratio16x9;
    private double descendLimit;
    private int craftPreparationIndex;
    private double prevLatRad;
    private double prevLngRad;
    private long lastActionTimestamp;
    private double maxRangeValue;
    private double droneYawRad;
    private double droneYawDeg;
    private double droneDegOffset;
    private double lastDroneHeading;
    private boolean gimbalLocked;
    private double lastDistanceToImage;
    private double lastDistanceToImage2;
    private Boolean missionStoppedValue;
    private double captureDistance;
    private double lastAccuracy;
    private double headingCorrection;
    private double calibratedHeading;
    private int batteryLevelValue;
    private double currentHeadingDeg;
    private boolean warnedLowBattery;
    private double homeLat;
    private double homeLng;
    private int reachedIndex;
    private double aircraftHeadingValue;
    private double yawOffset;
    private double droneAltitude;
    int connectStepValue;
    private double droneLat;
    private double droneLng;
    private int actionTriggerIndex;
    double headingTolerance;
    private double descendRate;
    int indicatorLevel;
    private double avoidDistance;
    private double minSpeedValue;
    private boolean disconnectHandled;
    private double gridLatitudeValue;
    private double maxDistance;
    private double gridLongitudeValue;
    private float zoomValue;
    private double captureDistanceMeters;
    private boolean remoteControllerBound;
    private double currentYaw;
    private boolean continuousRadar;
    private double compensatedDroneYawRad;
    private double compensatedDroneHeadingDeg;
    private int decoderTimeoutMs;
    private float minFpvHeight;
    private boolean horizontalObstacleEnabled;
    private double refreshAltitude;
    private double refreshHeading;
    private int decoderPollCountLimit;
    private float prevAngle;
    private boolean headingEnabled;
    private double refreshDistance;
    private double coerceRatio;
    private boolean simulatorRequested;
    private boolean waypointMissionMode;
    private boolean radarCooldownActive;
    private double currentPitch;
    private int pitchInvertValue;
    private double lastClimbRate;
    private int rollInvertValue;
    private double climbRateDamping;
    private double headingLpfFactor;
    private int throttleInvertValue;
    private double positionHeightCorrection;
    private double heightDifferenceValue;
    private double heightState;
    private boolean headingFirstRun;
    private double headingResetValue;
    private double autoSpeedValue;
    private double gimbalPitchLimitValue;
    private double rcLastAltitude;
    private double startLatitude;
    private double targetAltitudeValue;
    private double maxHorizontalSpeedValue;
    private double maxVerticalSpeedValue;
    private double climbLimitValue;
    private double descendLimitValue;
    private double maxTiltAngleValue;
    private double satelliteCountValue;
    private double smoothedZoomHeight;
    private double minZoomHeight;
    private double cameraZValue;
    private double zoomHeight;
    private double captureYawHigh;
    private int zoomHeightCalculationCounter;
    private boolean enabledFlag = false;
    private long lastTimestamp = 0L;
    int actionCodeIndex = 0;
    int rcLastSignalLevel = 101;
    int wifiSignalLevel = 101;
    private boolean homeInitialized = false;
    private Boolean headingEnabledValue;
    private double altitudeTimeValue;
    String[] channelNames;
    private boolean actionExecuted;
    private boolean captureLimitTriggered;
    private Marker homeMarker;
    private boolean photoEnabled;
    private boolean hasCaptureBounds;
    private boolean fpvSwitchEnabledSnapshot;
    double headingGain;
    private double yawRateValue;
    private double pitchRateValue;
    private double minFlightHeight;
    private double homeAltitudeOffset;
    private double speedMultiplier;
    private boolean autoSpeedMode;
    private List<Integer> actionParamList;
    private List<Integer> actionCodeList;
    Boolean simulatorRequestedValue;
    private Boolean hasCaptureBoundsValue;
    private double rcCh3;
    private double rcCh5;
    private double rcCh6;
    private double budgetCh3;
    private double budgetCh5;
    private double budgetCh6;
    private double budgetCh7;
    private double autoSpeedValue2;
    private double captureYawLow;
    private double identityScale;
    private double maxRangeMeters;
    private Boolean photoEnabledValue;
    private boolean deltaMode;
    private boolean enabledFlagValue;
    private boolean enableFlag;
    Location secondaryLocation;
    private TextView mobileGpsLabel;
    private ConstraintLayout simulatorLayout;

    /**
     * Setup order matters. Defaults come first, then preferences, views, listeners and timers.
     * start() is called last, after every field, view and timer has been assigned.
     */
    public MissionExecutor(Context context, View layout, WaypointMissionPlannerActivity callerActivity) {
        // One shared Boolean.FALSE is used for all the boxed flags. photoEnabledValue later copies
        // hasCaptureBoundsValue, so it starts as that same false.
        Boolean falseValue = Boolean.FALSE;
        headingEnabledValue = falseValue;
        altitudeTimeValue = 0.0;
        connected = falseValue;
        // Eight labels: the four stick axes, followed by the same four axes in the same order
        // marked as inverted.
        channelNames = new String[]{"Left Stick Verticale", "Left Stick Orizzontale", "Right Stick Verticale",
                "Right Stick Orizzontale", "Left Stick Verticale Invertito", "Left Stick Orizzontale Invertito",
                "Right Stick Verticale Invertito", "Right Stick Orizzontale Invertito"};
        stickValues = new long[10];
        actionExecuted = false;
        captureLimitTriggered = false;
        homeMarker = null;
        droneMarker = null;
        photoEnabled = false;
        hasCaptureBounds = false;
        fpvSwitchEnabledSnapshot = false;
        droneVisible = false;
        headingGain = 1.2;
        yawRateValue = 0.0;
        pitchRateValue = 0.0;
        minFlightHeight = 15.0;
        homeAltitudeOffset = 0.0;
        speedMultiplier = 1.0;
        autoSpeedMode = false;
        actionParamList = new ArrayList<>();
        actionCodeList = new ArrayList<>();
        simulatorRequestedValue = falseValue;
        hasCaptureBoundsValue = falseValue;
        rcCh3 = 0.0;
        rcCh5 = 0.0;
        rcCh6 = 0.0;
        budgetCh3 = 0.0;
        budgetCh5 = 0.0;
        budgetCh6 = 1.0;
        budgetCh7 = 0.0;
        autoSpeedValue2 = 0.0;
        captureYawLow = 0.1;
        identityScale = 1.0;
        maxRangeMeters = 50.0;
        // The planner's summary runs prepareMission before any mission starts, so the climb and
        // descent limits are set here too.
        initLimits();
        photoEnabledValue = hasCaptureBoundsValue;
        this.context = context;
        activity = callerActivity;
        activityRef = new WeakReference<>(callerActivity);
        deltaMode = false;
        enabledFlagValue = true;
        enableFlag = true;
        if (preferences == null) {
            // The main preference file is opened before loadPreferences is called.
            preferences = callerActivity.getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);
        }
        loadPreferences();
        // A second private preference file, kept separate from mavenPreferences.
        positionPrefs = callerActivity.getSharedPreferences("mavenPreferencesLastPos", Context.MODE_PRIVATE);

        // These are created up front so that these Location fields are non-null from construction
        // on.
        currentLocation = new Location("");
        homeLocation = new Location("");
        projectedLocation = new Location("");
        currentLocation2 = new Location("");
        homeCoordinate = new LocationCoordinate2D(181.0, 181.0);
        secondaryLocation = new Location("");
        statusText = layout.findViewById(R.id.debugLabel_AWM);

        // The two simulator buttons are wired separately. Enabling also passes the caller activity
        // along with the clicked view.
        layout.findViewById(R.id.btn_disable_simulator_AWM).setOnClickListener(v -> stopSimulator(v));
        layout.findViewById(R.id.btn_enable_simulator_AWM).setOnClickListener(v -> startSimulator(callerActivity, v));

        // Each of these is a fresh java.util.Timer. A cancelled Timer rejects new tasks, so any
        // timer cancelled later has to be replaced before it can schedule again.
        controlTimer = new Timer();
        altitudeTimer = new Timer();
        gimbalTimer2 = new Timer();
        descendTimer = new Timer();
        altitudeTimer2 = new Timer();
        batteryTimer = new Timer();
        gimbalTimer3 = new Timer();

        // Go by the view ids, not the field names, to see what each label shows. For example,
        // altitudeLabel is bound to the distance text.
        batteryText = layout.findViewById(R.id.txtAircraftBattery_AWM);
        counterView = layout.findViewById(R.id.txtPhoneBattery_AWM);
        remoteBatteryText = layout.findViewById(R.id.txtRemoteControllerBattery_AWM);
        satelliteText = layout.findViewById(R.id.txtSatelliteCount_AWM);
        speedLabel = layout.findViewById(R.id.txtVelocita_AWM);
        distanceLabel = layout.findViewById(R.id.txtAltezza_AWM);
        altitudeLabel = layout.findViewById(R.id.txtDistanza_AWM);
        mobileGpsLabel = layout.findViewById(R.id.txtMobileGpsStatus_AWM);
        statusText2 = layout.findViewById(R.id.infoMessageLabel_AWM);
        warningText = layout.findViewById(R.id.errorMessageLabel_AWM);
        ((Button) layout.findViewById(R.id.fpvResizeButton_AWM))
                .setOnClickListener(v -> onResizeFpvClick(v));
        fpvContainer = layout.findViewById(R.id.fpv_container_AWM);
        // Lets fpvContainer animate the layout changes that happen when the FPV view is resized.
        layoutTransition = new LayoutTransition();
        fpvContainer.setLayoutTransition(layoutTransition);


        attempt = -1;

        preFlightWidget = layout.findViewById(R.id.preFlightStatusWidget_AWM);

        shutterButton = layout.findViewById(R.id.cameraControlHideButton_AWM);
        // The hide button calls onHideCameraPanelsClick and the show button calls
        // onShowCameraControlsClick.
        // hideCameraControls hides the first and reveals the second, so the two act as a toggle.
        shutterButton.setOnClickListener(v -> onHideCameraPanelsClick(v));

        cameraModeButton = layout.findViewById(R.id.cameraControlShowButton_AWM);
        cameraModeButton.setOnClickListener(v -> onShowCameraControlsClick(v));
        mapOverlay = new TtsSpeaker(context);
        cameraControlsWidget = layout.findViewById(R.id.CameraCapturePanel_AWM);
        simulatorLayout = layout.findViewById(R.id.simulator_view);

        fpvWidget = layout.findViewById(R.id.fpvView_AWM);

        // The radar wraps its own view and is started at once, before start() runs.
        missionTask = new RadarView(context, layout.findViewById(R.id.radarView_AWM));
        missionTask.start();


        maxYawRate = 10;
        maxGimbalSpeed = 3;
        gimbalMaxSpeed = -1.9;
        shootTimer = new Timer();
        photoTimer2 = new Timer();

        wifiSignalWidget = layout.findViewById(R.id.remoteSignalWIFIWidget_AWM);
        remoteSignalWidget = layout.findViewById(R.id.remoteSignalWidget_AWM);

        // Called as the last step of construction.
        this.start();
    }

    /**
     * For the first waypoint, the index minus one is -1, so the node itself is returned instead of
     * a neighbour. For example, a node with index 3 yields missionWaypoints.get(2), and a node
     * with index 0 yields that same node. The list must already hold at least index entries, or
     * get throws.
     */
    private TrackNode getPreviousWaypoint(TrackNode node) {
        int previous = node.getLastIndex() - 1;
        return previous >= 0 ? missionWaypoints.get(previous) : node;
    }

    private void onPause() {}

    /**
     * Builds a new TrackNode at the index-th point of the node's point list, then fills it
     * according to the role. Role 1 copies details from the segment between the previous waypoint
     * and this one, passing true. Role 3 copies from the segment between this waypoint and the
     * next, passing false. Role 2 copies fields from the node alone. Any other role leaves only
     * the state copied by setupIntermediateNode. The index must be valid for getPoints().
     */
    TrackNode createAdjustedWaypoint(int index, TrackNode node) {
        TrackNode next = getNextWaypoint(node), prev = getPreviousWaypoint(node);
        int role = getWaypointRole(index, node);
        TrackNode adjusted = new TrackNode(node.getPoints().get(index));
        setupIntermediateNode(adjusted, node, index);
        switch (role) {
            case 1:
                setupSegmentNode(adjusted, node, prev, node, index, true);
                break;
            case 2:
                copyWaypointNode(adjusted, node);
                break;
            case 3:
                setupSegmentNode(adjusted, node, node, next, index, false);
                break;
        }
        return adjusted;
    }

    /**
     * Android views may only be changed on the UI thread, so the hiding is posted there rather
     * than done on the caller's thread.
     */
    void hideCameraPanelsOnUi() {
        activity.runOnUiThread(() -> hideCameraControls());
    }

    /**
     * The only path from connectionReceiver to onProductChanged.
     */
    void handleBroadcast() {
        Log.v("broadcast", "broadCast 2");
        onProductChanged();
    }

    /**
     * Uses result code 1. That sets attempt to 500 and posts no completion message.
     */
    void cancelMission() {
        stopMission(1);
    }

    /**
     * Only the signal update is posted to the UI thread. updateBatteryLevel runs immediately on
     * the caller's thread, so it can finish before the posted signal update does.
     */
    void updateMissionState(int state) {
        activity.runOnUiThread(() -> updateBatteryLevel(state));
        updateBatteryLevel();
    }

    /**
     * Teardown for every outcome. The run flags are cleared first so that code checking them sees
     * the mission stopped while the timers are still being cancelled. Codes 1 and 2 set attempt to
     * 500, and code 0 sets it to 300 and posts the completion text. Other codes leave attempt
     * unchanged. The planner is then told 0 when connected and -1 otherwise.
     */
    void stopMission(int result) {
        missionActive = false;
        abortRequested = false;
        paused = false;
        // These two timers are cancelled without a null check. After cancel they cannot schedule
        // again.
        altitudeTimer2.cancel();
        altitudeTimer2.purge();
        gimbalTimer3.cancel();
        gimbalTimer3.purge();
        stopIntervalShooting();
        cancelTimers();

        switch (result) {
            case 2:
                attempt = 500;
                break;
            case 1:
                attempt = 500;
                break;
            case 0:
                attempt = 300;
                postMessage(activity.getString(R.string.mission_completed));
                break;
        }
        // Virtual stick control is released before the control and altitude timers are stopped and
        // the motion values are reset.
        stopVirtualStick();

        if (controlTimer != null) {
            controlTimer.cancel();
            controlTimer.purge();
        }

        if (altitudeTimer != null) {
            altitudeTimer.cancel();
            altitudeTimer.purge();
        }
        resetMotionValues(true);
        // Set to true after every stop, whatever the result code.
        hasMissionData = true;
        stopIntervalShooting();
        if (connected) {
            activity.runPlannerStep(0);
        } else {
            activity.runPlannerStep(-1);
        }
    }

    /**
     * The flag is cleared on the caller's thread before posting. That way the posted
     * computeFpvSize takes its non-visible branch unless something sets the flag again first.
     */
    void updateLayoutOnUi() {
        fpvVisible = false;
        activity.runOnUiThread(() -> computeFpvSize());
    }

    private void onResume() {
    }

    void updateSatelliteDisplay(int count) {
        activity.runOnUiThread(() ->
                updateRemoteBatteryLevel(count));
    }

    /**
     * Returns after logging if no camera is assigned. The recording, or else the interval shooting,
     * is stopped 1000 ms later on the main looper, after the status text has been sent. In both
     * cases a second notice follows 3000 ms later on a new Timer's background thread rather than
     * on the UI thread.
     */
    void showCameraStatusMessage(boolean isRecording) {
        if (camera == null) {
            Log.e("missionExecutor", "La fotocamera non è inizializzata!");
            return;
        }

        String message;
        if (isRecording) {
            message = context.getString(R.string.video_recordig_disabled);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopVideoRecording();
            }, 1000);
        } else {
            message = context.getString(R.string.intervall_photo_disabled);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopIntervalShooting();
            }, 1000);
        }

        notifyStatus(message, 1, false);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                notifyStatus(context.getString(R.string.unpurchased_feature), 1, false);
            }
        }, 3000);
    }

    /**
     * Passes bearing1, aircraftHeading and altitude to the radar. The values are whatever the
     * fields hold at the moment of the call.
     */
    void updateRadarView() {
        missionTask.updateTargets(bearing1, aircraftHeading, altitude);
    }

    void updateOnUiThread() {
        activity.runOnUiThread(() -> updateSatelliteCount());
    }

    /**
     * resetTimeout is reached on all three paths: success, SDK error and missing camera. This
     * means a failed or impossible shot still resets the timeout. The callback runs on whatever
     * thread the SDK uses.
     */
    void takePhoto() {
        if (camera != null) {
            camera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        Log.d("missionexecutor", "Foto scattata con successo");
                    } else {
                        Log.e("missionexecutor", "Errore durante lo scatto della foto: " + djiError.getDescription());
                    }
                    resetTimeout();
                }
            });
        } else {
            Log.e("missionexecutor", "mCamera è null durante lo scatto della foto!");
            resetTimeout();
        }
    }

    void onDestroy() {
    }

    /**
     * Computes the FPV size in dp, with the width kept in lastSpeed2 and the height in rollAngle,
     * and the ratio is width over height. When visible, the width is climbSpeed and the height is
     * width divided by the ratio. Otherwise the height starts at prevLatitude and the width is
     * capped at climbSpeed. Without a bound remote controller, the width is forced to climbSpeed /
     * 3.5. For example, with climbSpeed 700 at 16:9 and nothing bound, the width is 200 dp and the
     * height is 112.5 dp.
     */
    private void computeFpvSize() {

        // 4:3 takes precedence over 3:2, and 16:9 is the fallback when neither flag is set.
        altitudeTarget = ratio4x3 ? 4.0 / 3.0 : ratio3x2 ? 3.0 / 2.0 : 16.0 / 9.0;
        if (fpvVisible) {
            lastSpeed2 = climbSpeed;
            rollAngle = lastSpeed2 / altitudeTarget;
        } else {
            rollAngle = prevLatitude;
            lastSpeed2 = rollAngle * altitudeTarget;
            // For example, with prevLatitude 300 at 4:3 the width is 400. If climbSpeed is 350,
            // the width is capped to 350 and the height is recomputed as 262.5.
            if (lastSpeed2 > climbSpeed) {
                lastSpeed2 = climbSpeed;
                rollAngle = lastSpeed2 / altitudeTarget;
            }
        }
        if (remoteControllerBound) {
            pitchAngle = lastSpeed2;
        } else {
            lastSpeed2 = climbSpeed / 3.5;
            rollAngle = (climbSpeed / 3.5) / altitudeTarget;
            pitchAngle = lastSpeed2;
        }

        // Converts the dp sizes to pixels with the display density and truncates them to int. At
        // density 2.0, a size of 200 by 112.5 dp becomes 400 by 225 px.
        currentWaypoint = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) lastSpeed2,
                activity.getResources().getDisplayMetrics());
        waypointIndex = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float) rollAngle,
                activity.getResources().getDisplayMetrics());
        Log.v("super pippo", "larg " + lastSpeed2 + " alt " + rollAngle + " " + prevLatitude);
        computeSpacing();

        resizeFpvContainer();

    }

    void vibrateFeedback() {
        statusText2.performHapticFeedback(16);
    }

    void onStop() {}

    /**
     * The two signal widgets are mutually exclusive. INVISIBLE keeps the hidden one's layout
     * space, so switching between them does not shift neighbouring views.
     */
    void showWifiSignalWidget() {
        wifiSignalWidget.setVisibility(View.VISIBLE);
        remoteSignalWidget.setVisibility(View.INVISIBLE);
    }

    /**
     * Always speaks with the flag false. showMessage lets the caller choose it.
     */
    void showTransientMessage(String message) {
        mapOverlay.speak(message, false);
    }

    void showRemoteSignalWidget() {
        wifiSignalWidget.setVisibility(View.INVISIBLE);
        remoteSignalWidget.setVisibility(View.VISIBLE);
    }

    void showMessage(String message, boolean isTransient) {
        mapOverlay.speak(message, isTransient);
    }

    /**
     * Maps horizontal accuracy to a colour and level: up to 5.5 is green with level 2, up to 11 is
     * yellow-green with level 1, below 40 is red with level 0, and anything else is red with level
     * -1. For example, an accuracy of 8 gives level 1. A NaN accuracy fails every comparison and
     * lands on -1. Because it sets a background colour, it must run on the UI thread.
     */
    void updateGpsStatusColor() {
        if (accuracy <= 5.5) {
            mobileGpsLabel.setBackgroundColor(Color.GREEN);
            // gimbalLocked is only updated in the two better bands. In the red bands it keeps
            // whatever value it had before.
            gimbalLocked = lastSetpoint >= 0.0;
            currentLeg = 2;
        } else if (accuracy <= 11) {
            mobileGpsLabel.setBackgroundColor(0xFFD0EA00);
            gimbalLocked = lastSetpoint >= 0.0;
            currentLeg = 1;
        } else if (accuracy < 40) {
            mobileGpsLabel.setBackgroundColor(Color.RED);
            currentLeg = 0;
        } else {
            mobileGpsLabel.setBackgroundColor(Color.RED);
            currentLeg = -1;
        }
        indicatorLevel = currentLeg;
    }

    void updateLocation() {
        // Validity is judged on the caller's thread. The LatLng is built before posting, so the
        // marker receives the position as of this call even if the fields change later.
        droneVisible = GeoMath.isValidCoordinate(aircraftLatitude, aircraftLongitude);
        LatLng dronePosition = new LatLng(aircraftLatitude, aircraftLongitude);

        activity.runOnUiThread(() -> updateDroneMarker(dronePosition));
    }

    /**
     * Also collapses the advanced and exposure sub-panels and hides the simulator layout. When the
     * panel is shown again, those start out closed.
     */
    private void hideCameraControls() {
        cameraControlsWidget.setVisibility(View.GONE);
        shutterButton.setVisibility(View.GONE);
        cameraModeButton.setVisibility(View.VISIBLE);
        cameraControlsWidget.setAdvancedPanelVisibility(false);
        cameraControlsWidget.setExposurePanelVisibility(false);
        simulatorLayout.setVisibility(View.GONE);
    }

    /**
     * Each angle is atan of an offset over a distance, converted to degrees. Three of the
     * distances are first projected through the cosine of angleE, angleC and angleA, which are
     * taken in radians. atan only returns values between -90 and 90, so a negative projected
     * distance needs the correction below. A zero distance gives ±90 degrees, or NaN when the
     * offset is also zero. approachDistance and bearingOffset are never corrected.
     */
    void computeGimbalAngles() {
        double radians = Math.atan(gimbalYawDelta / secondDistance);
        approachDistance = radians * (180.0 / Math.PI);
        double radians2 = Math.atan(yawDelta / homeSecondDistance);
        bearingOffset = radians2 * (180.0 / Math.PI);
        remainingDistance = startDistance * Math.cos(angleE);
        lastTilt = homeDistance * Math.cos(angleC);
        lastRoll = altitude * Math.cos(angleA);
        double radians3 = Math.atan((aircraftAltitude - accelLimit) / remainingDistance);
        lastAltitude2 = radians3 * (180.0 / Math.PI);
        double radians4 = Math.atan(yawDelta / lastTilt);
        lastDistance = radians4 * (180.0 / Math.PI);
        double radians5 = Math.atan(gimbalYawDelta / lastRoll);
        bearing2 = radians5 * (180.0 / Math.PI);
        // Angles behind the reference are clamped to at least 60 degrees and mirrored past 90
        if (remainingDistance < 0.0) {
            // For example, a distance of -10 and a height difference of 5 give atan(-0.5), about
            // -26.6 degrees. That is clamped to -60 and becomes 120. A difference of -30 gives
            // about 71.6 degrees, which becomes 108.4. Every corrected value ends up between 90
            // and 120.
            if (lastAltitude2 < 0.0) {
                if (lastAltitude2 > -60.0) {
                    lastAltitude2 = -60.0;
                }
                lastAltitude2 += 180.0;
            } else {
                if (lastAltitude2 < 60.0) {
                    lastAltitude2 = 60.0;
                }
                lastAltitude2 = 180.0 - lastAltitude2;
            }
        }
        if (lastTilt < 0.0) {
            if (lastDistance < 0.0) {
                if (lastDistance > -60.0) {
                    lastDistance = -60.0;
                }
                lastDistance += 180.0;
            } else {
                if (lastDistance < 60.0) {
                    lastDistance = 60.0;
                }
                lastDistance = 180.0 - lastDistance;
            }
        }
        if (lastRoll < 0.0) {
            if (bearing2 < 0.0) {
                if (bearing2 > -60.0) {
                    bearing2 = -60.0;
                }
                bearing2 += 180.0;
            } else {
                if (bearing2 < 60.0) {
                    bearing2 = 60.0;
                }
                bearing2 = 180.0 - bearing2;
            }
        }
    }

    /**
     * Replaces descendTimer rather than rescheduling it, because a cancelled Timer accepts no
     * tasks. Each call restarts the 5000 ms timeout, so the newest error gets its full display
     * time. Because it sets text on the caller's thread, it must run on the UI thread.
     */
    void showErrorMessage(String text) {
        descendTimer.cancel();
        descendTimer = new Timer();
        descendTimer.schedule(new ActionTimerTask(this), 5000);
        warningText.setText(text);
        warningText.setVisibility(View.VISIBLE);
    }

    /**
     * Works the same way as showErrorMessage, but uses gimbalTimer2 with a 3000 ms timeout. A new
     * message cancels the pending timeout of the previous one.
     */
    void showInfoMessage(String message) {
        gimbalTimer2.cancel();
        gimbalTimer2 = new Timer();
        gimbalTimer2.schedule(new StatusTimerTask(this), 3000);
        statusText2.setText(message);
        statusText2.setVisibility(View.VISIBLE);
    }
}
