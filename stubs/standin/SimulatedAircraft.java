/*
 * Stand-in for the aircraft the drone SDK talks to (the real SDK reaches it through packed native
 * code): DJISDKManager.startConnectionToProduct builds one of these and hands its Aircraft to the
 * app, and the SDK components (FlightController, Simulator, FlightAssistant, Compass, Gimbal,
 * Camera, RemoteController, Battery, AirLink) do their work here.
 * Everything runs on the main looper: calls from other threads are posted there, completion
 * callbacks and state callbacks arrive there. While connected a tick every 100 ms moves the aircraft
 * (take-off climbs to 1.2 m, virtual stick velocities are integrated into the position, go home
 * climbs to the go-home height, flies back and lands, landing descends until the motors stop), keeps
 * the altitude and radius limits, turns the gimbal, shoots interval photos, counts recording time,
 * drains the batteries and reports the flight controller, gimbal, camera and remote controller state
 * (the batteries once a second).
 * The aircraft has no GPS receiver here: Simulator.start places it at a location with a number of
 * satellites, as the SDK's simulator does, and Simulator.stop takes the fix away again.
 * Tests reach the connected one with current(), read its public fields and may set the remote
 * controller's sticks and buttons.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

import dji.common.Stick;
import dji.common.battery.BatteryState;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.FlightMode;
import dji.common.flightcontroller.GPSSignalLevel;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.model.LocationCoordinate2D;
import dji.common.product.Model;
import dji.common.remotecontroller.AircraftMapping;
import dji.common.remotecontroller.AircraftMappingStyle;
import dji.common.remotecontroller.AircraftStickMapping;
import dji.common.remotecontroller.AircraftStickMappingTarget;
import dji.common.remotecontroller.HardwareState;
import dji.common.remotecontroller.SoftSwitchJoyStickMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;

public final class SimulatedAircraft {
    public static final long TICK_MS = 100;
    public static final double TAKEOFF_HEIGHT = 1.2;
    static final double TAKEOFF_SPEED = 1.0;
    static final double LANDING_SPEED = 1.5;
    static final double GO_HOME_SPEED = 10.0;
    static final double GO_HOME_CLIMB_SPEED = 3.0;
    static final double MAX_HORIZONTAL_SPEED = 15.0;
    static final double MAX_VERTICAL_SPEED = 4.0;
    static final double MAX_YAW_RATE = 100.0;
    /** A virtual stick command holds for ten ticks; then the aircraft brakes and hovers. */
    static final int STICK_DATA_TICKS = 10;
    static final double EARTH_RADIUS = 6378137.0;
    /** Percent per second: the aircraft battery lasts 30 minutes with the motors on, the remote controller's 4 hours. */
    static final double BATTERY_DRAIN = 100.0 / 1800.0;
    static final double REMOTE_CONTROLLER_DRAIN = 100.0 / 14400.0;

    private static SimulatedAircraft current;

    enum Phase { ON_GROUND, TAKING_OFF, IN_AIR, GOING_HOME, LANDING }

    public final Model model = Model.DJI_MINI_2;
    public final Aircraft aircraft;
    public final FlightController flightController;
    public final Gimbal gimbal;
    public final Camera camera;
    public final RemoteController remoteController;
    public final Battery battery;
    public final AirLink airLink;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = this::tick;
    private int tickCount;
    public volatile boolean connected;

    // Position and motion: latitude and longitude are NaN without a GPS fix, altitude is metres
    // above the take-off point, yaw the heading in degrees clockwise from north.
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double altitude;
    public double velocityNorth;
    public double velocityEast;
    public double velocityUp;
    public double yaw;
    public int satelliteCount;
    public boolean motorsOn;
    public boolean flying;
    public boolean homeSet;
    public double homeLatitude = Double.NaN;
    public double homeLongitude = Double.NaN;
    Phase phase = Phase.ON_GROUND;

    // Flight controller settings
    public int maxFlightHeight = 120;
    public int maxFlightRadius = 500;
    public boolean maxFlightRadiusLimitationEnabled;
    public int goHomeHeight = 30;
    public ConnectionFailSafeBehavior connectionFailSafeBehavior = ConnectionFailSafeBehavior.GO_HOME;
    public volatile boolean virtualStickEnabled;
    public volatile boolean virtualStickAdvancedModeEnabled;
    public FlightControlData virtualStickData;
    private int virtualStickDataAge;
    public volatile boolean simulatorActive;
    public boolean advancedPilotAssistanceSystemEnabled = true;
    public boolean collisionAvoidanceEnabled = true;
    public volatile boolean compassError;
    public volatile FlightControllerState.Callback flightControllerStateCallback;

    // Gimbal: pitch in degrees, 0 level, -90 straight down
    public GimbalMode gimbalMode = GimbalMode.YAW_FOLLOW;
    public double gimbalPitch;
    private double gimbalPitchTarget;
    private double gimbalPitchSpeed;
    private double gimbalSpeedSeconds;
    public volatile GimbalState.Callback gimbalStateCallback;

    // Camera
    public SettingsDefinitions.CameraMode cameraMode = SettingsDefinitions.CameraMode.SHOOT_PHOTO;
    public SettingsDefinitions.ShootPhotoMode shootPhotoMode = SettingsDefinitions.ShootPhotoMode.SINGLE;
    public SettingsDefinitions.PhotoTimeIntervalSettings photoTimeIntervalSettings =
            new SettingsDefinitions.PhotoTimeIntervalSettings(255, 2);
    public SettingsDefinitions.PhotoAspectRatio photoAspectRatio = SettingsDefinitions.PhotoAspectRatio.RATIO_4_3;
    public ResolutionAndFrameRate videoResolutionAndFrameRate = new ResolutionAndFrameRate(
            SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080,
            SettingsDefinitions.VideoFrameRate.FRAME_RATE_30_FPS, SettingsDefinitions.VideoFov.DEFAULT);
    public int photoCount;
    public int videoCount;
    public boolean recording;
    public double recordingSeconds;
    public boolean shootingIntervalPhoto;
    private double nextIntervalPhotoSeconds;
    private int intervalPhotosLeft;
    public volatile SystemState.Callback cameraStateCallback;

    // Remote controller: sticks from -660 to 660, buttons held while true
    public SoftSwitchJoyStickMode softSwitchJoyStickMode = SoftSwitchJoyStickMode.POSITION;
    public AircraftMappingStyle aircraftMappingStyle = AircraftMappingStyle.STYLE_2;
    public AircraftMapping customAircraftMapping = new AircraftMapping(
            stickMapping(AircraftStickMappingTarget.THROTTLE), stickMapping(AircraftStickMappingTarget.YAW),
            stickMapping(AircraftStickMappingTarget.PITCH), stickMapping(AircraftStickMappingTarget.ROLL));
    public int leftStickHorizontal;
    public int leftStickVertical;
    public int rightStickHorizontal;
    public int rightStickVertical;
    public boolean recordButtonDown;
    public boolean shutterButtonDown;
    public boolean shootPhotoAndRecordButtonDown;
    public boolean recordButtonBindingEnabled = true;
    public boolean shutterButtonBindingEnabled = true;
    public boolean photoAndVideoToggleButtonBindingEnabled = true;
    public boolean shootPhotoAndRecordButtonBindingEnabled = true;
    public double remoteControllerCharge = 100;
    public volatile HardwareState.HardwareStateCallback hardwareStateCallback;
    public volatile dji.common.remotecontroller.BatteryState.Callback remoteControllerChargeCallback;

    // Aircraft battery
    public double batteryCharge = 100;
    public volatile BatteryState.Callback batteryStateCallback;

    public SimulatedAircraft() {
        aircraft = new Aircraft(this);
        flightController = new FlightController(this);
        gimbal = new Gimbal(this);
        camera = new Camera(this);
        remoteController = new RemoteController(this);
        battery = new Battery(this);
        airLink = new AirLink(this);
    }

    /** The aircraft DJISDKManager connected last. */
    public static SimulatedAircraft current() {
        return current;
    }

    public void connect() {
        current = this;
        connected = true;
        handler.postDelayed(ticker, TICK_MS);
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacks(ticker);
    }

    /** Runs action on the main looper, then hands its error (null for success) to the callback. */
    public void perform(CommonCallbacks.CompletionCallback callback, Supplier<DJIError> action) {
        handler.post(() -> {
            DJIError error = connected ? action.get() : DJIError.COMMON_DISCONNECTED;
            if (callback != null) {
                callback.onResult(error);
            }
        });
    }

    /** Reads value on the main looper and hands it to the callback. */
    public <T> void answer(CommonCallbacks.CompletionCallbackWith<T> callback, Supplier<T> value) {
        handler.post(() -> {
            if (connected) {
                callback.onSuccess(value.get());
            } else {
                callback.onFailure(DJIError.COMMON_DISCONNECTED);
            }
        });
    }

    static DJIError error(String description) {
        // Every refusal here is a DJIError with the same code, -1, so callers can tell these
        // errors apart only by their description; the SDK's errors carry distinct predefined
        // codes.
        return new DJIError(description, -1) {};
    }

    private static AircraftStickMapping stickMapping(AircraftStickMappingTarget target) {
        return new AircraftStickMapping.Builder().mappingTarget(target).isReversed(false).build();
    }

    // ---- flight controller ----

    public boolean hasGpsFix() {
        return !Double.isNaN(latitude);
    }

    /** LEVEL_0 without a fix; then one level for every two satellites above five, up to LEVEL_5. */
    public GPSSignalLevel gpsSignalLevel() {
        if (!hasGpsFix()) {
            return GPSSignalLevel.LEVEL_0;
        }
        return GPSSignalLevel.values()[Math.min(5, Math.max(0, (satelliteCount - 4) / 2))];
    }

    private boolean gpsStrong() {
        return gpsSignalLevel().ordinal() >= GPSSignalLevel.LEVEL_3.ordinal();
    }

    private void recordHome() {
        homeLatitude = latitude;
        homeLongitude = longitude;
        homeSet = true;
    }

    public FlightMode flightMode() {
        switch (phase) {
            case TAKING_OFF:
                return FlightMode.AUTO_TAKEOFF;
            case GOING_HOME:
                return FlightMode.GO_HOME;
            case LANDING:
                return FlightMode.AUTO_LANDING;
            default:
                break;
        }
        if (flying && virtualStickEnabled) {
            return FlightMode.JOYSTICK;
        }
        if (softSwitchJoyStickMode == SoftSwitchJoyStickMode.SPORT) {
            return FlightMode.GPS_SPORT;
        }
        if (softSwitchJoyStickMode == SoftSwitchJoyStickMode.TRIPOD) {
            return FlightMode.TRIPOD;
        }
        return gpsSignalLevel().ordinal() >= GPSSignalLevel.LEVEL_2.ordinal() ? FlightMode.GPS_ATTI : FlightMode.ATTI;
    }

    public DJIError takeOff() {
        if (motorsOn) {
            return error("The motors are already on.");
        }
        motorsOn = true;
        flying = true;
        if (gpsStrong()) {
            recordHome();
        }
        phase = Phase.TAKING_OFF;
        return null;
    }

    public DJIError land() {
        if (!flying) {
            return error("The aircraft is not flying.");
        }
        phase = Phase.LANDING;
        return null;
    }

    public DJIError goHome() {
        if (!flying) {
            return error("The aircraft is not flying.");
        }
        if (!homeSet || !hasGpsFix()) {
            return error("The home point is not recorded.");
        }
        phase = Phase.GOING_HOME;
        return null;
    }

    public DJIError setMaxFlightHeight(int height) {
        if (height < 20 || height > 500) {
            return error("The maximum flight height must be between 20 and 500 m.");
        }
        maxFlightHeight = height;
        return null;
    }

    public DJIError setMaxFlightRadius(int radius) {
        if (radius < 15 || radius > 8000) {
            return error("The maximum flight radius must be between 15 and 8000 m.");
        }
        maxFlightRadius = radius;
        return null;
    }

    public DJIError setGoHomeHeight(int height) {
        if (height < 20 || height > 500) {
            return error("The go-home height must be between 20 and 500 m.");
        }
        if (height > maxFlightHeight) {
            return error("The go-home height cannot exceed the maximum flight height.");
        }
        goHomeHeight = height;
        return null;
    }

    public DJIError setVirtualStickEnabled(boolean enabled) {
        if (enabled && softSwitchJoyStickMode != SoftSwitchJoyStickMode.POSITION) {
            return error("Switch the remote controller to P mode to use virtual sticks.");
        }
        virtualStickEnabled = enabled;
        virtualStickData = null;
        return null;
    }

    public DJIError receiveVirtualStickData(FlightControlData data) {
        if (!virtualStickEnabled) {
            return error("Virtual stick control is not enabled.");
        }
        virtualStickData = data;
        virtualStickDataAge = 0;
        return null;
    }

    /**
     * Only the location and the satellite count of the initialization data are read here; the
     * update frequency it carries does not change how often state is reported, which stays at one
     * report per tick.
     */
    public DJIError startSimulator(InitializationData data) {
        if (motorsOn) {
            return error("Stop the motors before starting the simulator.");
        }
        latitude = data.getLocation().getLatitude();
        longitude = data.getLocation().getLongitude();
        satelliteCount = data.getSatelliteCount();
        altitude = 0;
        homeSet = false;
        simulatorActive = true;
        return null;
    }

    public DJIError stopSimulator() {
        if (motorsOn) {
            return error("Stop the motors before stopping the simulator.");
        }
        latitude = Double.NaN;
        longitude = Double.NaN;
        satelliteCount = 0;
        homeSet = false;
        simulatorActive = false;
        return null;
    }

    private void fly(double seconds) {
        double north = 0;
        double east = 0;
        double up = 0;
        double yawRate = 0;
        if (phase == Phase.ON_GROUND && !homeSet && gpsStrong()) {
            recordHome();
        }
        switch (phase) {
            case TAKING_OFF:
                up = Math.min(TAKEOFF_SPEED, (TAKEOFF_HEIGHT - altitude) / seconds);
                if (altitude + up * seconds >= TAKEOFF_HEIGHT - 1e-6) {
                    phase = Phase.IN_AIR;
                }
                break;
            case IN_AIR:
                FlightControlData data = virtualStickData;
                if (virtualStickEnabled && data != null && virtualStickDataAge++ < STICK_DATA_TICKS) {
                    // velocity control in the ground frame: roll is north, pitch is east
                    north = clamp(data.getRoll(), MAX_HORIZONTAL_SPEED);
                    east = clamp(data.getPitch(), MAX_HORIZONTAL_SPEED);
                    up = clamp(data.getVerticalThrottle(), MAX_VERTICAL_SPEED);
                    yawRate = clamp(data.getYaw(), MAX_YAW_RATE);
                }
                break;
            case GOING_HOME:
                if (altitude < goHomeHeight - 0.01) {
                    up = Math.min(GO_HOME_CLIMB_SPEED, (goHomeHeight - altitude) / seconds);
                    break;
                }
                double toNorth = Math.toRadians(homeLatitude - latitude) * EARTH_RADIUS;
                double toEast = Math.toRadians(homeLongitude - longitude) * EARTH_RADIUS * Math.cos(Math.toRadians(latitude));
                double distance = Math.hypot(toNorth, toEast);
                if (distance <= GO_HOME_SPEED * seconds) {
                    latitude = homeLatitude;
                    longitude = homeLongitude;
                    phase = Phase.LANDING;
                } else {
                    north = toNorth / distance * GO_HOME_SPEED;
                    east = toEast / distance * GO_HOME_SPEED;
                    yaw = Math.toDegrees(Math.atan2(toEast, toNorth));
                }
                break;
            case LANDING:
                up = -Math.min(LANDING_SPEED, altitude / seconds);
                if (altitude + up * seconds <= 1e-6) {
                    phase = Phase.ON_GROUND;
                    flying = false;
                    motorsOn = false;
                }
                break;
            default:
                break;
        }
        altitude = phase == Phase.ON_GROUND ? 0 : Math.max(0, altitude + up * seconds);
        if (altitude > maxFlightHeight) {
            altitude = maxFlightHeight;
            up = 0;
        }
        if (hasGpsFix()) {
            latitude += Math.toDegrees(north * seconds / EARTH_RADIUS);
            longitude += Math.toDegrees(east * seconds / (EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
            keepWithinRadius();
        }
        yaw = normalizeDegrees(yaw + yawRate * seconds);
        velocityNorth = north;
        velocityEast = east;
        velocityUp = up;
    }

    /** With the radius limit on and a home point, the aircraft stops on the circle around home. */
    private void keepWithinRadius() {
        if (!maxFlightRadiusLimitationEnabled || !homeSet) {
            return;
        }
        double north = Math.toRadians(latitude - homeLatitude) * EARTH_RADIUS;
        double east = Math.toRadians(longitude - homeLongitude) * EARTH_RADIUS * Math.cos(Math.toRadians(homeLatitude));
        double distance = Math.hypot(north, east);
        if (distance > maxFlightRadius) {
            double scale = maxFlightRadius / distance;
            latitude = homeLatitude + Math.toDegrees(north * scale / EARTH_RADIUS);
            longitude = homeLongitude + Math.toDegrees(east * scale / (EARTH_RADIUS * Math.cos(Math.toRadians(homeLatitude))));
        }
    }

    private FlightControllerState flightControllerState() {
        FlightControllerState state = new FlightControllerState();
        // Only the fields set below are filled in this stub; other parts of the SDK's flight
        // controller state, such as the flight time or the go-home execution state, are not set.
        state.setAircraftLocation(new LocationCoordinate3D(latitude, longitude, (float) altitude));
        state.setVelocityX((float) velocityNorth);
        state.setVelocityY((float) velocityEast);
        state.setVelocityZ((float) -velocityUp);
        // nose down flying forward, right wing down flying right: two degrees per m/s
        double radians = Math.toRadians(yaw);
        double forward = velocityNorth * Math.cos(radians) + velocityEast * Math.sin(radians);
        double right = -velocityNorth * Math.sin(radians) + velocityEast * Math.cos(radians);
        state.setAttitude(new Attitude(clamp(-2 * forward, 30), clamp(2 * right, 30), yaw));
        state.setFlightMode(flightMode());
        state.setMotorsOn(motorsOn);
        state.setFlying(flying);
        state.setGPSSignalLevel(gpsSignalLevel());
        state.setSatelliteCount(satelliteCount);
        state.setHomeLocationSet(homeSet);
        if (homeSet) {
            state.setHomeLocation(new LocationCoordinate2D(homeLatitude, homeLongitude));
        }
        return state;
    }

    // ---- gimbal ----

    public DJIError rotateGimbal(Rotation rotation) {
        if (rotation.getMode() == RotationMode.SPEED) {
            // turning at no speed while no speed rotation runs leaves an angle rotation in progress alone
            if (rotation.getPitch() == 0 && gimbalSpeedSeconds <= 0) {
                return null;
            }
            gimbalPitchSpeed = rotation.getPitch();
            gimbalSpeedSeconds = Math.max(rotation.getTime(), TICK_MS / 1000.0);
        } else {
            gimbalSpeedSeconds = 0;
            gimbalPitchTarget = Math.max(-90, Math.min(20, rotation.getPitch()));
            gimbalPitchSpeed = Math.abs(gimbalPitchTarget - gimbalPitch) / Math.max(rotation.getTime(), TICK_MS / 1000.0);
        }
        return null;
    }

    private void turnGimbal(double seconds) {
        if (gimbalSpeedSeconds > 0) {
            gimbalPitch += gimbalPitchSpeed * Math.min(seconds, gimbalSpeedSeconds);
            gimbalSpeedSeconds -= seconds;
            gimbalPitch = Math.max(-90, Math.min(20, gimbalPitch));
            gimbalPitchTarget = gimbalPitch;
        } else if (gimbalPitch != gimbalPitchTarget) {
            double step = gimbalPitchSpeed * seconds;
            double gap = gimbalPitchTarget - gimbalPitch;
            gimbalPitch = Math.abs(gap) <= step ? gimbalPitchTarget : gimbalPitch + Math.signum(gap) * step;
        }
    }

    private GimbalState gimbalState() {
        // YAW_FOLLOW keeps the horizon level, FPV rolls with the aircraft
        double roll = gimbalMode == GimbalMode.FPV ? clamp(2 * (-velocityNorth * Math.sin(Math.toRadians(yaw))
                + velocityEast * Math.cos(Math.toRadians(yaw))), 30) : 0;
        // The yaw relative to the aircraft heading is always 0 in this stub, whatever the gimbal
        // mode, while the SDK reports the gimbal's actual offset from the heading.
        return new GimbalState.Builder()
                .attitudeInDegrees(new dji.common.gimbal.Attitude((float) gimbalPitch, (float) roll, (float) yaw))
                .mode(gimbalMode)
                .yawRelativeAicraftHeading(0)
                .build();
    }

    // ---- camera ----

    private boolean cameraBusy() {
        return recording || shootingIntervalPhoto;
    }

    public DJIError setCameraMode(SettingsDefinitions.CameraMode mode) {
        if (cameraBusy()) {
            return error("The camera is busy.");
        }
        cameraMode = mode;
        return null;
    }

    public DJIError setFlatCameraMode(SettingsDefinitions.FlatCameraMode mode) {
        if (cameraBusy()) {
            return error("The camera is busy.");
        }
        if (mode == SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL) {
            cameraMode = SettingsDefinitions.CameraMode.RECORD_VIDEO;
        } else if (mode == SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE || mode == SettingsDefinitions.FlatCameraMode.PHOTO_INTERVAL) {
            cameraMode = SettingsDefinitions.CameraMode.SHOOT_PHOTO;
            shootPhotoMode = mode == SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE
                    ? SettingsDefinitions.ShootPhotoMode.SINGLE : SettingsDefinitions.ShootPhotoMode.INTERVAL;
        } else {
            return error("The camera does not take this mode.");
        }
        return null;
    }

    public SettingsDefinitions.FlatCameraMode flatCameraMode() {
        if (cameraMode == SettingsDefinitions.CameraMode.RECORD_VIDEO) {
            return SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL;
        }
        if (cameraMode == SettingsDefinitions.CameraMode.SHOOT_PHOTO) {
            return shootPhotoMode == SettingsDefinitions.ShootPhotoMode.INTERVAL
                    ? SettingsDefinitions.FlatCameraMode.PHOTO_INTERVAL : SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE;
        }
        return SettingsDefinitions.FlatCameraMode.UNKNOWN;
    }

    public DJIError setPhotoTimeIntervalSettings(SettingsDefinitions.PhotoTimeIntervalSettings settings) {
        if (settings.getTimeIntervalInSeconds() < 1 || settings.getCaptureCount() < 1) {
            return error("The interval must be at least 1 s and 1 photo.");
        }
        photoTimeIntervalSettings = settings;
        return null;
    }

    public DJIError startShootPhoto() {
        if (cameraMode != SettingsDefinitions.CameraMode.SHOOT_PHOTO) {
            return error("The camera is not in photo mode.");
        }
        if (cameraBusy()) {
            return error("The camera is busy.");
        }
        photoCount++;
        if (shootPhotoMode == SettingsDefinitions.ShootPhotoMode.INTERVAL) {
            shootingIntervalPhoto = true;
            nextIntervalPhotoSeconds = photoTimeIntervalSettings.getTimeIntervalInSeconds();
            intervalPhotosLeft = photoTimeIntervalSettings.getCaptureCount() - 1;
        }
        return null;
    }

    public DJIError stopShootPhoto() {
        shootingIntervalPhoto = false;
        return null;
    }

    public DJIError startRecordVideo() {
        if (cameraMode != SettingsDefinitions.CameraMode.RECORD_VIDEO) {
            return error("The camera is not in video mode.");
        }
        if (recording) {
            return error("The camera is already recording.");
        }
        recording = true;
        recordingSeconds = 0;
        return null;
    }

    public DJIError stopRecordVideo() {
        if (!recording) {
            return error("The camera is not recording.");
        }
        recording = false;
        videoCount++;
        return null;
    }

    private void runCamera(double seconds) {
        if (recording) {
            recordingSeconds += seconds;
        }
        if (shootingIntervalPhoto) {
            nextIntervalPhotoSeconds -= seconds;
            if (nextIntervalPhotoSeconds <= 1e-6) {
                photoCount++;
                nextIntervalPhotoSeconds += photoTimeIntervalSettings.getTimeIntervalInSeconds();
                // a capture count of 255 shoots until stopped
                if (photoTimeIntervalSettings.getCaptureCount() != 255 && --intervalPhotosLeft <= 0) {
                    shootingIntervalPhoto = false;
                }
            }
        }
    }

    // ---- remote controller ----

    public DJIError setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode mode) {
        if (mode == SoftSwitchJoyStickMode.UNKNOWN) {
            return error("Unknown flight mode.");
        }
        softSwitchJoyStickMode = mode;
        // leaving P mode ends virtual stick control
        if (mode != SoftSwitchJoyStickMode.POSITION) {
            virtualStickEnabled = false;
        }
        return null;
    }

    private HardwareState hardwareState() {
        // This stub reports only the two sticks and three buttons; the SDK's hardware state also
        // carries other controls, such as the flight mode switch and the go-home button, which are
        // not set here even though softSwitchJoyStickMode is kept.
        return new HardwareState.Builder()
                .leftStick(new Stick(leftStickHorizontal, leftStickVertical))
                .rightStick(new Stick(rightStickHorizontal, rightStickVertical))
                .recordButton(new HardwareState.Button(true, recordButtonDown))
                .shutterButton(new HardwareState.Button(true, shutterButtonDown))
                .shootPhotoAndRecordButton(new HardwareState.Button(true, shootPhotoAndRecordButtonDown))
                .build();
    }

    // ---- the tick ----

    private void tick() {
        if (!connected) {
            return;
        }
        double seconds = TICK_MS / 1000.0;
        fly(seconds);
        turnGimbal(seconds);
        runCamera(seconds);
        if (motorsOn) {
            batteryCharge = Math.max(0, batteryCharge - BATTERY_DRAIN * seconds);
        }
        remoteControllerCharge = Math.max(0, remoteControllerCharge - REMOTE_CONTROLLER_DRAIN * seconds);

        FlightControllerState.Callback flightCallback = flightControllerStateCallback;
        if (flightCallback != null) {
            flightCallback.onUpdate(flightControllerState());
        }
        GimbalState.Callback gimbalCallback = gimbalStateCallback;
        if (gimbalCallback != null) {
            gimbalCallback.onUpdate(gimbalState());
        }
        SystemState.Callback cameraCallback = cameraStateCallback;
        if (cameraCallback != null) {
            // The camera state carries only the mode and the interval and recording flags;
            // recordingSeconds is counted in runCamera but is not passed here, although the SDK's
            // system state reports the current recording time.
            cameraCallback.onUpdate(new SystemState.Builder().mode(cameraMode)
                    .isShootingIntervalPhoto(shootingIntervalPhoto).isRecording(recording).build());
        }
        HardwareState.HardwareStateCallback hardwareCallback = hardwareStateCallback;
        if (hardwareCallback != null) {
            hardwareCallback.onUpdate(hardwareState());
        }
        if (tickCount++ % 10 == 0) {
            BatteryState.Callback batteryCallback = batteryStateCallback;
            if (batteryCallback != null) {
                // Only the charge percentage is set; the SDK's battery state also reports values
                // such as voltage, current and temperature, which this stub does not fill in.
                batteryCallback.onUpdate(new BatteryState.Builder().chargeRemainingInPercent((int) Math.ceil(batteryCharge)).build());
            }
            dji.common.remotecontroller.BatteryState.Callback chargeCallback = remoteControllerChargeCallback;
            if (chargeCallback != null) {
                int percent = (int) Math.ceil(remoteControllerCharge);
                // a 5200 mAh pack
                chargeCallback.onUpdate(new dji.common.remotecontroller.BatteryState(percent * 52, percent));
            }
        }
        if (connected) {
            handler.postDelayed(ticker, TICK_MS);
        }
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    private static double normalizeDegrees(double degrees) {
        double d = degrees % 360;
        if (d > 180) {
            d -= 360;
        } else if (d <= -180) {
            d += 360;
        }
        return d;
    }
}
