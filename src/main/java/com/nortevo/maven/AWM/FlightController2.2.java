/*
 * Drives a waypoint mission and the live aircraft view for the planner activity. It flattens the
 * activity's selected waypoints and their sub-nodes into one execution queue. It fills
 * intermediate track nodes with altitude, speed, heading and gimbal values interpolated between
 * waypoints, and raises the aircraft's height limit before a mission starts. Telemetry updates
 * colour the battery, controller-battery and satellite labels, and a high satellite count starts a
 * timer that stores the last drone position in preferences. The FPV container cycles through four
 * sizes. A polling loop on uiHandler decides once whether video needs software decoding and
 * persists that verdict. The hardware references are shared fields that clearProductCallbacks
 * detaches and nulls together.
 */
package com.nortevo.maven.AWM;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nortevo.maven.myFPVWidget;
import com.nortevo.maven.myPreFlightStatusWidget;
import dji.common.error.DJIError;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.gimbal.GimbalMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.remotecontroller.RemoteController;
import dji.ux.widget.FPVWidget;
import dji.ux.widget.controls.CameraControlsWidget;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import mission.PointOfInterest;
import mission.TrackNode;

import app.util.GeoMath;

// Queues waypoints, sets up gimbal and camera, runs the virtual stick and the video decoder
// polling, and keeps the battery, satellite and FPV widgets in step.
public class FlightController2 implements SensorEventListener {
    /**
     * Flat execution queue filled by queueMissionNodes; each queued node stores its own position
     * here as its mission index.
     */
    private List<TrackNode> missionNodes;
    boolean missionActive;
    private double homeLatitude;
    FlightController flightController;
    private Timer missionTimer;
    private RemoteController remoteController;
    private boolean gimbalYawFollow;
    private Battery battery;
    private int maxFlightHeight;
    private boolean recording;
    private Gimbal gimbal;
    private Camera camera;
    private double homeLongitude;
    private double aircraftAltitude;
    private double aircraftHeading;
    private float gimbalPitch;
    int satelliteCount;
    private boolean pendingFpvMode;
    /**
     * When true, queueMissionNodes queues the whole selected range instead of a single leg.
     */
    private boolean dronePaused;
    private long lastUpdateTime;
    public int speedUnit;
    private double velocityX;
    public int distanceUnit;
    private double velocityY;
    private boolean homePointSet;
    private double droneLatitude;
    private double velocityZ;
    private double distanceFromHome;
    private double targetLatitude;
    private boolean missionUploaded;
    private int waypointIndex;
    private double targetLongitude;
    private boolean landingRequested;
    private double droneLongitude;
    private double targetAltitude;
    private boolean goingHome;
    /**
     * Width divided by height of the FPV frame; zero means unknown, and resizeFpvContainer
     * replaces it with the 16:9 default before dividing.
     */
    private double videoAspectRatio;
    private boolean flying;
    private double targetHeading;
    private boolean motorsOn;
    private int flightMode;
    private double horizontalSpeed;
    int screenWidth;
    private int signalQuality;
    private float compassHeading;
    BaseProduct product;
    private double verticalSpeed;
    private int remainingFlightTime;
    private double gimbalYaw;
    /**
     * Last satellite band handled: 0 below 6 satellites, 1 for 6 to 8, 2 for 9 or more.
     * updateSatelliteCount compares against it so each band change is handled once, and
     * saveDronePosition requires it above 0.
     */
    int gpsSignalState;
    private double aircraftPitch;
    private double aircraftRoll;
    private PointOfInterest selectedPoi;
    /**
     * Set once the decoder poll reaches a verdict and persisted with softwareDecodingNeeded, so
     * later checkVideoDecoder calls skip the poll.
     */
    private boolean decoderChecked;
    private boolean poiMode;
    private boolean softwareDecodingNeeded;
    private GoogleMap googleMap;
    private boolean takingPhoto;
    private boolean followMe;
    private boolean lowBatteryWarned;
    private double homeAltitude;
    private boolean gimbalModeSet;
    private double aircraftYaw;
    private int currentWaypoint;
    /**
     * Index 0 to 3 into the widths chosen by resizeFpvContainer; cycleFpvSize wraps 3 back to 0.
     */
    private int fpvSizeMode = 1;
    /**
     * When true, stops both the decoder poll and the one-second retry chain of
     * scheduleDecoderCheck.
     */
    private boolean cancelDecoderPoll = false;
    private long decoderPollStartTime = 0L;
    boolean decoderInitialized = false;
    /**
     * Counts consecutive polls in which the widget reports decoding; a single non-decoding poll
     * resets it to 0.
     */
    int decoderRetryCount = 0;
    /**
     * Checked by ensureMaxFlightHeight before any height change; false cancels the mission.
     */
    private Boolean droneConnected;
    /**
     * One-shot request to queue the whole range; queueMissionNodes clears it after reading it.
     */
    private boolean queueWholeMission;
    private Marker droneMarker;
    private boolean mapReady;
    Boolean virtualStickEnabled;
    private double virtualPitch;
    private double virtualRoll;
    private double virtualYaw;
    private double virtualThrottle;
    private double maxStickSpeed;
    private double maxYawRate;
    private final Handler uiHandler;
    private Context context;
    private WaypointMissionPlannerActivity activity;
    private WeakReference<WaypointMissionPlannerActivity> activityRef;
    SharedPreferences settingsPrefs;
    SharedPreferences positionPrefs;
    private Timer telemetryTimer;
    private Timer missionCheckTimer;
    private Timer stickTimer;
    /**
     * Runs SavePositionTask only while the satellite count is in the top band;
     * updateSatelliteCount replaces it with a new Timer each time saving restarts.
     */
    private Timer positionSaveTimer;
    private TextView batteryText;
    private TextView remoteBatteryText;
    private TextView satelliteText;
    FrameLayout fpvContainer;
    LayoutTransition layoutTransition;
    private int screenHeight;
    private myPreFlightStatusWidget preFlightStatusWidget;
    private CameraControlsWidget cameraControlsWidget;
    private myFPVWidget fpvWidget;

