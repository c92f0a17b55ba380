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
 *
 * Drives a waypoint mission and the live aircraft view for the planner activity. It flattens the
 * activity's selected waypoints and their sub-nodes into one execution queue. It fills
 * intermediate track nodes with altitude, speed, heading and gimbal values interpolated between
 * waypoints, and raises the aircraft's height limit before a mission starts. Telemetry updates
 * colour the battery, controller-battery and satellite labels, and a high satellite count starts a
 * timer that stores the last drone position in preferences. The FPV container cycles through four
 * sizes. A polling loop on uiHandler decides once whether video needs software decoding and
 * persists that verdict. The hardware references are shared fields that clearProductCallbacks
 * detaches and nulls together.
 *
 * Plans speeds and timings over a list of waypoints, shows the aircraft and home markers on a
 * Google map, and drives the DJI camera, gimbal and remote-controller settings. The waypoints list
 * and the mission settings reached through activity.mission are shared by three speed passes.
 * correctReturnSpeeds and adjustForwardSpeeds write each waypoint's midpoint and cumulative
 * speeds. finalizeSpeedsAndTimes then clamps midpoints against cumulatives and turns each segment
 * into an estimated time and a delay accumulated over disabled waypoints. Marker and view changes
 * go through activity.runOnUiThread. Camera, gimbal and controller calls are asynchronous and
 * their callbacks mostly only log the result.
 *
 * Runs an automated waypoint flight on a DJI aircraft, with a step counter in attempt moving
 * through takeoff, the climb to the first waypoint, flying between waypoints, and holding or
 * ending at them. prepareFirstWaypoint handles the climb. updateControl is called repeatedly with
 * fresh position, heading and altitude fields, and turns the errors toward the current waypoint
 * into vertical speed, yaw, horizontal speed and gimbal commands that it stores in fields. Camera
 * work (interval, distance-based and single photos, and video) runs through asynchronous SDK
 * callbacks, which move the mission on by calling loadNextWaypoint and setting attempt when they
 * finish. Stick axis indices are read from the remote controller, and messages reach the screen
 * through the activity's UI thread.
 *
 * Runs a drone mission from an Android activity using the DJI SDK and Google location types. start
 * registers a connection-change receiver, runs the setup steps and then starts a fixed-rate timer
 * that calls tickCycle. Location updates copy the newest fix into shared fields (degrees, radians,
 * center point, bearing) and post a GPS status refresh to the UI thread. A watchdog timer calls
 * handleTimeout unless resetWatchdog is called again first. stopVirtualStick disables
 * virtual-stick mode through asynchronous callbacks and cancels the control and altitude timers at
 * once, without waiting for those callbacks.
 *
 * Binds a connected aircraft's hardware to the app and turns its asynchronous callbacks into
 * shared field state that the rest of the program reads. onProductChanged resolves the current
 * product and caches its flight controller, battery, remote controller, gimbal and camera. It
 * retries every 2 seconds until all of them are present, and only then registers their callbacks.
 * The flight-controller callback refreshes position, attitude, mode flags and motor state on every
 * update, then runs helper work at full, half and quarter rate. Remote-controller callbacks map
 * stick positions through configurable axis indexes and turn button press and release edges into
 * timed long-press or short-press camera actions. onWaypointStatus restarts a fixed-rate timer
 * that sends virtual-stick commands.
 *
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
 *
 * Flies a mission with virtual-stick commands and runs each waypoint's camera and aircraft
 * actions. prepareMission builds the working waypoints list, and configureVirtualStick
 * turns stick control on. Each sendVirtualStickCommands call runs updateFlightControl, which moves
 * the pitch, roll, yaw and throttle outputs (errorY, errorZ, lastErrorZ, errorX) a bounded step
 * toward their targets and then sends them. executeNextAction works through a waypoint's action
 * codes one at a time and holds further actions while missionState2 is 1. Most state lives in
 * shared fields that timer threads, SDK callbacks and the UI thread (through
 * activity.runOnUiThread) all read and write.
 *
 * Drives a waypoint mission on top of the DJI flight controller SDK. All per-leg targets live in
 * mutable fields that the methods share. queryFlightSettings fills the altitude, radius and
 * assistance settings asynchronously. loadNextWaypoint advances currentIndex, derives the leg's
 * bearing, horizontal and vertical speeds, and yaw and gimbal rates, then calls updateControl.
 * updateMissionState uses the attempt code to choose between a photo action, the next leg or the
 * end, while estimateTravelTime and buildSummaryText give planning figures without flying. Several
 * Timers carry timeouts and feedback, and release must tear them down.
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
import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.FrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.nortevo.maven.myFPVWidget;
import com.nortevo.maven.myPreFlightStatusWidget;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.gimbal.GimbalMode;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;
import dji.ux.widget.FPVWidget;
import dji.ux.widget.controls.CameraControlsWidget;
import java.lang.ref.WeakReference;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import dji.common.camera.SettingsDefinitions;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.sdk.flightcontroller.Compass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import util.GeoUtils;
import util.PreferenceStore;
import dji.common.remotecontroller.AircraftMapping;
import dji.common.remotecontroller.AircraftMappingStyle;
import dji.common.remotecontroller.AircraftStickMappingTarget;
import dji.ux.widget.RemoteControlSignalWidget;
import dji.ux.widget.WiFiSignalWidget;
import android.app.Activity;
import com.google.android.gms.location.LocationResult;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import dji.common.battery.BatteryState;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SystemState;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.gimbal.GimbalState;
import dji.common.remotecontroller.HardwareState;
import dji.sdk.products.Aircraft;
import android.os.BatteryManager;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.sdk.flightcontroller.FlightAssistant;
import app.util.TtsSpeaker;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import mission.RadarView;
import android.content.Intent;

/**
 * Queues waypoints, sets up gimbal and camera, runs the virtual stick and the video decoder
 * polling, and keeps the battery, satellite and FPV widgets in step.
 *
 * Also registered as a SensorEventListener. Most fields below are mutable state that the helper
 * methods read and write directly rather than pass as arguments.
 *
 * Reacts to a connected or disconnected aircraft: binds the flight controller, battery, remote
 * controller, gimbal and camera callbacks, tracks flight state and home position, and drives
 * the camera shutter and recording buttons.
 *
 * Holds the mission state that the navigation, camera and timer methods read and write, so a value
 * set in one callback is seen by the step loop on another thread.
 *
 * Implements SensorEventListener with empty callbacks, so sensor events reach it but change no
 * state.
 *
 * MissionExecutor, which the planner holds, extends it with the constructor, the views it binds
 * and the helpers declared abstract at the end.
 */
public abstract class FlightController2 implements SensorEventListener {