    // Adds the selected waypoints (and their intermediate nodes) to the execution queue
    private void queueMissionNodes() {
        int first;
        int last;
        // Selection indices are 1-based, with 0 meaning no selection. A start of 3 and an end of 5
        // maps to list positions 2 to 4; with no selection the whole waypoint list is used.
        if (activity.getMissionSelection().getStartIndex() > 0) {
            first = activity.getMissionSelection().getStartIndex() - 1;
            last = activity.getMissionSelection().getEndIndex() - 1;
        } else {
            last = activity.waypoints.size() - 1;
            first = 0;
        }
        // Unless paused or asked for the whole mission, only one leg is queued: a start of 3
        // queues positions 2 and 3.
        if (!dronePaused && !queueWholeMission) {
            last = first + 1;
        }
        // The whole-mission request is consumed here, so the next call falls back to single-leg
        // queueing unless it is set again.
        queueWholeMission = false;
        for (; first <= last; first++) {
            missionNodes.add(activity.waypoints.get(first));
            // A waypoint's mission index is the queue size just after adding it, minus one.
            activity.waypoints.get(first).setMissionIndex(missionNodes.size() - 1);
            Log.v("missionExecutor", "Aggiunto i " + first + " totali " + missionNodes.size());
            // Sub-nodes follow their parent directly with consecutive indices. A waypoint with two
            // sub-nodes occupies three slots.
            if (activity.waypoints.get(first).hasSubNodes()) {
                for (int i = 0; i < activity.waypoints.get(first).getSubNodes().size(); i++) {
                    missionNodes.add((TrackNode) activity.waypoints.get(first).getSubNodes().get(i));
                    ((TrackNode) activity.waypoints.get(first).getSubNodes().get(i)).setMissionIndex(missionNodes.size() - 1);
                }
            }
        }
    }

    /**
     * Chooses yaw-follow or FPV from gimbalYawFollow. gimbalModeSet becomes true as soon as the
     * request is sent, without waiting for the result, and also when no gimbal is held.
     */
    private void applyGimbalMode() {
        Gimbal currentGimbal = gimbal;
        if (currentGimbal != null) {
            GimbalMode mode;
            CommonCallbacks.CompletionCallback callback;
            if (gimbalYawFollow) {
                mode = GimbalMode.YAW_FOLLOW;
                callback = new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {}
                };
            } else {
                mode = GimbalMode.FPV;
                callback = new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {}
                };
            }
            currentGimbal.setMode(mode, callback);
        }
        gimbalModeSet = true;
    }

    private void onResizeFpvClick(View view) {
        cycleFpvSize();
    }

    private void onHideCameraPanelsClick(View view) {
        hideCameraPanelsOnUi();
    }

    // Raises the aircraft's max flight height to the mission's highest waypoint if needed
    private void ensureMaxFlightHeight(Runnable onSuccess, Runnable onFailure) {
        // With the drone disconnected the mission is cancelled and an error dialog is shown.
        // Neither onSuccess nor onFailure runs in that case.
        if (!droneConnected) {
            cancelMission();
            Log.e("performWMVS", "Mission aborted due to drone disconnect.");
            showMessageDialog(activity.getString(com.nortevo.maven.R.string.mission_error),
                    activity.getString(com.nortevo.maven.R.string.the_drone_is_not_connected_please_connect_the_drone_before_starting_the_mission),
                    null);
            return;
        }
        // The highest waypoint altitude is truncated to whole metres before it is compared and
        // sent.
        int maxAltitude = (int) getMaxWaypointAltitude();
        // Only a limit below the mission's peak is raised. With a limit of 120 and a peak of
        // 150.7, the new limit is 150. A limit of 150 or more goes straight to onSuccess.
        if (maxFlightHeight < Math.round(maxAltitude)) {
            FlightController controller = flightController;
            if (controller != null) {
                // The result arrives asynchronously. The cached maxFlightHeight changes only on
                // success, so later calls compare against the confirmed limit.
                controller.setMaxFlightHeight(maxAltitude, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Runnable runnable;
                        if (djiError == null) {
                            maxFlightHeight = maxAltitude;
                            Log.d("Mission", "Altitudine massima impostata correttamente a " + maxAltitude + " metri.");
                            runnable = onSuccess;
                            if (runnable == null) {
                                return;
                            }
                        } else {
                            // On failure the mission is cancelled and the dialog names the
                            // altitude that could not be set, before onFailure runs.
                            cancelMission();
                            Log.e("Mission", "Errore nell'impostare l'altitudine massima: " + djiError.getDescription());
                            showMessageDialog(activity.getString(com.nortevo.maven.R.string.mission_cancelled),
                                    activity.getString(com.nortevo.maven.R.string.altitude_limit_error,
                                            Integer.valueOf(maxAltitude)), null);
                            runnable = onFailure;
                            if (runnable == null) {
                                return;
                            }
                        }
                        runnable.run();
                    }
                });
            } else {
                // Without a flight controller only onFailure runs; the mission is not cancelled
                // here.
                Log.e("Mission", "mFlightController \u00e8 null! Impossibile impostare l'altitudine massima.");
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        } else {
            onSuccess.run();
        }
    }

    private void onShowCameraControlsClick(View view) {
        scheduleShowCameraControls();
    }

    /**
     * Three bands: below 15, 15 to 34, and 35 and up, each with its own background colour. At
     * exactly 50 a message such as "50%" is also shown. The top band sets its colour and returns
     * early.
     */
    private void updateBatteryLevel(int level) {
        batteryText.setText(String.valueOf(level));
        TextView view;
        int color;
        if (level < 15) {
            view = batteryText;
            color = -65536;
        } else {
            if (level >= 35) {
                batteryText.setBackgroundColor(-16711936);
                if (level == 50) {
                    showMessage(String.format("%d%%", Integer.valueOf(level)), true);
                }
                return;
            }
            view = batteryText;
            color = -3085824;
        }
        view.setBackgroundColor(color);
    }

    private void registerReceiverCompat(BroadcastReceiver receiver, IntentFilter filter) {
        Log.d("BroadcastReceiver mReceiver", "registerReceiverCompat");
        // From API 33 the overload taking a flags argument is used with the value 2; lower
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            Log.d("BroadcastReceiver mReceiver", "registerReceiverCompat 34");
            activity.registerReceiver(receiver, filter, 2);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    /**
     * Limits value to the range from min to max: clamp(7, 0, 5) is 5 and clamp(-2, 0, 5) is 0. If
     * min exceeds max, the result is always min.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Uses the same three colours as the aircraft battery, but the middle band ends at 29 instead
     * of 34 and no percentage message is shown.
     */
    private void updateRemoteBatteryLevel(int level) {
        remoteBatteryText.setText(String.valueOf(level));
        TextView view;
        int color;
        if (level < 15) {
            view = remoteBatteryText;
            color = -65536;
        } else if (level < 30) {
            view = remoteBatteryText;
            color = -3085824;
        } else {
            view = remoteBatteryText;
            color = -16711936;
        }
        view.setBackgroundColor(color);
    }

    private void removeDroneMarker() {
        if (googleMap != null && droneMarker != null) {
            // The null checks happen here, before the post. The removal itself runs on the UI
            // thread, where the map's objects are handled.
            activity.runOnUiThread(() -> removeDroneMarkerOnUi());
        }
    }

    /**
     * Each callback is detached before its reference is dropped, so no later state update reaches
     * this object. Afterwards every hardware field is null and must be set again before use.
     */
    private void clearProductCallbacks() {
        FlightController controller = flightController;
        if (controller != null) {
            controller.setStateCallback(null);
        }
        Battery currentBattery = battery;
        if (currentBattery != null) {
            currentBattery.setStateCallback(null);
        }
        RemoteController currentRemote = remoteController;
        if (currentRemote != null) {
            currentRemote.setChargeRemainingCallback(null);
            remoteController.setHardwareStateCallback(null);
        }
        Gimbal currentGimbal = gimbal;
        if (currentGimbal != null) {
            currentGimbal.setStateCallback(null);
        }
        Camera currentCamera = camera;
        if (currentCamera != null) {
            currentCamera.setSystemStateCallback(null);
        }
        flightController = null;
        battery = null;
        remoteController = null;
        gimbal = null;
        camera = null;
    }

    /**
     * Same body as the weak-GPS and good-GPS variants. Each satellite band in updateSatelliteCount
     * posts its own method to the UI thread.
     */
    private void refreshPreFlightStatusNoGps() {
        preFlightStatusWidget.refresh();
    }

    private void cycleFpvSize() {
        Log.d("MissionExecutor", "Resizing FPV Container");
        // Steps through 1, 2, 3, 0, 1 and so on. From the default of 1, the first click selects
        // half the screen width.
        if (++fpvSizeMode == 4) {
            fpvSizeMode = 0;
        }
        resizeFpvContainer();
    }

    private void refreshPreFlightStatusWeakGps() {
        preFlightStatusWidget.refresh();
    }

    private void resizeFpvContainer() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fpvContainer.getLayoutParams();
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        int mode = fpvSizeMode;
        // Width per mode: 0 is 60 dp, 1 is 200 dp, 2 is half of screenWidth, and 3 is screenWidth
        // less 120 dp. Modes 2 and 3 use the stored screenWidth field, not the metrics read above.
        if (mode == 0) {
            layoutParams.width = activity.dpToPx(60.0F);
        } else if (mode == 1) {
            layoutParams.width = activity.dpToPx(200.0F);
        } else if (mode == 2) {
            layoutParams.width = screenWidth / 2;
        } else if (mode == 3) {
            layoutParams.width = screenWidth - activity.dpToPx(120.0F);
        }
        // Default to a 16:9 video frame
        if (videoAspectRatio == 0.0) {
            videoAspectRatio = 1.7777777910232544;
        }
        // Height follows the aspect ratio. A width of 600 px gives 600 / 1.7778 = 337.5, truncated
        // to 337 px.
        layoutParams.height = (int) (layoutParams.width / videoAspectRatio);
        // Only the left margin is set, to 60 converted through the display metrics; the other
        // margins are zero.
        layoutParams.setMargins((int) TypedValue.applyDimension(1, 60.0F, activity.getResources().getDisplayMetrics()), 0, 0,
                0);
        Log.d("MissionExecutor",
                "Resizing FPV Container " + layoutParams.width + " - " + layoutParams.height + " - " + videoAspectRatio);
        // The mutated LayoutParams object is handed to the UI thread, which applies it to the
        // container.
        activity.runOnUiThread(() -> applyFpvLayoutParams(layoutParams));
    }

    /**
     * Reads the per-segment values at index from the source's parallel lists of altitudes, segment
     * distances and segment speeds, so index must be valid for all three. Speed is stored as an
     * absolute value. Hover, delay and transitions are cleared, and both action lists start empty.
     */
    private void setupIntermediateNode(TrackNode node, TrackNode source, int index) {
        node.setAltitude(((Double) source.getAltitudes().get(index)).floatValue());
        node.setActions(new ArrayList<>());
        node.setExtraActions(new ArrayList<>());
        node.setHoverEnabled(false);
        node.setHeadingTransition(false);
        node.setGimbalTransition(false);
        node.setDistance((Double) source.getSegmentDistances().get(index));
        node.setSpeed(Math.abs(((Double) source.getSegmentSpeeds().get(index)).doubleValue()));
        node.setShootInterval(source.getShootInterval());
        node.setCurvature(source.getCurvature());
        node.setCornerRadius(source.getCornerRadius());
        node.setHoverTime(0.0);
        node.setDelay(0.0);
        node.setPhotoEnabled(source.isPhotoEnabled());
        node.setVideoEnabled(source.isVideoEnabled());
    }

    private void refreshPreFlightStatusGoodGps() {
        preFlightStatusWidget.refresh();
    }

    // Sets heading and gimbal pitch of a node lying between two waypoints; mode 1 interpolates along the path
    private void applyHeadingAndGimbal(TrackNode node, TrackNode source, TrackNode previous, TrackNode next, boolean isStart) {
        // Starts from interpolation mode 1 with the next waypoint's POI index; the checks below
        // then follow the next waypoint's heading mode.
        node.setHeadingMode(1);
        node.setHeadingControl(true);
        node.setHeadingPoiIndex(next.getHeadingPoiIndex());
        // Mode 0 holds the previous waypoint's heading and POI index, with no transition.
        if (next.getHeadingMode() == 0) {
            node.setHeading(previous.getHeading());
            node.setHeadingPoiIndex(previous.getHeadingPoiIndex());
            node.setHeadingTransition(false);
            node.setHeadingMode(0);
        }
        if (next.getHeadingMode() == 1) {
            node.setHeadingTransition(true);
            node.setHeadingTarget(next);
            node.setHeading(next.getHeading());
            // Total path length is previous's exit length, plus next's entry length, plus the
            // distance from the end of previous's curve to the entry of next's curve.
            double totalLength = previous.getExitLength() + 0.0 + next.getEntryLength()
                    + GeoMath.distance(previous.getCurveEnd(), next.getCurveEntry());
            double startHeading = previous.getHeading();
            // The heading moves by the normalised difference, scaled by the fraction of the path
            // covered from previous's curve start. If that difference is 40 and the node is a
            // quarter of the way along, the heading is the previous heading plus 10.
            node.setHeading(startHeading + GeoMath.normalizeAngle(next.getHeading() - startHeading)
                    * (GeoMath.distance(previous.getCurveStart(), node.getPosition()) / totalLength));
        }
        if (next.getHeadingMode() == 2) {
            node.setHeadingMode(2);
            node.setHeadingTransition(false);
            // POI indices are 1-based, so an index of 1 reads the first entry of pointsOfInterest.
            // The heading is the bearing from the node to that POI.
            PointOfInterest poi = activity.pointsOfInterest.get(node.getHeadingPoiIndex() - 1);
            node.setHeading(GeoMath.bearing(node.getPosition(), poi.getPosition()));
        }
        // Gimbal pitch follows the same three modes as heading, using the gimbal fields of
        // previous and next.
        node.setGimbalMode(1);
        node.setGimbalControl(true);
        node.setGimbalPoiIndex(next.getGimbalPoiIndex());
        if (next.getGimbalMode() == 0) {
            node.setGimbalPitch(previous.getGimbalPitch());
            node.setGimbalPoiIndex(previous.getGimbalPoiIndex());
            node.setGimbalTransition(false);
            node.setGimbalMode(0);
        }
        if (next.getGimbalMode() == 1) {
            node.setGimbalTransition(true);
            node.setGimbalTarget(next);
            node.setGimbalPitch(next.getGimbalPitch());
            double totalLength = previous.getExitLength() + 0.0 + next.getEntryLength()
                    + GeoMath.distance(previous.getCurveEnd(), next.getCurveEntry());
            double startPitch = previous.getGimbalPitch();
            node.setGimbalPitch(startPitch + GeoMath.normalizeAngle(next.getGimbalPitch() - startPitch)
                    * (GeoMath.distance(previous.getCurveStart(), node.getPosition()) / totalLength));
        }
        // In POI mode no pitch is computed here; only the mode and the POI index are set.
        if (next.getGimbalMode() == 2) {
            node.setGimbalMode(2);
            node.setGimbalTransition(false);
            node.setGimbalPoiIndex(next.getGimbalPoiIndex());
        }
    }

    // Colours the satellite count and starts or stops the periodic position saving
    private void updateSatelliteCount() {
        satelliteText.setText(String.valueOf(satelliteCount));
        int count = satelliteCount;
        Runnable runnable;
        // Each band acts only on entry: if gpsSignalState already holds that band, the method
        // returns right after updating the text. Because the field starts at 0, a first reading
        // below 6 leaves the label uncoloured.
        if (count < 6) {
            if (gpsSignalState == 0) {
                return;
            }
            gpsSignalState = 0;
            satelliteText.setBackgroundColor(-65536);
            // In the two lower bands any running position-save timer is stopped.
            positionSaveTimer.cancel();
            positionSaveTimer.purge();
            Log.v("save mavic position", "cancel");
            myPreFlightStatusWidget statusWidget = preFlightStatusWidget;
            // gpsOk is always updated, but the widget refresh is posted only while the widget is
            // shown.
            statusWidget.gpsOk = false;
            if (!statusWidget.shown) {
                return;
            }
            runnable = () -> refreshPreFlightStatusNoGps();
        } else if (count < 9) {
            if (gpsSignalState == 1) {
                return;
            }
            satelliteText.setBackgroundColor(-3085824);
            gpsSignalState = 1;
            positionSaveTimer.cancel();
            positionSaveTimer.purge();
            Log.v("save mavic position", "cancel");
            myPreFlightStatusWidget statusWidget = preFlightStatusWidget;
            statusWidget.gpsOk = true;
            if (!statusWidget.shown) {
                return;
            }
            runnable = () -> refreshPreFlightStatusWeakGps();
        } else {
            if (gpsSignalState == 2) {
                return;
            }
            satelliteText.setBackgroundColor(-16711936);
            positionSaveTimer.cancel();
            positionSaveTimer.purge();
            (positionSaveTimer = new Timer()).scheduleAtFixedRate(new SavePositionTask(this), 10000L, 10000L);
            Log.v("save mavic position", "start");
            gpsSignalState = 2;
            myPreFlightStatusWidget statusWidget = preFlightStatusWidget;
            statusWidget.gpsOk = true;
            if (!statusWidget.shown) {
                return;
            }
            runnable = () -> refreshPreFlightStatusGoodGps();
        }
        activity.runOnUiThread(runnable);
    }

    private void retryDisableVirtualStick() {
        FlightController controller = flightController;
        if (controller != null) {
            // virtualStickEnabled becomes FALSE only on a confirmed success. On error the flag
            // keeps its old value and a mode error status is shown.
            controller.setVirtualStickModeEnabled(false, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        virtualStickEnabled = Boolean.FALSE;
                        Log.v("virtual stick", "retryDisableVirtualStick: success");
                    } else {
                        Log.e("virtual stick", "retryDisableVirtualStick: failed");
                        notifyStatus(activity.getString(com.nortevo.maven.R.string.mode_error), 1, false);
                    }
                }
            });
        } else {
            Log.e("virtual stick", "retryDisableVirtualStick: FlightController is null");
        }
    }

    private void setupSegmentNode(TrackNode node, TrackNode source, TrackNode previous, TrackNode next, int index, boolean isStart) {
        node.setNodeType(0);
        // The waypoint number comes from previous, so the node is counted as part of that
        // waypoint's leg.
        node.setWaypointNumber(previous.getWaypointNumber());
        applyHeadingAndGimbal(node, source, previous, next, isStart);
        double segmentSpeed = Math.abs(((Double) source.getSegmentSpeeds().get(index)).doubleValue());
        node.setLatitude(source.getLatitude());
        node.setLongitude(source.getLongitude());
        node.setCruiseSpeed(Math.abs(source.getCruiseSpeed()));
        node.setSegmentSpeed(segmentSpeed);
        node.setRealWaypoint(false);
        // isStart marks the node as the segment start and otherwise as the end. Only start nodes
        // with an index above 0 show a marker.
        node.setSegmentStart(isStart);
        node.setSegmentEnd(!isStart);
        node.setParentNode(source);
        node.setShowMarker(isStart && index > 0);
        node.setIntermediate(true);
    }

    private void startMissionFromUi() {
        startWaypointMission();
    }

    private void copyWaypointNode(TrackNode node, TrackNode source) {
        // Builds a real waypoint node that mirrors the source. Segment speed is zero, both segment
        // flags are false, and cruise speed is stored as an absolute value.
        node.setWaypointNumber(source.getWaypointNumber());
        node.setHeading(source.getHeading());
        node.setHeadingControl(source.isHeadingControl());
        node.setGimbalPitch(source.getGimbalPitch());
        node.setGimbalControl(source.isGimbalControl());
        node.setLatitude(source.getLatitude());
        node.setLongitude(source.getLongitude());
        node.setCruiseSpeed(Math.abs(source.getCruiseSpeed()));
        node.setSegmentSpeed(0.0);
        node.setHeadingMode(source.getHeadingMode());
        node.setGimbalMode(source.getGimbalMode());
        node.setHeadingPoiIndex(source.getHeadingPoiIndex());
        node.setGimbalPoiIndex(source.getGimbalPoiIndex());
        node.setIntermediate(false);
        node.setWaitTime(source.getWaitTime());
        node.setHeadingOffset(source.getHeadingOffset());
        node.setShowMarker(true);
        node.setActions(source.getActions());
        node.setExtraActions(source.getExtraActions());
        node.setShootPhotoEnabled(source.isShootPhotoEnabled());
        node.setHoverEnabled(source.isHoverEnabled());
        node.setSegmentStart(false);
        node.setSegmentEnd(false);
        node.setRealWaypoint(true);
        node.setParentNode(source);
    }

    private static void logMissionAborted() {
        Log.e("performWMVS", "Mission aborted.");
    }

    private void saveDecoderSettings() {
        // Units and the decoder verdict are written in one editor. apply() persists
        // asynchronously, but the new values are readable from the preferences at once.
        SharedPreferences.Editor editor = settingsPrefs.edit();
        editor.putInt("distanceUnit_key", distanceUnit);
        editor.putInt("speedUnit_key", speedUnit);
        editor.putBoolean("controllatoSeServeDecodificaSoftware_KEK", decoderChecked);
        editor.putBoolean("serveDecodificaSoftware_KEK", softwareDecodingNeeded);
        editor.apply();
    }

    /**
     * Sets velocity control for roll, pitch and vertical axes, angular velocity for yaw, ground
     * coordinates and advanced mode. flightController must be non-null.
     */
    private void configureVirtualStick() {
        RollPitchControlMode rpMode = RollPitchControlMode.VELOCITY;
        YawControlMode yawMode = YawControlMode.ANGULAR_VELOCITY;
        VerticalControlMode vMode = VerticalControlMode.VELOCITY;
        FlightCoordinateSystem coordSys = FlightCoordinateSystem.GROUND;
        Log.v("virtual stick",
                "Configurazione dei parametri del Virtual Stick: RollPitchControlMode=" + rpMode + ", YawControlMode="
                + yawMode + ", VerticalControlMode=" + vMode + ", CoordinateSystem=" + coordSys);
        flightController.setRollPitchControlMode(rpMode);
        flightController.setYawControlMode(yawMode);
        flightController.setVerticalControlMode(vMode);
        flightController.setRollPitchCoordinateSystem(coordSys);
        flightController.setVirtualStickAdvancedModeEnabled(true);
        Log.v("virtual stick", "Virtual Stick configurato con successo.");
        // Camera status messages are shown only for an active mission that is not paused.
        if (!dronePaused && missionActive) {
            if (recording) {
                showCameraStatusMessage(true);
            }
            if (pendingFpvMode) {
                showCameraStatusMessage(false);
            }
        }
    }

    /**
     * Must run on the UI thread; removeDroneMarker posts it there after its null checks.
     */
    private void removeDroneMarkerOnUi() {
        droneMarker.remove();
        droneMarker = null;
    }

    // Stores the last valid drone position while the GPS signal is good
    final void saveDronePosition() {
        Log.v("save mavic position", "salvo " + droneLatitude + " - " + droneLongitude);
        double latitude = droneLatitude;
        // Both coordinates must be below 499, above -180 and nonzero, and gpsSignalState must be
        // above 0; otherwise nothing is stored.
        if (latitude < 499.0) {
            double longitude = droneLongitude;
            if (longitude < 499.0 && latitude > -180.0 && longitude > -180.0 && latitude != 0.0 && longitude != 0.0
                    && gpsSignalState > 0) {
                SharedPreferences.Editor editor = positionPrefs.edit();
                // Doubles are stored as long bits because SharedPreferences has no double type;
                // reading them back needs Double.longBitsToDouble.
                editor.putLong("lastLatDrone", Double.doubleToLongBits(droneLatitude));
                editor.putLong("lastLonDrone", Double.doubleToLongBits(droneLongitude));
                editor.commit();
            }
        }
    }

    private void checkAirLink() {
        BaseProduct currentProduct = product;
        // Nothing happens without a connected product. Automatic country code updates are turned
        // off if enabled. Then the Wi-Fi or the remote signal widget is shown, depending on what
        // the link supports.
        if (currentProduct != null && currentProduct.isConnected()) {
            AirLink airLink = product.getAirLink();
            if (AirLink.getAutoUpdateCountryCodeEnabled()) {
                AirLink.setAutoUpdateCountryCodeEnabled(false);
            }
            if (airLink != null) {
                Runnable runnable;
                if (airLink.isWiFiLinkSupported()) {
                    runnable = () -> showWifiSignalWidget();
                } else {
                    runnable = () -> showRemoteSignalWidget();
                }
                activity.runOnUiThread(runnable);
            }
        }
    }

    private void refreshFpvSurface() {
        // Passes the widget's current surface texture back through its update handler.
        // applyFpvLayoutParams runs this one second after a new layout is applied.
        myFPVWidget widget = fpvWidget;
        widget.onSurfaceTextureUpdated(widget.getSurfaceTexture());
        Log.d("MissionExecutor", "Resizing FPV Container request layout");
    }

    private void takePhoto() {
        Camera currentCamera = camera;
        // Does nothing without a camera; the shot's result is not examined.
        if (currentCamera != null) {
            currentCamera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {}
            });
        }
    }

    // Polls the video widget to decide whether software decoding is needed
    private void checkVideoDecoder() {
        myFPVWidget widget = fpvWidget;
        // Until the widget exists, the check retries every second through scheduleDecoderCheck.
        if (widget == null) {
            scheduleDecoderCheck();
            return;
        }
        // With a stored verdict no poll runs. If software decoding was chosen it is started again,
        // and a result above 0 falls through to schedule another check.
        if (decoderChecked) {
            if (!softwareDecodingNeeded || widget.startSoftwareDecoder() <= 0) {
                return;
            }
        } else if (widget.getVideoSurface() != null) {
            // No verdict yet and a video surface exists: a poll starts on uiHandler and repeats
            // every 500 ms.
            decoderPollStartTime = System.currentTimeMillis();
            Runnable decoderPoll = new Runnable() {
                @Override
                public void run() {
                    if (cancelDecoderPoll) {
                        showStatusMessage("");
                        return;
                    }
                    long elapsed = System.currentTimeMillis() - decoderPollStartTime;
                    decoderInitialized = fpvWidget.isDecoding();
                    // Progress compares elapsed time with 8505 ms and is capped at 99, so 4000 ms
                    // shows 47%.
                    int progress = (int) Math.round(elapsed / 8505.0 * 100.0);
                    int shownProgress = progress > 99 ? 99 : progress;
                    showStatusMessage("init Decoder " + shownProgress + "%");
                    boolean decoding = decoderInitialized;
                    // No frames decoded in time: fall back to software decoding
                    if (!decoding && elapsed > 8100L) {
                        softwareDecodingNeeded = true;
                        decoderChecked = true;
                        fpvWidget.startSoftwareDecoder();
                        saveDecoderSettings();
                        showStatusMessage("");
                        return;
                    }
                    if (decoding) {
                        decoderRetryCount++;
                    } else {
                        decoderRetryCount = 0;
                    }
                    // Hardware decoding has been stable long enough
                    if (decoderRetryCount > 16) {
                        // Seventeen consecutive decoding polls, about 8.5 s at 500 ms each, settle
                        // on hardware decoding.
                        softwareDecodingNeeded = false;
                        decoderChecked = true;
                        saveDecoderSettings();
                        showStatusMessage("");
                        return;
                    }
                    // Otherwise the same Runnable reposts itself every 500 ms until a verdict is
                    // reached or cancelDecoderPoll is set.
                    uiHandler.postDelayed(this, 500L);
                }
            };
            uiHandler.post(decoderPoll);
            return;
        }
        scheduleDecoderCheck();
    }

    private void applyFpvLayoutParams(FrameLayout.LayoutParams params) {
        fpvContainer.setLayoutParams(params);
        // The surface refresh waits one second on the main looper after the new params are
        // applied.
        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshFpvSurface(), 1000L);
    }

    private void scheduleDecoderCheck() {
        // Each call posts a single check one second later; the chain ends once cancelDecoderPoll
        // is true.
        if (!cancelDecoderPoll) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVideoDecoder();
                }
            }, 1000L);
        }
    }

    private void setAutoVideoSource() {
        fpvWidget.setVideoSource(FPVWidget.VideoSource.AUTO);
    }
}