    /**
     * Working list built by expandWaypoints from missionWaypoints; computeWaypointHeadings and
     * computeAltitudeSpeeds read it and write per-waypoint values into its entries.
     * Ordered track that all three speed passes walk; each pass returns at once when it holds
     * fewer than two entries.
     * Waypoints of the current run: currentIndex and nextIndex index into this list, and entry 0
     * supplies the climb target in prepareFirstWaypoint.
     * Leg list walked by loadNextWaypoint. Entry currentIndex supplies the target, and entry
     * loopCount supplies the previous leg's speed and time.
     */
    private List<TrackNode> waypoints;
    private int loopCount;
    /**
     * Aircraft yaw plus gimbal yaw relative to the heading. For example, 90 + (-30) gives 60
     * degrees. aircraftYaw comes from the flight-controller callback, so the sum uses the latest
     * yaw that callback has stored.
     */
    private double droneYaw;
    private double targetLat;
    /**
     * Looked up by getNextWaypoint using a waypoint's getLastIndex() plus one, so its indices
     * follow getLastIndex rather than currentIndex.
     * Indexed by TrackNode.getIndex(): getPreviousWaypoint reads the entry at index minus one, so
     * each node's position in this list must equal its index.
     * Flat execution queue filled by queueMissionNodes; each queued node stores its own position
     * here as its mission index.
     */
    List<TrackNode> missionWaypoints;
    double lastDistance;
    private double targetLng;
    /**
     * When true, a disconnect cancels the mission, and the camera callbacks may show status
     * messages.
     * Cleared by stopMission together with abortRequested and paused, before any timer is
     * cancelled.
     */
    boolean missionActive;
    boolean abortRequested;  // Flag per l'interruzione della missione
    /**
     * Reassigned from the Aircraft on every product change. If it is null, callback registration
     * is skipped and a retry is scheduled instead.
     * Every SDK query in queryFlightSettings checks this for null before using it.
     */
    FlightController flightController;  // DJI
    private Timer missionTimer;
    double bearing1;
    private RemoteController remoteController;
    private double bearing3;
    private double distanceA;
    private double bearing5;
    private double distanceB;
    /**
     * False in photo mode and after a wide-FOV video report. Otherwise it is true in video mode.
     */
    private boolean isAlternateSpacing;
    double angleA;
    double angleC;
    private FlightMode flightMode;
    double angleE;
    private double angleB;
    /**
     * The value -1 is treated as before the first waypoint. loadNextWaypoint turns -1 into 0 and
     * otherwise adds one.
     */
    int currentIndex;
    private long timestampMillis;
    private double angleD;
    /* =======================  Further state  ======================= */
    private int actionValue;
    private double yaw;
    private double angleB2;
    /**
     * Holds the code of the action in progress, matched against the switch in executeNextAction; a
     * completed rotation sets it to -1.
     */
    private int alertCount;  // prossima azione.
    private double lastYaw;
    private double fovDiagonal;
    private double angleF;
    private double accelSpeed;
    /**
     * Preferred vertical speed: updateControl uses it unchanged until the altitude is reached, it
     * is zero, or it points away from the target altitude.
     */
    private double desiredSpeed;
    LatLng targetLocation;
    private double fovAltitude;
    double lastSetpoint;
    /**
     * Smoothing weight for radius and smoothedVelY: 1 copies the new value, 0.5 averages it with
     * the previous one.
     */
    private double blendFactor;
    private double blendFactorDisplay;
    private double lastAltitude;
    private double scaleX;
    private double scaleY;
    /**
     * Degrees multiplied by pi/180. For example, 45 degrees becomes about 0.785 rad.
     * currentLatRad and currentLonRad are the origin of the bearing computed in loadNextWaypoint,
     * which reads but never writes them.
     */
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
    /**
     * Kept in radians; updateNavigationData converts it to degrees for projectedGridLocation,
     * unlike gridLatitude, which is already in degrees.
     */
    private double gridLatitudeRad;
    /**
     * Flips on every flight-controller update. The half-rate group runs only on the update that
     * finds it true.
     */
    private boolean everyOtherTick;
    double pitchAngle;
    /**
     * Flips each time the half-rate group runs, so the quarter-rate group runs on every fourth
     * update.
     */
    private boolean alternateTick;
    /**
     * tickCycle's own pair of flips, kept apart from the flight-controller callback's: the two
     * run on different threads at the same rate, and sharing the pair starved both groups.
     */
    private boolean cycleOtherTick;
    private boolean cycleAlternateTick;
    private boolean cameraReady;
    private double currentLonRad;
    private double climbRate;
    private double longitude;
    private double longitudeRadians;
    double climbSpeed;
    private double gridLongitudeRad;
    private float originalBrightness;
    /**
     * Home latitude and longitude in radians, written only by updateHomeMarker after a valid
     * coordinate has been placed.
     */
    private double homeLatRad;
    private double altitudeLimit;
    private int stepCount;
    double maxYawRate;
    int currentLeg;
    private double homeLngRad;
    /* =======================  Mission / connection state  ======================= */
    int connectStep;
    double altitudeTarget;
    private PointOfInterest pointOfInterest;
    /**
     * Together with finished, this decides whether a button press arms the 1500 ms long-press
     * timers. Nothing turns it off, so the long presses are always armed.
     */
    private boolean autoStart = true;
    private double gimbalRateCommand;
    private double headingOffset2;
    private boolean isSimulatorOn;
    boolean paused;
    /**
     * Remaining mission repeats: loaded from mission.getRepetitions() at attempt 1 and decremented
     * each time attempt reaches 190.
     */
    private int remainingRepetitions;
    /**
     * Finish action code read at attempt 190: 1 starts go-home, 2 starts landing, 3 sets hoverMode
     * and loops back to attempt 10, and any other value only stops the mission.
     */
    private int actionIndex;
    private boolean hoverMode;
    /**
     * Index of the last action started; executeNextAction increments it before reading, so it must
     * sit one below the first action to run.
     */
    private int headingIndex;
    /**
     * Only cancelTimers clears it to 0.
     */
    private int missionState2;  // 1 = azione in corso
    private boolean headingLocked;
    /**
     * Set to 1 by rotateDrone. executeNextAction then steers toward cruiseSpeed until the heading
     * error drops under 0.3 degrees.
     */
    private int holdTicks;
    private boolean headingFollow;
    private double refLat;
    private double refLng;
    private int tickCount;
    /* =======================  Flight state  ======================= */
    GPSSignalLevel gpsLevel;
    /**
     * Starts at 1 before any mission method runs.
     */
    private int missionState = 1;
    /**
     * Refreshed on each update only while a compass is bound; otherwise it keeps its last value.
     */
    private boolean compassError = false;
    private boolean initialized;
    Marker droneMarker;
    private Marker aircraftMarker;
    private double altitudeRate;
    double accelLimit;
    private double estimatedTime;
    /**
     * Set to true only when configureVirtualStick enables stick mode itself; it is left unchanged
     * when the mode was already on.
     */
    Boolean virtualStickEnabled = false;
    private Boolean wasVirtualStick;
    /**
     * Holds the target heading in radians for a rotate action.
     */
    private double cruiseSpeed;
    /* =======================  UI  ======================= */
    Context context;
    /**
     * Strong reference used for receivers, UI-thread posts, strings and mission settings. release
     * clears activityRef but keeps this one.
     * The methods shown use this strong reference. activityRef wraps the same activity object.
     */
    WaypointMissionPlannerActivity activity;
    private boolean flying;
    Timer batteryTimer;
    /* =======================  Timers  ======================= */
    /**
     * Cancelled and purged by resetFlightAssistant and startWaypointMission so that no earlier
     * control task keeps sending commands during setup.
     */
    Timer controlTimer;
    Timer altitudeTimer;
    /**
     * Recreated in step 30 of prepareFirstWaypoint so that it runs checkSafetyConditions every 500
     * ms after a 5 s delay.
     * release cancels photo, battery, control, altitude, descend, altitudeTimer2, gimbal and
     * gimbalTimer2 without a null check, so all eight must exist before release is called.
     */
    Timer altitudeTimer2;
    Timer gimbalTimer3;
    TextView statusText2;
    TextView warningText;
    /**
     * State code for executeStep: 1 sets up the mission, 2..30 prepare the first waypoint, 40
     * updates control, 50 resets and jumps to 60, 60 runs the next action, and 190 either repeats
     * or finishes.
     * Step of the mission state machine. The values seen here are 1, 10, 20, 30, 40, 50 and 190,
     * and both prepareFirstWaypoint and updateControl branch on it or write it.
     * Compared against MAX_ATTEMPTS at the start of onProductChanged, and set to RETRY_ATTEMPTS
     * when a paused aircraft takes off.
     * Step code read and set by updateMissionState. The value 60 triggers the waypoint decision,
     * which moves it to 70, 40 or 190.
     * Starts at -1. stopMission overwrites it with 300 on completion or 500 on codes 1 and 2.
     */
    int attempt;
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
    /**
     * A home latitude and longitude that are both zero are treated as a home point not yet known.
     */
    private double homeLatitude;
    private boolean gimbalYawFollow;
    private int maxFlightHeight;
    boolean recording;  //video recording active
    private Gimbal gimbal;
    Camera camera;
    private double homeLongitude;
    double aircraftAltitude;
    double aircraftHeading;
    int satelliteCount;
    /**
     * Mirrors whether the camera reports interval photo shooting; each rising edge can show a
     * status message.
     */
    private boolean pendingFpvMode;
    /**
     * When true, queueMissionNodes queues the whole selected range instead of a single leg.
     */
    private boolean dronePaused;
    private long lastUpdateTime;
    /**
     * 0 means unset; loadPreferences replaces it with 2 or 3 and derives distanceUnit at the same
     * time.
     * 1 is m/s, 2 km/h and 3 mph; any other value leaves the speed label as it was.
     */
    public int speedUnit;
    private double velocityX;
    /**
     * 0 means no unit has been chosen yet; loadPreferences then derives 1 or 2 from the device
     * locale.
     * 1 shows metres; any other value converts to feet.
     */
    public int distanceUnit;
    private double velocityY;
    private boolean homePointSet;
    private double droneLatitude;
    private double velocityZ;
    private double distanceFromHome;
    private double targetLatitude;
    private boolean missionUploaded;
    int waypointIndex;
    private double targetLongitude;
    private boolean landingRequested;
    private double droneLongitude;
    /**
     * Holds a vertical speed command, not a height: step 30 of prepareFirstWaypoint and
     * updateControl both write a rate into it.
     */
    private double targetAltitude;
    private boolean goingHome;
    /**
     * Width divided by height of the FPV frame; zero means unknown, and resizeFpvContainer
     * replaces it with the 16:9 default before dividing.
     */
    private double videoAspectRatio;
    private double targetHeading;
    private boolean motorsOn;
    private double horizontalSpeed;
    int screenWidth;
    private int signalQuality;
    private float compassHeading;
    /* =======================  Aircraft hardware  ======================= */
    BaseProduct product;
    private double verticalSpeed;
    private int remainingFlightTime;
    private double gimbalYaw = 0.0F;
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
    private boolean takingPhoto;
    private boolean followMe;
    private boolean lowBatteryWarned;
    private double homeAltitude;
    private boolean gimbalModeSet;
    /**
     * Yaw in degrees taken straight from the attitude. aircraftHeading holds the same angle in
     * radians, and droneHeadingDeg holds a copy in degrees.
     */
    double aircraftYaw;
    int currentWaypoint;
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
    /**
     * Flips on every send, so when the mission enables gimbal reset the pitch reset runs on every
     * second send.
     */
    boolean decoderInitialized = false;
    /**
     * Counts consecutive polls in which the widget reports decoding; a single non-decoding poll
     * resets it to 0.
     */
    int decoderRetryCount = 0;
    /**
     * One-shot request to queue the whole range; queueMissionNodes clears it after reading it.
     */
    private boolean queueWholeMission;
    private boolean mapReady;
    private double virtualPitch;
    private double virtualRoll;
    private double virtualYaw;
    private double virtualThrottle;
    private double maxStickSpeed;
    WeakReference<WaypointMissionPlannerActivity> activityRef;
    SharedPreferences positionPrefs;
    private Timer telemetryTimer;
    private Timer missionCheckTimer;
    private Timer stickTimer;
    /**
     * Runs ElapsedTimerTask only while the satellite count is in the top band;
     * updateSatelliteCount replaces it with a new Timer each time saving restarts.
     */
    private Timer positionSaveTimer = new Timer();
    TextView batteryText;
    TextView remoteBatteryText;
    TextView satelliteText;
    FrameLayout fpvContainer;
    LayoutTransition layoutTransition;
    // missione
    int screenHeight;
    CameraControlsWidget cameraControlsWidget;
    myFPVWidget fpvWidget;
    private GoogleMap map;
    /**
     * Its latitude and longitude are overwritten with the home coordinate whenever the reported
     * home point changes.
     */
    Location droneLocation = new Location("");
    /**
     * Null until the first home location arrives. Afterwards it is compared field by field with
     * each new report, so updateHomePoint runs only on a real change.
     * The constructor sets this to 181, 181, which is outside the valid latitude range.
     */
    LocationCoordinate2D homeCoordinate;
    /**
     * Obtained only when the flight controller is non-null; otherwise it keeps its previous value.
     * It is read on each flight-controller update to refresh compassError.
     */
    private Compass compass;  // bussola DJI
    /**
     * Moves toward gimbalCommand by at most 1 per control tick.
     */
    double gimbalMaxSpeed;
    private boolean bindingsDisabled;
    private float droneHeading;
    private boolean useMetric;
    private int selectedIndex;
    private double fovHorizontal;
    private double fovVertical;
    private Boolean waypointMissionUploaded;
    private Boolean missionRunning;
    private double photoInterval;
    private double headingError;
    private boolean isRecording;
    private double lastBearing;
    private double cameraPitch;
    private boolean sensorRegistered;
    private boolean waypointsLoaded;
    private int currentWaypointIndex;
    private float deviceAzimuth;
    /* =======================  Camera  ======================= */
    private SettingsDefinitions.CameraMode cameraMode;
    private double targetSpeed;
    private int waypointCount;
    private boolean gimbalReady;
    /**
     * Degrees applied as the drone marker's rotation on every updateDroneMarker call.
     */
    private double droneHeadingDeg;
    private boolean missionStarted;
    /**
     * When false, updateDroneMarker neither creates nor moves the drone marker.
     */
    boolean droneVisible;
    private double gimbalPitch;
    private double missionDistance;
    private double missionDuration;
    private int displayMode;
    /**
     * Read at the same headingIndex as actionParams, so the two lists must stay the same length.
     */
    private List<Integer> actionCodes;
    private boolean isInitialized;
    TextView counterView;
    int batteryLevel;
    Locale locale;
    SharedPreferences preferences ;
    ImageButton shutterButton;
    ImageButton cameraModeButton;
    private boolean homeSet2;
    private boolean homeUpdateCooldown;
    private double gimbalSpeedSetting;
    private boolean targetReached;
    private boolean curveFinished;
    private Timer photoTimer;
    private double rollCommand;
    /**
     * Yaw command, derived from a heading error in degrees and written by updateControl according
     * to controlMode. lastErrorZ ramps toward it in controlModes 1 and 2 and copies it outright in
     * modes 0 and 3. executeNextAction sets it while turning toward cruiseSpeed.
     */
    private double lastHeading;
    /**
     * Gimbal pitch command written by updateControl according to altitudeMode.
     */
    private double gimbalCommand;
    private double initialHeading;
    /**
     * Always currentIndex + 1 after loadNextWaypoint. updateMissionState compares it with the list
     * size to tell whether a further leg exists.
     */
    private int nextIndex;
    private double distanceThreshold;
    double maxGimbalSpeed;
    private double minSpeed;
    private boolean curvedPath;
    /**
     * altitudeReached, autoSpeed and cameraReady are latched true by updateControl, and together
     * with isTakingOff all four must hold before the mission moves past a waypoint.
     */
    private boolean altitudeReached;
    private double phaseOffset;
    private boolean autoSpeed;
    private boolean homeSet;  // Indica se il punto Home è stato registrato
    private int axisTwoIndex;
    private int axisThreeIndex;
    private float fpvScale;
    private int axisFourIndex;
    private double altitudeTakeoff;
    int controlMode;
    private double distanceToFirst;
    int altitudeMode;
    private double altitudeError;
    private double touchdownAlt;
    /**
     * Set to a point of interest when the heading or gimbal mode of a waypoint is 2.
     */
    private PointOfInterest poi;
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
    private boolean distancePhotoEnabled;
    private double arrivalRadius;
    private double targetLonRad;
    private double climbLimit;
    private double delayTime;
    private float gimbalRoll;
    private double photoDistanceInterval;
    private boolean holdAtWaypoint;
    private double altitudeOffset;
    private double headingRef;
    private double distanceMoved;
    private double waypointAltitude;
    /**
     * Anchor for distance-triggered photos; it is moved forward in whole photoDistanceInterval
     * steps, not placed on the aircraft.
     */
    private Location photoLocation;
    private double azimuthError;
    private double smoothedHeadingErrorDeg;
    /**
     * Set to the full offset length by computeBearing and used as the projection distance in
     * updateNavigationData.
     */
    private double arrivalMargin;
    private double currentSpeed;
    private double bearingToPoi;
    private double altitude3;
    private boolean signalCamera;
    private int commandMode = 1;
    /**
     * Holds the horizontal speed command computed in updateControl, not a heading.
     */
    private double desiredHeading;
    private Marker aircraftMarker2;
    private List<Integer> distanceList;
    private double distanceMeters;
    private double distanceSmooth;
    /**
     * Low-pass filter state in radians, carried from one updateControl call to the next.
     */
    private double smoothedHeadingError;
    private double gimbalPitchLimit;
    private double brakeThreshold;
    Location currentLocation;
    private Timer mWaypointmissionTimer;
    WiFiSignalWidget wifiSignalWidget;
    RemoteControlSignalWidget remoteSignalWidget;
    // --- COSTANTI ---
    private static final int WATCHDOG_TIMEOUT_MS = 55000;
    /**
     * Period of the main timer, so tickCycle runs about ten times per second.
     */
    private static final int INTERNAL_CYCLE_MS = 100;
    private Timer gimbalTimer = new Timer();
    private Timer countdownTimer;
    private Timer actionTimer;
    Location homeLocation;
    private double homeDistance2;
    private double currentDistance;
    double accuracy;
    LatLng centerPoint;
    private double bearing;
    private double bearingRadians;
    private double maxRange;
    /**
     * Gates the short-press actions on release of the shutter and record buttons. Nothing turns it
     * off, so the short presses always act.
     */
    private boolean autoShootEnabled = true;
    double altitude2;
    /**
     * Chooses the branch in computeFpvSize. updateLayoutOnUi clears it before posting that
     * computation.
     */
    boolean fpvVisible;
    private double pendingDistance;
    private double altitudeGuard;
    Location currentLocation2;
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
    private Battery      aircraftBattery;
    /**
     * Recomputed after each product change from the product's connection state. It chooses between
     * binding the callbacks with runPlannerStep(0) and calling runPlannerStep(-1).
     * Checked by ensureMaxFlightHeight before any height change; false cancels the mission.
     */
    Boolean   connected;
    /* =======================  Map / location  ======================= */
    LatLng         aircraftLatLng;
    /**
     * Latest aircraft position in degrees, copied into currentLocation by updateNavigationData.
     * Checked by isWithinRange.
     */
    double aircraftLatitude;
    double aircraftLongitude;
    private boolean     goHomeActive;
    private boolean     landingNotified;
    private boolean     returnHomeNotified;
    /**
     * localX, localY and altitudeOffset hold the X, Y and Z velocities from the latest
     * flight-controller state.
     * With localY, the offset that computeBearing turns into a distance and angle.
     */
    private double      localX;
    private double      localY;
    /* =======================  Gimbal  ======================= */
    private double   gimbalRelativeYaw;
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
    /**
     * Sized to ten entries in the constructor.
     */
    long[]   stickValues;
    private long     axisOne;
    private long     axisTwo;
    private long     axisThree;
    /**
     * Raw stick-axis reading. In controlMode 3 it is divided by 660 and squared with its sign kept
     * to form the yaw command.
     */
    private long     axisFour;
    /**
     * Press latch for the shoot-photo-and-record button. It is set on press and cleared on
     * release, so toggleRecording runs once per press.
     */
    private Boolean  missionStopped = false;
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
    private boolean  finished;
    private boolean  cameraMessageSuppressed;
    /**
     * One-shot request. On the next report of playback, media download or broadcast mode it is
     * cleared and setPhotoMode is called.
     */
    private boolean  modeChangePending;
    /**
     * ratio4x3 and ratio3x2 are mutually exclusive. Any other photo aspect ratio leaves both
     * false, and video mode clears both.
     */
    boolean  ratio4x3;
    boolean  ratio3x2;
    myPreFlightStatusWidget preFlightWidget;
    Timer gimbalTimer2;
    /**
     * Must be non-null before the first shutter release, because it is cancelled unconditionally
     * there.
     */
    Timer shootTimer;
    /**
     * Long-press timer for the record button. It must also be non-null before the first release.
     */
    Timer photoTimer2;
    /* =======================  Waypoint timing  ======================= */
    private long    startTime;
    private int      cameraZoom;
    private int      modeIndex;
    private double   distanceToHome;
    double   lastTilt;
    private double   lastDistance2;
    double   lastAltitude2;
    double   prevLatitude;
    double   lastRoll;
    private double   lastAltitude3;
    private double   prevLongitude;
    private double   lastPitch;
    /**
     * Reference yaw; updateNavigationData reports the aircraft's rotation since then in yawDelta.
     */
    private double startYaw = -5000.0F;
    double gimbalYawDelta;
    double yawDelta;
    /**
     * Subtracted from the aircraft yaw before gimbalYawDelta is computed, but only while
     * useFirstOffset is true.
     */
    private double yawBase;
    private Boolean collisionAvoidanceEnabled;
    private double gridDistance;
    double homeDistance;
    double startDistance;
    /**
     * Last radius the aircraft accepted; startWaypointMission raises it only inside the
     * setMaxFlightRadius success callback.
     * Filled asynchronously by queryFlightSettings and left unchanged until the SDK answers.
     */
    private float maxFlightRadius;
    /**
     * queryFlightSettings stores the SDK's max-flight-radius limitation flag here.
     */
    private boolean radiusLimitEnabled;
    double rollAngle;
    private long takeoffCounter;
    /**
     * computeBearing reads these local offsets in metres, X along the zero angle and Y along the
     * quarter turn, and derives distance and angle from them.
     */
    private double radius;
    double secondDistance;
    double homeSecondDistance;
    private double gridLatitude;
    private boolean isMacro;
    private double elapsed;
    private boolean pendingZoom;
    private double gridLongitude;
    private double turnSmooth;
    LatLng targetLatLng;
    boolean hasMissionData;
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
     * Raw bearing of the latest offset in radians, written even for tiny moves and set to 0 when
     * the offset is zero.
     */
    private double angleRad;
    private double minAltitude;
    private int delay;
    boolean useFirstOffset = false;                                    // Se true, sottrae yawBase dallo yaw del drone
    /**
     * Boxed, so null means the SDK callback has not stored a value yet.
     */
    private Boolean apasEnabled = false;
    double gimbalYawOffset;
    double remainingDistance;
    private double gimbalYawAngle;
    /**
     * Distance in metres that updateNavigationData measures (from the start location while
     * waypointIndex is 0); the distance label and the radar show it.
     */
    double altitude;
    Location projectedLocation;
    Location gridLocation = new Location("");
    Location projectedGridLocation = new Location("");
    Location startLocation = new Location("");
    TextView statusText;                                       // Stato mission planner
    /**
     * Drives executeStep every 200 ms once startTakeoff has replaced it.
     */
    private Timer stepTimer = new Timer();
    private double worldX;
    private double worldY;
    /**
     * When true, the next horizontal smoothing step in updateFlightControl copies the target
     * outright instead of moving 10% toward it; that first use clears it.
     */
    private boolean firstUpdate;
    private double rotateSpeed;
    /**
     * Scalar that ramps toward desiredHeading by a small step per tick; it sets the length of the
     * (errorY, errorZ) horizontal output vector.
     */
    private double currentHeading;
    /**
     * When true, prepareMission keeps the whole index range instead of only the first leg;
     * every non-curved build clears it.
     */
    private boolean recalculating;
    private List<Integer> actionParams;
    private boolean isFlying;
    private double lastErrorZ;
    private double currentYawRad;
    /**
     * Counts sends but saturates at 5 through the decrement in sendVirtualStickCommands.
     */
    private long stickTicks;
    /**
     * errorX is sent as vertical throttle, errorY as pitch and errorZ as roll, following the
     * FlightControlData argument order.
     */
    private double errorX;
    private double errorY;
    private double errorZ;
    private double totalPathLength;
    /**
     * In controlMode 1, a value of 1 or more makes it run as a cycle counter that adds rollStep to
     * the yaw output on each tick until it wraps to 0.
     */
    private int gpsSatelliteCount;
    private double rollStep;
    private double pitchOffset;
    private double localHeading;
    private double smoothedVelY;
    private double localVertVel;
    private double centerLat;
    private double centerLon;
    private Timer gimbalPollTimer, intervalTimer;
    Timer descendTimer;
    private double headingOffset;
    private int connectRetry;
    private double lastCommandedSpeed;
    private double lastYaw2;
    /**
     * Shut down by release only when non-null.
     * Despite its name, this field holds a TtsSpeaker. showMessage and showTransientMessage both
     * hand their text to its speak method.
     */
    TtsSpeaker mapOverlay;
    private double gridAngleRad;
    private double rollRate;
    private double blendAltitude;
    private double errorAltitude;
    /**
     * Gain on each yaw step in controlMode 2: 0.95 by default, lower on reversed or muted
     * waypoints.
     */
    private double averageSpeed;
    TextView speedLabel;
    TextView distanceLabel;
    TextView altitudeLabel;
    private boolean headingReached;
    private boolean cornerMode;
    private double holdRadius;
    double approachDistance;
    private double deceleration;
    private Marker marker;
    /**
     * Stopped at the end of release when present.
     */
    RadarView missionTask;
    private Timer startTimer;
    private int maxAltitude;
    private int maxSpeed;
    private boolean flatModeSupported;
    private float gimbalYawRate;
    private double desiredYawRate;
    private boolean missionLoaded;
    private double bearingRad, targetLatDeg, targetLonDeg, desiredHeadingTarget;
    double lastSpeed2;
    private double headingAngle, estimatedTimeRef;
    private double climbCommand;
    private double distanceToWaypoint;
    private int satellites;
    private boolean paused2;
    private double cruiseAltitude;
    private boolean missionPlayed;
    private int mapStyleIndex;
    private int frameCounter;
    private double cumulativeFactor;
    /**
     * When true at record-button release, the release is consumed in the same way as
     * gimbalConfigured.
     */
    boolean recording2 = false;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * axisOneIndex to axisFourIndex hold stick channel positions set by applyStickMapping: 0 to 3
     * for left vertical, left horizontal, right vertical and right horizontal, plus 4 when that
     * channel is reversed in a custom mapping.
     * Each axis index picks one of the eight stickValues slots, so an axis can be remapped or
     * inverted without changing the callback.
     */
    private int axisOneIndex = 1;
    /**
     * Every broadcast it receives is logged and passed through handleBroadcast to
     * onProductChanged. The intent's action and extras are never read, so any delivered intent
     * triggers the same refresh.
     */
    protected BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("broadcast", "broadCast 1");
            handleBroadcast();
        }
    };
    /**
     * True while the aircraft is on the ground, so that a mission takes off; the flight-controller
     * callback sets it to !flying whenever the flying state changes.
     */
    boolean initialized2 = true;

    private void tickCycle() {
        System.currentTimeMillis();
        // Le viste si aggiornano un tick su due, la telemetria un tick su quattro
        if (cycleOtherTick) {
            cycleOtherTick = false;
            updateRadarView();
            refreshViews();

            if (cycleAlternateTick) {
                cycleAlternateTick = false;
                updateTelemetryLabels();
            } else {
                cycleAlternateTick = true;
            }
        } else {
            cycleOtherTick = true;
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

                remainingRepetitions = activity.mission.getRepetitions();
                actionIndex = activity.mission.getFinishAction();

                hoverMode = false;
                // A true result from initLimits ends the setup here, before the mission is
                // prepared or the altitude limit is set.
                if (initLimits()) return;

                prepareMission();

                // ensureMaxFlightHeight receives startMissionFromUi and logMissionAborted as its two
                // continuations, so the mission only proceeds through whichever of them it calls.
                ensureMaxFlightHeight(
                        () -> startMissionFromUi(),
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

                // Example: with repetitions 2, the first two arrivals at 190 decrement
                // remainingRepetitions to 1 and then 0 and restart at attempt 10; the third arrival
                // runs the finish action.
                if (attempt == 190) {
                    // Ripete la missione finché restano ripetizioni, poi esegue l'azione finale
                    if (remainingRepetitions > 0) {
                        remainingRepetitions--;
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

    void computeSpacing() {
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
            current.setMarkerOffset(bearing);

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
            current.setMean(curvature);
            current.setGradient(strategy);
            current.setNormalized(timer);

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
                heading = GeoMath.normalizeRadians(GeoMath.bearing(latLng, futureLatLng) - previous.getMarkerOffset());
            } else if (!(distance < 20)) {
                heading = previous.getScaleFactor();
            } else {
                LatLng nextLatLng = between.getPosition();
                LatLng latLng = previous.getPosition();
                heading = GeoMath.normalizeRadians(GeoMath.bearing(latLng, nextLatLng) - previous.getMarkerOffset());
            }
            previous.setTimeOffset(heading);

            // The turn is clamped to π/2 before taking 10·cos: 0 gives 10, π/3 gives 5, and π/2
            // gives about 0, never negative.
            double angle = Math.abs(heading);
            angle = Math.min(angle, Math.PI / 2);

            // segmento dritto
            double result = Math.cos(angle) * 10;
            result = Math.max(result, 0.0);

            // caso con raggio (oltre 0.9 * π/2)
            if (angle > 1.413716694115407) {
                double inOut2 = Math.max(Math.max(Math.abs(previous.getScaleFactor()), Math.abs(previous.getMean())), Math.abs(previous.getCurvature()));
                if (inOut2 < 1.413716694115407) {
                    Math.max(Math.cos(inOut2) * 10, 1.5);
                }
            }

            Math.max(Math.cos(Math.min((Math.min(Math.abs(previous.getScaleFactor()), Math.PI / 2) + Math.abs(previous.getTimeOffset()) / 1.9) / 2.0 * 1.2, Math.PI / 2)) * 10, 1.6);

            double value;
            double maxDistance;

            // For isActive2 waypoints, computeTurnDistance receives 0 as the distance, so for any
            // non-zero turn its radius and result are 0.
            if (previous.isActiveState()) {
                value = Math.abs(previous.getTimeOffset());
                maxDistance = 0.0;
            } else {
                value = Math.abs(previous.getTimeOffset());
                maxDistance = previous.getCurveRadius() + 0.001f;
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

    void stopSimulator(View view) {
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

            if (original.isActiveState() ||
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
                    LatLng refPoint = original.getPoints().get(j);
                    double distanceFromRef = GeoMath.haversineDistance(
                            refPoint,
                            original.getPoints().get(center)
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

            original.getHeading();
            original.getGimbalPitch();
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

    void startSimulator(WaypointMissionPlannerActivity activity, View view) {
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

    // Adds the selected waypoints (and their intermediate nodes) to the execution queue
    private void queueMissionNodes() {
        int first;
        int last;
        // Selection indices are 1-based, with 0 meaning no selection. A start of 3 and an end of 5
        // maps to list positions 2 to 4; with no selection the whole waypoint list is used.
        if (activity.mission.getFirstWaypoint() > 0) {
            first = activity.mission.getFirstWaypoint() - 1;
            last = activity.mission.getLastWaypoint() - 1;
        } else {
            last = activity.waypoints.size() - 1;
            first = 0;
        }
        // Unless paused or asked for the whole mission, only one leg is queued: a start of 3
        // queues positions 2 and 3. A mission with fewer waypoints keeps what it has.
        if (!dronePaused && !queueWholeMission) {
            last = Math.min(first + 1, last);
        }
        // The whole-mission request is consumed here, so the next call falls back to single-leg
        // queueing unless it is set again.
        queueWholeMission = false;
        for (; first <= last; first++) {
            missionWaypoints.add(activity.waypoints.get(first));
            // A waypoint's mission index is the queue size just after adding it, minus one.
            activity.waypoints.get(first).setLastIndex(missionWaypoints.size() - 1);
            Log.v("missionExecutor", "Aggiunto i " + first + " totali " + missionWaypoints.size());
            // Sub-nodes follow their parent directly with consecutive indices. A waypoint with two
            // sub-nodes occupies three slots.
            if (activity.waypoints.get(first).isExtended()) {
                for (int i = 0; i < activity.waypoints.get(first).getChildren().size(); i++) {
                    missionWaypoints.add(activity.waypoints.get(first).getChildren().get(i));
                    activity.waypoints.get(first).getChildren().get(i).setLastIndex(missionWaypoints.size() - 1);
                }
            }
        }
    }

    /**
     * Chooses yaw-follow or FPV from gimbalFollowYaw. gimbalConfigured becomes true as soon as the
     * request is sent, without waiting for the result, and also when no gimbal is held.
     */
    private void applyGimbalMode() {
        Gimbal currentGimbal = gimbal;
        if (currentGimbal != null) {
            GimbalMode mode;
            CommonCallbacks.CompletionCallback callback;
            if (gimbalFollowYaw) {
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
        gimbalConfigured = true;
    }

    void onResizeFpvClick(View view) {
        cycleFpvSize();
    }

    void onHideCameraPanelsClick(View view) {
        hideCameraPanelsOnUi();
    }

    // Raises the aircraft's max flight height to the mission's highest waypoint if needed
    private void ensureMaxFlightHeight(Runnable onSuccess, Runnable onFailure) {
        // With the drone disconnected the mission is cancelled and an error dialog is shown.
        // Neither onSuccess nor onFailure runs in that case.
        if (!connected) {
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
                            // altitude that could not be set, before onFailure runs. The SDK
                            // answers on its own thread, so the dialog is shown on the UI thread.
                            cancelMission();
                            Log.e("Mission", "Errore nell'impostare l'altitudine massima: " + djiError.getDescription());
                            activity.runOnUiThread(() -> showMessageDialog(activity.getString(com.nortevo.maven.R.string.mission_cancelled),
                                    activity.getString(com.nortevo.maven.R.string.altitude_limit_error,
                                            Integer.valueOf(maxAltitude)), null));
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

    void onShowCameraControlsClick(View view) {
        scheduleShowCameraControls();
    }

    /**
     * Three bands: below 15, 15 to 34, and 35 and up, each with its own background colour. At
     * exactly 50 a message such as "50%" is also shown. The top band sets its colour and returns
     * early.
     */
    void updateBatteryLevel(int level) {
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
        // From API 33 the overload taking a flags argument is used so the receiver is not
        // exported; lower versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            Log.d("BroadcastReceiver mReceiver", "registerReceiverCompat 34");
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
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
    void updateRemoteBatteryLevel(int level) {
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
        if (map != null && droneMarker != null) {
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
        Battery currentBattery = aircraftBattery;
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
        aircraftBattery = null;
        remoteController = null;
        gimbal = null;
        camera = null;
    }

    /**
     * Same body as the weak-GPS and good-GPS variants. Each satellite band in updateSatelliteCount
     * posts its own method to the UI thread.
     */
    private void refreshPreFlightStatusNoGps() {
        preFlightWidget.refresh();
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
        preFlightWidget.refresh();
    }

    void resizeFpvContainer() {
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
    void setupIntermediateNode(TrackNode node, TrackNode source, int index) {
        node.setRawValue(source.getAltitudes().get(index).floatValue());
        node.setIndexesA(new ArrayList<>());
        node.setIndexesB(new ArrayList<>());
        node.setHidden(false);
        node.setLooping(false);
        node.setClosed(false);
        node.setSumDistance(source.getSegmentLengths().get(index));
        node.setTotalDistance(Math.abs(source.getVelocities().get(index).doubleValue()));
        node.setNextIndex(source.getNextIndex());
        node.setCurvature(source.getCurvature());
        node.setCurveRadius(source.getCurveRadius());
        node.setAltitudeGain(0.0);
        node.setSlope(0.0);
        node.setReversed(source.isReversed());
        node.setMuted(source.isMuted());
    }

    private void refreshPreFlightStatusGoodGps() {
        preFlightWidget.refresh();
    }

    // Sets heading and gimbal pitch of a node lying between two waypoints; mode 1 interpolates along the path
    private void applyHeadingAndGimbal(TrackNode node, TrackNode source, TrackNode previous, TrackNode next, boolean isStart) {
        // Starts from interpolation mode 1 with the next waypoint's POI index; the checks below
        // then follow the next waypoint's heading mode.
        node.setHeadingMode(1);
        node.setPaused(true);
        node.setHeadingTarget(next.getHeadingTarget());
        // Mode 0 holds the previous waypoint's heading and POI index, with no transition.
        if (next.getHeadingMode() == 0) {
            node.setHeading(previous.getHeading());
            node.setHeadingTarget(previous.getHeadingTarget());
            node.setLooping(false);
            node.setHeadingMode(0);
        }
        if (next.getHeadingMode() == 1) {
            node.setLooping(true);
            node.setPreviousTrack(next);
            node.setHeading(next.getHeading());
            // Total path length is previous's exit length, plus next's entry length, plus the
            // distance from the end of previous's curve to the entry of next's curve.
            double totalLength = previous.getRangeStart() + 0.0 + next.getMinimum()
                    + GeoMath.haversineDistance(previous.getEndpoint(), next.getTarget());
            double startHeading = previous.getHeading();
            // The heading moves by the normalised difference, scaled by the fraction of the path
            // covered from previous's curve start. If that difference is 40 and the node is a
            // quarter of the way along, the heading is the previous heading plus 10.
            node.setHeading(startHeading + GeoMath.normalizeRadians(next.getHeading() - startHeading)
                    * (GeoMath.haversineDistance(previous.getOrigin(), node.getPosition()) / totalLength));
        }
        if (next.getHeadingMode() == 2) {
            node.setHeadingMode(2);
            node.setLooping(false);
            // POI indices are 1-based, so an index of 1 reads the first entry of pois.
            // The heading is the bearing from the node to that POI.
            PointOfInterest poi = activity.pois.get(node.getHeadingTarget() - 1);
            node.setHeading(GeoMath.bearing(node.getPosition(), poi.getPosition()));
        }
        // Gimbal pitch follows the same three modes as heading, using the gimbal fields of
        // previous and next.
        node.setGimbalMode(1);
        node.setConnected(true);
        node.setGimbalTarget(next.getGimbalTarget());
        if (next.getGimbalMode() == 0) {
            node.setGimbalPitch(previous.getGimbalPitch());
            node.setGimbalTarget(previous.getGimbalTarget());
            node.setClosed(false);
            node.setGimbalMode(0);
        }
        if (next.getGimbalMode() == 1) {
            node.setClosed(true);
            node.setMainTrack(next);
            node.setGimbalPitch(next.getGimbalPitch());
            double totalLength = previous.getRangeStart() + 0.0 + next.getMinimum()
                    + GeoMath.haversineDistance(previous.getEndpoint(), next.getTarget());
            double startPitch = previous.getGimbalPitch();
            node.setGimbalPitch((float) (startPitch + GeoMath.normalizeLongitude(next.getGimbalPitch() - startPitch)
                    * (GeoMath.haversineDistance(previous.getOrigin(), node.getPosition()) / totalLength)));
        }
        // In POI mode no pitch is computed here; only the mode and the POI index are set.
        if (next.getGimbalMode() == 2) {
            node.setGimbalMode(2);
            node.setClosed(false);
            node.setGimbalTarget(next.getGimbalTarget());
        }
    }

    // Colours the satellite count and starts or stops the periodic position saving
    void updateSatelliteCount() {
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
            myPreFlightStatusWidget statusWidget = preFlightWidget;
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
            myPreFlightStatusWidget statusWidget = preFlightWidget;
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
            (positionSaveTimer = new Timer()).scheduleAtFixedRate(new ElapsedTimerTask(this), 10000L, 10000L);
            Log.v("save mavic position", "start");
            gpsSignalState = 2;
            myPreFlightStatusWidget statusWidget = preFlightWidget;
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

    void setupSegmentNode(TrackNode node, TrackNode source, TrackNode previous, TrackNode next, int index, boolean isStart) {
        node.setIndex(0);
        // The waypoint number comes from previous, so the node is counted as part of that
        // waypoint's leg.
        node.setSpeedLimit(previous.getSpeedLimit());
        applyHeadingAndGimbal(node, source, previous, next, isStart);
        double segmentSpeed = Math.abs(source.getVelocities().get(index).doubleValue());
        node.setAverageSpeed(source.getAverageSpeed());
        node.setDuration(source.getDuration());
        node.setCurrentSpeed(Math.abs(source.getCurrentSpeed()));
        node.setPathLength(segmentSpeed);
        node.setEnabled(false);
        // isStart marks the node as the segment start and otherwise as the end. Only start nodes
        // with an index above 0 show a marker.
        node.setSelected(isStart);
        node.setLocked(!isStart);
        node.setNextTrack(source);
        node.setDragging(isStart && index > 0);
        node.setClipped(true);
    }

    private void startMissionFromUi() {
        startWaypointMission();
    }

    void copyWaypointNode(TrackNode node, TrackNode source) {
        // Builds a real waypoint node that mirrors the source. Segment speed is zero, both segment
        // flags are false, and cruise speed is stored as an absolute value.
        node.setSpeedLimit(source.getSpeedLimit());
        node.setHeading(source.getHeading());
        node.setPaused(source.isPaused());
        node.setGimbalPitch(source.getGimbalPitch());
        node.setConnected(source.isConnected());
        node.setAverageSpeed(source.getAverageSpeed());
        node.setDuration(source.getDuration());
        node.setCurrentSpeed(Math.abs(source.getCurrentSpeed()));
        node.setPathLength(0.0);
        node.setHeadingMode(source.getHeadingMode());
        node.setGimbalMode(source.getGimbalMode());
        node.setHeadingTarget(source.getHeadingTarget());
        node.setGimbalTarget(source.getGimbalTarget());
        node.setClipped(false);
        node.setIntervalPhotoTime(source.getIntervalPhotoTime());
        node.setIntervalPhotoDistance(source.getIntervalPhotoDistance());
        node.setDragging(true);
        node.setIndexesA(source.getIndexesA());
        node.setIndexesB(source.getIndexesB());
        node.setPerformActions(source.isPerformActions());
        node.setHidden(source.isHidden());
        node.setSelected(false);
        node.setLocked(false);
        node.setEnabled(true);
        node.setNextTrack(source);
    }

    private static void logMissionAborted() {
        Log.e("performWMVS", "Mission aborted.");
    }

    private void saveDecoderSettings() {
        // Units and the decoder verdict are written in one editor. apply() persists
        // asynchronously, but the new values are readable from the preferences at once.
        SharedPreferences.Editor editor = preferences.edit();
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
    private void configureVirtualStick2() {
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

    private void takePhoto3() {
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

    /**
     * Backward pass from the last waypoint to the first; it rewrites only waypoints that are
     * selected. The limit comes from the preceding waypoint's own speed limit when custom speeds
     * are on, otherwise from the global mission speed.
     */
    private void adjustForwardSpeeds() {
        Log.v("missionExecutor", " correggo andate ");

        int totalWaypoints = waypoints.size();
        if (totalWaypoints <= 1) return;

        TrackNode currentWaypoint;
        TrackNode nextWaypoint;
        TrackNode previousWaypoint;

        // Carries the midpoint of the most recent enabled waypoint seen from the end, so disabled
        // waypoints reuse a later enabled one's value (0 until one is met).
        double currentMidpoint = 0f;


        int i;
        nextWaypoint = waypoints.get(totalWaypoints - 2); // Il waypoint successivo partendo dalla fine

        for (i = totalWaypoints - 1; i >= 0; i--) {
            currentWaypoint = waypoints.get(i);
                // At index 0 there is no predecessor, so the waypoint supplies its own limit.
                previousWaypoint = (i > 0) ? waypoints.get(i - 1) : waypoints.get(i);

                    double speedLimit = activity.mission.isWaypointSpeed() ? previousWaypoint.getSpeedLimit() : activity.mission.getSpeed();
                    if( currentWaypoint.isEnabled() ) currentMidpoint = currentWaypoint.getMidpoint();

                    double distance = currentWaypoint.getPathLength();
                    // Path length picks the case: under 1 uses the carried midpoint, 1 to 30 ramps
                    // up from it, over 30 keeps the full limit.
                    if (currentWaypoint.isSelected()) {
                        if (distance < 1f) {
                            speedLimit = currentMidpoint;
                        } else if (!(distance > 30f)) {
                            // Example: midpoint 3 and length 16 give sqrt(9 + 16) = 5, then min(5,
                            // limit 8) = 5.
                            speedLimit = Math.min(
                                    Math.sqrt(currentMidpoint * currentMidpoint + 1.0 * distance),
                                    speedLimit
                            );
                        }

                    // Reversed or muted waypoints keep the carried midpoint instead of the limited
                    // speed, for both the midpoint and the cumulative value.
                    if (!currentWaypoint.isReversed() && !currentWaypoint.isMuted()) {
                        // Aggiorna i valori del waypoint corrente con la velocità limitata
                        currentWaypoint.setMidpoint(speedLimit);
                        currentWaypoint.setCumulative(speedLimit);

                    } else {
                        currentWaypoint.setMidpoint(currentMidpoint);
                        currentWaypoint.setCumulative(currentMidpoint);
                    }

            }
        }
    }








    /**
     * Keeps one home marker in step with the given position: an invalid coordinate removes an
     * existing marker and returns before the radians are updated; a valid one moves or creates it.
     */
    private void updateHomeMarker(LatLng position) {
        double lat = position.latitude;
        double lng = position.longitude;

        // Mostra il punto home sulla mappa
        if (aircraftMarker != null) {
            if (!GeoUtils.isValidCoordinate(lat, lng)) {
                aircraftMarker.remove();
                aircraftMarker = null;
                return;
            } else {
                aircraftMarker.setPosition(position);
            }
        } else {
            if (!GeoUtils.isValidCoordinate(lat, lng)) {
                return;
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(position);
            // The anchor at horizontal centre and bottom edge puts the bottom of the icon on the
            // home coordinate.
            markerOptions.anchor((float) 0.5, (float) 1);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.homeannotation));
            markerOptions.draggable(false);
            // A home point that arrives before the map is ready is drawn by setMap.
            if (map != null) aircraftMarker = map.addMarker(markerOptions);
        }

        // Converte lat/lng in radianti per i calcoli
        homeLatRad = position.latitude * (Math.PI / 180);
        // Degrees times pi/180; for example 45 degrees becomes about 0.785 radians.
        homeLngRad = position.longitude * (Math.PI / 180);


    }

    /**
     * Chooses the photo setting according to whether the camera reports flat-mode support; with a
     * null camera it only logs.
     */
    private void setPhotoMode() {
        if (camera != null) {
            if (camera.isFlatCameraModeSupported()) {
                // Supporto alla modalità FlatCameraMode
                Log.d("missionexecutor", "Imposto la modalità FlatCameraMode: PHOTO_SINGLE.");
                camera.setFlatMode(SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("missionexecutor", "FlatCameraMode impostata con successo su PHOTO_SINGLE.");
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare FlatCameraMode: " + djiError.getDescription());
                        }
                    }
                });
            } else {
                // Fallback a CameraMode e ShootPhotoMode
                Log.d("missionexecutor", "FlatCameraMode non è supportata. Uso CameraMode e impostazione ShootPhotoMode.");
                camera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // The single-shot photo mode is requested from inside this callback on
                        // both the success and the failure path, so it is always sent after the
                        // mode change has answered.
                        if (djiError == null) {
                            Log.d("missionexecutor", "CameraMode impostata con successo su SHOOT_PHOTO.");
                            // Configura il ShootPhotoMode
                            camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.SINGLE, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError djiError) {
                                    if (djiError == null) {
                                        Log.d("missionexecutor", "ShootPhotoMode impostato con successo su SINGLE.");
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare ShootPhotoMode: " + djiError.getDescription());
                                    }
                                }
                            });
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare CameraMode: " + djiError.getDescription());
                            // Configura il ShootPhotoMode anche se fallisce l'impostazione di CameraMode
                            camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.SINGLE, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError djiError) {
                                    if (djiError == null) {
                                        Log.d("missionexecutor", "ShootPhotoMode impostato con successo su SINGLE.");
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare ShootPhotoMode: " + djiError.getDescription());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile impostare la modalità foto.");
        }
    }




    /**
     * Forward pass in two stages: first every cumulative speed is reset to the waypoint's own
     * limit (or the global speed), then midpoints and cumulatives are ramped from the last enabled
     * waypoint's speed.
     */
    private void correctReturnSpeeds() {
        Log.v("missionExecutor"," correggo ritorni ");
        int n = waypoints.size();
        if (n <= 1)
            return; // Nessun WP da correggere!

        int pos = 0;
        // j trails wp: from the second pass of the main loop on, it holds the waypoint handled in
        // the previous pass (see the end of the loop).
        TrackNode j = waypoints.get(pos);
        double v = 0.0;
        int k = 0;

        // Ripristina master
        while (pos <= n - 1) {


            j = waypoints.get(pos);

            j.setCumulative(activity.mission.isWaypointSpeed() ? j.getSpeedLimit() : activity.mission.getSpeed());
            pos++;
        }

        // Ciclo normale
        pos = 0;
        while (pos <= n - 1) {
            TrackNode wp = waypoints.get(pos);

            // The limit for wp comes from the waypoint held in j, and j's cumulative is raised
            // back to it unless j is reversed.
            double lim = activity.mission.isWaypointSpeed() ? j.getSpeedLimit() : activity.mission.getSpeed();
            if( !j.isReversed() ) {
                j.setCumulative(lim);
            }
            // An enabled waypoint sets the entry speed v = min(its velocity, limit) and restarts
            // k, so v carries over any following non-enabled waypoints.
            if( wp.isEnabled() ) {
                v = Math.min(wp.getVelocity(),lim);
                wp.setMidpoint(v);
                k = 0;
            }
            double cruisingDistance = wp.getPathLength();
            // Only locked waypoints are adjusted further; k counts how many have been ramped since
            // the last enabled one, so only the first (or a reversed or muted one) is ramped.
            if (wp.isLocked()) {
                if (k == 0 || wp.isReversed() || wp.isMuted()) {
                    double target;
                    if (cruisingDistance < 1f) {
                        target = v;
                    } else if (cruisingDistance > 30f) {
                        target = lim;
                    } else {
                        // Example: v = 2 and distance 20 give sqrt(4 + 50), about 7.35; with limit
                        // 10 the target is 7.35, with limit 5 it is 5.
                        target = Math.min(
                                Math.sqrt(v * v + 2.5 * cruisingDistance),
                                lim);
                    }
                    if( !wp.isReversed() && !wp.isMuted() ) {
                        j.setCumulative(target);
                        wp.setMidpoint(target);

                    }else {
                        // Reversed or muted waypoints hold the entry speed; a muted one still gets
                        // the full limit as its cumulative.
                        j.setCumulative(v);
                        wp.setMidpoint(v);
                        if (!wp.isMuted()) {
                            wp.setCumulative(v);
                        } else {
                            wp.setCumulative(lim);
                        }

                    }
                    k += 1;
                } else {
                    // Later locked waypoints after the first ramped one simply cruise at the
                    // limit.
                    wp.setMidpoint(lim);
                }
            }
            // Advancing j here is what makes the next pass treat this waypoint as the preceding
            // one.
            j = wp;
            pos += 1;
        }
    }

    /**
     * Changes view visibility, so it must run on the UI thread; scheduleShowCameraControls posts
     * it there. INVISIBLE keeps the mode button's layout space.
     */
    private void showCameraControls(){
        this.cameraControlsWidget.setVisibility(View.VISIBLE);
        this.shutterButton.setVisibility(View.VISIBLE);
        this.cameraModeButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Same flat-mode check as setPhotoMode, but the fallback only switches to video recording and
     * needs no second step.
     */
    private void setVideoMode() {
        if (camera != null) {
            if (camera.isFlatCameraModeSupported()) {
                // Supporto alla modalità FlatCameraMode
                Log.d("missionexecutor", "Imposto la modalità FlatCameraMode: VIDEO_NORMAL.");
                camera.setFlatMode(SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("missionexecutor", "FlatCameraMode impostata con successo su VIDEO_NORMAL.");
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare FlatCameraMode: " + djiError.getDescription());
                        }
                    }
                });
            } else {
                // Fallback a CameraMode
                Log.d("missionexecutor", "FlatCameraMode non è supportata. Uso CameraMode.");
                camera.setMode(SettingsDefinitions.CameraMode.RECORD_VIDEO, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("missionexecutor", "CameraMode impostata con successo su RECORD_VIDEO.");
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare CameraMode: " + djiError.getDescription());
                        }
                    }
                });
            }
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile impostare la modalità video.");
        }
    }




    // Metodo per determinare la fase del wpt in base alla sua posizione nella lista
    int getWaypointRole(int index, TrackNode wpt) {
        // Classifies index against the middle of the waypoint's own point list with integer
        // division; for 5 points the middle is 2, so indexes 0 and 1 give 1, 2 gives 2, and 3 and
        // 4 give 3.
        int vtxCount = wpt.getPoints().size();
        int midIndex = (vtxCount - 1) / 2;

        if (index < midIndex) {
            return 1; // ANDATA
        } else if (index > midIndex) {
            return 3; // RITORNO
        } else {
            return 2; // ZONA NEUTRA
        }
    }


    /**
     * Hands this controller to StopRecordingCallback, which receives the result of the stop
     * request.
     */
    void stopVideoRecording() {
        camera.stopRecordVideo(new StopRecordingCallback(this));
    }


    /**
     * Sets the camera field-of-view figures, the photo interval, metric units and cleared mission
     * flags, then applies the stick mapping.
     */
    private void initDefaults() {
        // Inizializza i valori predefiniti
        fovHorizontal = 78.8;
        fovVertical = 78.8;
        fovDiagonal = 82.10;
        fovAltitude = 80;
        photoInterval = 10;

        useMetric = true;
        waypointMissionUploaded = false;

        missionRunning = false;

        applyStickMapping();

        // Imposta lo stato di inizializzazione e esegue i calcoli sulla spaziatura
        isInitialized = true;
        // isInitialized is already true when computeSpacing runs.
        computeSpacing();
    }

    /**
     * The visibility check is made before both the update and the creation, so a hidden drone
     * leaves any existing marker where it was.
     */
    void updateDroneMarker( LatLng dronePos ) {
        Marker mark;
        if( droneMarker != null ) {
            if( !droneVisible ) return;
            droneMarker.setPosition(dronePos);
            mark = droneMarker;
        } else {

            if( !droneVisible ) return;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position( dronePos );
            // Centre anchor with a flat marker lets the icon turn about the drone position;
            // z-index 30 draws it above markers with a lower z-index.
            markerOptions.anchor((float) 0.5, (float) 0.5);
            markerOptions.flat( true );
            markerOptions.draggable(false);
            markerOptions.zIndex((float) 30);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.droneiconevo));
            mark = map.addMarker(markerOptions);
            droneMarker = mark;
        }
        mark.setRotation((float)droneHeadingDeg);
    }

    /**
     * Takes the drone's current location as the new home point, shows it on the map and notifies
     * the user at most once per cooldown window.
     */
    private void  updateHomePoint() {

        final LatLng dronePos = new LatLng(droneLocation.getLatitude(), droneLocation.getLongitude());

        // Marker calls on the map are posted to the UI thread because this method may be called
        // from another thread.
        activity.runOnUiThread(() -> updateHomeMarker(dronePos));

        // First call starts a 10000 ms timer that clears the flag; a second call inside that
        // window clears it at once, so the third call notifies again.
        if( !homeUpdateCooldown ) {
            if( motorsOn ) showTransientMessage(context.getString(R.string.home_point_updated_check_the_map));
            postMessage( context.getString(R.string.home_point_updated));
            homeUpdateCooldown = true;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    homeUpdateCooldown = false;
                }
            }, 10000);
        }else{
            homeUpdateCooldown = false;
        }
        // Marks the home point as set, then calls reset and onDestroy in that order.
        homeSet2 = true;
        reset();
        onDestroy();
    }

    /**
     * Sends a SPEED-mode rotation whose pitch value is gimbalMaxSpeed, with roll and yaw 0 over
     * 0.5 s; a failed rotation is only logged.
     */
    private void resetGimbalPitch() {

        if (gimbal != null) {
            Rotation.Builder builder = new Rotation.Builder()
                    .mode(RotationMode.SPEED)
                    .pitch((float) gimbalMaxSpeed)
                    .roll(0)
                    .yaw(0)
                    .time(0.5);

            gimbal.rotate(builder.build(), new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        Log.e("Gimbal", "Errore durante la rotazione del gimbal: "
                                + djiError.getDescription());
                    }
                }
            });
        } else {
            Log.e("Gimbal", "mGimbal è null! Impossibile eseguire la rotazione.");
        }
    }


    /**
     * Shows the battery level and colours it: below 10 red, 10 to 19 yellowish green, 20 and above
     * green; for example 15 is yellowish green. Touches a view, so it needs the UI thread.
     */
    private void updateCounter() {
        counterView.setText( String.valueOf(batteryLevel));
        if( batteryLevel < 10) {
            counterView.setBackgroundColor(0xFFFF0000); // Red (#FF0000)
        }else if( batteryLevel < 20 ) {
            counterView.setBackgroundColor(0xFFD0EA00); // Yellowish green (#D0EA00)
        }else {
            counterView.setBackgroundColor(0xFF00FF00); // Green (#00FF00)
        }
    }

    /**
     * Returns quietly without a controller, a product or a known model. MAVIC_MINI and DJI_MINI_SE
     * get the record and shutter bindings turned off and bindingsDisabled set.
     */
    private void configureRemoteControllerBindings() {
        if (remoteController != null) {
            Log.v("on product change", "mRemoteController " + remoteController);
            if (product == null) return;
            if (product.getModel() == null) return;

            // I modelli Mini non supportano i pulsanti di registrazione e scatto
            if (!product.getModel().name().equals("MAVIC_MINI") && !product.getModel().name().equals("DJI_MINI_SE")) {
                bindingsDisabled = false;
                remoteController.setRecordButtonBindingEnabled(true, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 1 " + djiError.getDescription() : "binding 1 true ok ");
                    }
                });
                remoteController.setShutterButtonBindingEnabled(true, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 2 " + djiError.getDescription() : "binding 2 true ok ");
                    }
                });
            } else {
                bindingsDisabled = true;
                remoteController.setRecordButtonBindingEnabled(false, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 1 " + djiError.getDescription() : "binding 1 false ok ");
                    }
                });
                remoteController.setShutterButtonBindingEnabled(false, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 2 " + djiError.getDescription() : "binding 2 false ok ");
                    }
                });
            }
            // These two bindings are sent for every model: the photo and video toggle is enabled,
            // the combined shoot-and-record binding is disabled.
            remoteController.setPhotoAndVideoToggleButtonBindingEnabled(true, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    Log.v("binding", djiError != null ? "binding 3 " + djiError.getDescription() : "binding 3 true ok ");
                }
            });
            remoteController.setShootPhotoAndRecordButtonBindingEnabled(false, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        Log.v("binding", "binding 4 " + djiError.getDescription());
                        // Riprova più tardi, salvo se la funzione non è supportata
                        if (!djiError.getDescription().contains("The feature is unsupported")) {
                            // Any other failure reruns the whole method after 2000 ms, resending
                            // all four bindings, for as long as this call keeps failing with a
                            // different description.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    configureRemoteControllerBindings();
                                }
                            }, 2000L);
                        }
                    } else {
                        Log.v("binding", "binding 4 false ok ");
                    }
                }
            });
        }
    }

    /**
     * Loads the unit choices and feature flags. When no speed unit has been stored yet, it derives
     * both units from the locale and saves them.
     */
    void loadPreferences() {

        speedUnit = preferences.getInt("speedUnit_key", 0);
        distanceUnit = preferences.getInt("distanceUnit_key", 0);

        // dronePaused mirrors whether PreferenceStore verifies the id stored under this key for
        // the current context.
        if (PreferenceStore.isIdVerified(context,
                "waypointAcquistato_KEY")) {
            dronePaused = true;
            Log.d("MissionExecutor", "waypointMission Acquistato!");
        }else {
            dronePaused = false;
            Log.d("MissionExecutor", "waypointMission NON Acquistato!");
        }

            // The value read here is discarded.
            preferences.getInt("tipoGriglia_KEY", 1);

            decoderChecked = preferences.getBoolean("controllatoSeServeDecodificaSoftware_KEK", false);
            softwareDecodingNeeded = preferences.getBoolean("serveDecodificaSoftware_KEK", false);

            // Ottieni il locale predefinito dell'app
            locale = Locale.getDefault();
            // Example: a default locale whose ISO3 country is "USA" yields distanceUnit 2 and
            // speedUnit 3; any other country yields 1 and 2.
            if (speedUnit == 0) {
                Set<String> imperialCountries = new HashSet<>(Arrays.asList("USA", "MMR", "GBR"));
                try {
                    // getISO3Country throws MissingResourceException when the locale has no
                    // three-letter country code, which the catch below maps to the metric choice.
                    String currentCountryCode = locale.getISO3Country().toUpperCase(Locale.ROOT);
                    if (imperialCountries.contains(currentCountryCode)) {
                        distanceUnit =  2;
                        speedUnit = 3;
                    } else {
                        distanceUnit = 1;
                        speedUnit = 2;
                    }
                    // Both branches call saveDecoderSettings after setting speedUnit to a nonzero
                    // value.
                    saveDecoderSettings();
                } catch (MissingResourceException e) {
                    distanceUnit = 1;
                    speedUnit = 2;
                    saveDecoderSettings();
                    // Se il paese non è disponibile, imposta il sistema metrico come default
                    Log.e("LocaleError", "Country information not available, defaulting to metric system.", e);
                }
            }

    }




    /**
     * Posts showCameraControls to the UI thread so callers on other threads can request it.
     */
    private void scheduleShowCameraControls() {
        activity.runOnUiThread(this::showCameraControls);
    }

    /**
     * Final pass: clamps each midpoint to the neighbouring cumulative speeds, estimates a time per
     * segment, then moves the time of disabled waypoints onto the next enabled one.
     */
    private void finalizeSpeedsAndTimes() {
        Log.v("missionExecutor"," finalizeSpeedAndTimes " );

        int numWaypoints = waypoints.size();
        if (numWaypoints <= 1) return; // no valid track

        int i;
        // On the first pass wp0 and wp1 are the same waypoint; the last waypoint is never clamped
        // here.
        TrackNode wp0 = waypoints.get(0);
        TrackNode wp1;
        for (int i1 = 0; i1 < numWaypoints - 1; i1++) {
            wp1 = waypoints.get(i1);
            // assicuriamoci che la velocità del waypoint corrente non superi quelle dei waypoint precedenti o successivi
            double avgSpeed = wp1.getMidpoint();

            double maxPrev = wp0.getCumulative();
            double maxNext = wp1.getCumulative();

            // Example: midpoint 8 with previous cumulative 6 and own cumulative 5 is lowered first
            // to 6, then to 5.
            if( avgSpeed > maxPrev ) wp1.setMidpoint( maxPrev );
            if( wp1.getMidpoint() > maxNext ) {
                wp1.getMidpoint();
                wp1.setMidpoint( maxNext );

            }

            wp0 = wp1;
            // The first waypoint's midpoint is forced to 0 after the clamps.
            if( i1 == 0 ) wp1.setMidpoint(0.0);
        }



        TrackNode a, b;
        double speedA = 0, speedB, speedMaxA;
        // Calcola predelay per ogni track
        for (int i1 = 0; i1 < numWaypoints - 1; i1++) {
            a = waypoints.get(i1);
            b = waypoints.get(i1 + 1);
            double delimited = a.distanceToTrack(b);


            speedMaxA = a.getCumulative();
            speedB = b.getMidpoint();
            // Each segment's time comes from estimateTravelTime with its length, entry speed, the
            // start waypoint's cumulative and the next midpoint; the result goes into setZoomLevel
            // and the length into setOffset.
            a.setZoomLevel(estimateTravelTime(delimited, speedA, speedMaxA, speedB));
            a.setOffset(delimited);
            // The exit speed becomes the next segment's entry speed; the first segment starts from
            // 0.
            speedA = speedB;

        }

        // Sums segment times until an enabled waypoint is reached, then assigns the total and
        // restarts from 0.
        double runningDelay = 0;
        for (int i1 = 1; i1 < numWaypoints; i1++) {
            a = waypoints.get(i1);
            b = waypoints.get(i1 - 1);
            runningDelay += b.getZoomLevel();

            a.distanceToTrack(b);
            if (a.isEnabled()) {
                // Assegna il ritardo accumulato al waypoint e al suo track successivo
                a.setProgress(runningDelay);
                // Example: segment times 4 and 6 with waypoint 1 disabled and waypoint 2 enabled
                // give waypoint 2 (and its next track, if any) a progress of 10.
                if( a.getNextTrack() != null )   a.getNextTrack().setProgress(runningDelay);
                runningDelay = 0;

            }
        }

        for (i = 0; i < numWaypoints; i++) {
            b = waypoints.get(i);
            if( b.isLooping() ) {
                b.getPreviousTrack();
            }


        }


    }


    /**
     * Shows a cancelable dialog from the maven_message_dialog layout with the given title and
     * message; must be called on the UI thread.
     */
    private void showMessageDialog(String title, String message,
                                   DialogInterface.OnDismissListener dismiss) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.maven_message_dialog, null, false);

        alertDialog.setView(v);
        alertDialog.setCancelable(true);
        final AlertDialog alert = alertDialog.create();
        // The listener fires however the dialog closes, whether by the OK button, back or a touch
        // outside.
        alert.setOnDismissListener(dismiss);


        TextView titleView = v.findViewById(R.id.message_dialog_title);
        TextView textView = v.findViewById(R.id.message_dialog_message);
        Button ok  = v.findViewById(R.id.message_dialog_btn_ok);
        titleView.setText(title);
        textView.setText(message);

        // OK only dismisses, so any follow-up action belongs in the dismiss listener.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Reads the remote controller's stick mapping asynchronously. The axis indices keep their
     * previous values until onSuccess arrives, and stay unchanged if it fails.
     */
    private void applyStickMapping() {
        if (remoteController != null) {
            remoteController.getAircraftMappingStyle(new CommonCallbacks.CompletionCallbackWith<AircraftMappingStyle>() {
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

                        remoteController.getCustomAircraftMapping(new CommonCallbacks.CompletionCallbackWith<AircraftMapping>() {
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
            // The second argument is the waypoint's getIntervalPhotoTime() truncated toward zero by
            // the int cast, so 2.9 becomes 2.
            SettingsDefinitions.PhotoTimeIntervalSettings settings = new SettingsDefinitions.PhotoTimeIntervalSettings(
                    255,
                    (int) waypoint.getIntervalPhotoTime()
            );

            // Shooting starts only inside this callback, so capture never begins before the
            // settings call has returned without error.
            camera.setPhotoTimeIntervalSettings(settings, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        Log.d("startIntervalShooting", "Impostazioni di scatto intervallato configurate con successo.");

                        camera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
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
        if(camera!=null){
            camera.startRecordVideo(new CommonCallbacks.CompletionCallback() {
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
        camera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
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
    TrackNode getNextWaypoint(TrackNode index) {
        int nextIndex = index.getLastIndex() + 1;
        return missionWaypoints.size() > nextIndex ? missionWaypoints.get(nextIndex) : index;
    }

    /**
     * Starts or stops recording according to recording, only when the camera is in RECORD_VIDEO
     * mode. The callbacks are empty, so this method does not change recording itself.
     */
    private void toggleRecording() {
        if (camera!= null) {
            Log.v("binding", "binding click ");


            if (cameraMode == SettingsDefinitions.CameraMode.RECORD_VIDEO) {

                Log.v("binding", "record video state ");


                if (recording) {

                    Log.v("binding", "binding stop ");
                    camera.stopRecordVideo(new CommonCallbacks.CompletionCallback() {
                        @Override
                        public void onResult(DJIError djiError) {
                        }
                    });
                } else {
                    Log.v("binding", "binding start ");


                    camera.startRecordVideo(new CommonCallbacks.CompletionCallback() {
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

        activity.runOnUiThread(() -> showInfoMessage(info2));
    }

    /**
     * Resets the state machine to step 1 and runs executeStep straight away.
     */
    public void startMission() {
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

                        if (flightController != null) {
                                flightController.startTakeoff(new CommonCallbacks.CompletionCallback() {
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
                // Restart the periodic safety check once, on the first step-30 call
                if (!abortRequested) {
                    abortRequested = true;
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
                }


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
     * before each call, and returns at once while loadNextWaypoint is still computing the leg.
     */
    public void updateControl() {

        if (flatModeSupported) return;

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
        altitudeError = cruiseAltitude - aircraftAltitude;

        // altitudeOffset shifts the tolerance band, and once set, altitudeReached is not cleared
        // in this method.
        if (Math.abs(altitudeError + altitudeOffset) < gimbalYawRate) {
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
            if (activity.mission.isWaypointHeading()) {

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
            if (activity.mission.isWaypointGimbal()) {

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

                    if (camera != null) {
                        camera.startShootPhoto(new CommonCallbacks.CompletionCallback() {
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


                // holdAtWaypoint comes from the waypoint's isPerformActions flag.
                holdAtWaypoint = waypoints.get(currentIndex).isPerformActions();


                // Fly on only when nothing has to be done at this waypoint
                if (activity.mission.isNonStopMode() && !holdAtWaypoint && !(climbLimit > 0.0) && !(delayTime > 0.0)) {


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
            if (camera != null) {
                camera.stopShootPhoto(new CommonCallbacks.CompletionCallback() {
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
        activity.runOnUiThread(() -> clearWarningText());
    }

    /**
     * A cancelled java.util.Timer drops its queued tasks and cannot be scheduled again, so each of
     * these timers needs a new Timer before reuse.
     */
    public void stopTimers() {
        if (missionTimer != null) missionTimer.cancel();
        if (actionTimer != null) actionTimer.cancel();
        headingFollow = false;
    }

    public double getHeading() {
        return droneHeadingDeg;
    }

    public void scheduleStageUpdate() {
        // Views may only be changed on the UI thread. This uses the strong activity field, not
        // activityRef.
        activity.runOnUiThread(this::clearStatusText);
    }

    public void stopRecording() {
        if (camera != null) {
            camera.stopRecordVideo(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    // A null DJIError means the SDK reported success.
                    if (djiError == null) {
                        Log.d("missionexecutor", "Registrazione fermata con successo");
                    } else {
                        Log.e("missionexecutor", "Errore durante l'arresto della registrazione: " + djiError.getDescription());
                    }
                    // Called on both success and error, so a stop attempt always reaches
                    // resetTimeout, whatever its outcome.
                    resetTimeout();
                }
            });
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile fermare la registrazione.");
            // Same call on the no-camera path, so every call of stopRecording ends in exactly one
            // resetTimeout.
            resetTimeout();
        }
    }

    public void onLocationResult(LocationResult result) {
        // A null result is ignored and leaves all fields unchanged.
        if (result == null) return;

        Location last = result.getLastLocation();
        if (last != null) {
            // Location.set copies the values into the existing object, so currentLocation2 must
            // already be non-null here.
            currentLocation2.set(last);

            // Each location in the batch overwrites the same fields, so after a batch of three
            // fixes they hold the third one's values.
            for (Location location : result.getLocations()) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                altitude2 = location.getAltitude();
                accuracy = location.getAccuracy();
                lastSetpoint = location.getVerticalAccuracyMeters();

                // Degrees to radians. For example, 90 degrees becomes π/2, about 1.5708.
                longitudeRadians = longitude * (Math.PI / 180.0);
                latitudeRadians = latitude * (Math.PI / 180.0);
                centerPoint = new LatLng(latitude, longitude);

                // velocità
                maxRange = location.getSpeed();

                bearing = location.getBearing();
                bearingRadians = bearing * (Math.PI / 180.0);

                // aggiorna lo stato GPS
                Activity a = activityRef.get();
                // Runs once per location, so a batch of three fixes posts three UI refreshes. If
                // the activity has been collected, get() returns null and nothing is posted.
                if (a != null) a.runOnUiThread(this::updateGpsStatusColor);
            }
        }
    }

    /** ferma Virtual‑Stick e i timer di controllo */
    public void stopVirtualStick() {
        Log.v("virtual stick", "stopVirtualStick: ");
        // If there is no controller or virtual stick is unavailable, the SDK calls are skipped,
        // but the timers below are still cancelled.
        if (flightController != null && flightController.isVirtualStickControlModeAvailable()) {

            // Recupera lo stato del Virtual Stick attuale
            flightController.getVirtualStickModeEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean isEnabled) {
                    // Disabling is only requested when the mode is reported as on. Otherwise the
                    // state is just logged.
                    if (isEnabled) {
                        // Disabilita il Virtual Stick solo se è attivo
                        flightController.setVirtualStickModeEnabled(false, new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError error) {
                                if (error == null) {
                                    virtualStickEnabled = false;
                                    Log.v("virtual stick", "stopVirtualStick: success");
                                } else {
                                    Log.e("virtual stick", "disableVirtualStick: failed, retrying in 1.5 seconds");
                                    // The retry runs once on a new one-shot Timer after 1500 ms.
                                    // Any further retries depend on retryDisableVirtualStick.
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            retryDisableVirtualStick();
                                        }
                                    }, 1500);
                                }
                            }
                        });
                    } else {
                        Log.v("virtual stick", "Virtual Stick già disabilitato.");
                    }
                }

                @Override
                public void onFailure(DJIError error) {
                    Log.e("virtual stick", "Errore nel recuperare lo stato del Virtual Stick: " + error.getDescription());
                }
            });
        }

        // These run right away, before the asynchronous disable finishes, so control ticks stop
        // even if disabling fails. purge then clears the cancelled tasks from each queue.
        controlTimer.cancel();
        controlTimer.purge();
        altitudeTimer.cancel();
        altitudeTimer.purge();
    }

    public void resetWatchdog() {
        if (actionTimer != null) actionTimer.cancel();
        // The old timer is cancelled first, so only one timeout is ever pending. A new Timer is
        // needed because a cancelled one cannot be rescheduled.
        actionTimer = new Timer();
        actionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleTimeout();
            }
        }, WATCHDOG_TIMEOUT_MS);
    }

    /* ---------------- SERVIZI INIZIALI ---------------- */
    public void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dji_sdk_connection_change");
        // The receiver gets broadcasts with the "dji_sdk_connection_change" action.
        registerReceiverCompat(connectionReceiver, intentFilter);

        // Order: product check, then flight settings, then defaults. Only after these does the
        // periodic timer start.
        onProductChanged();
        queryFlightSettings();
        initDefaults();

        // Timer principale ogni INTERNAL_CYCLE_MS
        photoTimer = new Timer();
        // First run comes 1000 ms after start, then one every 100 ms. Fixed-rate scheduling means
        // that if a tick runs late, the following ticks run in quick succession to catch up.
        photoTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickCycle();
            }
        }, 1000, INTERNAL_CYCLE_MS);
    }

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
                checkAirLink();
                checkVideoDecoder();
            }
        } else {
            // connected still holds the value from the previous call here, because it is
            // recomputed only below.
            if (connected) Log.v("on product change", "DISCONNECT!!");
            // On disconnect, an active mission is cancelled before the last aircraft position is
            // saved.
            if (missionActive) cancelMission();
            saveDronePosition();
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
                                homeLocation.set(droneLocation);
                                startLocation.set(droneLocation);
                                homeLatitude = homeCoordinate.getLatitude();
                                homeLongitude = homeCoordinate.getLongitude();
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
                        droneLatitude = aircraftLatitude;
                        droneLongitude = aircraftLongitude;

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
                configureRemoteControllerBindings();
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
                            if (!dronePaused && missionActive) {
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
                            if (pendingFpvMode && missionActive && !dronePaused) {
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
        // Applies the virtual-stick control modes and advanced mode before commands are sent.
        configureVirtualStick();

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
        lastGroundSpeed = distM;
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
        altitude = gridDistance;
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


    /**
     * Chooses the photo behaviour for the waypoint at currentIndex. A positive interval photo time
     * starts interval shooting. Otherwise a positive interval photo distance sets up distance-based
     * single shots. When both are zero or less, only intervalShooting is set. Each path first tries
     * flat camera mode and falls back to setMode followed by setShootPhotoMode. Any SDK error or a
     * null camera calls loadNextWaypoint and then sets attempt to 40. The callbacks run
     * asynchronously, so the shooting starts after this method returns.
     */
    public void startPhotoAction() {

        Log.d("startIntervalShooting","performStartIntervalPhotosWMVS ############## ");
        intervalShooting=true;

        TrackNode node = waypoints.get(currentIndex);

        if (node.getIntervalPhotoTime() > 0) {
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
        } else if (node.getIntervalPhotoDistance() > 0) {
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

                // A negative currentLeg (phone GPS) or a gpsSignalState (aircraft GPS) below 1
                // shows a "/" placeholder instead of the distance in the altitude field.
                if (currentLeg<0 || gpsSignalState<1) {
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
     * it also splits lastGroundSpeed into a component along the offset between initialHeading and
     * bearingToPoi and a component across it. Then it smooths worldX into radius and worldY into
     * smoothedVelY. Outside a mission, blendFactor keeps its last value.
     */
    public void updateSmoothedVelocity() {
        worldX = localX * Math.cos(aircraftHeading) + localY * Math.sin(aircraftHeading);
        worldY = localY * Math.cos(aircraftHeading) - localX * Math.sin(aircraftHeading);
        if(missionActive && currentIndex >= 0) {
            // —— 0. Fattore di blend dinamico ——
            blendFactor = 1;
            // Reversed or muted waypoints halve the weight. Example: radius 2 and worldX 4 with
            // weight 0.5 give 3.
            if(waypoints.get(currentIndex).isReversed() || waypoints.get(currentIndex).isMuted() ) blendFactor = 0.5;

            // —— 1. Componenti della velocità rispetto alla direzione desiderata ——
            headingOffset       = initialHeading - bearingToPoi;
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
        if (decoderInitialized && activity.mission.isWaypointGimbal()) resetGimbalPitch();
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
                lastHeading = Math.max(Math.min(headingError / 1.9, 25.0), -25.0);
                if (Math.abs(headingError) < 0.3) {
                    holdTicks=0;
                    lastHeading = 0;
                    alertCount=-1;
                    resetTimeout();
                }
                System.out.println("heading dif "+headingError+" valoreComandoRotazione "+lastHeading);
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
    public void prepareMission() {

        Log.v("missionExecutor", "preparaWMVSmissionV2");

        // 1) nuova lista di lavoro
        missionWaypoints = new ArrayList<>();
        queueMissionNodes();

        waypoints = new ArrayList<>();

        if (!activity.mission.isCurvedPath()) {
            // ——— modalità “NC” (non curva) ———

            int start, limit;

            if (activity.mission.getFirstWaypoint() > 0) {// ----- se c'e un percorso virtuale, aggiungi i waypoints tra l'inizio
                                // ----- e la fine del percorso virtuale
                start = activity.mission.getFirstWaypoint() - 1;
                limit = activity.mission.getLastWaypoint() - 1;
            } else {// ----- dalla prima all'ultima posizione
                start = 0;
                limit = activity.waypoints.size() - 1;
            }

            if (!dronePaused && !recalculating) {
                // Unless the drone is paused or a recalculation was asked for, only two waypoints
                // are kept. With start 2 that is items 2 and 3; a shorter list keeps what it has.
                limit = Math.min(start + 1, limit);   // solo il primo tratto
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
        lastYaw = 10;
        accelLimit2  = 3.0;          // m/s²
        brakeLimit   = -1.9;         // m/s²
        return false;
    }

    /**
     * Advances every output one control tick. Yaw heading turns toward initialHeading by at most 6
     * degrees. currentHeading ramps toward desiredHeading, and the horizontal pitch and roll pair
     * follows that heading with its length set to currentHeading. Throttle errorX steps toward
     * targetAltitude. The yaw-rate output is built according to controlMode, and the gimbal rate
     * steps toward its command.
     */
    public void updateFlightControl() {

        // ===== 1) Yaw: avvicinamento graduale + clamp =====
        double yawErr =  GeoMath.normalizeRadians(initialHeading - currentYawRad);
        double maxStep = 0.10471975511965977; // 6° per passo
        currentYawRad = yawErr > 0 ? currentYawRad + Math.min(maxStep,  yawErr)
                : currentYawRad - Math.min(maxStep, -yawErr);
        currentYawRad = GeoMath.normalizeRadians(currentYawRad);

        // ===== 2) Rampa verso desiredHeading =====
        double turnRate = Math.abs(yawErr * (180 / Math.PI));     // gradi
        double aErr   = desiredHeading - currentHeading;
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
            double yawError   = lastHeading - lastErrorZ;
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
                // After that the else branch steers toward lastHeading.
                gpsSatelliteCount++;
                if (gpsSatelliteCount==30) {    // ciclo di 30 passi
                    gpsSatelliteCount=0;
                }
                lastErrorZ=lastErrorZ+rollStep;
            } else {
                double heading = lastHeading - lastErrorZ;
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
            lastHeading = (axis*Math.abs(axis))*(float)lastBearing;
        }

        if (controlMode==0 || controlMode==3)
            lastErrorZ=lastHeading;




        // Moves by 1 per tick and snaps once within 1. Example: from 5 toward 0 it goes 4, 3, 2, 1
        // and then 0.
        if (Math.abs(gimbalMaxSpeed-gimbalCommand) > 1) {
            gimbalMaxSpeed=gimbalMaxSpeed < gimbalCommand? gimbalMaxSpeed+1:gimbalMaxSpeed-1;
            System.out.printf(("%.2f - %.2f%n"), gimbalMaxSpeed,gimbalCommand);
        }
        else gimbalMaxSpeed=gimbalCommand;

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
     * 1, which makes executeNextAction's paused branch drive lastHeading until the heading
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
        // The step loop startTakeoff starts would otherwise run on after the planner is gone.
        stepTimer.cancel();
        positionSaveTimer.cancel();
        positionSaveTimer.purge();
        clearProductCallbacks();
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
     * Copies activity.getContentWidth() into screenWidth, which the FPV sizes 2 and 3 read.
     */
    public void refreshWaypointCount() {screenWidth = activity.getContentWidth(); }

    public void setMap(GoogleMap map) {
        this.map = map;
        if (homeCoordinate != null) updateHomeMarker(new LatLng(homeLatitude, homeLongitude));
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
                    FlightController2.this.maxFlightHeight = maxAltitude;
                    Log.d("FlightController", "Max Altitude: " + FlightController2.this.maxFlightHeight + " m");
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
                    FlightController2.this.radiusLimitEnabled = isEnabled;
                    Log.d("FlightController", "Max Flight Radius Limitation Enabled: " + FlightController2.this.radiusLimitEnabled);

                    // Only logging is posted to the UI thread; the field itself is written on the
                    // callback's thread.
                    activity.runOnUiThread(() -> {
                        if (FlightController2.this.radiusLimitEnabled) {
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
        boolean performActions = waypoints.get(currentIndex).isPerformActions();
        // Smooth flight applies only to waypoints without actions and loosens the gains and arrival
        // radius. The altitude tolerance tightens near the target: 3.0 m beyond 5 m, 2.0 under 5 m,
        // and 0.35 under 1 m.
        if (activity.mission.isSmoothFlightEnabled() && !performActions) {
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
        // gets the tight settings, and an action waypoint's values, set last, win over both.
        if (currentIndex == 0) {
            gimbalRoll = 1.0f;
            droneHeading = 1.0f;
            gimbalYawRate = 0.1f;
            arrivalRadius = 0.4f;
            minSpeed = 0.0;
        }
        if (performActions) {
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
        if (activity.mission.isWaypointHeading()) {
            // controlMode picks the yaw strategy. Mode 0 turns quickly toward the waypoint
            // heading, mode 1 spreads the turn over the leg, mode 2 faces a point of interest, and
            // 3 marks heading control off.
            controlMode = waypoints.get(currentIndex).getHeadingMode();
            int poiId = waypoints.get(currentIndex).getHeadingTarget();
            if (controlMode == 0) {
                lastHeading = 0.0;
            }
            // While curvedPath is latched, climbRate keeps the heading taken from the previous
            // track instead of the waypoint's own.
            if (!curvedPath) {
                climbRate = waypoints.get(currentIndex).getHeading();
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
                        climbRate = waypoints.get(currentIndex).getPreviousTrack().getHeading();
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
                climbRate = waypoints.get(currentIndex).getHeading();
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
                poi = activity.pois.get(poiId - 1);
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
        if (activity.mission.isWaypointGimbal()) {
            // altitudeMode follows the same pattern for the gimbal. Mode 0 sets a fixed pitch at
            // speed 60, mode 1 spreads the change over the leg, mode 2 targets a point of
            // interest, and 3 marks gimbal control off.
            altitudeMode = waypoints.get(currentIndex).getGimbalMode();
            int poiId = waypoints.get(currentIndex).getHeadingTarget();
            waypoints.get(currentIndex).getGimbalTarget();
            waypoints.get(currentIndex).getGimbalPitch();
            waypoints.get(loopCount).getGimbalPitch();
            if (altitudeMode == 0) {
                gimbalCommand = 0.0;
            }
            // curveFinished latches like curvedPath; while it is set, fpvScale keeps the pitch
            // taken from the main track.
            if (!curveFinished) {
                fpvScale = waypoints.get(currentIndex).getGimbalPitch();
            }

            if (altitudeMode == 1) {
                if (!curveFinished) {
                    if (waypoints.get(currentIndex).isClosed()) {
                        curveFinished = true;
                        fpvScale = waypoints.get(currentIndex).getMainTrack().getGimbalPitch();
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
                fpvScale = waypoints.get(currentIndex).getGimbalPitch();
                maxGimbalSpeed = 60.0;
                minSpeed = 0.0;
            }
            if (altitudeMode == 2) { // POI
                poi = activity.pois.get(poiId - 1);
                maxGimbalSpeed = 30.0;
                cameraReady = true;
            }
        } else { // gimbal inactive
            altitudeMode = 3;
            cameraReady = true;
        }
        // updateMissionState reads the same intervalPhotoTime and intervalPhotoDistance getters to
        // decide whether a photo action precedes the next leg. updateControl runs last so that it
        // sees every field of the new leg.
        climbLimit = waypoints.get(currentIndex).getIntervalPhotoTime();
        delayTime = waypoints.get(currentIndex).getIntervalPhotoDistance();
        flatModeSupported = false;
        updateControl();
    }

    /**
     * Cancels pending action and mission timers. When active, it resolves step code 60: 70 with
     * startPhotoAction and an early return if the current waypoint has an intervalPhotoTime or
     * intervalPhotoDistance, otherwise the next leg is loaded and the code becomes 40, or 190 when
     * no leg remains. Any other code goes straight to executeStep, and when inactive only
     * stopTimers runs.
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
                    if (waypoint.getIntervalPhotoTime() > 0.0 || waypoint.getIntervalPhotoDistance() > 0.0) {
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

            executeStep();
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
        // The same 0.1 floor that loadNextWaypoint puts on a leg's cumulative speed, so a zero
        // target still covers the leg.
        if (vTarget < 0.1f) vTarget = 0.1f;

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
     * Reruns prepareMission with recalculating and queueWholeMission raised so the per-waypoint
     * distance and time of the whole range, straight or curved, are fresh, then sums them over
     * the waypoints field rather than activity.waypoints.
     */
    public String buildSummaryText(){
        int startIdx;
        int stopIdx;

        if (activity.mission.getFirstWaypoint() > 0) {
            startIdx = activity.mission.getFirstWaypoint();
            stopIdx = activity.mission.getLastWaypoint();
        } else {
            stopIdx = activity.waypoints.size();
            startIdx = 1;
        }

        // Inclusive count, so start 3 and end 7 gives 5. Without a range the whole list from 1 to
        // size is counted.
        int wpTot = stopIdx - startIdx + 1;
        recalculating = true;
        queueWholeMission = true;
        prepareMission();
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
                double currentHeading = activity.waypoints.get(i).getHeading();
                float deltaHeading = (float) GeoMath.normalizeRadians(currentHeading - activity.waypoints.get(i - 1).getHeading());
                if (deltaHeading > 0f) {
                    // rotazione a destra → turnmode clockwise
                    activity.waypoints.get(i - 1).setRotationDirection(1);
                    Log.v("missionExecutor", "WP " + i + " turnmode clockwise");
                } else {
                    // rotazione a sinistra → turnmode counterclockwise
                    activity.waypoints.get(i - 1).setRotationDirection(2);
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

    /**
     * Position of the aircraft as last reported by the flight controller, for the planner's
     * drone labels.
     */
    public LatLng getDronePosition() {
        return aircraftLatLng;
    }

    /**
     * The aircraft reports its home point as no longer set: the home marker leaves the map, on
     * the UI thread like the other marker changes.
     */
    private void scheduleMarkerRemoval() {
        activity.runOnUiThread(() -> {
            if (aircraftMarker != null) {
                aircraftMarker.remove();
                aircraftMarker = null;
            }
        });
    }

    /**
     * Hook that tickCycle calls every other tick, after updateRadarView; nothing is refreshed here.
     */
    private void refreshViews() {}

    /**
     * Hook that the flight-controller callback calls at half rate, after computeGimbalAngles;
     * nothing is refreshed here.
     */
    private void refreshDisplay() {}

    /**
     * Hook that updateHomePoint calls once the home point is marked set, before onDestroy; it
     * resets nothing.
     */
    private void reset() {}

    /*
     * Helpers the code above calls and MissionExecutor declares, next to the constructor that
     * builds the views and timers they use.
     */
    abstract void cancelMission();
    abstract void stopMission(int result);
    abstract void showCameraStatusMessage(boolean isRecording);
    abstract void showTransientMessage(String message);
    abstract void showErrorMessage(String text);
    abstract void showInfoMessage(String message);
    abstract void vibrateFeedback();
    abstract void updateRadarView();
    abstract void updateOnUiThread();
    abstract void updateLocation();
    abstract void computeGimbalAngles();
    abstract void updateLayoutOnUi();
    abstract void updateSatelliteDisplay(int count);
    abstract void showWifiSignalWidget();
    abstract void showRemoteSignalWidget();
    abstract void hideCameraPanelsOnUi();
    abstract TrackNode createAdjustedWaypoint(int index, TrackNode node);
    abstract void onStop();
    abstract void onDestroy();
    abstract void updateGpsStatusColor();
    abstract void showMessage(String message, boolean isTransient);
    abstract void updateMissionState(int state);
    abstract void takePhoto();
    abstract void handleBroadcast();
}
