/*
 * Runs a map-based waypoint mission editor. It binds toolbar buttons and panels to itself, takes
 * device location fixes through a weakly held callback, and routes save, KML export and 3D-preview
 * actions. Each location fix updates currentLatLng and is passed on to droneController, but the
 * map only recentres while nothing is being edited. Saving first hides every panel and fits the
 * camera, then reverse-geocodes the area, and only then deletes a share marker file and exports
 * the mission files on a new thread. Switch choices for the 3D view are saved to SharedPreferences
 * and also sent into the WebView as JavaScript calls.
 *
 * Plans a waypoint mission on a Google map and writes it out as a sectioned CSV file. Waypoints,
 * points of interest and distance labels are drawn as bitmap marker icons, each built by inflating
 * a layout off-screen. The on-screen controls switch between an editing layout and a by-flight
 * layout. The lists waypoints and pois, the MissionSettings object mission and the elevation map
 * altitudesByLocation are shared state, read by the icon builders, the visibility rules and the
 * exporter. currentIndex chooses the display unit for every icon: 2 shows feet, any other value
 * shows metres. Methods that may run off the UI thread post their view changes through
 * runOnUiThread.
 *
 * Runs the waypoint mission planner screen on a Google Map. loadMissionFile reads one mission CSV
 * from the app's external files directory into waypoints, pois, altitudesByLocation and mission,
 * then sets up the panels and either shows the empty state or draws the route. Camera fitting,
 * one-shot preview saving and the single afterMissionZoom call are coordinated through shared
 * flags (pendingFlag, createPreview, userLocationHandled, isMissionLoaded). The panel helpers
 * switch between the waypoint and POI info and configurator views through configuratorOpen and
 * configuratorVisible, and transient hints run through uiHandler timers.
 *
 * Plans a drone mission on a Google map. Waypoints live as TrackNode objects and points of
 * interest as PointOfInterest objects, in two ordered lists. Each item gets a draggable marker
 * whose tag points back to it, so a marker tap leads straight to its model object. Adding and
 * deleting items updates the lists, their markers, the selected marker and the polyline through
 * the waypoints together. Dialogs hand a KML file from the app's external files directory to other
 * apps. In by-flight mode, positions and angles are read from a MissionExecutor, and only while
 * the drone is flying and within range.
 *
 * Plans a drone waypoint mission on a Google map. It keeps two lists, POIs and waypoints, whose
 * markers carry their MapItem as a tag, and it moves the selection between neighbours in those
 * lists. Marker icons are built on backgroundExecutor and applied on the UI thread through
 * uiHandler. Orbit sub-waypoints around a POI are derived geometrically, and a comma-separated
 * mission string is parsed into a MissionConfig. Location updates reach the activity through a
 * static callback that holds it weakly; the callback refocuses the map while no waypoints exist
 * and forwards every result to the mission executor. All dialogs share the single activeDialog
 * slot.
 *
 * Plans waypoint missions on a Google Map: it works out where each flight segment's direction
 * markers and distance label go, and which way each waypoint marker should point. Geometry runs on
 * background executors. Every map change is posted through uiHandler and signalled with
 * CountDownLatch counts, so a waiting thread resumes only after the UI work has run. The methods
 * share the waypoints and pois lists, the mission settings, the static map and maxDistance. Marker
 * visibility follows one rule: a segment must be long enough relative to maxDistance and its index
 * must fall in a range taken from the mission settings. Other helpers choose icons by a waypoint's
 * getHeadingTarget value, set the mission label by reverse geocoding, and cycle a panel height that
 * is saved in SharedPreferences.
 *
 * Drives the waypoint mission planning screen around a Google map and a WebView that shows the 3D
 * preview. The preview serializes the waypoint and POI lists to JSON through KmlGenerator and
 * loads a local Cesium page with that JSON in the query string. Marker helpers read each
 * TrackNode's heading mode and POI link and turn its radian headings into degree rotations.
 * buildCameraPath fills a node's sample lists for a curved turn, and updateGimbalTarget and
 * drawFrustum project the camera footprint from altitude, pitch and field of view onto the ground.
 * The helpers share the static map, the 1-based-indexed waypoints and pois lists, selectedMarker
 * and gimbalTargetMarker, and post marker changes to the main looper so they can be called from
 * other threads.
 *
 * Plans a drone waypoint mission on a Google Map. It keeps an ordered list of waypoints and a list
 * of POI slots, draws their markers and polylines, and keeps the side panels in step with them.
 * Adding a waypoint checks the spot against existing waypoints, inserts it, renumbers the list,
 * copies settings from its neighbours, links it to a POI, creates its markers, then recomputes its
 * own geometry and its neighbours' and redraws the path. Geometry is always recomputed through
 * updateWaypointAt, which passes extended waypoints on to updateSegmentLinks to lay out their
 * interpolated children. The waypoints, pois, mission, map and selectedMarker fields are shared by
 * all these methods, and UI work from other threads is posted through uiHandler.
 *
 * Plans a mission on a Google Map from two lists, pois and the TrackNode waypoints, and keeps
 * their markers, panels and elevations in step as items are added, moved or selected.
 * computeWaypointGeometry derives each node's leg lengths, slopes, turn offsets and cumulative
 * bounds from its neighbours, and shrinks timers until the legs have room. Marker icons are built
 * on short-lived four-thread pools, then a runnable posted to uiHandler adds the markers to the
 * map, with CountDownLatch objects coordinating the follow-up refreshes on extra threads.
 * Camera-idle events copy the map bearing to googleMap, flightController and missionLayer, and
 * onClick routes the buttons to their actions.
 *
 * Hosts the waypoint mission planner screen: a map where waypoints and points of interest are
 * added by long press, selected by tap and moved by dragging. onCreate wires location access, the
 * map fragments, the helper panels and the optional mission folder from the intent. The map
 * listeners come from onMapReady, and only once location permission is granted. A fused location
 * callback feeds the current position back into the map focus and the mission executor. onPause
 * stops location updates and onResume starts them again, and onDestroy tears down the markers,
 * listeners, fragments and executors in turn.
 *
 * Plans a drone waypoint mission on a Google map, keeping a list of points of interest (`pois`) and
 * a list of track nodes (`waypoints`). A node is tied to the POI it aims at through the 1-based POI
 * index returned by its `getHeadingTarget()`, and each POI also keeps a set of its nodes. When a
 * POI or node changes, the code recomputes orbit snap points, gimbal pitch and markers for the
 * affected nodes and then redraws the path. Phone location fixes arrive through a static callback
 * that holds only a weak reference to the activity. A JavaScript bridge mirrors the 3D preview
 * camera as a drone marker on the same static map. The flags `reloadInProgress`, `followMode2` and
 * `isMissionLoaded` control when redraws and edit-state restores are allowed.
 */
package com.nortevo.maven.AWM;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.nortevo.maven.R;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.util.Dialogs;
import app.util.GeoMath;
import app.util.SecureDeviceId;
import mission.MissionSettings;
import mission.PlaceSearchView;
import mission.PointOfInterest;
import mission.Target;
import mission.TargetStub;
import mission.TrackNode;
import app.util.MapCenterDistance;

/**
 * The activity is the one listener for map readiness, view clicks, sensor events, surface and
 * frame callbacks and camera idle, so all of those callbacks read and write the same mutable
 * fields declared below.
 *
 * Acts as the map-ready, click, sensor, surface, frame and camera-idle listener through the
 * interfaces it implements, so a single instance handles all of those callbacks.
 *
 * Activity principale per la pianificazione di missioni con waypoint su mappa Google.
 * <p>
 * Funzionalità principali:
 * <ul>
 *   <li>Gestione dei waypoint e dei punti di interesse (POI)</li>
 *   <li>Esportazione della missione in file KML</li>
 * </ul>
 * </p>
 *
 * The activity registers itself as the listener for the map, clicks, sensors, surfaces and camera
 * idle, so every callback runs with access to these fields.
 *
 * Handles map readiness, clicks, sensor events, surface and frame callbacks and camera idle
 * events, and keeps all per-mission editing state in the fields below.
 *
 * Mission planner screen: 3D preview, marker icons and rotations, curved camera paths and the
 * gimbal target footprint on the map.
 *
 * The activity is itself the listener for surface, frame, sensor, click, map-ready and camera-idle
 * callbacks, so those events all land on this instance.
 *
 * Activity per la pianificazione delle missioni con punti di interesse (POI)
 * e waypoint sulla mappa.
 * <p>
 * Integra la mappa (Google Maps) e la visualizzazione Cesium, e permette
 * interazioni come aggiunta, selezione e modifica di POI e waypoint.
 *
 * Acts as its own map-ready, click, sensor, surface and camera-idle listener, so each of those
 * framework callbacks arrives here.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {

    /**
     * Holds the activity only through a WeakReference, so a registered location callback does not
     * by itself keep a finished activity reachable.
     */
    private static class LocationUpdateCallback extends LocationCallback {
        private WeakReference<WaypointMissionPlannerActivity> activityRef;

        LocationUpdateCallback(WaypointMissionPlannerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * After clearing, get() returns null, so any later location results are dropped at the
         * first check in onLocationResult.
         */
        void clearActivity() {
            this.activityRef.clear();
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            WaypointMissionPlannerActivity activity = this.activityRef.get();
            // Both checks are needed: the reference may already be cleared or collected, and a
            // destroyed activity may still be reachable but must not be touched.
            if (activity != null && !activity.isDestroyed()) {
                // A null result returns early, so neither currentLatLng nor the drone controller
                // is updated.
                if (locationResult == null) {
                    return;
                }

                Location lastLocation = locationResult.getLastLocation();
                // Overwritten on every fix whatever the editor state is, so it always holds the
                // latest position even when the map is not following it.
                activity.currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                // Follow the user while no mission is loaded into the editor
                if (!activity.busy2 && activity.isMissionLoaded && activity.waypoints.size() == 0 && !activity.editing) {
                    Log.v("oncreate", "user location  focus update " + String.valueOf(activity.currentLatLng));
                    // Example: with busy2 false, a mission loaded, zero waypoints and editing
                    // false, each fix recentres the map; once one waypoint exists, the map stops
                    // following.
                    activity.updateMapForMission();
                }

                // The fix is forwarded whether or not the map followed it, but only when a
                // controller exists.
                if (activity.droneController != null) {
                    activity.droneController.onLocationResult(locationResult);
                }
            }
        }
    }

    /**
     * Continuation handed to asynchronous steps such as reverseGeocodeMissionArea in saveMission;
     * onComplete runs once that step has finished.
     */
    public interface ActionCallback {
        void onComplete();
    }

    /**
     * Because the field is static, it is shared by every instance of this activity and keeps its
     * value after an instance is destroyed unless it is reassigned.
     */
    private static GoogleMap map;
    View missionInfoPanel;
    private boolean isKmlExportAvailable;
    View infoPanel;
    private TextView infoLabel;
    View actionConfiguratorContainer;
    private TextView indexLabel;
    private TextView poiIndexLabel;
    /**
     * Se true, il file KML esportato è quello dell'animazione.
     */
    private boolean animationMode;
    View intervalPhotoConfiguratorContainer;
    /**
     * Cleared by hideConfigPanel; while it is true, taps in by-flight mode show the
     * not-in-edit-mode message instead of adding a waypoint.
     */
    private boolean configPanelOpen;
    private TextView speedLabel;
    private boolean dirty;
    View listPanel;
    private TextView headingLabel;
    View byFlightPanel;
    private TextView gimbalLabel;
    TextView draggingLabel;
    private TextView actionAfterFinishLabel;
    private Button previewResizeButton;
    private TextView flightPathLabel;
    String kmzFileName;
    View footerView;
    private TextView statusText;
    String kmlFileName;
    private TextView disconnectBehaviorLabel;
    private JsBridge animationController;
    SupportMapFragment mapFragment;
    private TextView statusText2;
    private ConstraintLayout emptyStateLayout;
    SupportMapFragment dragMapFragment;
    private TextView repeatMissionLabel;
    private TextView latitudeByFlightValue;
    private TextView deleteMissionLabel;
    private TextView longitudeByFlightValue;
    private TextView mapTypeLabel;
    private TextView headingByFlightValue;
    private CameraController poiAdapter;
    private GoogleMap googleMap;
    public MissionController flightController;
    View byFlightToolbar;
    private TextToSpeech textToSpeech;
    public PoiPanel missionLayer;
    private ImageButton configureMissionButton;
    private PlaceSearchView placeSearchView;
    private ImageButton configureWaypointButton;
    TextView editModeErrorLabel;
    private ImageButton configurePoiButton;
    TextView addPoiLabel;
    private ImageButton addButton;
    /**
     * awaitMapReady blocks on this latch; the waypoint markers are built only once it reaches
     * zero.
     */
    CountDownLatch latchCountdown;
    private ImageButton editMissionButton;
    private WebView cesiumView;
    private ImageButton startMissionButton;
    private Button closeViewIn3DButton;
    private ImageButton clearButton;
    private ConstraintLayout panelLayout;
    private TextView infoLabel2;
    float mapH;
    /**
     * The value 2 makes every icon builder multiply by 3.28084 and show feet. Any other value
     * shows metres.
     */
    public int currentIndex;
    private TextView countLabel;
    private ImageButton altitudeButton;
    /**
     * One-based slot of the POI being placed; any value above zero routes the next tap to POI
     * handling, and 0 means no POI edit is pending.
     */
    public int currentPoiIndex;
    private TextView altitudeLabel;
    private ImageButton backButton;
    SharedPreferences preferences;
    private TextView counterLabel;
    private ImageButton configureMissionPreviewButton;
    private MediaPlayer startPlayer;
    private ImageButton deleteButton;
    private MediaPlayer endPlayer;
    /**
     * A zero latitude or longitude makes hasHomeLocation treat this as unset.
     */
    private LatLng homeLocation;
    private LatLng currentLatLng;
    /**
     * Runs createMarkerAsync geometry; ioExecutor runs updateMarkerAsync, so the two kinds of
     * marker work can proceed in parallel.
     */
    private ExecutorService executor;
    private FusedLocationProviderClient locationClient;
    private ExecutorService ioExecutor;
    private LocationUpdateCallback locationCallback;
    private boolean isGenerating;
    private ExecutorService backgroundExecutor;
    private int lastIndex;
    private ActionConfigurator mapRenderer;
    MissionSettings mission;
    /**
     * updateWaypointMarkerVisibility compares a point's summed distance against 3.5 times this
     * value.
     */
    private double maxDistance;
    private MissionExecutor droneController;
    /**
     * Slot i holds the POI whose getIndex() is i+1. Slots may be empty (isEmpty), and the
     * selection code skips them.
     */
    ArrayList<PointOfInterest> pois;
    private IntervalPhotoPanel cameraController;
    /**
     * List order is mission order. Each node's firstIndex must equal its position here, because
     * deleteSelectedWaypoint removes by that index and renumbers the nodes after it.
     */
    ArrayList<TrackNode> waypoints;
    private ImageButton exitMissionViewButton;
    String missionName;
    private ImageButton saveMissionButton;
    public ElevationLoader altitudeCalculator;
    LocationRequest locationRequest;
    /**
     * Created lazily on the first redraw; later redraws only replace its points.
     */
    private Polyline flightPath;
    /**
     * Created on the first drawHeadingLine call and reused after that; later calls change only its
     * points.
     */
    private Polyline headingLine;
    /**
     * Created on the first drawRoutePolyline call and reused after that.
     */
    private Polyline orbitLine;
    RelativeLayout missionOptionsContainer;
    /**
     * If a polyline is still here at drag end, it is removed and cleared.
     */
    private Polyline draggedPolyline;
    /**
     * At most one of the mission-file dialogs is tracked here, and any showing one is dismissed
     * before a new one opens.
     */
    private AlertDialog activeDialog;
    private GradientDrawable background;
    /**
     * Holds the hide callback last posted by showHintLabel, so that a later call can cancel it
     * before it runs.
     */
    private Runnable pendingAction;
    RelativeLayout infoLayout;
    RelativeLayout photoLayout;
    LinearLayout bottomLayout;
    private int displayMode;
    private boolean missionPaused;
    View waypointToolbar;
    private MapCenterDistance mapCenterDistance;
    /**
     * showTransientMessage resets this to 0 every time it shows a message.
     */
    private int counter = 0;
    /**
     * Both final flags are set to false in the constructor, so they can never change during the
     * activity's life.
     */
    private final boolean enabled;
    private final boolean followMode;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, whatever
     * thread posts it.
     */
    final Handler uiHandler;
    /**
     * While true, neither location results nor onMapReady call updateMapForMission.
     */
    boolean busy2;
    /**
     * Together with dashPattern2, this forms dashPattern3: a 30-pixel dash followed by a 20-pixel
     * gap, repeated along a polyline.
     */
    PatternItem dashPattern;
    PatternItem dashPattern2;
    List<PatternItem> dashPattern3;
    /**
     * Fully opaque colour with RGB components 62, 199 and 89.
     */
    int routeColor;
    /**
     * Together with busy2, editing and an empty waypoint list, this decides when location updates
     * may move the map through updateMapForMission.
     */
    private boolean isMissionLoaded;
    private boolean isMissionDirty;
    /**
     * Set to true once every waypoint marker has been added and the waypoint button is shown.
     */
    private boolean dialogHelper;
    /**
     * While byFlightMode is true, updateStatusPanel leaves the editing controls alone and only
     * sets the status text.
     */
    private boolean byFlightMode;
    /**
     * Its tag is a Target: either a TrackNode or a PointOfInterest, which the delete methods tell
     * apart with instanceof.
     */
    private Marker selectedMarker;
    private Boolean savingMission;
    /**
     * Set at drag start and cleared at drag end; onMarkerDrag uses its type to pick a route
     * preview or a POI move preview.
     */
    private Target draggedTag;
    /**
     * Follows the dragged point during a drag; onDestroy removes it without a null check, so it
     * must exist by then.
     */
    private Marker dragMarker;
    /**
     * Zoom level seen at the last waypoint-marker refresh, so onCameraIdle refreshes again only
     * when the zoom changes.
     */
    private float mapZoom;
    /**
     * normalizePoiList sets this to the list position just after the last non-empty POI, or 0 when
     * every slot is empty.
     */
    private int selectedIndex;
    /**
     * True when at least one POI slot is non-empty after normalizePoiList.
     */
    boolean editing;
    /**
     * Shared by the waypoint and POI configurator toggles, so opening one and closing the other
     * act on the same flag.
     */
    boolean configuratorOpen;
    boolean clickTag;
    boolean clickPoi;
    /**
     * Set by addPoi(int, TrackNode); addPoiWaypoint attaches it to a POI and then clears it.
     */
    private TrackNode selectedWaypoint;
    /**
     * Starts empty and is passed as-is to both KML exporters together with altitudeCalculator.
     */
    public Map<String, Double> altitudesByLocation;
    public Boolean confirmed;
    public Boolean editMode;
    /**
     * Boxed, so it must be set before refreshAltitudes unboxes it.
     */
    public Boolean altitudesFetched;
    public Boolean followMode2;
    private Boolean pendingClickTag;
    /**
     * fovVertical is derived from this value: 75 × 0.5625 = 42.1875, which is the horizontal value
     * scaled by 9/16.
     */
    double fovHorizontal;
    /**
     * Converted to radians and halved, this sets how far the footprint corners sit to the left and
     * right of the centre line.
     */
    double fovVertical;
    private Marker oldGimbalTargetMarker;
    private boolean enableDraggingMarker;
    /**
     * Created lazily on the first ground hit, then moved in place; removed and reset to null when
     * the gimbal ray no longer reaches the ground.
     */
    private Marker gimbalTargetMarker;
    private Boolean pendingFlag;
    /**
     * Read from "speedUnit_key" in loadPreferencesAndPurchase and defaults to 0.
     */
    public int mode;
    /**
     * Holds the camera bearing, not the zoom: onCameraIdle stores it and forwards it to googleMap,
     * flightController and missionLayer.
     */
    float lastZoom;
    boolean configuratorVisible, pendingUpdate;
    public Boolean keepFlightPath = false;
    private TextView textLabel;
    /**
     * While true, onPointAdded ignores map taps entirely.
     */
    private boolean busy;
    /**
     * Read from the intent's create_preview extra in onCreate.
     */
    private boolean createPreview;
    /**
     * Guard that makes afterMissionZoom run at most once until something clears it again;
     * zoomFitMapOnMission sets it in three places.
     */
    boolean userLocationHandled;
    PatternItem dashPatternItem;
    private boolean emptyMissionShown;
    public Boolean altitudesReady = false;
    /**
     * Overwritten from isWithinRange on every drone-based record or add, so it reflects only the
     * latest check.
     */
    private boolean droneGpsValid;
    boolean editorOpen;
    private TextView hintLabel;
    private double totalDistance;
    private ImageButton hapticButton;
    /**
     * While true, location updates never move the map to the user.
     */
    boolean cameraLocked;
    boolean mapInteractionEnabled;
    public Boolean pendingRefresh;
    private boolean adjustingPOIs;
    String animationJson;
    String poisJson;
    private TextToSpeech tts;
    private PlaceSearchView missionController;
    private TagsConfigurator tagsConfigurator;
    private MapCenterDistance mapCircleDistance;
    private int colorIndex;
    boolean kmlImported;
    boolean bottomPanelOpen;
    public Boolean liveEditing = false;
    /**
     * resetNavigationFlag sets it back to false.
     */
    private boolean isPaused;
    boolean defaultViewActive;
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    public Boolean tabletLayout = false;
    private TextToSpeech speech;
    boolean optionEnabled;
    // Vertical pixel offset between the dragged marker position and the pin tip
    private int dragTipOffsetPx;
    private boolean previewPositionValid;
    private boolean hasInternet;
    private ImageButton toolButton;
    public Boolean reloadInProgress = false;
    /**
     * Read by ElevationLoader: when true, a first-waypoint elevation read from the cache also calls
     * updateGeoBounds; when false, a changed elevation raises followMode2 instead.
     */
    boolean geoBoundsEnabled;
    private Marker previewDroneMarker;

    /**
     * Sets only plain values and a main-looper Handler. No views exist yet at construction time,
     * so everything that needs the layout waits for bindViews.
     */
    public WaypointMissionPlannerActivity() {
        this.enabled = false;
        this.followMode = false;
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.busy2 = false;
        this.dashPattern = new Dash(30.0F);
        this.dashPattern2 = new Gap(20.0F);
        this.dashPattern3 = Arrays.asList(this.dashPattern, this.dashPattern2);
        this.routeColor = Color.argb(255, 62, 199, 89);
        this.isMissionLoaded = false;
        this.isMissionDirty = false;
        this.dialogHelper = false;
        this.byFlightMode = false;
        this.selectedMarker = null;
        this.savingMission = false;
        this.draggedTag = null;
        this.dragMarker = null;
        this.mapZoom = -1.0F;
        this.selectedIndex = 0;
        this.editing = false;
        this.configuratorOpen = false;
        this.clickTag = false;
        this.clickPoi = false;
        this.selectedWaypoint = null;
        this.waypoints = new ArrayList<>();
        this.pois = new ArrayList<>();
        this.altitudesByLocation = new HashMap<>();
        this.confirmed = false;
        this.editMode = false;
        this.altitudesFetched = true;
        this.followMode2 = false;
        this.pendingClickTag = false;
        this.fovHorizontal = 75.0;
        // 0.5625 equals 9/16, so the vertical value tracks the horizontal one at that ratio; a
        // change to fovHorizontal here does not update this line.
        this.fovVertical = 75.0 * 0.5625;
        this.oldGimbalTargetMarker = null;
        this.enableDraggingMarker = false;
        this.gimbalTargetMarker = null;
        this.pendingFlag = false;
    }

    /**
     * Dismiss listener with an empty body: closing that dialog triggers no further action.
     */
    private static void ignoreDismiss(DialogInterface dialog) {
    }

    /**
     * Dismisses the tracked dialog before acting, so activeDialog must be non-null here. The
     * prompt view is not read.
     */
    private void onSaveNameChosen(String name, View prompt) {
        this.activeDialog.dismiss();
        this.openKmlInEarth(name);
    }

    private void refreshEditingMode() {
        // Markers become draggable exactly when byFlightMode is true and lose that ability
        // otherwise.
        setMarkersDraggable(byFlightMode);
    }

    private void hideSavedLabel() {
        // altitudeLabel holds the view with id SavedLabel. GONE also removes that view's space
        // from the layout.
        this.altitudeLabel.setVisibility(View.GONE);
    }

    /**
     * Same pattern as onSaveNameChosen: the dialog is closed first, then the chosen name goes to
     * exportKmlFile.
     */
    private void onLoadNameChosen(String name, View prompt) {
        this.activeDialog.dismiss();
        exportKmlFile(name);
    }

    private static void ignoreCancel(DialogInterface dialog) {
    }

    private void onWaypointSelected(TrackNode waypoint) {
    }

    private static void ignorePathExportDismiss(DialogInterface dialog) {
    }

    private void showSaveExitDialog() {
        // Any dialog still on screen is closed first. Otherwise activeDialog would be overwritten
        // and the old dialog would remain visible with no reference left to dismiss it.
        if (this.activeDialog != null && this.activeDialog.isShowing()) {
            this.activeDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.maven_save_dialog, null);
        builder.setView(dialogView);
        // Back press or an outside touch cancels the dialog, and the cancel listener does nothing,
        // so cancelling leaves the mission untouched.
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        this.activeDialog = builder.create();
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        Button noButton = dialogView.findViewById(R.id.btn_save_no);
        Button yesButton = dialogView.findViewById(R.id.btn_save_yes);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel_exit);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "No" finishes the activity without saving. The dialog is then dismissed so it is
                // not left attached to a finishing window.
                WaypointMissionPlannerActivity.this.finish();
                WaypointMissionPlannerActivity.this.activeDialog.dismiss();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Yes" starts saveMission, whose real work continues asynchronously after the
                // dialog has closed.
                WaypointMissionPlannerActivity.this.saveMission();
                WaypointMissionPlannerActivity.this.activeDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog only; the activity and the mission stay as they are.
                WaypointMissionPlannerActivity.this.activeDialog.dismiss();
            }
        });
        this.activeDialog.show();
    }

    private void hideWaypointOptions() {
        this.infoLayout.setVisibility(View.GONE);
        this.hideAllPanels();
    }

    /**
     * Exports the path KML only when isKmlExportAvailable is true, using the two switch states to
     * choose the content. The confirm button argument is not read.
     */
    private void exportKmlWithOptions(Switch pathSwitch, Switch poisSwitch, AlertDialog dialog, View confirmButton) {
        if (this.isKmlExportAvailable) {
            // Set before the export runs, so it stays false even if the export fails.
            this.animationMode = false;
            boolean success = KmlGenerator.exportPathKml(this.waypoints, this.mission, this.pois, this.altitudeCalculator, this.altitudesByLocation, this.getExternalFilesDir(null), pathSwitch.isChecked(), poisSwitch.isChecked());
            if (success) {
                this.showMissionFileDialog();
            } else {
                showKmlExportError();
            }
        } else {
            // When the export is unavailable, an informational dialog is shown instead, and
            // dismissing it does nothing further.
            poiAdapter.showMessageDialog(getString(R.string.google_earth_kml_export_not_available), getString(R.string.the_mission_kml_export_feature_is_only_available_with_an_in_app_purchase_unlock_this_feature_to_visualize_your_mission_in_google_earth), dialogInterface -> ignorePathExportDismiss(dialogInterface));
        }

        // The options dialog is closed on every path: success, failure, or export unavailable.
        dialog.dismiss();
    }

    private void noOpHook() {
    }

    private static void ignoreAnimationExportDismiss(DialogInterface dialog) {
    }

    /**
     * The order matters. The selection is cleared and all panels and map interaction are disabled
     * before pendingFlag is set and the camera is fitted, and file work waits for reverse
     * geocoding to report completion.
     */
    private void saveMission() {
        refreshSummary();
        if (selectedMarker != null) {
            clearSelectedMarker();
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
        hideAllPanels();
        setMissionActive(false);
        setWaypointPanelVisible(false);
        setTagsConfiguratorVisible(false);
        setWaypointInfoVisible(false);
        setPoiConfiguratorVisible(false);
        setPoiInfoVisible(false);
        setMapInteractionEnabled(false);
        // Set true here and never reset within this method: the end of the fit below reads it,
        // clears it and writes the preview image.
        pendingFlag = true;
        zoomFitMapOnMission(250);

        hideMissionOverlay();
        hideConfiguratorOverlay();
        hideExecutionOverlay();

        resetEditingState();
        // Everything after this call happens in onComplete, not when saveMission returns.
        new Thread(() -> reverseGeocodeMissionArea(new ActionCallback() {
            @Override
            public void onComplete() {
                WaypointMissionPlannerActivity.this.resetAfterSave();
                // File deletion and export run on a new thread, so disk work does not block
                // whichever thread delivered onComplete.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with missionName "Lake", the file checked is <external files
                        // dir>/WPmissions/Lake/MavenShare.txt.
                        File missionFolder = new File(WaypointMissionPlannerActivity.this.getExternalFilesDir(null), "WPmissions/" + WaypointMissionPlannerActivity.this.missionName);
                        File shareFile = new File(missionFolder, "MavenShare.txt");
                        // The file is deleted only if it exists, and the log records whether
                        // delete() returned true.
                        if (shareFile.exists()) {
                            Log.d("MavenShare", "MavenShare.txt cancellato: " + shareFile.delete());
                        }
                        WaypointMissionPlannerActivity.this.exportMissionFiles();
                    }
                }).start();
            }
        })).start();
    }

    /**
     * Clamps the point's altitude between the mission's minimum and maximum altitude
     * and updates its target height to match.
     */
    private void clampPoiAltitude(PointOfInterest point) {
        if (point.isActive()) {
            // Works in the same frame as the mission limits by adding the elevation offset.
            // Example: target height 100 and offset 20 give 120; with a maximum of 100 that
            // becomes 100, and the stored target height becomes 80.
            double newAltitude = point.getTargetHeight() + point.getSpeed();
            // The maximum is applied before the minimum, so if the minimum is ever greater than
            // the maximum, the minimum wins.
            if (newAltitude > mission.getMaxAltitude()) {
                newAltitude = mission.getMaxAltitude();
            }

            if (newAltitude < mission.getMinAltitude()) {
                newAltitude = mission.getMinAltitude();
            }
            point.getHeight();
            point.setHeight((float) newAltitude);
            point.setTargetHeight((float) (newAltitude - point.getSpeed()));
            // Reference equality: the panel is refreshed only when it is showing this exact Poi
            // instance. runOnUiThread lets this method be called from any thread.
            if (missionLayer.getWaypoint() == point) {
                runOnUiThread(this::refreshPoiPanel);
            }
        }
    }

    /**
     * Mirrors exportKmlWithOptions but calls exportAnimationKml and shows a different ready
     * dialog. confirmButton is not read here either.
     */
    private void exportKmzWithOptions(Switch pathSwitch, Switch poisSwitch, AlertDialog dialog, View confirmButton) {
        if (this.isKmlExportAvailable) {
            this.animationMode = true;
            boolean success = KmlGenerator.exportAnimationKml(
                    this.waypoints,
                    this.mission,
                    this.pois,
                    this.altitudeCalculator,
                    this.altitudesByLocation,
                    this.getExternalFilesDir(null),
                    pathSwitch.isChecked(),
                    poisSwitch.isChecked()
            );

            if (success) {
                this.showMissionFileReadyDialog();
            } else {
                showKmlExportError();
            }
        } else {
            poiAdapter.showMessageDialog(getString(R.string.google_earth_kml_export_not_available), getString(R.string.the_mission_kml_export_feature_is_only_available_with_an_in_app_purchase_unlock_this_feature_to_visualize_your_mission_in_google_earth), dialogInterface -> ignoreAnimationExportDismiss(dialogInterface));
        }

        // Dismissed on every branch, exactly as in the path export.
        dialog.dismiss();
    }

    /**
     * Must run after the layout is set, because findViewById only finds views in the current
     * content view. Buttons registered with this are handled by the activity's onClick. Some
     * fields hold views whose ids differ from their names: addButton is searchLocationButton,
     * clearButton is stopMissionButton and deleteButton is exportMissionPreviewButton.
     */
    private void bindViews() {
        this.configureMissionButton = findViewById(R.id.configureMissionButton);
        this.configureMissionButton.setOnClickListener(this);
        this.configureWaypointButton = findViewById(R.id.configureWaypointButton);
        this.configureWaypointButton.setOnClickListener(this);
        this.configurePoiButton = findViewById(R.id.configurePoiButton);
        this.configurePoiButton.setOnClickListener(this);
        this.addButton = findViewById(R.id.searchLocationButton);
        this.addButton.setOnClickListener(this);
        this.saveMissionButton = findViewById(R.id.saveMissionButton);
        this.saveMissionButton.setOnClickListener(this);
        this.editMissionButton = findViewById(R.id.editMissionButton);
        this.editMissionButton.setOnClickListener(this);
        this.startMissionButton = findViewById(R.id.startMissionButton);
        this.startMissionButton.setOnClickListener(this);
        this.countLabel = findViewById(R.id.EditingLabel);
        this.infoLabel2 = findViewById(R.id.ReadyLabel);
        this.altitudeLabel = findViewById(R.id.SavedLabel);
        this.counterLabel = findViewById(R.id.PreviewLabel);
        this.clearButton = findViewById(R.id.stopMissionButton);
        this.clearButton.setOnClickListener(this);
        this.editModeErrorLabel = findViewById(R.id.editModeErrorLabel);
        this.addPoiLabel = findViewById(R.id.tapToAddPoiLabel);
        this.exitMissionViewButton = findViewById(R.id.exitMissionViewButton);
        this.exitMissionViewButton.setOnClickListener(this);
        this.missionOptionsContainer = findViewById(R.id.missionOptionsContainer);
        this.infoLayout = findViewById(R.id.waypointOptionsContainer);
        this.photoLayout = findViewById(R.id.poiOptionsContainer);
        this.waypointToolbar = findViewById(R.id.waypointToolbar);
        this.infoPanel = findViewById(R.id.poiToolbar);
        this.missionInfoPanel = findViewById(R.id.MissionToolbar);
        this.actionConfiguratorContainer = findViewById(R.id.actionConfiguratorContainer);
        this.intervalPhotoConfiguratorContainer = findViewById(R.id.intervalPhotoConfiguratorContainer);
        this.bottomLayout = findViewById(R.id.searchViewContainer);
        this.listPanel = findViewById(R.id.tagsConfiguratorContainer);
        this.byFlightPanel = findViewById(R.id.missionExecutionContainer);
        this.draggingLabel = findViewById(R.id.draggingLabel);
        this.footerView = findViewById(R.id.frameDragMappa);
        View btnPreviousWaypoint = findViewById(R.id.previousWaypointButton);
        View btnNextWaypoint = findViewById(R.id.nextWaypointButton);
        View btnDeleteWaypoint = findViewById(R.id.deleteWaypointButton);
        this.indexLabel = findViewById(R.id.WaypointNumberToolbarLabel);
        btnPreviousWaypoint.setOnClickListener(this);
        btnNextWaypoint.setOnClickListener(this);
        btnDeleteWaypoint.setOnClickListener(this);
        View btnPreviousPoi = findViewById(R.id.previousPoiButton);
        View btnNextPoi = findViewById(R.id.nextPoiButton);
        View btnDeletePoi = findViewById(R.id.deletePoiButton);
        this.poiIndexLabel = findViewById(R.id.PoiNumberToolbarLabel);
        btnPreviousPoi.setOnClickListener(this);
        btnNextPoi.setOnClickListener(this);
        btnDeletePoi.setOnClickListener(this);
        this.speedLabel = findViewById(R.id.velocitaLabelTextView);
        this.headingLabel = findViewById(R.id.headingLabelTextView);
        this.gimbalLabel = findViewById(R.id.gimbalLabelTextView);
        this.actionAfterFinishLabel = findViewById(R.id.actionAfterFinishLabelTextView);
        this.flightPathLabel = findViewById(R.id.flightPathLabelTextView);
        this.statusText = findViewById(R.id.poiLabelTextView);
        this.disconnectBehaviorLabel = findViewById(R.id.disconnectBehaviorLabelTextView);
        this.statusText2 = findViewById(R.id.trimMissionLabelTextView);
        this.repeatMissionLabel = findViewById(R.id.repeatMissionLabelTextView);
        this.deleteMissionLabel = findViewById(R.id.deleteMissionLabelTextView);
        this.mapTypeLabel = findViewById(R.id.tipoMappaLabelTextView);

        this.infoLabel = findViewById(R.id.missionSummaryLabel);
        this.noOpHook();
        this.cesiumView = findViewById(R.id.webview3dmission);
        this.animationController = new JsBridge(this);
        // Exposes the bridge to page JavaScript under the name "Android". WebView makes such
        // interfaces visible to pages loaded after this call.
        this.cesiumView.addJavascriptInterface(this.animationController, "Android");
        this.altitudeButton = findViewById(R.id.viewIn3DButton);
        // These preview controls use lambdas that forward to dedicated handler methods, rather
        // than going through the shared onClick.
        this.altitudeButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.toggleConfigPanel(view);
        });
        this.backButton = findViewById(R.id.viewIn3D2Button);
        this.backButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.toggleConfigPanel(view);
        });
        // configure
        this.configureMissionPreviewButton = findViewById(R.id.configureMissionPreviewButton);
        this.configureMissionPreviewButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onPreviewClick(view);
        });
        // export
        this.deleteButton = findViewById(R.id.exportMissionPreviewButton);
        this.deleteButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onPauseClick(view);
        });
        // resize
        this.previewResizeButton = findViewById(R.id.previewResizeButton_AWM);
        this.previewResizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaypointMissionPlannerActivity.this.cyclePanelHeight();
            }
        });
        this.panelLayout = findViewById(R.id.treDContainer);
        this.closeViewIn3DButton = findViewById(R.id.closeViewIn3DButton);
        this.closeViewIn3DButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.hideConfigPanel();
        });
        if (this.cesiumView == null) {
            Log.e("webviewwww", "WebView is null. Check the ID in the layout file.");
        }

        this.emptyStateLayout = findViewById(R.id.newMissionSelectionView);
        this.latitudeByFlightValue = findViewById(R.id.latitudeByFlightValue);
        this.longitudeByFlightValue = findViewById(R.id.longitudeByFlightValue);
        this.headingByFlightValue = findViewById(R.id.headingByFlightValue);
        // The new-mission selection screen: each of its buttons forwards to its own handler for
        // back, scratch creation, by-flight creation and their info dialogs.
        findViewById(R.id.newMissionBackButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onCloseClick(view);
        });
        findViewById(R.id.addWaypointByFlightButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onAddAtDroneClick(view);
        });
        findViewById(R.id.addPoiByFlightButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onRecalculateClick(view);
        });

        findViewById(R.id.infoButtonScratch).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.showNewMissionInfo(view);
        });

        findViewById(R.id.buttonFromScratch).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.hideMissionPanel(view);
        });
        findViewById(R.id.infoButtonFlight).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.showByFlightInfo(view);
        });

        this.byFlightToolbar = findViewById(R.id.byFlightToolbar);

        findViewById(R.id.buttonByFlight).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.showPreviewPanel(view);
        });

        findViewById(R.id.stopByFlightButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.showDefineWaypointsDialog(view);
        });
    }

    /**
     * Reads both switches once, so the saved preferences and the JavaScript call always receive
     * the same pair of values.
     */
    private void saveMapVisibility(Switch showPathSwitch, Switch showPoisSwitch, SharedPreferences prefs) {
        boolean showPath = showPathSwitch.isChecked();
        boolean showPois = showPoisSwitch.isChecked();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showMissionPath", showPath);
        editor.putBoolean("showPOI", showPois);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // without blocking the UI thread.
        editor.apply();

        // Update Cesium in real-time
        String js = String.format(
                "updateMissionVisibility(%s, %s);",
                showPath ? "true" : "false",
                !showPois ? "false" : "true"
        );
        cesiumView.evaluateJavascript(js, null);
        // Runs after the visibility update, so the animation resumes with the new settings already
        // in place.
        cesiumView.evaluateJavascript("resumeCesiumAnimation();", null);
    }

    /**
     * Writes WPmission.csv under WPmissions/<missionName> in the app-specific external files
     * directory and removes any WPmission.log next to it. The CSV has four sections: mission data,
     * waypoints, POI and ground elevation. Each section is a title line, a header row, one row per
     * item and a closing "/title" line, with a blank line between sections.
     */
    private void exportMissionFiles() {
        String versionName = "Unknown"; // Valore predefinito in caso di errore
        PackageManager pm = getPackageManager();
        String pkgName = getPackageName();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageInfo", "Package name not found", e);
        }
        // If the package lookup failed, the version column keeps the "Unknown" fallback instead of
        // a null.
        if (info != null) {
            versionName = info.versionName;
        }
        // LocalDate.toString gives the ISO-8601 year-month-day form, so the date column sorts as
        // text.
        String formattedDate = LocalDate.now().toString();
        String appName= getString(R.string.app_name_maven);
        File csvFile = new File(getExternalFilesDir(null),
                "WPmissions/" + missionName + "/WPmission.csv");
        File logFile = new File(getExternalFilesDir(null),
                "WPmissions/" + missionName + "/WPmission.log");
        // The log file is removed before the CSV is written. A failed delete is ignored.
        if (logFile.exists()) {
            logFile.delete();
        }

        // FileWriter truncates any existing CSV, and try-with-resources closes it even when a
        // write fails. If the mission directory does not exist, FileWriter throws an IOException,
        // which the catch below handles.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(csvFile))) {
            w.write("Application,Version,Date,\n");
            w.write(appName + "," + versionName + "," + formattedDate+"\n");
            w.newLine();
            w.write("Mission Data\n");
            w.write("Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,"
                    + "Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint," +
                    "Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5," +
                    "Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude," +
                    "Summary\n");
            // The row comes from MissionSettings.toString, so its fields must follow the order of
            // the header above or the columns will not line up. The same holds for the waypoint
            // and POI rows.
            w.write(mission.toString() + "\n");
            w.write("/Mission Data\n");

            w.newLine();
            w.write("Waypoints\n");
            w.write("Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading," +
                    "Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target," +
                    "Interval Photo Time,Interval Photo Distance,Perform Actions," +
                    "Actions Quantity,Waypoint Transform Type,Waypoint Transform Params\n");
            for (TrackNode wp : waypoints) w.write(wp.toString() + "\n");
            w.write("/Waypoints\n");

            w.newLine();
            w.write("POI\n");
            w.write("Latitude,Longitude,Altitude,Above the ground,Name\n");
            for (PointOfInterest poi : pois) w.write(poi.toString() + "\n");
            w.write("/POI\n");
            w.newLine();
            w.write("Ground Elevation\n");
            w.write("Latitude,Longitude,Elevation\n");
            // Rows come out in whatever order the Map implementation iterates, not in waypoint
            // order.
            for (Map.Entry<String, Double> e : altitudesByLocation.entrySet()) {
                String[] p = e.getKey().split(",");
                // Locale.US forces a decimal point, so a comma decimal separator cannot add an
                // extra CSV column. For example, 123.456 is written as 123.5.
                w.write(p[0] + "," + p[1] + "," + String.format(Locale.US, "%.1f", e.getValue()) + "\n");
            }
            w.write("/Ground Elevation\n");

        } catch (IOException e) {
            // The method returns void, so a write failure is only logged and the caller cannot
            // tell that the export is incomplete.
            Log.e("WaypointMission", "Error writing mission file", e);
        }
    }

    /**
     * Reads the panel height as a fraction of its parent from MissionPrevPrefs, using 0.4 when
     * nothing has been saved. setLayoutParams must be called again so the layout picks up the
     * changed fraction.
     */
    private void restorePanelHeight() {
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
        float savedHeightPercent = prefs.getFloat("heightPercent", 0.4F);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) panelLayout.getLayoutParams();
        lp.matchConstraintPercentHeight = savedHeightPercent;
        panelLayout.setLayoutParams(lp);
    }

    // Runs the action, then closes the dialog
    private static void runAndDismiss(Runnable action, AlertDialog dialog, View view) {
        // If the action throws, dismiss is never reached and the dialog stays open.
        action.run();
        dialog.dismiss();
    }

    private void clearPlaceholder() {
    }

    // Dialog listener that only runs the given action
    private static void runOnDialogEvent(Runnable action, DialogInterface dialogInterface) {
        action.run();
    }

    /**
     * Shows or hides a waypoint's three markers. All of them require gimbal lock and a first index
     * inside the active range. The corner and tip markers also require a large summed distance.
     * Null markers are skipped.
     */
    private void updateWaypointMarkerVisibility(TrackNode point) {
        Marker[] waypointMarkers = { point.getLabelMarker(), point.getCornerMarker(), point
                .getTipMarker() };

        double totalDistance = point.getSumDistance();
        int startIdx, endIdx;
        // A positive delay turns the range into 0-based bounds taken from delay and maxSpeed. For
        // example, a delay of 3 and a maxSpeed of 6 give startIdx 2 and endIdx 5, so first indices
        // 3 to 5 qualify, because the lower comparison is strict. Otherwise the whole waypoint
        // list is the range.
        if (mission.getFirstWaypoint() > 0) {
            startIdx = mission.getFirstWaypoint() - 1;
            endIdx = mission.getLastWaypoint() - 1;
        } else {
            startIdx = 0;
            endIdx = waypoints.size()-1;
        }
        // For example, with maxDistance 100 the summed distance must exceed 350 before the corner
        // and tip markers appear.
        boolean isGroupFlagged = (totalDistance > this.maxDistance * 3.5) && mission
                .isWaypointHeading() && (point.getFirstIndex() > startIdx) && (point
                .getFirstIndex() <= endIdx);
        boolean isPointTracked = mission.isWaypointHeading() && (point.getFirstIndex() > startIdx)
                && (point.getFirstIndex() <= endIdx);

        // Applica la visibilità a ogni segmento grafico del waypoint
        for (Marker m : waypointMarkers) {
            if (m == null) continue;
            // This compares references, so only the exact label marker object gets the looser
            // rule.
            if (m == point.getLabelMarker()) {
                m.setVisible(isPointTracked);
            } else {
                m.setVisible(isGroupFlagged);
            }
        }
    }

    /**
     * Compares coordinates with exact double equality and no tolerance, so 43.9850000001 and
     * 43.985 count as different locations.
     */
    private boolean isSameLocation(LatLng position, LatLng candidate) {
        return position.latitude == candidate.latitude && position.longitude == candidate.longitude;
    }

    /**
     * googleMap stays null until the asynchronous callback runs, so code that needs it must wait
     * for that callback. All gestures are turned off, which leaves the map fixed, and a single
     * non-draggable pin is added.
     */
    private void initMap() {
        dragMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                googleMap = map;
                setMyLocationEnabledSafe(googleMap, false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.setBuildingsEnabled(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                LatLng defaultPoint= new LatLng(43.985,12.509);
                dragMarker = googleMap.addMarker(new MarkerOptions()
                        .position(defaultPoint)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.zoompin))
                        .anchor(0.5f, 0.5f)
                        .draggable(false)
                        .visible(true)
                );
                // Returning true consumes every marker tap, so the map neither moves the camera
                // nor opens an info window.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true; // Blocca l'evento di default di Google Maps
                    }
                });
            }
        });
    }

    private void onRefreshRequested() {
        hideSavedLabel();
    }

    /**
     * byFlightMode is assigned first so that refreshEditingMode and the posted runnable both read
     * the new mode. keepFlightPath is unboxed and must not be null.
     */
    private void setMissionActive(Boolean flag) {

        byFlightMode = flag;
        // The flight path is cleared unless it has to be kept
        if (!keepFlightPath) clearFlightPath();
        refreshEditingMode();
        // When called off the UI thread, runOnUiThread queues this block. In that case
        // refreshWaypointMarkers below can run before the visibility changes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (byFlightMode) {

                    if (map != null) {
                        setMyLocationEnabledSafe(map, false);
                    }
                    saveMissionButton.setVisibility(View.VISIBLE);

                    configureMissionButton.setVisibility(View.VISIBLE);
                    // In flight mode, the altitude button replaces the add button once there are
                    // at least two waypoints.
                    if (waypoints.size()>1)
                        altitudeButton.setVisibility(View.VISIBLE);
                    else addButton.setVisibility(View.VISIBLE);
                    countLabel.setVisibility(View.VISIBLE);
                    hideSavedLabel();
                    editMissionButton.setVisibility(View.INVISIBLE);
                    startMissionButton.setVisibility(View.INVISIBLE);
                    infoLabel2.setVisibility(View.INVISIBLE);
                    byFlightPanel.setVisibility(View.GONE);
                    infoLabel.setVisibility(View.GONE);
                    backButton.setVisibility(View.INVISIBLE);
                } else {

                    if (map != null) {
                        setMyLocationEnabledSafe(map, true);
                    }
                    saveMissionButton.setVisibility(View.INVISIBLE);
                    configureMissionButton.setVisibility(View.INVISIBLE);
                    addButton.setVisibility(View.INVISIBLE);
                    altitudeButton.setVisibility(View.GONE);
                    countLabel.setVisibility(View.INVISIBLE);
                    editMissionButton.setVisibility(View.VISIBLE);
                    startMissionButton.setVisibility(View.VISIBLE);
                    infoLabel2.setVisibility(View.VISIBLE);
                    byFlightPanel.setVisibility(View.VISIBLE);
                    infoLabel.setVisibility(View.VISIBLE);
                    // The back button appears only with more than one waypoint. Otherwise it keeps
                    // whatever visibility it had before.
                    if (waypoints.size()>1)
                        backButton.setVisibility(View.VISIBLE);
                }
            }
        });
        refreshWaypointMarkers();
        counter = 0;
    }

    /**
     * Builds a POI icon from an inflated layout that is never attached to a window. The view is
     * measured to an exact 56 by 60 dp, laid out, and drawn into an ARGB bitmap. A POI with height
     * 100 m shows 328 in feet mode, since 100 × 3.28084 = 328.084 rounds to 328.
     */
    private BitmapDescriptor createPoiMarkerIcon(PointOfInterest poi){
        View iconView = ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poi_marker, null);

        ImageView icon = iconView.findViewById(R.id.imagePOI);
        // POI indices are 1-based, while the icon lookup takes a 0-based position.
        icon.setImageResource(getPoiAnnotationIcon(poi.getIndex()-1));
        TextView heightLabel = iconView.findViewById(R.id.altitudinePOILabel);

        heightLabel.setText(String.valueOf(currentIndex==2?(int) Math.round(poi.getHeight()*3.28084):Math.round(poi.getHeight())));

        // Active POIs get a second line showing the rounded target height.
        if (poi.isActive()) {
            ImageView iconAGL = iconView.findViewById(R.id.imagePOIAGL);
            iconAGL.setVisibility(View.VISIBLE);
            TextView heightAGLabel = iconView.findViewById(R.id.altitudinePOIAGLabel);
            heightAGLabel.setText(String.valueOf(currentIndex==2?(int) Math.round(poi.getTargetHeight()*3.28084):Math.round(poi.getTargetHeight())));
            heightAGLabel.setVisibility(View.VISIBLE);

        }

        TextView poiNumberLabel = iconView.findViewById(R.id.poiNumberLabel);
        poiNumberLabel.setText(String.valueOf(poi.getIndex()));

        int width = dpToPx(56);
        int height = dpToPx(60);

        iconView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Without an explicit measure and layout, the detached view would have zero size, and
        // createBitmap throws on a zero width or height.
        iconView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
        iconView.layout(0, 0, iconView.getMeasuredWidth(), iconView.getMeasuredHeight());

        iconView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(iconView.getMeasuredWidth(), iconView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Disegna il background del layout se presente
        Drawable background = iconView.getBackground();
        if (background != null) background.draw(canvas);

        // Disegna la vista nel canvas
        iconView.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The path is redrawn first. The mission is discarded only when confirmed is true, and the
     * flag is then reset so one confirmation causes one discard. confirmed must not be null,
     * because it is unboxed.
     */
    private void refreshIfNeeded() {
        redrawMissionPath();
        if (confirmed) {
            updateMapForMission();
            confirmed = false;
        }
    }

    /**
     * Applies the flag to each waypoint's start and right markers and to every POI marker,
     * skipping any marker that is null. The Boolean is unboxed, so null is not allowed.
     */
    private void setMarkersDraggable(Boolean flag) {

        for (TrackNode waypoint : waypoints) {

            Marker m = waypoint.getStartMarker();
            if (m != null) m.setDraggable(flag);
            m = waypoint.getRightMarker();
            if (m != null) m.setDraggable(flag);
        }

        for (PointOfInterest point : pois) {
            if (point.getMarker() != null)
                point.getMarker().setDraggable(flag);


        }

    }

    /**
     * Same off-screen rendering as the plain POI icon, but 70 dp tall, with a unit label added.
     */
    private BitmapDescriptor createSelectedPoiIcon(PointOfInterest poi){
        View selectedPoiView = ((LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poi_selezionato_marker, null);

        ImageView poiIcon = selectedPoiView.findViewById(R.id.imagePOISelezionato);
        poiIcon.setImageResource(getSelectedPoiIcon(poi.getIndex() - 1));

        TextView poiHeighItem = selectedPoiView.findViewById(R.id.altitudineLabelPOISelezionato);

        poiHeighItem.setText(String.valueOf((int) poi.getHeight()));
        TextView poiHeighItemLabel = selectedPoiView.findViewById(R.id.poiSelezionatoUnitLabel);

        // A height of 12.6 m shows "13" with "m". In feet mode it shows "41" with "ft", since 12.6
        // × 3.28084 ≈ 41.34.
        if (currentIndex == 2) {
            poiHeighItemLabel.setText("ft");
            poiHeighItem.setText(String.valueOf((int) Math.round(poi.getHeight() * 3.28084)));

        } else {
            poiHeighItemLabel.setText("m");
            poiHeighItem.setText(String.valueOf(Math.round(poi.getHeight())));
        }
        if (poi.isActive()){
            ImageView poiAGLIcon = selectedPoiView.findViewById(R.id.imagePOISelezionatoAGL);
            poiAGLIcon.setVisibility(View.VISIBLE);
            TextView poiHeighAGLItem= selectedPoiView.findViewById(R.id.altitudinePOISelezionatoAGLabel);
            poiHeighAGLItem.setText(String.valueOf(currentIndex==2?(int) Math.round(poi.getTargetHeight()*3.28084):Math.round(poi.getTargetHeight())));
            poiHeighAGLItem.setVisibility(View.VISIBLE);
        }

        int iconWidthDp = 56;
        int iconHeightDp = 70;

        int width = dpToPx(iconWidthDp);
        int height = dpToPx(iconHeightDp);

        selectedPoiView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        selectedPoiView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
        selectedPoiView.layout(0, 0, selectedPoiView.getMeasuredWidth(), selectedPoiView.getMeasuredHeight());

        selectedPoiView.buildDrawingCache();
        Bitmap selectedBmp = Bitmap.createBitmap(selectedPoiView.getMeasuredWidth(),
                selectedPoiView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(selectedBmp);
        Drawable selectedPoiBackground = selectedPoiView.getBackground();
        if (selectedPoiBackground != null) {
            selectedPoiBackground.draw(canvas);
        }
        selectedPoiView.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(selectedBmp);

    }

    private void stopMissionRunner() {
        missionLayer.release();
    }

    private void selectMarker(Marker marker) {
        selectMarker(marker, true) ;
    }

    /**
     * Parameter mapping: visibility1 drives editMissionButton and infoLabel, visibility2
     * startMissionButton, visibility3 clearButton, visibility infoLabel2, and visibility0
     * backButton. The back button is first reset to INVISIBLE and only takes visibility0 when
     * there are at least two waypoints. The status text is set in every mode.
     */
    private void updateStatusPanel(int visibility1, int visibility2, int visibility3, int visibility, int visibility0, String status) {

        if (!byFlightMode) {
            editMissionButton.setVisibility(visibility1);
            startMissionButton.setVisibility(visibility2);
            clearButton.setVisibility(visibility3);
            infoLabel.setVisibility(visibility1);
            infoLabel2.setVisibility(visibility);
            backButton.setVisibility(View.INVISIBLE);
            if (waypoints!=null){
                if (waypoints.size()>1)
                    backButton.setVisibility(visibility0);
            }
        }
        infoLabel2.setText(status);
    }

    /**
     * The distance is truncated, not rounded. 12.9 m shows "12m", and 10 m in feet mode gives
     * 32.8084, which shows "32ft". The icon is rendered off-screen at 46 dp square.
     */
    private BitmapDescriptor createDistanceIcon(double distance){
        View iconView2 = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plus_marker, null);
        TextView distanceWaypointLabel = iconView2.findViewById(R.id.distanceWaypointLabel);
        distanceWaypointLabel.setText(String.format(currentIndex==2?"%dft":"%dm", currentIndex==2? (int) (distance *3.28084) : (int) (distance)));

        iconView2.measure(
                View.MeasureSpec.makeMeasureSpec(dpToPx(46), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dpToPx(46), View.MeasureSpec.EXACTLY)
        );
        iconView2.layout(0, 0, iconView2.getMeasuredWidth(), iconView2.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(iconView2.getMeasuredWidth(), iconView2.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = iconView2.getBackground();
        if (background != null) background.draw(canvas);
        iconView2.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Returns true when either the GPS or the network provider is switched on. An enabled provider
     * does not guarantee that a position fix is available.
     */
    private boolean isLocationAvailable(Context context) {
        // Get a location manager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void refreshWaypoint2(TrackNode waypoint) {
        refreshWaypoint(waypoint);
    }

    /**
     * Only active waypoints are changed. getRoughness plus getRotation is clamped into the range
     * from getAltitudeOffset to getSpeedLimit, with the upper bound applied first. For example, 80
     * + 50 = 130 with a limit of 120 gives rawValue 120 and roughness 70.
     */
    private void clampWaypointAltitude(TrackNode target) {
        if (!target.isActive()) return;

        double targetAlt = target.getRoughness() + target.getRotation();
        if (targetAlt > mission.getMaxAltitude()) targetAlt= mission.getMaxAltitude();
        if (targetAlt < mission.getMinAltitude()) targetAlt= mission.getMinAltitude();

        float oldRawValue=target.getRawValue();
        target.setRawValue((float)targetAlt);
        target.setRoughness((float)(targetAlt-target.getRotation()));
        // Restore the previous altitude when the new one is rejected
        if (GeoMath.validateInsertPoint(target.getPosition(), waypoints,target.getFirstIndex(),false, 1.0, -9999.0F) > 0){
            target.setRawValue(oldRawValue);
            target.setRoughness((float)(oldRawValue-target.getRotation()));
        }
        else {
            // For extended waypoints that are not flipped, roundedN is set to the rounded accepted
            // rawValue. The marker is redrawn only once a mission has been loaded.
            if (target.isExtended()) {
                if (!target.isFlipped()) {
                    target.setRoundedN(Math.round(target.getRawValue()));
                }
                if (isMissionLoaded) {
                    runOnUiThread(() -> refreshWaypoint2(target));
                }

            }
        }
        // When the clamped waypoint is the one the config panel is showing, its altitude views are
        // refreshed on the UI thread.
        if (flightController.getCurrentWaypoint() == target)
            runOnUiThread(this :: clearMissionState);
    }

    /**
     * The main label shows rawValue and the number label shows getNextIndex. Active waypoints also
     * show roughness. Rendering follows the same off-screen measure, layout and draw steps as the
     * POI icons.
     */
    private BitmapDescriptor createWaypointIcon(TrackNode waypoint) {
        View iconView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.waypoint_marker, null);
        TextView altitudeLabel = iconView.findViewById(R.id.altitudineLabel);
        altitudeLabel.setText(String.valueOf(currentIndex == 2 ? (int) Math.round(waypoint.getRawValue() * 3.28084) : Math.round(waypoint.getRawValue())));

        if (waypoint.isActive()) {
            ImageView iconAGLWaypoint = iconView.findViewById(R.id.imageAGL);
            iconAGLWaypoint.setVisibility(View.VISIBLE);
            TextView altitudeABGLabel = iconView.findViewById(R.id.altitudineABGLabel);
            altitudeABGLabel.setText(String.valueOf(currentIndex == 2 ? (int) Math.round(waypoint.getRoughness() * 3.28084) : Math.round(waypoint.getRoughness())));
            altitudeABGLabel.setVisibility(View.VISIBLE);

        }

        TextView waypointNumberLabel = iconView.findViewById(R.id.waypointNumberLabel);
        waypointNumberLabel.setText(String.valueOf(waypoint.getNextIndex()));

        int width = dpToPx(56);
        int height = dpToPx(60);

        iconView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        iconView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        );
        iconView.layout(0, 0, iconView.getMeasuredWidth(), iconView.getMeasuredHeight());

        iconView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(iconView.getMeasuredWidth(), iconView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Disegna il background del layout se presente
        Drawable background = iconView.getBackground();
        if (background != null) background.draw(canvas);

        // Disegna la vista nel canvas
        iconView.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The values -1 and 0 restore the editing controls with an empty status. Any other value hides
     * them and shows the clear button and the running text. The values go to updateStatusPanel in
     * the order w, x, y, z, v, which maps to visibility1, visibility2, visibility3, visibility and
     * visibility0.
     */
    private void setRunningUi(int i) {
        final int w, x, y, z,v;
        final String s;
        if (i == -1 || i == 0) {
            w = View.VISIBLE;   //editMissionButton
            x = View.VISIBLE;   //startMissionButton
            y = View.INVISIBLE; //clearButton
            z = View.INVISIBLE; //infoLabel2
            v=View.VISIBLE;     //backButton
            s = "";             //status text
        } else {
            w = View.INVISIBLE;
            x = View.INVISIBLE;
            y = View.VISIBLE;
            z = View.VISIBLE;
            v=View.INVISIBLE;
            s = getString(R.string.running);
        }
        updateStatusPanel(w, x, y, z,v, s);
        counter = 0;
    }

    /**
     * Only asks flightController to redraw its altitude views. clampWaypointAltitude posts this
     * method on the UI thread.
     */
    private void clearMissionState() {
        flightController.updateAltitudeViews();

    }

    /**
     * Marks the options button active or inactive and shows or hides the options container.
     * Passing 0 to setVisibility is View.VISIBLE and 8 is View.GONE. The value is stored in
     * configuratorVisible, which setMissionInfoVisible reads later.
     */
    private void setWaypointPanelVisible(Boolean visible) {
        this.configuratorVisible = visible;
        boolean isActive = visible;
        if (isActive) {
            this.configureMissionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        } else {
            this.configureMissionButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
        }
        this.missionOptionsContainer.setVisibility(isActive ? 0 : 8);
    }

    /**
     * Updates the track and marker visibility of each top-level waypoint in list order and logs
     * the elapsed time in milliseconds.
     */
    private void refreshWaypointMarkers() {
        long startTime = System.currentTimeMillis(); // inizio misurazione
        for (TrackNode waypoint : this.waypoints) {
            updateTrackVisibility(waypoint);
            updateMarkerVisibility(waypoint);
        }
        long endTime = System.currentTimeMillis(); // fine misurazione
        long duration = endTime - startTime;
        Log.d("waypoint", "Tempo impiegato per aggiornare i marker: " + duration + " ms");
    }

    /**
     * Builds a marker icon by inflating a layout, filling its labels, laying it out at exactly 56
     * x 70 dp and drawing it into an ARGB_8888 bitmap. A new view and bitmap are made on every
     * call.
     */
    private BitmapDescriptor createWaypointMarkerIcon(TrackNode waypoint) {
        LayoutInflater inflater  = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater .inflate(R.layout.waypoint_selezionato_marker, null);

        TextView altitudineLabel = customView .findViewById(R.id.altitudineLabel);

        // Only when isActive() is true does the icon show the extra image and a second label
        // holding getRoughness(), converted to feet the same way as the main altitude.
        boolean is_ground = waypoint.isActive();
        if (is_ground) {
            ImageView img = customView .findViewById(R.id.imageAGL);
            img.setVisibility(View.VISIBLE);
            TextView abglbl = customView .findViewById(R.id.altitudineABGLabel);
            double temp =   waypoint.getRoughness();

            if (currentIndex == 2) {temp*=3.28084;}
            abglbl.setText(String.valueOf(Math.round(temp)));
            abglbl.setVisibility(View.VISIBLE);
        }
        TextView unit = customView .findViewById(R.id.waypointUnitLabel);

        // Example: a raw value of 12.6 with currentIndex 2 becomes 12.6 × 3.28084 ≈ 41.34, which
        // is rounded to 41 and shown with "ft"; with any other unit it shows 13 and "m".
        double alt = waypoint.getRawValue();
        if (currentIndex == 2) {
            unit.setText("ft");
            alt*=3.28084;
        } else{
            unit.setText("m");
        }
        alt = Math.round(alt);
        altitudineLabel.setText(String.valueOf((int)alt));
        int widthPx = dpToPx(56);
        int heightPx = dpToPx(70);
        // Imposta larghezza e altezza con ViewGroup.LayoutParams
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(widthPx, heightPx);
        customView .setLayoutParams(params);

        // Misura e posiziona il layout
        customView .measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
        );
        customView.layout(0, 0, customView .getMeasuredWidth(), customView .getMeasuredHeight());
        // Crea il bitmap dalla view
        customView .buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(customView .getMeasuredWidth(), customView .getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Disegna lo sfondo (il drawable) sopra il bitmap
        Drawable background = customView .getBackground();
        if (background != null) {
            background.draw(canvas);
        }

        // Poi disegna la view sopra il background
        customView .draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }

    private static void removeMarker(Marker lastPoiMarker) {
        lastPoiMarker.remove();

    }

    /**
     * Hiding always hides the options container as well; showing brings it back only when
     * configuratorVisible is true, so an options panel that was closed stays closed.
     */
    private void setMissionInfoVisible(Boolean visible) {
        missionInfoPanel.setVisibility((visible) ? View.VISIBLE : View.GONE);
        // When shown, the options container reappears only if it was open
        if (!visible || configuratorVisible) {
            missionOptionsContainer.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Treats null, or a latitude or longitude of exactly 0, as no location, so a real point on the
     * equator or the prime meridian is also rejected.
     */
    private boolean hasValidHomeLocation() {
        LatLng latLng = currentLatLng;
        return latLng != null && latLng.latitude != 0 && latLng.longitude != 0;
    }

    /**
     * Ends the drag state of the selected marker: the marker is no longer draggable, its info
     * window is closed and the reference is cleared. Nothing happens when no marker is selected.
     */
    private void dismissDraggedMarker() {
        if (selectedMarker != null) {
            selectedMarker.setDraggable(false);
            clearDragState();
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
    }

    // Metodo per caricare e processare il file della missione
    private void loadMissionFile() {
        // Path read: <external files dir>/WPmissions/<missionName>/WPmission.csv; if the file is
        // missing, the existing lists and mission are left untouched.
        String folder = "WPmissions";
        String filename = "WPmission.csv";
        File file = new File(getExternalFilesDir(null), folder + "/" + missionName + "/" + filename);
        if (!file.exists()) {
            Log.d("WaypointMission", "Mission file does not exist.");
            return;
        }
        // Cleared before parsing, so a file without a "Mission Data" row leaves mission null and
        // skips the whole UI setup below, and isMissionLoaded stays false.
        mission = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            boolean newPOI = false;
            boolean newWaypoint = false;
            boolean newElevation = false;
            boolean newMission = false;
            // The first line of the file and the line after each section header are skipped
            boolean skipNextLine = true;
            // Reset della lista dei POI
            pois = new ArrayList<>();
            waypoints = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                // Closing lines such as "/POI" only clear their flag and fall through. With every
                // flag false they add nothing, unless they are the row that skipNextLine is
                // waiting for.
                if (line.startsWith("/POI")) {
                    newPOI = false;
                } else if (line.startsWith("POI")) {
                    newPOI = true;
                    skipNextLine = true;
                    continue;
                } else if (line.startsWith("/Waypoints")) {
                    newWaypoint = false;
                } else if (line.startsWith("Waypoints")) {
                    newWaypoint = true;
                    skipNextLine = true;
                    continue;
                } else if (line.startsWith("/Ground Elevation")) {
                    newElevation = false;
                } else if (line.startsWith("Ground Elevation")) {
                    newElevation = true;
                    skipNextLine = true;
                    continue;
                } else if (line.startsWith("/Mission Data")) {
                    newMission = false;
                } else if (line.startsWith("Mission Data")) {
                    newMission = true;
                    skipNextLine = true;
                    continue;
                }

                if (skipNextLine) {
                    skipNextLine = false;
                    continue;
                }
                if (newPOI) {
                    Log.d("WaypointMission", "POI section: " + pois.size());
                    PointOfInterest poi = new PointOfInterest(line);
                    pois.add(poi);
                    // Sequence numbers cycle 1 to 6; for example the 7th POI gets ((7 - 1) % 6) +
                    // 1 = 1.
                    poi.setSequenceNumber(((pois.size() - 1) % 6) + 1);
                } else if (newWaypoint) {
                    TrackNode waypoint;
                    try {
                        waypoint = new TrackNode(line);
                    } catch (IllegalArgumentException e) {
                        // A row that does not parse is left out, so the rest of the mission loads.
                        Log.e("WaypointMission", "Waypoint row skipped", e);
                        continue;
                    }
                    waypoints.add(waypoint);
                    // The first index is the zero-based position in waypoints; updateRoutePreview
                    // depends on it when it finds a dragged point's neighbours.
                    waypoint.setFirstIndex(waypoints.size() - 1);
                } else if (newElevation) {
                    String[] parts = line.split(",");
                    // Rows without exactly three comma-separated fields are ignored.
                    if (parts.length == 3) {
                        String latStr = parts[0].trim();
                        String lngStr = parts[1].trim();
                        Double elevation = Double.valueOf(parts[2].trim());

                        double lat = Double.parseDouble(latStr);
                        double lng = Double.parseDouble(lngStr);

                        // Usa correttamente formatKey con lat e lng
                        String key = altitudeCalculator.formatKey(lat, lng);
                        altitudesByLocation.put(key, elevation);
                    }
                } else if (newMission) {
                    // Every row in this section overwrites mission, so the last row wins.
                    mission = parseMissionConfig(line);
                }

            }

            Log.d("WaypointMission", "Total POIs: " + pois.size());
            Log.d("WaypointMission", "Total Waypoints: " + waypoints.size());
            if (mission != null) {
                Log.d("WaypointMission", "Mission Name : " + mission.getMissionName());
                normalizePoiList();
                resetPanels();
                poiAdapter.refreshAll();
                flightController.setAltitudeBounds();
                missionLayer.setAltitudeRange();
                infoLabel.setText(mission.getSummary());
               // An empty mission is one that is not in edit mode and has no waypoints; in that
               // case the empty-state layout replaces the mission info panel.
               boolean missionEmpty = (editing == false && waypoints.size() == 0);
                if (missionEmpty) {
                    emptyMissionShown = true;

                    altitudesReady = false;
                    missionInfoPanel.setVisibility(View.GONE);
                    emptyStateLayout.setVisibility(View.VISIBLE);
                }else {
                    // When hasSelectedItem() is true the route is not redrawn here and
                    // altitudesReady becomes true; otherwise the route is redrawn, all waypoints
                    // are refreshed, POIs are linked, and altitudesReady stays false.
                    altitudesFetched = hasSelectedItem();
                    if (altitudesFetched) {
                        altitudesReady = true;

                    } else {
                        refreshWaypointMarkers2();
                        refreshAllWaypoints();
                        linkPoisToWaypoints();
                        altitudesReady = false;
                    }

                }
                isMissionLoaded = true;

            }

        } catch (IOException e) {
            Log.e("WaypointMission", "Error reading mission file", e);
        }
    }

    /**
     * If neither fine nor coarse location permission is granted, it asks for both with request
     * code 1001 and returns without changing the map. The call is not retried from this method
     * after the user answers.
     */
    private void setMyLocationEnabledSafe(GoogleMap map, boolean enable) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1001);
            return;
        }

        try {
            map.setMyLocationEnabled(enable);
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to change location setting. Permission not granted.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pos is 1-based: pos 3 reads waypoints.get(2). For an extended waypoint with children it
     * returns the last child instead, so callers get the point the route actually leaves from. pos
     * must be between 1 and waypoints.size().
     */
    private TrackNode getWaypointAt(int pos) {
        TrackNode wp = waypoints.get(pos-1);
        if (wp.isExtended()) {
            List<TrackNode> children = wp.getChildren();
            if (!children.isEmpty()) {
                wp = children.get(children.size() - 1);
            }
        }
        return wp;
    }

    /**
     * Converts the radius from dp to pixels before setting it, so the corners look the same across
     * screen densities.
     */
    private GradientDrawable createRoundedBackground(int color, float radiusDp) {
        int radiusPx = dpToPx(radiusDp);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    /**
     * Performs the same steps as dismissDraggedMarker: it turns off dragging, clears the drag
     * state, closes the info window and forgets the marker.
     */
    private void resetDraggedMarker() {
        if (selectedMarker != null) {
            selectedMarker.setDraggable(false);
            clearDragState();
            selectedMarker.hideInfoWindow();
            selectedMarker = null;
        }
    }

    /**
     * Both unit settings default to 0 when not stored. isKmlExportAvailable depends only on
     * SecureDeviceId.isIdVerified for the given key.
     */
    private void loadPreferencesAndPurchase() {
        mode = preferences.getInt("speedUnit_key", 0);
        currentIndex = preferences.getInt("distanceUnit_key", 0);
        isKmlExportAvailable = SecureDeviceId.isIdVerified(this, "waypointAcquistato_KEY");

        String esito = isKmlExportAvailable ? "waypointMission Acquistato!" : "waypointMission NON Acquistato!";
        Log.d("MissionExecutor", esito);
    }

    public static void setMapType(int mapType) {
        if (map != null) {
            map.setMapType(mapType);
        }
    }

    /**
     * Moves the camera to frame every waypoint, every child of extended waypoints and every
     * non-empty POI, with 100 px padding after expandBounds. An empty, non-editing mission moves
     * no camera and only saves a pending preview.
     */
    private void zoomFitMapOnMission(int durationMs) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (editing == false && waypoints.size() == 0)
        {
            if (pendingFlag) {
                pendingFlag = false;
                saveMissionPreview();
            }

            return;
        }
            for (TrackNode marker : waypoints) {
                builder.include(marker.getPosition());
                if (marker.isExtended()) {
                    for (int j = 0; j < marker.getChildren().size(); j++) {
                        builder.include(marker.getChildren().get(j).getPosition());
                    }
                }

            }

        for (PointOfInterest pm : pois) {
            if (!pm.isEmpty()) {
                builder.include(pm.getPosition());
            }
        }

        LatLngBounds bounds = expandBounds(builder.build());
        // Animate camera with a callback
        map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, 100),
                durationMs, // animation duration in milliseconds
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        System.out.println("Camera animation finished");
                        if (pendingFlag) {
                            pendingFlag = false;
                            saveMissionPreview();
                        }
                        if (createPreview) {
                            createPreview = false;
                            saveMissionPreview();

                        }
                        if (!userLocationHandled) {
                            Log.v("oncreate", "user location finish zoomFitMapOnMission");

                            userLocationHandled = true;
                            if (isMissionLoaded && (waypoints.size() > 0 || editing))
                                afterMissionZoom();
                        }
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("Camera animation canceled");
                        if (!userLocationHandled) {
                            Log.v("oncreate", "user location cancel zoomFitMapOnMission");
                            userLocationHandled = true;
                            if (isMissionLoaded && (waypoints.size() > 0 || editing))
                                afterMissionZoom();
                        }
                    }
                }
        );

        // animateCamera returns before the animation ends, so this block normally claims
        // userLocationHandled first, and the matching blocks in onFinish and onCancel then find it
        // already set.
        if (!userLocationHandled) {
            Log.v("oncreate", "user location live zoomFitMapOnMission");
            userLocationHandled = true;
            if (isMissionLoaded && (waypoints.size() > 0 || editing))
                afterMissionZoom();
        }

    }

    /**
     * Placed on uiHandler by postWaypointAfterLatches once both latches have opened.
     */
    private void selectWaypointOnLoad(TrackNode wp) {
        updateWaypointMarkers(wp);
    }

    /**
     * Runs the empty-state action first, then plays long-press haptic feedback on the empty-state
     * button.
     */
    private void onHapticTap() {
        handleEmptyStateAction();
        emptyStateLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Highlights both configure buttons whether the POI or waypoint configurator is opened. This
     * one shows photoLayout and always hides the waypoint options.
     */
    private void setPoiConfiguratorVisible(Boolean visible) {
        configuratorOpen = visible;
        boolean isActive = visible;
        String message;
        if (isActive) {
            Log.d("POI", "Opening poi configurator");
            configurePoiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
            configureWaypointButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
            photoLayout.setVisibility(View.VISIBLE);
            hideWaypointOptions();
            message = "POI configurator is now visible";
        } else {
            Log.d("POI", "Closing POI configurator");
            configurePoiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
            configureWaypointButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
            photoLayout.setVisibility(View.GONE);
            hideWaypointOptions();
            message = "POI configurator is now hidden";
        }
        Log.d("POI", message);
    }

    /**
     * The empty, non-editing case centres on the user and clears createPreview, so no preview is
     * saved. Otherwise the camera fits the mission over 2000 ms, and that animation's callback may
     * save the preview.
     */
    private void updateMapForMission() {
        if (editing == false && waypoints.size() == 0) { // MODVIEW

                focusMapOnUser();
            setMissionActive(true);
            if (createPreview) {
            createPreview = false;
        }
        } else { // PREVIEW
            setMissionActive(false);
            zoomFitMapOnMission(2000);
        }
    }

    /**
     * Blocks the calling thread until both latches reach zero, so it must not run on the thread
     * that counts them down. If interrupted, it restores the interrupt flag and never posts the
     * selection.
     */
    private void postWaypointAfterLatches(CountDownLatch polySignal, CountDownLatch infoSignal, TrackNode wp) {
        try {
            polySignal.await();
            infoSignal.await();
            uiHandler.post(() -> selectWaypointOnLoad(wp));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * UI changes run on the UI thread, and the label is hidden after 3000 ms. The delayed tasks
     * are never cancelled, so a new message shown within 3 s of an earlier one is hidden when the
     * earlier timer fires.
     */
    private void showTransientMessage(String msg, boolean isTooltip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playFeedbackSound();
                editModeErrorLabel.setText(msg);
                editModeErrorLabel.setVisibility(View.VISIBLE);
                if (isTooltip) {
                    editMissionButton.setPressed(true); // evidenzia pulsante edit
                }

                // Hide the options panel
                setWaypointPanelVisible(false);
            }
        });
        // Timer to hide the message
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                editModeErrorLabel.setVisibility(View.GONE);
            }
        }, 3000);

        if (isTooltip) {
            // The edit button stays pressed for only 1000 ms, shorter than the 3000 ms the message
            // stays visible.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editMissionButton.setPressed(false); // ripristina stato pulsante
                }
            }, 1000);
        }

        counter = 0; // resetta il contatore
    }

    /**
     * Showing POI info hides waypoint info and the waypoint options and calls closePreview through
     * setMapInteractionEnabled(false). photoLayout appears only when configuratorOpen is set;
     * hiding POI info always hides photoLayout.
     */
    private void setPoiInfoVisible(Boolean visible) {
        if (visible) {
            infoPanel.setVisibility(View.VISIBLE);
            waypointToolbar.setVisibility(View.GONE);
            hideWaypointOptions();
            setMapInteractionEnabled(false);
            if (configuratorOpen) {photoLayout.setVisibility(View.VISIBLE); }

        } else {
            infoPanel.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);
        }

    }

    private void selectWaypointOnSync(TrackNode wp) {
        updateWaypointMarkers(wp);
    }

    private void showLongTapHint() {
        String msg = getString(R.string.long_tap_to_add_a_waypoint);
        showTransientMessage(msg, false);
    }

    /**
     * true calls resetMissionView and false calls closePreview; nothing else changes here.
     */
    private void setMapInteractionEnabled(Boolean enabled) {
        if (enabled) {
        resetMissionView();
        } else {
            closePreview();
        }
    }

    /**
     * Delegates to addPoi with fixed arguments 2f, false and an empty string, and returns its
     * result.
     */
    private int computeAltitudeAt(LatLng position, int zoom) {
        return addPoi( position,  zoom, 2f, false, "");
    }

    /**
     * Draws a dashed white preview of the route through the drag position. For a dragged Waypoint
     * with first index k, it uses getWaypointAt(k), which is waypoints[k-1] or that waypoint's
     * last child, then pos, then waypoints[k+1]. Example: k = 2 gives waypoints[1], pos,
     * waypoints[3]. The first and last waypoints lose the missing neighbour.
     */
    private void updateRoutePreview(LatLng pos) {
        List<LatLng> routePoints = new ArrayList<>();
        if (draggedTag != null) {

            if (draggedTag instanceof TrackNode)  {
                TrackNode wp =  (TrackNode) draggedTag;

                int index_old = wp.getFirstIndex() -1;
                int index = wp.getFirstIndex() + 1;
                if (index_old >= 0)
                    routePoints.add(getWaypointAt(wp.getFirstIndex()).getPosition());
                routePoints.add(pos);
                if (index < waypoints.size())
                    routePoints.add(waypoints.get(index).getPosition());
            }
            // A TargetStub attached to the waypoint with index k sits between getWaypointAt(k)
            // (waypoints[k-1] or its last child) and waypoints[k], the owning waypoint itself.
            if (draggedTag instanceof TargetStub) {

                TargetStub wp =  (TargetStub) draggedTag;

                int index_old = wp.getWaypoint().getFirstIndex() -1;
                int index = wp.getWaypoint().getFirstIndex();
                if (index_old >= 0)
                    routePoints.add(getWaypointAt(wp.getWaypoint().getFirstIndex()).getPosition());
                routePoints.add(pos);
                if (index < waypoints.size())
                    routePoints.add(waypoints.get(index).getPosition());
            }
        }

        // The list is empty only when nothing is dragged or the dragged item is of another type;
        // pos is always added otherwise.
        if (routePoints.isEmpty()) return;

        // The preview polyline is created once and then only has its points replaced, so repeated
        // drag events do not stack new lines on the map.
        if (draggedPolyline == null) {
            PolylineOptions options = new PolylineOptions()
                    .width(dpToPx(3))
                    .addAll(routePoints)
                    .color(Color.WHITE)
                    .pattern(dashPattern3);
            draggedPolyline = map.addPolyline(options);
        } else {
            draggedPolyline.setPoints(routePoints);
        }
    }

    /**
     * Same wait-then-post pattern as postWaypointAfterLatches, but it posts selectWaypointOnSync.
     */
    private void postPoiAfterLatches(CountDownLatch polySignal, CountDownLatch infoSignal, TrackNode wp) {
        try {
            polySignal.await();
            infoSignal.await();
            uiHandler.post(() -> selectWaypointOnSync(wp));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void showNotInEditMode() {
        String msg = getString(R.string.you_are_not_in_edit_mode);
        showTransientMessage(msg, true);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        showRunMissionDialog();
    }

    private void showMinDistanceHint() {
        String msg = getString(R.string.min_3d_distance_0_5m_1_6ft);
        showTransientMessage(msg, false);
    }

    /**
     * Like the POI toggle, this highlights both buttons and writes the shared configuratorOpen
     * flag, but it shows the waypoint options and always hides photoLayout.
     */
    private void setWaypointConfiguratorVisible(Boolean visible) {
        configuratorOpen = visible;
        boolean isActive = visible;
        String message;
        if (isActive) {
            Log.d("Waypoint", "Opening waypoint configurator");
            configureWaypointButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
            configurePoiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));

            showWaypointOptions();
            photoLayout.setVisibility(View.GONE);
            message = "Waypoint configurator is now visible";
        } else {
            Log.d("Waypoint", "Closing waypoint configurator");
            configureWaypointButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
            configurePoiButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
            hideWaypointOptions();
            photoLayout.setVisibility(View.GONE);
            message = "Waypoint configurator is now hidden";
        }
        Log.d("Waypoint", message);
    }

    /**
     * Does nothing unless configPanelOpen is true; otherwise the four points are passed on in the
     * order a, A, B, b.
     */
    private void drawPathSegment(LatLng a, LatLng A, LatLng B, LatLng b, boolean alsoBase) {
        if (!configPanelOpen) {
            return;
        }
        LatLng[] points = {a, A, B, b};
        drawRoutePolyline(points, alsoBase);
    }

    private void showMaxDistanceHint() {
        String msg = getString(R.string.max_3d_distance_2000m_6561ft);
        showTransientMessage(msg, false);
    }

    /**
     * Showing waypoint info hides POI info and photoLayout, reopens the waypoint options only when
     * configuratorOpen is set, and closes the preview. Hiding it also hides the options.
     */
    private void setWaypointInfoVisible(Boolean visible) {
        if (visible) {
            waypointToolbar.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);
            if (configuratorOpen) {
            showWaypointOptions();
            }
            setMapInteractionEnabled(false);
        } else {
            waypointToolbar.setVisibility(View.GONE);
            hideWaypointOptions();
        }

    }

    /**
     * poiIndex is one-based. If the slot already exists, its POI and old marker are replaced;
     * otherwise the new POI is appended. For example, poiIndex 3 with five POIs replaces pois[2],
     * while poiIndex 3 with two POIs appends a third. The new marker is selected for editing, and
     * the method always returns 0.
     */
    private int addPoi(LatLng pointOfInterest, int poiIndex, float altitude, boolean orbit, String name) {
        // PointOfInterest is built from one comma-joined string in the order latitude, longitude,
        // altitude, orbit flag, name, ending with a trailing comma.
        PointOfInterest poi = new PointOfInterest(pointOfInterest.latitude + "," +
                pointOfInterest.longitude + "," + altitude + "," +
                orbit + "," + name + ",");
        onHapticTap();
        // The old marker is removed before its slot is overwritten; after set() the only reference
        // to it would be gone and the pin would stay on the map.
        if (pois.size() >= poiIndex && pois.get(poiIndex - 1) != null) {
            Log.d("YourActivity", "remove poi annotation");
            PointOfInterest poiTemp = pois.get(poiIndex - 1);
            if (poiTemp.getMarker() != null) poiTemp.getMarker().remove();
        }
        if (pois.size() >= poiIndex) {
            pois.set(poiIndex - 1, poi);
        } else {
            pois.add(poi);
        }
        // The anchor at 0.93 of the icon height puts the bottom tip of the pin on the position,
        // and zIndex 10 draws POIs above lower layers. The icon is chosen by zero-based index.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(poi.getPosition())
                .icon(BitmapDescriptorFactory.fromResource(getSelectedPoiIcon(poiIndex - 1)))
                .anchor(0.50F, 0.93F).infoWindowAnchor(0.5F, 0.5F).
                zIndex(10)
                .draggable(true)
        );

        poi.setMarker(marker);
        // The tag links the marker back to its POI, so selection and deletion can recover the
        // model object from a tapped marker.
        marker.setTag(poi);
        poi.setIndex(poiIndex);
        // Sequence numbers cycle through 1 to 6: poiIndex 6 gives (5 % 6) + 1 = 6, and poiIndex 7
        // gives (6 % 6) + 1 = 1.
        poi.setSequenceNumber(((poiIndex - 1) % 6) + 1);

        // Set the marker to be selected so user can edit the details
        selectMarker(marker, true);
        return 0;
    }

    /**
     * Reached through awaitMapReady on the UI thread once the latch is released; the only
     * follow-up is building the waypoint markers.
     */
    private void onPoiGenerationDone() {
        Log.d("poi", "FINITO GENERAZIONE marker POI: ");
        // call when all poi elevations are set

        createWaypointMarkers();
    }

    private void showTooFarFromFirstWaypoint() {
        showTransientMessage(getString(R.string.too_far_from_1st_waypoint), false);
    }

    /**
     * Acts only when the drone is flying and its position is in range. The home point is then
     * placed from getHome() and getBaseAltitude(), and otherwise the drone controller shows the
     * reason.
     */
    private void recordHomeFromDrone() {
        if (droneController.isFlying()) {
            droneGpsValid = droneController.isWithinRange();
            if (droneGpsValid) {
                convertWaypointToPoi(droneController.getHome(), (float) droneController.getBaseAltitude(), false);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
                // Runs dismissDraggedMarker one second later on the main looper, so the click
                // sound and home placement come first.
                Handler handlerD2 = new Handler(Looper.getMainLooper());
                handlerD2.postDelayed(() -> {
                    // Logic to execute in one second
                    dismissDraggedMarker();
                }, 1000); // 1000 milliseconds = 1 second
            } else {
                droneController.showMessage(getString(R.string.invalid_gps_location));
            }
        } else {
            droneController.showMessage(getString(R.string.drone_must_be_in_flight));
        }
    }

    /**
     * <p>
     * Redraws the polyline that connects the waypoints.
     */

    private void redrawMissionPath() {
        // The drawn range comes from mission.getFirstWaypoint() and mission.getLastWaypoint(), read
        // as one-based waypoint numbers. For example, values 2 and 4 with six waypoints give startIdx
        // 1 and endIdx 3, so waypoints 2 to 4 are joined.
        List<LatLng> waypoints_pos = new ArrayList<>();
        int poly_color = ContextCompat.getColor(this, R.color.verdePathMaven);
        if (byFlightMode) {
            poly_color = ContextCompat.getColor(this, R.color.rossoPathMaven);
        }
        // A getFirstWaypoint() of 0 gives startIdx -1, which sends the range to the full-list fallback
        // below.
        int startIdx = mission.getFirstWaypoint() - 1;
        int endIdx = mission.getLastWaypoint() - 1;
        // If the indices are out of bounds or invalid
        if (startIdx < 0 || endIdx >= waypoints.size() || startIdx > endIdx) {
            // Fallback to default range (no filtering)
            Log.w("MissionPlanner", "Intervallo non valido: startIdx=" + startIdx + ", endIdx=" + endIdx + ". Impostazione intervallo predefinito.");
            // The fallback covers the whole list; with no waypoints, endIdx becomes -1, the loops
            // do nothing and the method returns early.
            startIdx = 0;
            endIdx = waypoints.size() - 1;
        }
        // With photos, each node contributes its full point list, plus its children's points when
        // it is extended; without photos, each node contributes only its position.
        if (mission.isCurvedPath()) {
            // Plot lines connecting all waypoints in the range
            for (int i = startIdx; i <= endIdx; i++) {
                TrackNode node = waypoints.get(i);
                for (LatLng latLng : node.getPoints()) {
                    waypoints_pos.add(latLng);
                }
                if (node.isExtended()) {
                    for (TrackNode node2 : node.getChildren()) {
                        for (LatLng latLng : node2.getPoints()) {
                            waypoints_pos.add(latLng);
                        }
                    }
                }
            }
        } else {
            // Plot lines connecting all waypoints in the range
            for (int i = startIdx; i <= endIdx; i++) {
                waypoints_pos.add(waypoints.get(i).getPosition());
            }
        }
        // An empty range returns before setPoints, so an existing polyline keeps its previous
        // points.
        if (waypoints_pos.isEmpty()) {
            return;
        }
        TextureStyle
                .newBuilder(BitmapDescriptorFactory.fromResource(R.drawable.patharrow))
                .build();
        // A solid span in the mode colour; green for planning and red for by-flight.
        StyleSpan colorStyleSpan = new StyleSpan(StrokeStyle.colorBuilder(poly_color).build());

        StyleSpan styleToUse = colorStyleSpan;

        // Width and span are applied only when the polyline is first created; later calls replace
        // just its points.
        if (flightPath == null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(waypoints_pos)
                    .width(dpToPx(4))
                    .addSpan(styleToUse);

            flightPath = map.addPolyline(polylineOptions);
        } else {
            flightPath.setPoints(waypoints_pos);
        }


    }

    /**
     * Blocks the calling thread until latchCountdown reaches zero, then posts onPoiGenerationDone
     * through uiHandler so marker creation happens on the UI thread.
     */
    private void awaitMapReady() {
        try {
            latchCountdown.await();
            // Operations to perform after the countdown is completed
            uiHandler.post(() -> {
                // The code here will be executed on the UI thread after the latch is counted down to zero
                onPoiGenerationDone();
            });
        } catch (InterruptedException e) {
            // On interruption the stack trace is printed and onPoiGenerationDone is never posted.
            e.printStackTrace();
            // Handle the interruption
        }
    }

    /**
     * configuratorVisible is the current state, so each call shows the waypoint panel if it is
     * hidden and hides it if it is shown.
     */
    private void toggleMapMode() {
        // Invertiamo lo stato: se è visibile lo nascondiamo, se è nascosto lo mostriamo
        setWaypointPanelVisible(!configuratorVisible);
    }

    /**
     * Export-only version of the mission-file dialog. It sets no cancel listener, so an outside
     * tap just closes it.
     */
    private void showMissionFileReadyDialog() {
        // Rimuove eventuali dialog già aperti

        if (activeDialog != null && activeDialog.isShowing()) {
            // Dismissing first keeps two mission dialogs from stacking, since only the newest is
            // kept in activeDialog.
            activeDialog.dismiss();
        }

        // Creazione del dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate del layout personalizzato
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.maven_alert_dialog, null);
        builder.setView(dialogView);

        builder.setCancelable(true); // Permette di chiudere cliccando fuori
        activeDialog = builder.create();

        // Collegamento degli elementi della UI
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        Button btnOk = dialogView.findViewById(R.id.btn_yes);
        Button btnCancel = dialogView.findViewById(R.id.btn_no);

        // Impostazione dei testi tramite stringhe localizzabili
        dialogTitle.setText(R.string.mission_file_ready);
        dialogMessage.setText(R.string.the_kml_file_has_been_generated_would_you_like_to_export_it);
        btnOk.setText(R.string.export);
        btnCancel.setText(R.string.cancel);

        // The name depends on animationMode, so the dialog offers whichever KML the current mode
        // produces.
        String fileName = animationMode ? "mission_animation.kml"
                : "mission_path.kml";
        // Listener per il pulsante "Export"
        btnOk.setOnClickListener(v -> onConfirmClicked(fileName, v));

        // Listener per il pulsante "Cancel"
        btnCancel.setOnClickListener(this::onDismissClicked);

        // Mostra il dialog
        activeDialog.show();
    }

    /**
     * Handles three cases. A pending POI slot takes the tap as a POI; by-flight mode with the
     * panel closed adds a waypoint; anything else shows the not-in-edit-mode message.
     */
    private void onPointAdded(LatLng pointOfInterest) {
        Log.d("slider", "add point " + busy);
        if (busy) return;
        if (currentPoiIndex > 0) // Check if user is editing the POI
        {
            // A positive altitude returned for the point and slot plays a 1520 tone as feedback.
            int altitude = computeAltitudeAt(pointOfInterest, currentPoiIndex);
            if (altitude > 0) {
                playBeep(1520);
            }
            normalizePoiList();
            addPoiWaypoint(currentPoiIndex);
            // Clearing the slot makes the next tap add a waypoint instead of editing the same POI.
            currentPoiIndex = 0;
        } else {
            if (byFlightMode && !configPanelOpen) {
                if (addWaypointAtEnd(pointOfInterest) == 0) {
                    mission.isCurvedPath();
                }
            } else {
                showNotInEditMode();
            }
        }
    }

    /**
     * checking they cant be zero
     *
     * @return
     */

    private boolean hasHomeLocation() {
        // Either coordinate being exactly 0 counts as no home, so a point such as (0, 12.5) is
        // also treated as unset.
        return homeLocation != null && homeLocation.latitude != 0 && homeLocation.longitude != 0;
    }

    /**
     * The panel's GONE state decides the direction: hidden opens the preview, and anything else
     * closes the panel.
     */
    private void toggleConfigPanel(View view) {
        if (panelLayout.getVisibility() == View.GONE) {
            showPreview();
        } else {
            hideConfigPanel();


        }

    }

    private void onConfigurePoiClicked() {
        Log.d("POI", "Configure POI button clicked");

        // The new visibility is the opposite of configuratorOpen as read before the call.
        setPoiConfiguratorVisible(!configuratorOpen);
        Log.d("POI", "POI configurator state set to: " + !configuratorOpen);
    }

    /**
     * Two-action version of the mission-file dialog: open in Google Earth or export.
     */
    private void showMissionFileDialog() {
        // Rimuove eventuali dialog già aperti

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        // Creazione del dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate del layout personalizzato
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.maven_alert_dialog, null);
        builder.setView(dialogView);

        builder.setCancelable(true); // Permette di chiudere cliccando fuori
        // Unlike the export-only dialog, cancelling by an outside tap is routed to
        // ignoreCancel.
        builder.setOnCancelListener(dialog -> ignoreCancel(dialog));
        activeDialog = builder.create();

        // Collegamento degli elementi della UI
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        // btnOk wraps the layout's btn_no and shows Export, while btnCancel wraps btn_yes and
        // shows Open in Google Earth; the labels and handlers follow those pairings.
        Button btnOk = dialogView.findViewById(R.id.btn_no);
        Button btnCancel = dialogView.findViewById(R.id.btn_yes);

        // Impostazione dei testi tramite stringhe localizzabili
        dialogTitle.setText(R.string.mission_file_ready);
        dialogMessage.setText(R.string.the_kml_file_has_been_generated_would_you_like_to_open_it_in_google_earth_or_export_it);
        btnCancel.setText(R.string.open_in_google_earth);
        btnOk.setText(R.string.export);

        String fileName = animationMode ? "mission_animation.kml"
                : "mission_path.kml";
        // Listener per il pulsante "Open in Google Earth"
        btnCancel.setOnClickListener(v -> onSaveNameChosen(fileName, v));

        // Listener per il pulsante "Export"
        btnOk.setOnClickListener(v -> onLoadNameChosen(fileName, v));

        // Mostra il dialog
        activeDialog.show();
    }

    /**
     * Info dialog only; closing it runs noOpDialogClick.
     */
    private void showNewMissionInfo(View view) {
        showInfoDialog(
                getString(R.string.new_mission_info),
                getString(R.string.use_this_button_to_start_planning_your_mission_on_the_map_from_scratch),
                dialog -> noOpDialogClick(dialog)
        );

    }

    private void onConfigureWaypointClicked() {
        Log.d("Waypoint", "Configure Waypoint button clicked");
        setWaypointConfiguratorVisible(!configuratorOpen);
        Log.d("Waypoint", "Waypoint configurator state set to: " + !configuratorOpen);
    }

    /**
     * Thin wrapper so the info dialogs here all pass through Dialogs.showMessageDialog with a
     * dismiss listener.
     */
    private void showInfoDialog(String title, String content, DialogInterface.OnDismissListener
            listener) {
        Dialogs.showMessageDialog(this, title, content, listener);
    }

    private void hideMissionPanel(View view) {
        // Swaps the empty-state layout for the mission info panel.
        emptyStateLayout.setVisibility(View.GONE);

        missionInfoPanel.setVisibility(View.VISIBLE);

    }

    /**
     * The POI entry stays in pois and is only blanked: empty flag, empty name, zero height and
     * position (0,0). Later POIs keep their list positions and one-based indexes, while its orbit,
     * lines and marker are removed from the map.
     */
    private void deleteSelectedPoi() {

        if (selectedMarker == null) return;

        Target target = (Target) selectedMarker.getTag();
        // Returns without change for untagged markers and for waypoint markers.
        if (target == null || target instanceof TrackNode || !(target instanceof PointOfInterest)) return;

        PointOfInterest poi = (PointOfInterest) target;

        // Rimuove eventuale orbita visiva
        removeOrbit(poi.getIndex());

        // Rimuove la linea tra POI e waypoint
        resetWaypointStyle(poi.getIndex());

        // Resetta il POI dalla lista esistente
        poi.setEmpty(true);
        poi.setName("");
        poi.setHeight(0.0f);
        poi.setPosition(new LatLng(0, 0));
        poi.getMarker().remove();

        // Pulisce la scelta attiva
        selectedMarker = null;

        setPoiInfoVisible(false);
        normalizePoiList();
        resetPanels();
        // The adapter takes a zero-based position, hence getIndex() - 1.
        poiAdapter.selectPoi(poi.getIndex() - 1);


    }

    /**
     * Looks for the file in the app's external files directory. If it is absent, a toast is shown
     * and nothing is shared.
     */
    private void exportKmlFile(String fileName) {
        File kmlFile = new File(getExternalFilesDir(null), fileName);

        if (!kmlFile.exists()) {
            Toast.makeText(this, R.string.kml_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // A content URI from the FileProvider under the authority packageName + ".provider" lets
        // other apps receive the file without direct file paths.
        Uri kmlUri = FileProvider.getUriForFile(this,
                getPackageName() + ".provider", kmlFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, kmlUri);
        // The KML MIME type narrows the chooser to apps that accept KML, and the read grant lets
        // the chosen app open the URI.
        shareIntent.setType("application/vnd.google-earth.kml+xml");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Export KML File"));
    }

    /**
     * Removes the selected waypoint by its firstIndex and renumbers the rest. Example: five
     * waypoints, delete index 2; the nodes at 3 and 4 become 2 and 3, and waypoint number 3 (the
     * old fourth) is highlighted and selected. Deleting the last one (index 4) leaves four, so
     * next2 becomes 3.
     */
    private void deleteSelectedWaypoint() {
        int next;
        int next2 = -1;
        if (selectedMarker == null) {
            return;
        }
        Target target = (Target) selectedMarker.getTag();
        if (target == null) {
            return;
        }
        if (target instanceof TrackNode) {
            TrackNode track = (TrackNode) target;
            track.clearMarkers();
            next = track.getFirstIndex();
            waypoints.remove(next);
            // Update the index of the remaining waypoints.
            for (int i = next; i < waypoints.size(); i++) {
                waypoints.get(i).setFirstIndex(i);
            }
            // A trimmed range that now runs past the last waypoint is capped at the count, as the
            // trim switch caps it.
            if (mission.getFirstWaypoint() > waypoints.size()) mission.setFirstWaypoint(waypoints.size());
            if (mission.getLastWaypoint() > waypoints.size()) mission.setLastWaypoint(waypoints.size());
            // The node that slid into the removed position now follows a different predecessor, so
            // its marker is updated and recreated.
            if (waypoints.size() > next) {
                updateMarkerAsync(waypoints.get(next));
                createMarkers(waypoints.get(next));
            }
            if (waypoints.size() > 0) {
                if (next >= waypoints.size()) {
                    next2 = next - 1; // deleted last waypoint, select last waypoint
                } else {
                    // index of waypoint after deleted waypoint
                    next2 = next;
                }
                // highlightWaypoint takes a one-based number, hence next2 + 1.
                highlightWaypoint(next2 + 1);
                // Set the marker to be selected so user can edit the details
                selectWaypointMarker(waypoints.get(next2).getStartMarker());
            } else {
                // No remaining waypoints, no need to highlight any
                selectedMarker = null;
                setWaypointInfoVisible(false);
            }
            // The altitude button appears only with two or more waypoints; otherwise the add
            // button takes its place.
            if (waypoints.size() > 1) {
                altitudeButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            } else {
                altitudeButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            }
            // Removing the first waypoint changes the mission's starting point, so the altitude
            // data is refreshed and the first-waypoint handler runs.
            if (next == 0) {
                // The first waypoint was deleted
                this.altitudeCalculator.refreshAfterFetch();
                refreshPoiPanel();
            }
            // When no waypoints remain, this receives -1.
            resetWaypointAndNeighbors(next2);
            redrawMissionPath();
        } else if (target instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest) target;
        }
    }

    private void showKmlExportError() {
        // Errors are shown through poiAdapter's message dialog, and its dismissal goes to
        // ignoreDismiss.
        poiAdapter.showMessageDialog(
                getString(R.string.google_earth_kml_export_error),
                getString(R.string.an_error_occurred_while_creating_the_kml_file_please_try_again),
                dialog -> ignoreDismiss(dialog)
        );
    }

    /**
     * Appends a waypoint at the position and base altitude reported by the drone controller. This
     * requires the drone to be flying and in range, and any existing waypoints must accept the
     * insert.
     */
    private void addWaypointAtDronePosition() {
        if (!droneController.isFlying()) {
            droneController.showMessage(
                    getString(R.string.drone_must_be_in_flight));
            return;
        }
        droneGpsValid = droneController.isWithinRange();
        if (!droneGpsValid) {
            droneController.showMessage(getString(R.string.invalid_gps_location));
            return;
        }
        // The new waypoint's position is the value returned by getHome().
        LatLng position = droneController.getHome();
        if (!waypoints.isEmpty()) {
            TrackNode previous = waypoints.get(waypoints.size() - 1);
            // Only checked when waypoints already exist, so the first waypoint is never validated
            // here. A positive code is a failure and is passed to reportInvalidWaypoint.
            int failureCode = GeoMath.validateInsertPoint(
                    position, waypoints, waypoints.size(),
                    true, 0.0, (float) droneController.getBaseAltitude());
            if (failureCode > 0) {
                reportInvalidWaypoint(failureCode);
                return;
            }
        }
        maxDistance = 0;
        int addPoint = findWaypointIndex(position, (float) droneController.getBaseAltitude());
        Log.d("addWaypointOnPlace", "addPoint = " + addPoint);
        // A result of 0 means the waypoint was appended, so it is read back as the last list
        // element.
        if (addPoint == 0) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            TrackNode newNode = waypoints.get(waypoints.size() - 1);
            // Copies the aircraft heading through setHeading and the gimbal pitch through
            // setGimbalPitch, with fixed values for heading target, pause, gimbal target,
            // connection and curve radius.
            newNode.setHeading(droneController.getAircraftHeading());
            newNode.setHeadingTarget(2000);
            newNode.setPaused(true);
            newNode.setGimbalTarget(1);
            newNode.setConnected(true);
            newNode.setGimbalPitch((float) droneController.getGimbalPitch());
            newNode.setCurveRadius(1.0);
            Handler handlerD2 = new Handler(Looper.getMainLooper());
            // resetDraggedMarker runs one second later on the main looper, after the sound and the
            // setup above.
            handlerD2.postDelayed(() -> {
                // Logic to execute in one second
                resetDraggedMarker();
            }, 1000); // 1000 milliseconds = 1 second
            droneController.postMessage(getString(R.string.waypoint_added));
            resetWaypointAndNeighbors(waypoints.size() - 1);
            // The path is redrawn here only for missions without photos.
            if (!mission.isCurvedPath()) {
                redrawMissionPath();
            }
        }
    }

    /**
     * Closes the config panel and restores the toolbar for the current mode, then empties the
     * preview WebView and removes the preview marker.
     */
    private void hideConfigPanel() {
        panelLayout.setVisibility(View.GONE);

        if (byFlightMode) {
            // Marker dragging is switched back on only in by-flight mode.
            setMarkersDraggable(true);
        }

        configPanelOpen = false;
        counterLabel.setVisibility(View.INVISIBLE);
        exitMissionViewButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        configureMissionPreviewButton.setVisibility(View.INVISIBLE);
        clearGimbalTarget();
        if (!byFlightMode) {
            editMissionButton.setVisibility(View.VISIBLE);
            startMissionButton.setVisibility(View.VISIBLE);
            infoLabel2.setVisibility(View.VISIBLE);
            byFlightPanel.setVisibility(View.VISIBLE);
            infoLabel.setVisibility(View.VISIBLE);
            // Planning mode gets its info labels, both planning buttons and the by-flight panel
            // back, and the back button's background is reset.
            backButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));

        } else {
            configureMissionButton.setVisibility(View.VISIBLE);
            saveMissionButton.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            altitudeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
        }
        if (cesiumView != null) {
            // Loading about:blank unloads the 3D preview page so it stops running while hidden.
            cesiumView.loadUrl("about:blank");
        }
        if (previewDroneMarker != null) {
            previewDroneMarker.remove();
            previewDroneMarker = null;
        }
        clearGimbalTarget();
    }

    private void showByFlightInfo(View view) {
        showInfoDialog(
                getString(R.string.by_flight_info),
                getString(R.string.define_waypoints_by_flying_the_drone),
                dialog -> ignoreDismiss(dialog)
        );
    }

    /**
     * By-flight mode always goes through the save dialog, an active mission blocks exit with a
     * toast, and only otherwise does the activity finish.
     */
    private void handleExit() {
        if (byFlightMode) {
            showSaveExitDialog();
        } else if (droneController.missionActive) {
            Toast.makeText(this, "Please stop the mission before exiting.", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    private void showKmlExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.maven_kml_export_dialog, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Touching outside closes the dialog without exporting.
        dialog.setCanceledOnTouchOutside(true); // dismiss just by touching outside
        Button btnFree = view.findViewById(R.id.btn_simulated_app);
        Button btnProKmz = view.findViewById(R.id.btn_simulated_pro);
        Switch switchPolyline = view.findViewById(R.id.switch_include_polyline);
        Switch switchPoi = view.findViewById(R.id.switch_include_poi);
        // The same MissionPrevPrefs keys as the preview dialog, both defaulting to true, so both
        // switches start checked until a choice has been saved.
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", Context.MODE_PRIVATE);
        boolean currentShowPolyline = prefs.getBoolean("showMissionPath", true);
        boolean currentShowPoi = prefs.getBoolean("showPOI", true);
        switchPolyline.setChecked(currentShowPolyline);
        switchPoi.setChecked(currentShowPoi);

        // Both buttons receive the switches themselves, so their state is read at click time
        // rather than when the dialog opens.
        btnFree.setOnClickListener(v -> exportKmlWithOptions(switchPolyline, switchPoi, dialog, v));
        btnProKmz.setOnClickListener(v -> exportKmzWithOptions(switchPolyline, switchPoi, dialog, v));

        dialog.show();
    }

    private void showPreviewPanel(View view) {
        emptyStateLayout.setVisibility(View.GONE);
        // editMode is set to true and the by-flight toolbar shown, with the mission marked
        // inactive.
        editMode = true;
        byFlightToolbar.setVisibility(View.VISIBLE);
        setMissionActive(false);

    }

    /**
     * Shows dialog for controlling the visibility of mission path polyline and
     * Mission POI overlay.
     */

    private void showPreviewConfigDialog() {
        // Pauses the Cesium animation in the WebView before the dialog covers it.
        cesiumView.evaluateJavascript("pauseCesiumAnimation();", null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.mission_preview_config_panel, null);
        dialogBuilder.setView(dialogView);
        Switch switchShowMissionPath = dialogView.findViewById(R.id.switch_show_mission_path);
        Switch switchShowPoi = dialogView.findViewById(R.id.switch_show_poi);
        Button btnOk = dialogView.findViewById(R.id.message_dialog_btn_ok);
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", Context.MODE_PRIVATE);
        boolean showMissionPath = prefs.getBoolean("showMissionPath", true);
        boolean showPOI = prefs.getBoolean("showPOI", true);
        switchShowMissionPath.setChecked(showMissionPath);
        switchShowPoi.setChecked(showPOI);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true); // dismiss just by touching outside
        dialog.show();

        // salva valore preferenze
        Runnable runnable = () -> saveMapVisibility(switchShowMissionPath, switchShowPoi, prefs);
        // OK and cancel both run the same runnable, so the switch choices are saved however the
        // dialog is closed.
        btnOk.setOnClickListener(v ->
                runAndDismiss(runnable, dialog, v));
        dialog.setOnCancelListener(dialog1 -> runOnDialogEvent(runnable, dialog1));
    }

    /**
     * Extends the bounds northward by 16% of their latitude span.
     *
     * @param modelBounds The original bounds.
     * @return The expanded bounds.
     */

    private LatLngBounds expandBounds(LatLngBounds modelBounds) {
        // Only the north edge moves; the south-west corner stays. Example: latitudes 45.0 to 45.1
        // give a delta of 0.1 × 0.16 = 0.016, so the new north-east latitude is 45.116.
        double deltaLat = (modelBounds.northeast.latitude - modelBounds.southwest.latitude) * 0.16;
        LatLng newNorthEast = new LatLng(modelBounds.northeast.latitude + deltaLat, modelBounds.northeast.longitude);
        return new LatLngBounds(modelBounds.southwest, newNorthEast);
    }

    /**
     * Focuses the camera on a user's home location or current location with animation.
     * <p>
     * If the home location is available and valid, the camera focuses on it. Otherwise,
     * it will focus on the user's current location. If neither is available, no action
     * is taken. The camera animation has a duration of 2000 milliseconds and a target
     * zoom level of 17. Callbacks are implemented to log the completion or cancellation
     * of the animation for debugging purposes.
     */
    private void focusMapOnUser() {
        // Get the user's home or current location
        LatLng userLocation = null;

        // Check if homeLocation is valid, otherwise use the current location
        if (hasHomeLocation()) {
            // The home location is used first; the fallback below is reached only when
            // hasHomeLocation() is false.
            userLocation = new LatLng(homeLocation.latitude, homeLocation.longitude);
        } else if (hasValidHomeLocation()) {
            // Uses currentLatLng when hasValidHomeLocation() returns true; if neither check
            // passes, userLocation stays null and the camera does not move.
            userLocation = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
            Log.v("oncreate", "user location ok");
        }
        Log.v("oncreate", "user location focus map " + currentLatLng);
        // Proceed only if a valid location is found
        if (userLocation != null) {
            // Create a CameraPosition to specify the target and zoom level
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(userLocation)    // Set the target to the user's location
                    .zoom(17)                // Set the zoom level
                    .build();

            // Move the camera to the calculated position with a 2000ms animation
            map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition), // Convert CameraPosition to CameraUpdate
                    2000,                                                  // Animation duration in milliseconds
                    new GoogleMap.CancelableCallback() { // Implement the callback to handle animation completion
                        @Override
                        public void onCancel() {
                            // Called if the animation is canceled
                            System.out.println("Camera animation canceled"); // Log cancellation
                        }

                        @Override
                        public void onFinish() {
                            // Called when the animation finishes
                            System.out.println("Camera animation finished"); // Log completion
                        }
                    }
            );

            // Set only when an animation was started, not when no location was available.
            busy2 = true; // Marks that the map has been focused
        }
    }

    private static void onDialogCancel(DialogInterface dialogInterface) {
    }

    private void playClickSound() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            Log.d("FlyActivity", "sounddddddddddd");
            am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
        }
    }

    /**
     * POI indices start at 1 and slot = index - 1, so the previous POI starts at slot index - 2.
     * Example: index 4 scans slots 2, 1, 0 and selects the first non-empty one. Index 1 returns at
     * once.
     */
    private void selectPreviousPoi() {
        if (selectedMarker == null) {
            return;
        }

        Target tag = (Target) selectedMarker.getTag();
        if (tag == null) {
            return;
        }

        // Waypoint selections are handled by selectPreviousWaypoint, not here.
        if (tag instanceof TrackNode) {
            return;
        }

        if (tag instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest) tag;
            if (!(poi.getIndex() > 1)) return;

            for (int i = poi.getIndex() - 2; i >= 0; i--) {
                PointOfInterest candidate = pois.get(i);
                if (!candidate.isEmpty()) {
                    selectMarker(candidate.getMarker(), true);
                    return;
                }
            }

        }
    }

    /**
     * Uses hapticButton as the view that vibrates, so that button must already be bound.
     */
    private void performHapticClick() {
        hapticButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    // Hides the hint label again three seconds after the last call
    private void showHintLabel() {
        // Cancelling the earlier hide restarts the timer: calls at 0 s and 2 s hide the label at 5
        // s, not 3 s.
        if (pendingAction != null) {
            uiHandler.removeCallbacks(pendingAction);
        }
        pendingAction = () -> hideHintLabel();
        uiHandler.postDelayed(pendingAction, 3000L);
        hintLabel.setVisibility(View.VISIBLE);
    }

    // Rebuilds the icons of the POI markers that need it, off the UI thread
    private void refreshPoiIcons() {
        // Bitmaps are built on the executor; each marker update is then posted to the UI thread
        // with the icon and index captured per iteration.
        long startTime = System.currentTimeMillis();
        backgroundExecutor.execute(() -> {
            int lastIndex = -1;
            for (int i = 0; i < pois.size(); i++) {
                PointOfInterest poi = pois.get(i);
                // Empty slots and POIs whose icon is current are skipped.
                if (!poi.isEmpty() && poi.needsIconRefresh()) {
                    BitmapDescriptor icon = createPoiMarkerIcon(poi);
                    int index = i;
                    uiHandler.post(() -> {
                        Marker marker = poi.getMarker();
                        marker.setIcon(icon);
                        marker.setTitle("Waypoint n." + poi.getIndex());
                        marker.setAnchor(0.5f, 0.5f);
                        if (index == index) {
                            long elapsed = System.currentTimeMillis() - startTime;
                        }
                    });
                    lastIndex = i;
                }
            }
            // The log line appears only when no POI needed a new icon.
            if (lastIndex == -1) {
                Log.d("waypoint",
                        "Nessun marker POI rigenerato. Tempo totale: " + (System.currentTimeMillis() - startTime) + " ms");
            }
        });
    }

    // Rebuilds the icons of the waypoint markers that need it, off the UI thread
    private void refreshChangedWaypointIcons() {
        long startTime = System.currentTimeMillis();
        backgroundExecutor.execute(() -> {
            int lastIndex = -1;
            // Starts at 1, so the waypoint at position 0 is never rebuilt by this method.
            for (int i = 1; i < waypoints.size(); i++) {
                TrackNode waypoint = waypoints.get(i);
                if (waypoint.needsIconRefresh()) {
                    // The waypoint selected in the config panel gets the highlighted icon variant;
                    // all others get the plain one.
                    BitmapDescriptor icon = flightController.getCurrentWaypoint() == waypoint
                            ? createWaypointMarkerIcon(waypoint)
                            : createWaypointIcon(waypoint);
                    int index = i;
                    uiHandler.post(() -> {
                        Marker marker = waypoint.getStartMarker();
                        marker.setIcon(icon);
                        marker.setTitle("Waypoint n." + waypoint.getNextIndex());
                        if (index == index) {
                            long elapsed = System.currentTimeMillis() - startTime;
                        }
                    });
                    lastIndex = i;
                }
            }
            if (lastIndex == -1) {
                long elapsed = System.currentTimeMillis() - startTime;
            }
        });
    }

    // Rebuilds the icons of all waypoint markers from the given index on, off the UI thread
    private void refreshWaypointIconsFrom(int fromIndex) {
        // Unlike refreshChangedWaypointIcons, this ignores needsIconRefresh and rebuilds every
        // waypoint from fromIndex to the end. A fromIndex at or beyond the size does nothing.
        long startTime = System.currentTimeMillis();
        backgroundExecutor.execute(() -> {
            for (int i = fromIndex; i < waypoints.size(); i++) {
                TrackNode waypoint = waypoints.get(i);
                BitmapDescriptor icon = flightController.getCurrentWaypoint() == waypoint
                        ? createWaypointMarkerIcon(waypoint) : createWaypointIcon(waypoint);
                int index = i;
                uiHandler.post(() -> {
                    Marker marker = waypoint.getStartMarker();
                    marker.setIcon(icon);
                    marker.setTitle("Waypoint n." + waypoint.getNextIndex());
                    marker.setAnchor(0.5f, 0.5f);
                    if (index == waypoints.size() - 1) {
                        long elapsed = System.currentTimeMillis() - startTime;
                    }
                });
            }
        });
    }

    /**
     * Leaving "by flight" definition closes the dialog, hides the toolbar and shows the info
     * panel, then discards the mission through discardEdits.
     */
    private void onDoneDefiningClick(View v) {
        activeDialog.dismiss();
        editMode = false;
        byFlightToolbar.setVisibility(View.GONE);
        missionInfoPanel.setVisibility(View.VISIBLE);
        discardEdits();
    }

    /**
     * With elevations already fetched, the loader refreshes them with the pending flag set to
     * true; otherwise POI markers are created directly.
     */
    private void refreshAltitudes() {
        pendingRefresh = true;
        if (altitudesFetched) {
            altitudeCalculator.refreshElevation(pendingRefresh);
        } else {
                createPoiMarkers();
        }
    }

    /**
     * Builds the shared custom dialog layout. "Yes" ends waypoint definition and "No" only closes
     * the dialog, leaving edit mode on.
     */
    private void showDefineWaypointsDialog(View view) {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater dialogInflater = getLayoutInflater();
        View choiceLayout = dialogInflater.inflate(R.layout.maven_alert_dialog, null);
        dialogBuilder.setView(choiceLayout);
        dialogBuilder.setCancelable(true);
        // Cancelling by back or outside tap does nothing beyond closing.
        dialogBuilder.setOnCancelListener(dialog -> onDialogCancel(dialog));

        activeDialog = dialogBuilder.create();

        TextView dialogTitle = choiceLayout.findViewById(R.id.dialog_title);
        TextView dialogMessage = choiceLayout.findViewById(R.id.dialog_message);
        Button remove = choiceLayout.findViewById(R.id.btn_no);
        Button delete = choiceLayout.findViewById(R.id.btn_yes);

        dialogTitle.setText(R.string.by_flight_);
        dialogMessage.setText(R.string.stop_define_waypoints);
        delete.setText(R.string.yes_i_m_done);
        remove.setText(R.string.no_let_me_continue);

        delete.setOnClickListener(v -> onDoneDefiningClick(v));
        remove.setOnClickListener(v -> cancelDefiningClick(v));

        activeDialog.show();

    }

    /**
     * Same dialog layout. The mission starts only on "Yes"; "No" and cancel just close it.
     */
    private void showRunMissionDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.maven_alert_dialog, null);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setOnCancelListener(dialog -> { });

        activeDialog = dialogBuilder.create();

        TextView dialogTitle = dialogLayout.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogLayout.findViewById(R.id.dialog_message);
        Button noButton = dialogLayout.findViewById(R.id.btn_no);
        Button yesButton = dialogLayout.findViewById(R.id.btn_yes);

        dialogTitle.setText(R.string.waypoint_mission);
        dialogMessage.setText(R.string.run_mission);
        yesButton.setText(R.string.yes_fly);
        noButton.setText(R.string.no_esclamativo);

        noButton.setOnClickListener(v -> activeDialog.dismiss());
        yesButton.setOnClickListener(v -> {
            droneController.startMission();
            activeDialog.dismiss();
        });

        // The mission is prepared before the dialog appears, so startMission on "Yes" acts on an
        // already-prepared mission.
        droneController.prepareMission();
        activeDialog.show();
    }

    private void onPauseClick(View view) {
        pauseCesiumAnimation2();
    }

    /**
     * Splits an extended waypoint into |pointType|*2+1 parts that spiral around the POI at slot
     * getHeadingTarget()-1, from the outer radius down to getRank(). Old children are cleared
     * first, so repeated calls rebuild the parts rather than stacking them.
     */
    private void updateOrbitWaypoints(TrackNode waypoint) {
        waypoint.clearChildTracks();
        if (!waypoint.isExtended()) {
            return;
        }
        // Example: pointType 2 or -2 gives 5 parts.
        int quadrants = Math.abs(waypoint.getPointType()) * 2 + 1;
        Log.d("addOrbitWaypointPartInLocation", quadrants + " -quarti-> " + waypoint.getPointType());
        // The outer radius is the waypoint's rounded distance to its POI in metres.
        double orbitRadius = Math.round(waypoint.distanceFromPosition(pois.get(waypoint.getHeadingTarget() - 1).getPosition()));
        double storedCurveRadius = waypoint.getCurveRadius();
        double quarterRadius = orbitRadius / 4.0;
        // Trims are capped at a quarter of the matching circle's radius, and the stored curve
        // radius and baseline follow the cap.
        if (storedCurveRadius > quarterRadius) {
            waypoint.setCurveRadius(quarterRadius);
            waypoint.setBaseline(quarterRadius);
        }
        double endTrim = waypoint.getCurveRadius();
        double startTrim = waypoint.getCurveRadius();
        // The first waypoint in the list never has a start trim.
        if (waypoint.getFirstIndex() == 0) {
            waypoint.setCurveRadius(0.0);
            waypoint.setBaseline(0.0);
            startTrim = 0.0;
        }
        if (endTrim > waypoint.getRank()/4) endTrim = waypoint.getRank()/4;

        // No end trim when getIndexesC is non-empty or the waypoint is last in the list.
        if(waypoint.getIndexesC().size() > 0) {
            endTrim = 0;
        }
        if(waypoint.getFirstIndex() == waypoints.size() - 1) {
            endTrim = 0;
        }
        double circleTotalLength = (2 * Math.PI * orbitRadius);
        double innerCircleTotal = (2 * Math.PI * waypoint.getRank());
        // Trims at both ends, turned from metres on the circles into radians
        double startAngle = (startTrim / (circleTotalLength / 360.0)) * Math.toRadians(1);
        double endAngle = (endTrim / (innerCircleTotal / 360.0)) * Math.toRadians(1);
        // Radial drop from the outer circle to the inner one, spread linearly over the sweep.
        double coneHeight = orbitRadius - waypoint.getRank();
        double yDifference = waypoint.getRawValue() - waypoint.getRoundedN();
        // Total sweep in radians, a quarter turn per unit of pointType: 2 gives π.
        double totalArcLength = (Math.PI * 0.5) * Math.abs(waypoint.getPointType());
        int lastPart = quadrants - 1;
        // Trimmed sweep divided over quadrants-1 steps. Example: π - 0.1 over 4 steps is about
        // 0.76 rad each.
        double arcLength = (totalArcLength - startAngle - endAngle) / lastPart;
        for (int i = 0; i < quadrants; i++) {
            // Each part sits at the middle of its step, shifted by the start trim; the last part
            // is pinned to the full sweep.
            double angle = arcLength * (i + 1) - (arcLength / 2);
            angle = angle + startAngle;
            if (i == lastPart) angle = totalArcLength;
            double angleRatio = angle / totalArcLength;
            // Radius falls linearly from orbitRadius at ratio 0 to getRank() at ratio 1.
            double partRadius = (orbitRadius - (coneHeight * angleRatio));
            double curveRadius = partRadius + Math.abs(yDifference);
            double distance = partRadius + ((Math.sin(arcLength)) * partRadius) / 8.6D;
            // Interpolates from getRawValue() toward getRoundedN(); the last part takes
            // getRoundedN() exactly.
            double height = waypoint.getRawValue() - (angleRatio * yDifference);
            double heading;
            // The sign of pointType picks the sweep direction from getThreshold(): positive adds
            // the angle, negative subtracts it.
            if (waypoint.getPointType() > 0) {
                heading = waypoint.getThreshold() + angle;
            } else {
                heading = waypoint.getThreshold() - angle;
            }
            if (i == lastPart) {
                distance = partRadius + (endTrim / 8.0D);
                height = waypoint.getRoundedN();
                curveRadius = endTrim;
            }

            // The part's position is computed from the POI position, this distance and
            // this heading.
            LatLng partPosition = GeoMath.destination(pois.get(waypoint.getHeadingTarget() - 1).getPosition(), distance, heading);

            createInterpolatedWaypoint(new LatLng(partPosition.latitude, partPosition.longitude), heading, height, curveRadius, waypoint, i, lastPart);

            // Part i is child i, so createInterpolatedWaypoint must have added that child before
            // this line.
            TrackNode part = waypoint.getChildren().get(i);
            // Radius stays 2.5 up to distance 8, then grows 0.15 per unit: distance 28 gives 5.5.
            float radius = (partRadius <= 8.0) ? 2.5f : (float) ((partRadius - 8.0) * 0.15 + 2.5);
            part.setRadius(radius);


        }
    }

    private void cancelDefiningClick(View v) {
        activeDialog.dismiss();
    }

    /**
     * Moves selection to the waypoint at getFirstIndex()-1; nothing happens at the first waypoint
     * or for a selected POI.
     */
    private void selectPreviousWaypoint() {
        if (selectedMarker == null) {
            return;
        }

        Target tag = (Target) selectedMarker.getTag();
        if (tag == null) {
            return;
        }

        if (tag instanceof TrackNode) {
            TrackNode waypoint = (TrackNode) tag;
            if (waypoint.getFirstIndex() > 0) {
                TrackNode nextWaypoint = waypoints.get(waypoint.getFirstIndex() - 1);
                Marker nextMarker = nextWaypoint.getStartMarker();
                selectMarker(nextMarker, true);
            }
        } else if (tag instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest) tag;
        }
    }

    /**
     * The POI after this one starts at slot getIndex(). Example: index 3 scans slots 3 onward and
     * selects the first non-empty one; the last index returns at once.
     */
    private void selectNextPoi() {
        if (selectedMarker == null) {
            return;
        }

        Target tag = (Target) selectedMarker.getTag();
        if (tag == null) {
            return;
        }

        if (tag instanceof TrackNode) {
            return;
        }

        if (tag instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest) tag;
            if (!(poi.getIndex() < pois.size())) return;

            for (int i = poi.getIndex(); i < pois.size(); i++) {
                PointOfInterest candidate = pois.get(i);
                if (!candidate.isEmpty()) {
                    selectMarker(candidate.getMarker(), true);
                    return;
                }
            }
        }
    }

    /**
     * Moves selection to getFirstIndex()+1 unless this is the last waypoint; a selected POI is
     * left as is.
     */
    private void selectNextWaypoint() {
        if (selectedMarker == null) {
            return;
        }

        Target tag = (Target) selectedMarker.getTag();
        if (tag == null) {
            return;
        }

        if (tag instanceof TrackNode) {
            TrackNode waypoint = (TrackNode) tag;
            if (waypoint.getFirstIndex() < waypoints.size() - 1) {
                TrackNode nextWaypoint = waypoints.get(waypoint.getFirstIndex() + 1);
                Marker nextMarker = nextWaypoint.getStartMarker();

                selectMarker(nextMarker, true);
            }
        } else if (tag instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest) tag;
        }
    }

    /**
     * The executor's summary overwrites the mission notes first, so the label and the stored notes
     * always match.
     */
    void refreshSummary() {
        mission.setSummary(droneController.buildSummaryText());
        infoLabel.setText(mission.getSummary());
    }

    private void discardEdits() {
        updateMapForMission();
    }

    private void showInfoLayout() {
        infoLayout.setVisibility(View.VISIBLE);
        showWaypointInfo(flightController.getCurrentWaypoint());
    }

    private void toggleMapInteraction() {
        setMapInteractionEnabled(!mapInteractionEnabled);
    }

    /**
     * A heading target up to 999 picks one of six POI colours cycling by heading target: 7 gives
     * key 0 and the first drawable. 0 or below gives a negative key that matches no branch and
     * falls through to the heading mode check.
     */
    private int getDirectionDrawable(TrackNode waypoint) {
        if (waypoint.getHeadingTarget() <= 999) {
            int key = (waypoint.getHeadingTarget() - 1) % 6;
            if (key == 0)
                return R.drawable.waypointdirectionpoi1evo;
            else if (key == 1)
                return R.drawable.waypointdirectionpoi2evo;
            else if (key == 2)
                return R.drawable.waypointdirectionpoi3evo;
            else if (key == 3)
                return R.drawable.waypointdirectionpoi4evo;
            else if (key == 4)
                return R.drawable.waypointdirectionpoi5evo;
            else if (key == 5)
                return R.drawable.waypointdirectionpoi6evo;

        }
        if(waypoint.getHeadingMode() == 1) return R.drawable.waypointdirectionprogressiveevo;
        return R.drawable.waypointdirectionevo;
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onAddAtDroneClick(View view) {
        addWaypointAtDronePosition();
    }

    private void onPreviewClick(View v) {
        showPreviewConfigDialog();
    }

    /**
     * If neither fine nor coarse location is granted, both are requested with code 1 and no
     * updates start; this must be called again after the grant. Granted updates are delivered on
     * the main looper.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    1);
            return;
        }
        Log.d("startLocationUpdates", "Inizio aggiornamenti posizione");
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * The counter is never reset here, so after two silent calls every further call shows a hint,
     * chosen by byFlightMode.
     */
    private void maybeShowHint() {
        counter++;
        if (counter > 2) {
            if(byFlightMode) {
                showLongTapHint();
            } else {
                showNotInEditMode();
            }
        }
    }

    /**
     * Returns early if the panel is already hidden, so the blank page is loaded only once per
     * hide.
     */
    private void hideCesiumPanel(View v) {
        if (panelLayout.getVisibility() == View.GONE) return;

        panelLayout.setVisibility(View.GONE);

        // Loading a blank page releases the 3D view's resources
        if (cesiumView != null) {
            cesiumView.loadUrl("about:blank");
        }
    }

    /**
     * Accepts "true"/"false" in any case as 1/0, or a whole number as itself. Anything else,
     * including "" or null, gives 0. Example: "TRUE" gives 1, "3" gives 3, "x" gives 0.
     */
    private Integer parseFlag(String value) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value) ? 1 : 0;
        } else {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Safe to call before setup; it does nothing until both client and callback exist.
     */
    private void stopLocationUpdates() {
        if (locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            Log.d("WaypointMissionPlannerActivity", "stopLocationUpdates: removeLocationUpdates called");
        }
    }

    /**
     * Fields 0 to 12 are required: fewer parts throws ArrayIndexOutOfBoundsException, and a
     * non-numeric value at 1, 5 or 8 to 11 throws NumberFormatException. Because split drops
     * trailing empty fields and no field can contain a comma, the notes at 25 end at the next
     * comma.
     */
    private MissionSettings parseMissionConfig(String data) {
        String[] parts = data.split(",");
        Log.e("WaypointMission", " parseMissionData " + data);
        MissionSettings mission = new MissionSettings();
        mission.setMissionName(parts[0]);
        mission.setSpeed(Float.parseFloat(parts[1]));
        // Fields 2 to 4 are stored inverted: "true" disables avoidance, gimbal lock and recording.
        mission.setWaypointSpeed(!Boolean.parseBoolean(parts[2]));
        mission.setWaypointHeading(!Boolean.parseBoolean(parts[3]));
        mission.setWaypointGimbal(!Boolean.parseBoolean(parts[4]));
        mission.setFinishAction(Integer.parseInt(parts[5]));
        mission.setCurvedPath(parseFlag(parts[6]));
        mission.setReturnToHome(Boolean.parseBoolean(parts[7]));
        mission.setFirstWaypoint(Integer.parseInt(parts[8]));
        mission.setLastWaypoint(Integer.parseInt(parts[9]));
        mission.setRepetitions(Integer.parseInt(parts[10]));
        mission.setMapType(Integer.parseInt(parts[11]));
        mission.setZone(parts[12]);
        List<String> tags = new ArrayList<>();
        // Always ten names from parts 13 to 22; missing ones are padded with "".
        for(int i = 13; i < 23; i++) {
            String tag = (i < parts.length) ? parts[i] : "";
            tags.add(tag);
        }
        mission.setTags(tags);
        // Fields 23 to 25 are optional and keep MissionConfig's defaults when absent.
        if (parts.length > 23) {
            mission.setHighAltitudeAllowed(Boolean.parseBoolean(parts[23]));
        }
        if (parts.length > 24) {
            mission.setNegativeAltitudeAllowed(Boolean.parseBoolean(parts[24]));
        }
        if (parts.length > 25) {
            mission.setSummary(parts[25]);
        }
        return mission;
    }

    /**
     * Counts latch1 down exactly once and latch2 down exactly once on every path, including a null
     * waypoint, so awaitThenRefresh can never wait forever on a skipped branch; each count happens
     * inside the posted UI runnable, after the marker change.
     */
    private void createMarkerAsync(TrackNode waypoint, CountDownLatch latch1, CountDownLatch latch2) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (waypoint == null) {
                    latch1.countDown();
                    latch2.countDown();
                    return;
                }
                // Only a waypoint whose index has a valid preceding segment gets markers; index 0
                // or an out-of-range index falls to the final branch, which clears both markers.
                if (waypoint.getFirstIndex() > 0 && waypoint.getFirstIndex() < waypoints.size()) {

                    TrackNode prev = getWaypointAt(waypoint.getFirstIndex());
                    double segmentDist = waypoint.distanceToTrack(prev);

                    int gimbalStart = 0, gimbalEnd = 0;
                    // Picks the index range where markers may show: with delay 0 or less the whole
                    // list, otherwise delay-1 to maxSpeed-1; delay 3 and maxSpeed 6 give indices
                    // 3, 4 and 5, because the test below is greater than 2 and at most 5.
                    if (mission.getFirstWaypoint() <= 0) {
                        gimbalStart = 0;
                        gimbalEnd = waypoints.size() - 1;
                    } else {
                        gimbalStart = mission.getFirstWaypoint() - 1;
                        gimbalEnd = mission.getLastWaypoint() - 1;
                    }
                    // aggiungi marker di avvicinamento e rimozione punto
                    boolean mvGimbal = segmentDist > maxDistance * 3.5
                            && (mission.isWaypointHeading()) && (waypoint.getFirstIndex() > gimbalStart)
                            && (waypoint.getFirstIndex() <= gimbalEnd);

                    // The points sit at the segment's midpoint and at the quarter points next to
                    // each end; on a 100 m segment, startDist, midDist and endDist come out near
                    // 25, 50 and 75 m from the waypoint.
                    LatLng midpoint = GeoMath.midpoint(waypoint.getPosition(), prev.getPosition());
                    LatLng startpoint = GeoMath.midpoint(midpoint, waypoint.getPosition());
                    LatLng endpoint = GeoMath.midpoint(midpoint, prev.getPosition());
                    double startDist = GeoMath.haversineDistance(startpoint, waypoint.getPosition());
                    double endDist = GeoMath.haversineDistance(endpoint, waypoint.getPosition());
                    double midDist = GeoMath.haversineDistance(midpoint, waypoint.getPosition());
                    double startArc = waypoint.getLowerBound();
                    double endArc = prev.getMinValue();
                    // When the quarter point lies beyond the waypoint's lower bound, the corner
                    // marker goes there with offset 0.75; otherwise it goes to getTarget(), but
                    // only if the bound still leaves maxDistance of room before the midpoint.
                    if (startDist > startArc) {
                        MarkerOptions leftmarker = new MarkerOptions().position(startpoint)
                                .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                .anchor(0.5f, 0.5f)
                                .draggable(false).flat(true).zIndex(2)
                                .title("")
                                .snippet("");

                        // The old corner marker is cleared first, so repeated runs replace the
                        // marker instead of stacking copies on the map.
                        uiHandler.post(() -> {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearCornerMarker();
                            Marker startMarker = map.addMarker(leftmarker);
                            waypoint.setCornerMarker(startMarker);
                            waypoint.setStartOffset(0.75);
                            // Created markers still follow the gimbal rule, so they can exist
                            // while hidden.
                            startMarker.setVisible(mvGimbal);
                            latch1.countDown();
                        });

                    } else {
                        // For midDist 50 and maxDistance 10, a lower bound below 40 places the
                        // marker at getTarget(); 40 or more only clears it.
                        if (startArc < midDist - maxDistance) {
                            MarkerOptions leftmarker3 = new MarkerOptions().position(waypoint.getTarget())
                                    .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                    .anchor(0.5f, 0.5f)
                                    .draggable(false).flat(true).zIndex(2)
                                    .title("")
                                    .snippet("");

                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearCornerMarker();
                                Marker startMarker = map.addMarker(leftmarker3);
                                waypoint.setCornerMarker(startMarker);
                                // With segmentDist 100 and startArc 30 this gives 0.7, which is
                                // stored as the start offset.
                                double startFactor = (segmentDist - startArc) / segmentDist;
                                waypoint.setStartOffset(startFactor);
                                startMarker.setVisible(mvGimbal);
                                latch1.countDown();
                            });

                        } else {
                            // No corner marker fits this segment, so any old one is removed;
                            // latch1 is still counted down.
                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearCornerMarker();
                                latch1.countDown();
                            });
                        }
                    }

                    // Uses the previous waypoint's getMinValue as the far margin; with segmentDist
                    // 100 and endArc 20, 75 < 80 holds, so the tip marker goes at the quarter
                    // point with offset 0.25.
                    if (endDist < segmentDist - endArc) {
                        MarkerOptions rightmarker = new MarkerOptions().position(endpoint)
                                .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                .anchor(0.5f, 0.5f)
                                .draggable(false).flat(true).zIndex(2)
                                .title("")
                                .snippet("");

                        uiHandler.post(() -> {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearTipMarker();
                            Marker endMarker = map.addMarker(rightmarker);
                            waypoint.setTipMarker(endMarker);
                            waypoint.setEndOffset(0.25);
                            endMarker.setVisible(mvGimbal);
                            latch2.countDown();
                        });
                    } else {
                        // With endArc 30 the first test fails (75 < 70 is false); 30 < 50 - 10
                        // holds for maxDistance 10, so the marker goes at prev.getEndpoint() with
                        // offset 30/100 = 0.3.
                        if (endArc < midDist - maxDistance) {
                            MarkerOptions rightmarker2 = new MarkerOptions().position(prev.getEndpoint())
                                    .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                    .anchor(0.5f, 0.5f)
                                    .draggable(false).flat(true).zIndex(2)
                                    .title("")
                                    .snippet("");


                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearTipMarker();
                                Marker endMarker = map.addMarker(rightmarker2);
                                waypoint.setTipMarker(endMarker);
                                double endOffset = endArc / segmentDist;
                                waypoint.setEndOffset(endOffset);
                                endMarker.setVisible(mvGimbal);
                                latch2.countDown();
                            });

                        } else {
                            // No tip marker fits, so the old one is removed and latch2 is released
                            // so waiters continue.
                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearTipMarker();
                                latch2.countDown();
                            });
                        }
                    }

                } else {
                    // No preceding segment, so both markers are removed and both latches released
                    // in one post.
                    uiHandler.post(() -> {
                        // --- ESECUZIONE SUL THREAD UI ---
                        // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                        waypoint.clearCornerMarker();
                        waypoint.clearTipMarker();
                        latch1.countDown();
                        latch2.countDown();
                    });

                }
            }
        });
    }

    // Helper to get the appropriate waypoint direction drawable
    private int getWaypointDrawable(TrackNode waypoint) {
        // Heading targets from 1 to 999 pick one of six cycling icons: 8 gives (8-1)%6 = 1 and so
        // the second icon; 0 or less gives a negative remainder that no case matches, so the
        // heading mode test below decides.
        if (waypoint.getHeadingTarget() <= 999) {
            switch ((waypoint.getHeadingTarget() - 1) % 6) {
                case 0:
                    return R.drawable.waypointdirectionpoi1;
                case 1:
                    return R.drawable.waypointdirectionpoi2;
                case 2:
                    return R.drawable.waypointdirectionpoi3;
                case 3:
                    return R.drawable.waypointdirectionpoi4;
                case 4:
                    return R.drawable.waypointdirectionpoi5;
                case 5:
                    return R.drawable.waypointdirectionpoi6;
            }
        }
        // Heading mode 1 selects the progressive icon; every other mode gets the plain one.
        if (waypoint.getHeadingMode() == 1) {
            return R.drawable.waypointdirectionprogressive;
        } else {
            return R.drawable.waypointdirection;
        }
    }

    private void onRecalculateClick(View view) {
        recordHomeFromDrone();
    }

    /**
     * Plays the numbered sound effect at full volume only when the audio service is available;
     * otherwise it does nothing.
     */
    private void playFeedbackSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d("FlyActivity", "sounddddddddddd");
            audioManager.playSoundEffect(9, 1.0f);
        }
    }

    /**
     * Steps the panel through fixed fractions of its constraint height: 0.6 becomes 0.7 and 1.0
     * wraps to 0.4. A value not within 0.01 of any step leaves index 0, so the panel resets to
     * 0.4.
     */
    private void cyclePanelHeight() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) panelLayout.getLayoutParams();
        float currentPercent = lp.matchConstraintPercentHeight;
        float[] heights = {0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 1.0f};
        int index = 0;
        for (int i = 0; i < heights.length; i++) {
            if (Math.abs(currentPercent - heights[i]) < 0.01f) {
                index = (i + 1) % heights.length;
                break;
            }
        }
        lp.matchConstraintPercentHeight = heights[index];
        panelLayout.setLayoutParams(lp);

        // Save the percent height
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("heightPercent", heights[index]);
        editor.apply();
    }

    /**
     * Creates fresh single-count latches and starts the async work, then returns at once without
     * waiting on them.
     */
    private void createMarkers(TrackNode waypoint) {
        CountDownLatch latch1 = new CountDownLatch(1);
        CountDownLatch latch2 = new CountDownLatch(1);

        createMarkerAsync(waypoint, latch1, latch2);
    }

    /**
     * Returns the index of the first empty POI, or -1 when all are filled or the list is empty;
     * with entries filled, empty, empty the result is 1.
     */
    private int findFirstInvalidPoiIndex() {
        for (int i = 0; i < pois.size(); i++) {
            if (pois.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private static void noOpDialogClick(DialogInterface dialog) {
    }

    private void playBeep(int durationMillis) {
        // Plays a 150 ms beep on the notification stream at volume 100.
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    private int getMidDirectionDrawable(TrackNode waypoint) {
        // POI-numbered mid icons are used only for heading mode 2 with getHeadingTarget up to 999,
        // using the same (headingTarget-1)%6 cycle; the default case covers getHeadingTarget of 0
        // or less, whose remainder is negative.
        if (waypoint.getHeadingMode() == 2 && waypoint.getHeadingTarget() <= 999) {
            switch ((waypoint.getHeadingTarget() - 1) % 6) {
                case 0:
                    return R.drawable.waypointmiddirectionpoi1;
                case 1:
                    return R.drawable.waypointmiddirectionpoi2;
                case 2:
                    return R.drawable.waypointmiddirectionpoi3;
                case 3:
                    return R.drawable.waypointmiddirectionpoi4;
                case 4:
                    return R.drawable.waypointmiddirectionpoi5;
                case 5:
                    return R.drawable.waypointmiddirectionpoi6;
                default:
                    return R.drawable.waypointmiddirection;
            }
        } else {
            // Outside that case, heading mode 1 gets the progressive mid icon and any other mode
            // the plain one.
            if (waypoint.getHeadingMode() == 1) {
                return R.drawable.waypointmiddirectionprogressive;
            } else {
                return R.drawable.waypointmiddirection;
            }

        }
    }

    /**
     * Reached from awaitThenRefresh on the UI thread after both of a waypoint's markers are
     * settled.
     */
    private void refreshWaypoint3(TrackNode waypoint) {
        refreshNeighbors(waypoint);
    }

    /**
     * Builds a segment's distance label on ioExecutor and posts its placement to the UI thread.
     * latchCountdown, when set, is counted down once on every path, including a null waypoint.
     */
    private void updateMarkerAsync(TrackNode waypoint) {

        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (waypoint == null) {
                    if (latchCountdown != null) {
                        latchCountdown.countDown();
                    }
                    return;
                }
                if (waypoint.getFirstIndex() > 0 && waypoint.getFirstIndex() < waypoints.size()) {

                    TrackNode prev = getWaypointAt(waypoint.getFirstIndex());
                    double segmentDist = waypoint.distanceToTrack(prev);
                    // The length is stored on the background thread before the post;
                    // updateMarkerVisibility later reads it back instead of recomputing it.
                    waypoint.setSumDistance(segmentDist);

                    LatLng center = GeoMath.midpoint(waypoint.getPosition(), prev.getPosition());
                    // Anchored slightly below the top of the icon and drawn at zIndex 5, above the
                    // zIndex 2 direction markers; it is the only draggable one of these markers.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(center)
                            .icon(createDistanceIcon(segmentDist))
                            .anchor(0.5f, 0.26f)
                            .draggable(true).zIndex(5)
                            .title("")
                            .snippet("");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearSideMarkers();
                            Marker distanceMarker = map.addMarker(markerOptions);

                            waypoint.setRightMarker(distanceMarker);
                            int gimbalStart = 0, gimbalEnd = 0;
                            if (mission.getFirstWaypoint() <= 0) {
                                gimbalStart = 0;
                                gimbalEnd = waypoints.size() - 1;
                            } else {
                                gimbalStart = mission.getFirstWaypoint() - 1;
                                gimbalEnd = mission.getLastWaypoint() - 1;
                            }
                            // gestione marker e offset
                            boolean mvGimbal = segmentDist > maxDistance * 4.3
                                    && (byFlightMode) && (waypoint.getFirstIndex() > gimbalStart)
                                    && (waypoint.getFirstIndex() <= gimbalEnd);
                            distanceMarker.setVisible(mvGimbal);
                            // The tag carries the midpoint and the owning waypoint, so the marker
                            // can be traced back to its segment from the tag alone.
                            TargetStub info = new TargetStub();
                            info.setPosition(center);
                            info.setWaypoint(waypoint);
                            distanceMarker.setTag(info);
                            if (latchCountdown != null) {
                                latchCountdown.countDown();
                            }
                        }
                    });

                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearSideMarkers();
                            if (latchCountdown != null) {
                                latchCountdown.countDown();
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the mission label only when it is empty or "Unknown". It uses the first non-empty POI,
     * or failing that the first waypoint. The geocoder call blocks the calling thread. The
     * callback runs exactly once on every path, and any failure leaves an empty label.
     */
    private void reverseGeocodeMissionArea(final ActionCallback callback) {
        // getZone() must be non-null here, because isEmpty is called on it directly.
        if (mission.getZone().isEmpty() || mission.getZone().equals("Unknown")) {

            LatLng location = null;
            // Scansiona la lista pois per trovare la prima posizione valida
            for (PointOfInterest poi : pois) {
                if (!poi.isEmpty()) {
                    location = poi.getPosition();
                    Log.d("getMissionArea", "Valid POI found at location: " + location.toString());
                    break;
                }
            }
            // Se nessuna posizione valida è stata trovata nei POI, usa la prima waypoint.
            if (location == null && !waypoints.isEmpty()) {
                location = waypoints.get(0).getPosition();
                Log.d("getMissionArea", "No valid POI found, using first waypoint location: " + location.toString());
            }

            if (location != null) {
                // Asks for a single result in the device's default locale; only the first address
                // is used.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Prova a ottenere il nome della località, se null, usa il nome del paese come fallback.
                        if (address.getLocality() == null) {
                            Log.d("getMissionArea", "Reverse geocoding failed. Locality is null." + address.toString());
                            if (address.getCountryName() != null) {
                                String cleanedString = address.getCountryName().replace(",", " "); // Clean the string
                                mission.setZone(cleanedString);
                            } else {
                                mission.setZone(""); // Caso estremo: anche il paese è null
                            }
                        } else {
                            String cleanedString = address.getLocality().replace(",", " "); // Clean the string
                            mission.setZone(cleanedString);
                            Log.d("getMissionArea", "Reverse geocoding success. Locality: " + address.getLocality());
                        }
                    } else {
                        mission.setZone(""); // Fallback generico se il geocoder non restituisce indirizzi
                        Log.d("getMissionArea", "No addresses found from reverse geocoding.");
                    }
                } catch (IOException e) {
                    Log.e("getMissionArea", "IOException during reverse geocoding", e);
                    mission.setZone(""); // Fallback in caso di eccezione di I/O
                }
            } else {
                // Questo caso si verifica se pois è vuoto (o contiene solo POI vuoti)
                // e anche waypoints è vuoto.
                mission.setZone(""); // Fallback generico
                Log.d("getMissionArea", "No location found for reverse geocoding.");
            }
        } else {
            Log.d("getMissionArea", "Mission area is already set: " + mission.getZone());
            // Returns early so the callback at the end is not called a second time.
            callback.onComplete();
            return;
        }
        callback.onComplete();
        Log.d("getMissionArea", "Geocoding complete, callback triggered.");
    }

    /**
     * Must not run on the thread uiHandler serves: the latches are counted down inside runnables
     * posted to that thread, so waiting there would block it forever. If interrupted, it restores
     * the interrupt flag and skips the refresh.
     */
    private void awaitThenRefresh(CountDownLatch latch1, CountDownLatch latch2, TrackNode waypoint) {
        try {
            latch1.await();
            latch2.await();
            uiHandler.post(() -> refreshWaypoint3(waypoint));
        } catch (InterruptedException e) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Converts a value in pixels to dp.
     *
     * @param px The value in pixels.
     * @return The equivalent value in dp.
     */
    private float pxToDp(int px) {
        // With density 2.0, 48 px gives 24.0 dp; the result is a float, so odd pixel values keep
        // their fraction.
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * Always stores the latest position; the map is refocused only when no busy2 work is running
     * and a loaded mission is marked dirty. Both inner branches make the same call and differ only
     * in their log text.
     */
    private void onLastKnownLocation(Location location) {
        if (location != null) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            Log.d("onCreate", "Ultima posizione conosciuta: " + currentLatLng);
            if (!busy2) {
                if (isMissionLoaded && isMissionDirty) {
                    if (editing || waypoints.size() > 0) {
                        Log.v("mapready", "zommmo su missione" + currentLatLng);
                        updateMapForMission();

                    } else {
                        Log.v("mapready", "user location map ready " + currentLatLng);
                        updateMapForMission();
                    }
                }
            }
        } else {
            Log.d("onCreate", "Nessuna ultima posizione disponibile");
        }
    }

    /**
     * Removes the polyline and nulls the field before the redraw, so the redraw never reuses a
     * path that is already gone.
     */
    private void clearFlightPath() {
        if (flightPath != null) {
            flightPath.remove();
            flightPath = null;
        }
        redrawMissionPath();
    }

    /**
     * When an elevation is cached for the target, it sets the altitude from the lookup and passes
     * altitude minus the calculator's elevation field to setSpeed, then clamps by target type and
     * returns false. Otherwise it leaves the target unchanged and returns true.
     */
    private boolean processDraggedItem(Target target) {
        // Qualcosa è stato trascinato

        if (altitudeCalculator.isCached(target)) {
            target.setAltitude(altitudeCalculator.lookupElevation(target));
            target.setSpeed(target.getAltitude() - altitudeCalculator.elevation);
            if (target instanceof TrackNode) {
                clampWaypointAltitude((TrackNode) target);
            } else if (target instanceof PointOfInterest) {
                clampPoiAltitude((PointOfInterest) target);
            }
            return false;
        } else {
            if (target instanceof TrackNode) {
                // no extra handling
            } else if (target instanceof PointOfInterest) {
                // no extra handling
            }
            return true;
        }
    }

    /**
     * Links each POI to the waypoint whose getHeadingTarget equals its position plus one, so
     * getHeadingTarget 3 links pois[2]. The bounds check skips 0 and values beyond the list; when
     * two waypoints share a value, the later one in the list wins.
     */
    private void linkPoisToWaypoints() {

        for (TrackNode waypoint : waypoints) {
            if (waypoint.getHeadingTarget() <= 999) {
                int idx = waypoint.getHeadingTarget() - 1;
                if (idx >= 0 && idx < pois.size()) {
                    pois.get(idx).addWaypoint(waypoint);
                }
            }
        }
    }

    private int getPoiDragDrawable(int zoom) {
        // Maps the remainder of getHeadingTarget mod 6 to a drag icon: 7 gives remainder 1 and the
        // second icon, while 6, 12 or any remainder of 0 or below fall to the default first icon.
        switch (zoom % 6) {
            case 1:
                return R.drawable.poi2drag;
            case 2:
                return R.drawable.poi3drag;
            case 3:
                return R.drawable.poi4drag;
            case 4:
                return R.drawable.poi5drag;
            case 5:
                return R.drawable.poi6drag;
            default:
                return R.drawable.poi1drag;
        }
    }

    // Method to update marker appearance and info
    private void updateWaypointMarker(TrackNode waypoint, Marker marker) {

        // Works out the marker heading in radians from the special getHeadingTarget values. From 1
        // to 999 it points at the linked POI; 1000, 1001 and 1002 use neighbouring waypoints; 2000
        // reuses the stored getHeading. Everything else gives 0. The result becomes the marker
        // rotation, and the flight controller's heading display is refreshed when this waypoint is
        // selected there.
        int next = waypoint.getNextIndex();
        int first = waypoint.getFirstIndex();
        double bearing = 0;
        double prev = 0;
        if (waypoint.getHeadingTarget() != 2000) {
            if (waypoint.getHeadingTarget() > 999 || waypoint.getHeadingTarget() <= 0) {
                bearing = 0;
                prev = 0;
            } else {
                TrackNode closest = waypoint;
                // pois must hold at least getHeadingTarget entries here, or the get call throws.
                PointOfInterest target = pois.get(closest.getHeadingTarget() - 1);
                if (!target.isEmpty()) {
                    LatLng nextPos = target.getPosition();
                    bearing = GeoMath.bearing(waypoint.getPosition(), nextPos); // calcola l'orientamento
                    // prev is measured from getOrigin when set, so the stored value can differ
                    // from the marker's bearing; bearing and prev are equal only without an
                    // origin.
                    if (waypoint.getOrigin() != null) {
                        prev = GeoMath.bearing(waypoint.getOrigin(), nextPos);
                    } else {
                        prev = bearing;
                    }

                } else {
                    // An empty POI switches the waypoint to mode 1000 in place, so the 1000 block
                    // just below sets its heading in this same call.
                    closest.setHeadingTarget(1000);
                    bearing = 0;
                    prev = 0;
                }
            }
            if (waypoint.getHeadingTarget() == 1000) {
                // While a later waypoint exists, the heading runs from this waypoint to index
                // first+1; at the end of the list it runs from index first-1 to this one; a lone
                // waypoint gets 0.
                if (next < waypoints.size()) {
                    LatLng end = waypoint.getPosition();
                    LatLng nextPos = waypoints.get(first + 1).getPosition();
                    bearing = GeoMath.bearing(end, nextPos);
                    prev = bearing;
                } else {
                    if (next > 1) {
                        LatLng start = waypoints.get(first - 1).getPosition();
                        LatLng nextPos = waypoint.getPosition();
                        bearing = GeoMath.bearing(start, nextPos);
                        prev = bearing;
                    } else {
                        bearing = 0;
                        prev = 0;
                    }
                }
            } else if (waypoint.getHeadingTarget() == 1001) {
                // Reverse of mode 1000: the heading runs from the next waypoint toward this one,
                // or at the end of the list from this one toward the previous.
                if (next < waypoints.size()) {
                    LatLng start = waypoints.get(first + 1).getPosition();
                    LatLng nextPos = waypoint.getPosition();
                    bearing = GeoMath.bearing(start, nextPos);
                    prev = bearing;
                } else {
                    if (next > 1) {
                        LatLng end = waypoint.getPosition();
                        LatLng nextPos = waypoints.get(first - 1).getPosition();
                        bearing = GeoMath.bearing(end, nextPos);
                        prev = bearing;
                    } else {
                        bearing = 0;
                        prev = 0;
                    }
                }

            } else if (waypoint.getHeadingTarget() == 1002) {
                // Faces the previous waypoint when the next index exceeds 1; otherwise it uses the
                // direction from the following waypoint, and 0 when the list has one entry.
                if (next > 1) {
                    LatLng end = waypoint.getPosition();
                    LatLng prevPos = waypoints.get(first - 1).getPosition();
                    bearing = GeoMath.bearing(end, prevPos);
                    prev = bearing;
                } else {
                    if (waypoints.size() > 1) {
                        LatLng start = waypoints.get(first + 1).getPosition();
                        LatLng nextPos = waypoint.getPosition();
                        bearing = GeoMath.bearing(start, nextPos);
                        prev = bearing;
                    } else {
                        bearing = 0;
                        prev = 0;
                    }
                }
            }
            // Saved for every mode except 2000, which only reads it back; this keeps a 2000
            // heading fixed at whatever value was last stored.
            waypoint.setHeading(prev);
        } else {
            bearing = waypoint.getHeading();
        }

        if (flightController.getCurrentWaypoint() == waypoint) {
            flightController.refreshHeadingValue();
        }

        // The bearing is converted to degrees for Marker.setRotation; the neighbouring segment
        // markers are then refreshed.
        marker.setRotation((float) Math.toDegrees(bearing)); // aggiorna offset ruotazione marker
        updateWaypointMarkers(waypoint);

    }

    // Method to update marker visibility based on distance
    private void updateMarkerVisibility(TrackNode waypoint) {
        // gestione marker e offset
        int gimbalStart = 0, gimbalEnd = 0;
        // Applies the same rule as createMarkerAsync: the same index range, the 3.5 factor and
        // gimbal lock. It uses the length stored by updateMarkerAsync, so it can show or hide
        // existing markers without rebuilding them.
        if (mission.getFirstWaypoint() <= 0) {
            gimbalStart = 0;
            gimbalEnd = waypoints.size() - 1;
        } else {
            gimbalStart = mission.getFirstWaypoint() - 1;
            gimbalEnd = mission.getLastWaypoint() - 1;
        }
        boolean mvGimbal = Double.valueOf(waypoint.getSumDistance()) > maxDistance * 3.5
                && (mission.isWaypointHeading()) && (waypoint.getFirstIndex() > gimbalStart)
                && (waypoint.getFirstIndex() <= gimbalEnd);

        // Aggiorna corner marker
        if (waypoint.getCornerMarker() != null) {
            waypoint.getCornerMarker().setVisible(mvGimbal);
        }

        // Aggiorna tip marker
        if (waypoint.getTipMarker() != null) {
            waypoint.getTipMarker().setVisible(mvGimbal);
        }
    }

    private void showPreview() {

        // Both guards return before any view changes, so a refused preview leaves the panels
        // exactly as they were.
        if (!isKmlExportAvailable) {
            poiAdapter.showMessageDialog(getString(R.string.mission_preview), getString(R.string.to_preview_your_flight_mission_in_3d_please_unlock_the_waypoint_mission_feature), null);
            return;
        } else if (!Dialogs.isNetworkConnected(this)) {
            poiAdapter.showMessageDialog(getString(R.string.internet_required), getString(R.string.an_active_internet_connection_is_required_to_preview_the_mission), null);
            return;
        }


        panelLayout.setVisibility(View.VISIBLE);
        restorePanelHeight();
        if (byFlightMode) {
            setMarkersDraggable(false);
        }

        configPanelOpen = true;
        animationController.resetVisibilityState();
        counterLabel.setVisibility(View.VISIBLE);
        exitMissionViewButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        configureMissionPreviewButton.setVisibility(View.VISIBLE);

        // The two modes hide different toolbars; in the by-flight branch the selection and all
        // side configurators are also closed, so none stays open behind the preview.
        if (!byFlightMode) {
            editMissionButton.setVisibility(View.INVISIBLE);
            startMissionButton.setVisibility(View.INVISIBLE);
            infoLabel2.setVisibility(View.INVISIBLE);
            byFlightPanel.setVisibility(View.GONE);
            infoLabel.setVisibility(View.GONE);
            backButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        } else {
            saveMissionButton.setVisibility(View.INVISIBLE);
            configureMissionButton.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
            setWaypointPanelVisible(false);
            setWaypointInfoVisible(false);
            setPoiInfoVisible(false);
            if (selectedMarker != null) {
                clearSelectedMarker();
                selectedMarker = null;
            }
            hidePanelE();
            hidePanelC();
            hidePanelF();

            altitudeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        }

        // The JSON is rebuilt from the current lists on every call, so edits made since the last
        // preview are always included.
        animationJson = KmlGenerator.buildCesiumJson(waypoints, mission, pois, altitudeCalculator, altitudesByLocation);
        poisJson = KmlGenerator.buildPoisJson(pois);
        Log.d("FlyActivity", "Loading URL: poi " + poisJson);
        Log.d("FlyActivity", "Loading URL: animationJson " + animationJson);
        String url;
        // Both payloads are URL-encoded so that characters in the JSON do not break the query
        // string; the catch branch appends them as they are.
        try {
            url = "file:///android_asset/cesium_ani.html?animation=" +
                    URLEncoder.encode(animationJson, "UTF-8") +
                    "&poi=" +
                    URLEncoder.encode(poisJson, "UTF-8");
            Log.d("FlyActivity", "Loading URL: no error");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("FlyActivity", "Loading URL: error");
            url = "file:///android_asset/cesium_ani.html?animation=" + animationJson + "&poi=" + poisJson;
        }

        Log.d("FlyActivity", "Loading URL: " + url);

        // JavaScript must be on for the visibility call made in onPageFinished to run in the
        // loaded page.
        cesiumView.getSettings().setJavaScriptEnabled(true);
        cesiumView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Both flags default to true when the preference has never been stored.
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
        boolean showPath = prefs.getBoolean("showMissionPath", true);
        boolean showPOI = prefs.getBoolean("showPOI", true);

        final boolean finalShowPath = showPath;
        final boolean finalShowPOI = showPOI;
        // The client is installed before loadUrl so the callback is already in place for this page
        // load.
        cesiumView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);

                // With showMissionPath true and showPOI false this yields
                // "javascript:updateMissionVisibility(true, false);".
                String jsCommand = String.format("javascript:updateMissionVisibility(%s, %s);", finalShowPath ? "true" : "false", finalShowPOI ? "true" : "false");

                cesiumView.evaluateJavascript(jsCommand, null);
                Log.d("FlyActivity", "Visibility settings applied: showMissionPath=" + finalShowPath + ", showPOI=" + finalShowPOI);
            }
        });

        cesiumView.loadUrl(url);

    }

    /**
     * Cycles through six icons by POI id modulo 6: id 7 gives 1 and so poi2annotation, while id 6
     * gives 0 and falls to the default poi1annotation. Negative ids also reach the default.
     */
    private int getPoiAnnotationIcon(int poiId) {
        switch (poiId % 6) {
            case 1:
                return R.drawable.poi2annotation;
            case 2:
                return R.drawable.poi3annotation;
            case 3:
                return R.drawable.poi4annotation;
            case 4:
                return R.drawable.poi5annotation;
            case 5:
                return R.drawable.poi6annotation;
            default:
                return R.drawable.poi1annotation;
        }
    }

    /**
     * Headings are in radians and are turned into degrees for Marker.setRotation. Mode 0 holds the
     * previous node's heading. Mode 1 spreads the turn by the node's offsets: previous 0, heading
     * 1.0, offsets 0.25 and 0.75 give 0.25 and 0.75 rad, about 14.3° and 43.0°. Mode 2 aims each
     * marker at its POI. Any other mode leaves both rotations at 0.
     */
    private void rotateMarkers(TrackNode k, Marker startMarker, Marker endMarker) {
        k.getNextIndex();
        int number = k.getFirstIndex();
        // Callers skip number 0, so this index is never -1.
        double previousHeading = waypoints.get(number - 1).getHeading();
        double startRotation = k.getHeading();
        int headingMode = k.getHeadingMode();
        double interpolatedStart = 0.0;
        if (headingMode == 0) {
            interpolatedStart = previousHeading;
        }
        double endRotation = interpolatedStart;
        if (k.getHeadingMode() == 1) {
            // Normalizing first makes the offsets interpolate along the shorter way round, not
            // through a wrap past a full turn.
            double turn = GeoMath.normalizeRadians(startRotation - previousHeading);
            interpolatedStart = k.getStartOffset() * turn + previousHeading;
            endRotation = previousHeading + turn * k.getEndOffset();
        }
        // POI indexes are 1-based, hence the minus one; when the POI is empty, only the end
        // rotation is copied from the node's own heading.
        if (k.getHeadingMode() == 2 && k.getHeadingTarget() <= 999) {
            PointOfInterest poi = pois.get(k.getHeadingTarget() - 1);
            if (!poi.isEmpty()) {
                if (startMarker != null) {
                    startRotation = GeoMath.bearing(startMarker.getPosition(), poi.getPosition());
                } else {
                    startRotation = interpolatedStart;
                }
                if (endMarker != null) {
                    endRotation = GeoMath.bearing(endMarker.getPosition(), poi.getPosition());
                }
            } else {
                endRotation = startRotation;
            }
        } else {
            startRotation = interpolatedStart;
        }

        if (startMarker != null) {
            startMarker.setRotation((float) (startRotation * 57.29577951308232));
        }
        if (endMarker != null) {
            endMarker.setRotation((float) (endRotation * 57.29577951308232));
        }
    }

    /**
     * With no start waypoint set, every node from index 0 to the last qualifies; with start 3 and
     * end 7, first is 2 and last is 6, so node numbers 3 to 6 can show. A node also needs
     * by-flight mode and a cumulative distance above maxDistance * 4.3, for example 430 when
     * maxDistance is 100.
     */
    private void updateTrackVisibility(TrackNode k) {
        int startWaypoint = mission.getFirstWaypoint();
        boolean visible = false;
        int last;
        int first;
        if (startWaypoint <= 0) {
            last = waypoints.size() - 1;
            first = 0;
        } else {
            first = mission.getFirstWaypoint() - 1;
            last = mission.getLastWaypoint() - 1;
        }
        if (k.getSumDistance() > maxDistance * 4.3 && byFlightMode && k.getFirstIndex() > first && k.getFirstIndex() <= last) {
            visible = true;
        }
        if (k.getRightMarker() != null) {
            k.getRightMarker().setVisible(visible);
        }
    }

    /**
     * Uses the same modulo-6 cycle as getPoiAnnotationIcon, so a POI's selected and plain icons
     * always come from the same slot.
     */
    private int getSelectedPoiIcon(int i) {
        switch (i % 6) {
            case 1:
                return R.drawable.poi2seleziona_evo;
            case 2:
                return R.drawable.poi3seleziona_evo;
            case 3:
                return R.drawable.poi4seleziona_evo;
            case 4:
                return R.drawable.poi5seleziona_evo;
            case 5:
                return R.drawable.poi6seleziona_evo;
            default:
                return R.drawable.poi1seleziona_evo;
        }
    }

    /**
     * The dialog is closed first, so export work runs with no modal left on screen.
     */
    private void onConfirmClicked(String fileName, View view) {
        activeDialog.dismiss();
        exportKmlFile(fileName);
    }

    private void onDismissClicked(View view) {
        activeDialog.dismiss();
    }

    /**
     * The POI distance is rounded with Math.round and recalculated only when the node points at a
     * real POI. Speed and rounded altitude are reset to defaults only for nodes without a custom
     * speed.
     */
    public void applyWaypointDefaults(TrackNode k) {
        if (k != null) {
            if (k.getHeadingTarget() <= 999) {
                k.setExtendedId(Math.round(k.distanceFromPosition(pois.get(k.getHeadingTarget() - 1).getPosition())));
            }

            if (!k.isFlipped()) {
                k.setRank(k.getExtendedId());
                k.setRoundedN(Math.round(k.getRawValue()));
            }
        }
    }

    void hidePanelC() {
        actionConfiguratorContainer.setVisibility(View.GONE);
    }

    /**
     * Nulling the reference makes repeated calls harmless.
     */
    void clearTrackLine() {
        if (headingLine != null) {
            headingLine.remove();
            headingLine = null;
        }
    }

    /**
     * Only asks the flight panel to reload its interval-photo values.
     */
    void resetFlight() {
        flightController.refreshIntervalPhotoValues();
    }

    /**
     * With a radius of at least 0.5 and curves enabled, this samples the turn into segmentCount +
     * 1 points, each with an altitude, a distance, a turn angle and a speed list. The distance
     * list starts with the start-to-end chord and the turn list ends with the exit correction.
     * Otherwise the node gets only its own position and altitude.
     */
    public void buildCameraPath(TrackNode k) {
        double heading = GeoMath.bearing(k.getTarget(), k.getPosition());
        LatLng entrySide = k.getTarget();
        LatLng exitSide = k.getPosition();
        LatLng previousPoint = k.getTarget();
        // The longer of the two legs decides how many samples the curve gets.
        double legLength = Math.max(k.getAltitudeGain(), k.getDistanceToNext());
        // Fresh lists replace any from an earlier build, so calling again never piles up samples.
        k.setPoints(new ArrayList<>());
        k.setAltitudes(new ArrayList<>());
        k.setHeadings(new ArrayList<>());
        k.setSegmentLengths(new ArrayList<>());
        k.setSpeeds(new ArrayList<>());
        if (!(k.getCurveRadius() < 0.5) && !k.isActiveState()) {
            k.getPoints().add(new LatLng(k.getTarget().latitude, k.getTarget().longitude));
            k.getAltitudes().add(Double.valueOf(k.getElevation()));
            double startToEnd = GeoMath.haversineDistance(k.getTarget(), k.getEndpoint());
            k.getSegmentLengths().add(Double.valueOf(startToEnd));
            // Counts are always multiples of 4 between 4 and 80: a leg of 8 gives 4, 20 gives 8,
            // 45 gives max(3 * 4, 12) = 12, 100 gives 6 * 4 = 24, and 400 would give 104 and is
            // capped at 80.
            if (legLength <= 8.0) {
                k.setSegmentCount(4);
            } else {
                k.setSegmentCount(legLength <= 30.0 ? 8 : Math.min(Math.max((int) (legLength / 30.0 * 2.0) * 4, 12), 80));
            }
            int segmentCount = k.getSegmentCount();
            k.setMidSegmentIndex(k.getSegmentCount() / 2);
            double entryLength = k.getAltitudeGain();
            double segments = segmentCount;
            // Each leg is walked in equal steps, so after i steps both sliding points have covered
            // i/segmentCount of their legs.
            double entryStep = entryLength / segments;
            double exitStep = k.getDistanceToNext() / segments;
            double entryBearing = GeoMath.bearing(k.getTarget(), k.getPosition());
            double exitBearing = GeoMath.bearing(k.getPosition(), k.getEndpoint());
            double entryTan = Math.tan(k.getRise());
            double exitTan = Math.tan(k.getVariance());
            double halfLength = 0.0;
            int i = 1;
            int step = 0;
            // Sample the curve by sliding along both legs and interpolating between them
            while (i < segmentCount) {
                entrySide = GeoMath.destination(entrySide, entryStep, entryBearing);
                exitSide = GeoMath.destination(exitSide, exitStep, exitBearing);
                LatLng point = GeoMath.destination(entrySide, i * (GeoMath.haversineDistance(entrySide, exitSide) / segments), GeoMath.bearing(entrySide, exitSide));
                step++;
                // Altitude blends a climb line that ends at the waypoint on the entry side with
                // one that starts there on the exit side. With 4 segments, step 2, altitude 50,
                // both distances 40 and both tangents 0.1, entry gives 48 and exit 52, and the
                // blend is 48 + (52 - 48) / 4 * 2 = 50.
                double entryRemaining = k.getLowerBound() / k.getSegmentCount() * (k.getSegmentCount() - step);
                double exitPerSegment = k.getMinValue() / k.getSegmentCount();
                double stepValue = step;
                double entryAltitude = k.getRawValue() - entryRemaining * entryTan;
                double altitude = entryAltitude + (k.getRawValue() + exitPerSegment * stepValue * exitTan - entryAltitude) / k.getSegmentCount() * stepValue;
                k.getAltitudes().add(Double.valueOf(altitude));
                double segmentDistance = GeoMath.haversineDistance(previousPoint, point);
                k.getSegmentLengths().add(Double.valueOf(segmentDistance));
                k.getPoints().add(point);
                double segmentBearing = GeoMath.bearing(previousPoint, point);
                // The first sample measures its turn against the entry bearing, since heading was
                // set from curve start to the waypoint; later samples compare with the previous
                // segment.
                double turn = GeoMath.normalizeRadians(heading - segmentBearing);
                k.getHeadings().add(Double.valueOf(turn));
                halfLength += segmentDistance;
                // At the middle sample the running length is stored as the first half and reset,
                // so what remains after the loop, plus the closing segment, is the second half.
                if (i == segmentCount / 2) {
                    k.setMaxValue(halfLength);
                    halfLength = 0.0;
                }
                i++;
                previousPoint = point;
                heading = segmentBearing;
            }
            k.getAltitudes().add(Double.valueOf(k.getHeightAboveGround()));
            double lastDistance = GeoMath.haversineDistance(previousPoint, k.getEndpoint());
            k.getSegmentLengths().add(Double.valueOf(lastDistance));
            k.getPoints().add(k.getEndpoint());
            double lastBearing = GeoMath.bearing(previousPoint, k.getEndpoint());
            double lastTurn = GeoMath.normalizeRadians(heading - lastBearing);
            k.getHeadings().add(Double.valueOf(lastTurn));
            // This extra angle lines the last sampled segment up with the exit leg's bearing,
            // which is why the turn list is one longer than the loop produced.
            double exitTurn = GeoMath.normalizeRadians(lastBearing - exitBearing);
            k.getHeadings().add(Double.valueOf(exitTurn));
            k.setWindowSize(halfLength + lastDistance);
            k.getEndpoint();
            int size = k.getPoints().size();
            // Both halves are measured by chords over every second point, both sharing the middle
            // point. With 8 segments there are 9 points and middle is 4, so the first pass uses
            // points 0, 2, 4 and the second 4, 6, 8.
            int middle = (size + 1) / 2 - 1;
            LatLng firstHalfPoint = k.getPoints().get(0);
            LatLng secondHalfPoint = k.getPoints().get(middle);
            double firstHalfSampled = 0.0;
            for (int j = 0; j <= middle; j += 2) {
                firstHalfSampled += GeoMath.haversineDistance(firstHalfPoint, k.getPoints().get(j));
                firstHalfPoint = k.getPoints().get(j);
            }
            double secondHalfSampled = 0.0;
            for (; middle < size; middle += 2) {
                secondHalfSampled += GeoMath.haversineDistance(secondHalfPoint, k.getPoints().get(middle));
                secondHalfPoint = k.getPoints().get(middle);
            }
            k.setMinimum(firstHalfSampled);
            k.setRangeStart(secondHalfSampled);
            // Returning here keeps the single-point fallback below from being appended to a built
            // curve.
            return;
        }
        k.getPoints().add(k.getPosition());
        k.getAltitudes().add(Double.valueOf(k.getRawValue()));
    }

    void hidePanelE() {
        intervalPhotoConfiguratorContainer.setVisibility(View.GONE);
    }

    /**
     * The argument is a 1-based POI number and anything out of range does nothing. Nodes aiming at
     * this POI stay linked but lose their extended flag and are redrawn; nodes in the set that
     * point elsewhere are unlinked.
     */
    public void removeOrbit(int i) {
        System.out.println("## remove orbit");
        int i2 = i - 1;
        if (i2 >= 0 && i2 < pois.size()) {
            PointOfInterest poi = pois.get(i2);
            Set<TrackNode> x = poi.getWaypoints();
            List<TrackNode> list = new ArrayList<>();
            for (TrackNode k : x) {
                if (k.getHeadingTarget() == i) {
                    if (k.isExtended()) {
                        k.setExtended(false);
                        refreshWaypoint(k);
                    }
                } else {
                    list.add(k);
                }
            }
            // Now loop over the list and remove each waypoint
            for (TrackNode k : list) {
                poi.removeWaypoint(k);
            }
        }
    }

    /**
     * The pitch is in degrees with negative meaning down, and the heading is in radians. At
     * altitude 100, pitch -45° and fovHorizontal 60°, the edge angles are -75° and -15°, so the
     * near edge lies about 26.8 ahead, the far edge about 373.2 ahead and the centre 100 ahead.
     */
    void updateGimbalTarget(TrackNode k) {
        if (k == null) {
            return;
        }

        LatLng target;
        if (k.getOrigin() != null) {
            target = k.getOrigin();
        } else {
            target = k.getPosition();
        }

        double altitude = k.getRawValue();
        double gimbalAngle = Math.toRadians(k.getGimbalPitch());
        double azimuth = k.getHeading();

        double hFov = Math.toRadians(fovVertical);
        double vFovRad = Math.toRadians(fovHorizontal) / 2.0;
        double actualVFov = hFov / 2.0;

        double minAngle = gimbalAngle - vFovRad;
        double maxAngle = vFovRad + gimbalAngle;

        double nearDist;
        boolean nearHitsGround;
        // An edge angle at or above the horizon never meets the ground, so the near edge takes the
        // 100000 sentinel and the far edge is placed 1000 beyond the near one.
        if (minAngle >= 0.0) {
            nearDist = 100000.0;
            nearHitsGround = false;
        } else {
            nearDist = altitude / Math.tan(-minAngle);
            nearHitsGround = true;
        }

        double farDist;
        boolean farHitsGround;
        if (maxAngle >= 0.0) {
            farDist = 1000.0 + nearDist;
            farHitsGround = false;
        } else {
            farDist = altitude / Math.tan(-maxAngle);
            farHitsGround = true;
        }

        // Half-widths grow with slant range: with fovVertical 80 the near slant of about 103.5
        // gives tan(40°) * 103.5, about 86.9, on each side.
        double farSlant = Math.sqrt(Math.pow(farDist, 2.0) + Math.pow(altitude, 2.0));
        double nearSlant = Math.sqrt(Math.pow(nearDist, 2.0) + Math.pow(altitude, 2.0));

        double gimbalDist = gimbalAngle >= 0.0 ? 100000.0 : altitude / Math.tan(-gimbalAngle);

        LatLng nearPoint = GeoMath.destination(target, nearDist, azimuth);
        double nearOffset = Math.tan(actualVFov) * nearSlant;
        // Adding and subtracting a quarter turn in radians gives the bearings to the left and
        // right corners.
        double leftBearing = azimuth + 1.5707963267948966;
        LatLng nearLeft = GeoMath.destination(nearPoint, nearOffset, leftBearing);
        double rightBearing = azimuth - 1.5707963267948966;
        LatLng nearRight = GeoMath.destination(nearPoint, nearOffset, rightBearing);

        LatLng farPoint = GeoMath.destination(target, farDist, azimuth);
        double farOffset = Math.tan(actualVFov) * farSlant;
        LatLng farLeft = GeoMath.destination(farPoint, farOffset, leftBearing);
        LatLng farRight = GeoMath.destination(farPoint, farOffset, rightBearing);

        LatLng centerPoint = GeoMath.destination(target, gimbalDist, azimuth);

        // The target marker is shown only where the gimbal ray reaches the ground
        if (gimbalDist < 100000.0) {
            Marker marker;
            if (gimbalTargetMarker != null) {
                gimbalTargetMarker.setPosition(centerPoint);
                marker = gimbalTargetMarker;
            } else {
                MarkerOptions markerOpts = new MarkerOptions();
                markerOpts.position(centerPoint);
                markerOpts.anchor(0.5f, 0.5f);
                markerOpts.flat(true);
                markerOpts.draggable(false);
                markerOpts.zIndex(1.0f);
                markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.gimbaltarget));

                marker = map.addMarker(markerOpts);
                gimbalTargetMarker = marker;
            }
            // The radian heading is turned into degrees for the marker.
            marker.setRotation((float) (azimuth * 57.29577951308232));
        } else {
            if (gimbalTargetMarker != null) {
                gimbalTargetMarker.remove();
                gimbalTargetMarker = null;
            }
        }

        // Corners are passed far-left, near-left, near-right, far-right so they trace the
        // footprint outline in order; if the near edge misses the ground, neither edge can reach
        // it and the footprint is cleared.
        if (nearHitsGround) {
            drawRoutePolyline(new LatLng[]{farLeft, nearLeft, nearRight, farRight}, farHitsGround);
        } else {
            clearGimbalTarget();
        }
    }

    /**
     * Assumes the node already has a main marker.
     */
    public void syncMarkerPosition(TrackNode k) {
        k.getStartMarker().setPosition(k.getPosition());
    }

    /**
     * Recreates the icon of the marker currently selected on the map.
     */
    void refreshMarkerIcon() {
        // The tag must be a Target or null; stubs and other target kinds keep their current icon.
        if (selectedMarker == null) return;
        Target tag = (Target) selectedMarker.getTag();
        if (tag == null) return;

        BitmapDescriptor bd;

        if (tag instanceof TrackNode) {
            bd = createWaypointMarkerIcon((TrackNode) tag);
        } else if (tag instanceof PointOfInterest) {
            bd = createSelectedPoiIcon((PointOfInterest) tag);
        } else {
            boolean isStub = tag instanceof TargetStub;
            return;
        }

        selectedMarker.setIcon(bd);
    }

    /**
     * Uses the same ground projection as updateGimbalTarget, but takes the position and a degree
     * heading directly and places no centre marker.
     */
    void drawFrustum(double latitude, double longitude, double altitude, double headingDegrees, double pitchDegrees, double distance) {
        LatLng origin = new LatLng(latitude, longitude);
        double pitchRad = Math.toRadians(pitchDegrees);
        double headingRad = Math.toRadians(headingDegrees);
        double hFovRad = Math.toRadians(fovVertical);
        double vFovRad = Math.toRadians(fovHorizontal) / 2.0;
        double actualVFov = hFovRad / 2.0;

        double minAngle = pitchRad - vFovRad;
        double maxAngle = vFovRad + pitchRad;

        double nearDist, farDist;
        boolean showNear, showFar;

        if (minAngle >= 0.0) {
            showNear = false;
            nearDist = 100000.0;
        } else {
            nearDist = altitude / Math.tan(-minAngle);
            showNear = true;
        }

        if (maxAngle >= 0.0) {
            showFar = false;
            farDist = 1000.0 + nearDist;
        } else {
            farDist = altitude / Math.tan(-maxAngle);
            showFar = true;
        }

        double farSlant = Math.sqrt(Math.pow(farDist, 2.0) + Math.pow(altitude, 2.0));
        double nearSlant = Math.sqrt(Math.pow(nearDist, 2.0) + Math.pow(altitude, 2.0));

        double centerDist;
        if (pitchRad >= 0.0) {
            centerDist = 100000.0;
        } else {
            centerDist = altitude / Math.tan(-pitchRad);
        }

        LatLng nearPoint = GeoMath.destination(origin, nearDist, headingRad);
        double nearOffset = Math.tan(actualVFov) * nearSlant;
        LatLng nearLeft = GeoMath.destination(nearPoint, nearOffset, headingRad + 1.5707963267948966); // +90 deg
        LatLng nearRight = GeoMath.destination(nearPoint, nearOffset, headingRad - 1.5707963267948966); // -90 deg

        LatLng farPoint = GeoMath.destination(origin, farDist, headingRad);
        double farOffset = Math.tan(actualVFov) * farSlant;
        LatLng farLeft = GeoMath.destination(farPoint, farOffset, headingRad + 1.5707963267948966);
        LatLng farRight = GeoMath.destination(farPoint, farOffset, headingRad - 1.5707963267948966);

        GeoMath.destination(origin, centerDist, headingRad);
        // Drawing and clearing are posted with runOnUiThread, so this can be called from a worker
        // thread.
        if (showNear) {
            boolean finalShowFar = showFar;
            runOnUiThread(() -> drawPathSegment(farLeft, nearLeft, nearRight, farRight, finalShowFar));
        } else {
            Log.d("CameraUpdate", "REMOVE");
            runOnUiThread(this::clearGimbalTarget);
        }
    }

    /**
     * Hides the keyboard and the bottom layout, restores the add button's normal background and
     * clears the open flag.
     */
    public void closePreview() {
        missionController.hideKeyboard();

        addButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
        bottomLayout.setVisibility(View.GONE);
        bottomPanelOpen = false;
    }

    /**
     * The marker is read now and updated later on the main looper, so this is safe to call off the
     * UI thread while the marker exists.
     */
    public void refreshMarker(TrackNode k) {
        if (k == null) {
            return;
        }
        Marker marker = k.getLabelMarker();
        if (marker == null) return;
        new Handler(Looper.getMainLooper()).post(() -> updateWaypointMarker(k, marker));
    }

    /**
     * The floor is twice the mission minimum, never below 1: a minimum of 0.3 gives 1.0 and a
     * minimum of 5 gives 10. Radius 0 is left as it is and only positive radii under the floor are
     * raised; the printed number is 1-based.
     */
    void correctWaypointDurations() {
        if (mission.isCorrectionDisabled()) {
            return;
        }
        double baseRadius = mission.getMinimumRadius();
        double minimum = (baseRadius < 0.5 ? 0.5 : baseRadius) * 2.0;
        for (int i = 0; i < waypoints.size(); i++) {
            TrackNode waypoint = waypoints.get(i);
            if (waypoint.getCurveRadius() > 0.0 && waypoint.getCurveRadius() < minimum) {
                waypoint.setCurveRadius(minimum);
                System.out.println("Corrected waypoint " + (i + 1));
            }
        }
    }

    /**
     * Tag labels are resynced after the panel closes.
     */
    void hidePanelF() {
        listPanel.setVisibility(View.GONE);
        poiAdapter.syncTagLabels();
    }

    /**
     * Skips nodes with no heading markers, and node number 0, whose previous-node lookup in
     * rotateMarkers would fall outside the list, then posts the rotation to the main looper.
     */
    public void updateWaypointMarkers(final TrackNode k) {
        if (k == null) {
            return;
        }
        final Marker marker = k.getCornerMarker();
        final Marker marker2 = k.getTipMarker();
        if (marker == null && marker2 == null) {
            return;
        }
        if (k.getFirstIndex() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> rotateMarkers(k, marker, marker2));

    }

    /**
     * removeWaypointsOfPoi calls this for extended waypoints so that their defaults and panel
     * values are applied again.
     */
    void refreshWaypoint(TrackNode waypoint) {
        applyWaypointDefaults(waypoint);
        updateWaypointPanel(waypoint);
    }

    /**
     * getNextIndex is the waypoint's 1-based number, so the previous waypoint sits at list
     * position index-2 and the next at position index. For example, number 3 is at position 2, its
     * previous waypoint at 1 and its next at 3. The two guards skip the sides that do not exist at
     * either end of the list.
     */
    public void refreshNeighbors(TrackNode waypoint) {
        int index = waypoint.getNextIndex();
        if (index > 1) {
            refreshMarker(waypoints.get(index - 2));
        }
        refreshMarker(waypoint);
        if (index < waypoints.size()) {
            refreshMarker(waypoints.get(index));
        }
    }

    /**
     * poiIndex is 1-based. Afterwards the POI's set holds only the waypoints whose getHeadingTarget
     * equals poiIndex. Matching waypoints stay in the set, and extended ones are refreshed; every
     * other waypoint is removed. An index out of range does nothing.
     */
    public void removeWaypointsOfPoi(int poiIndex) {
        int realIndex = poiIndex - 1;
        if (realIndex  < 0 || realIndex  >= pois.size()) return;

        PointOfInterest poi = pois.get(realIndex);
        Set<TrackNode> assoc = poi.getWaypoints();

        // Removals are gathered here and applied after the loop, so the set is never changed while
        // it is being iterated.
        List<TrackNode> keep = new ArrayList<>();
        for (TrackNode w : assoc) {
            if (w.getHeadingTarget() == poiIndex) {
                if (w.isExtended()) {
                    refreshWaypoint(w);
                }
                continue;
            }
            keep.add(w);
        }

        for (TrackNode w : keep) poi.removeWaypoint(w);
    }

    /**
     * index is a 0-based list position; an out-of-range value returns before anything changes. The
     * altitude gain is zeroed first, so the recomputed geometry of the previous waypoint, this one
     * and the next one starts from zero.
     */
    public void resetWaypointAndNeighbors(int index) {
        int prevIndex = index - 1;
        int nextIndex = index + 1;
        if (index < 0) return;
        if (index >= waypoints.size()) return;
        waypoints.get(index).setAltitudeGain(0.0);
        if(index > 0) updateWaypointAt(prevIndex);
        updateWaypointAt(index);
        if (index < waypoints.size() - 1) updateWaypointAt(nextIndex);
    }

    /**
     * Keeps the POI list at three slots or more and trims trailing empty slots, never going below
     * three. It also points selectedIndex just past the last filled slot and makes sure the list
     * ends in one empty slot. Example: [A, empty, empty, empty, empty] counts four trailing
     * empties and is trimmed to [A, empty, empty], giving selectedIndex 1 and editing true.
     * Example: [A, B, C] is not trimmed; selectedIndex becomes 3 and an empty slot is appended,
     * giving four slots.
     */
    public void normalizePoiList() {
        // lascia almeno 3 POI — aggiungi fantasmi
        while (pois.size() < 3) {
            // Padding slots are built from the same constructor string as the trailing empty slot
            // added below.
            PointOfInterest p = new PointOfInterest("0,0,0,false,,");
            pois.add(p);
        }
        if (pois.size() > 3) {
            pois.iterator();
            int trailingEmptyCount = 0;
            // prova a rimuovere gli empty partendo dalla coda, mantenendo almeno 3
            int i = pois.size() - 1;
            // conta fantasmi in coda
            while (i >= 0 && pois.get(i).isEmpty()) { trailingEmptyCount++; i--; }
            // rimuovi finché restano più di 3 e ci sono tailing empty
            while (pois.size() > 3 && trailingEmptyCount > 0 && pois.get(pois.size() - 1).isEmpty()) {
                pois.remove(pois.size() - 1);
                trailingEmptyCount--;
            }
        }
        // posizione dopo l'ultimo POI valorizzato
        selectedIndex = 0;
        editing = false;
        // Scans from the end, so the first non-empty slot found is the last one, and the loop
        // stops there.
        for (int i = pois.size() - 1; i >= 0; i--) {
            if (!pois.get(i).isEmpty()) { selectedIndex  = i + 1; editing = true; break; }
        }

        // assicurati che ci sia sempre 1 slot "+"
        if (!pois.get(pois.size() - 1).isEmpty()) {
            PointOfInterest p = new PointOfInterest("0,0,0,false,,");
            pois.add(p);
        }
    }

    /**
     * Rebuilds the POI lists of the mission settings panel and the waypoint panel; clearMission calls
     * this after emptying the data.
     */
    void resetPanels() {
        poiAdapter.updatePoiList();
        flightController.refreshPoiNames();
    }

    /**
     * Takes the map snapshot asynchronously; the file is written later in the callback, not before
     * this method returns. Returns at once when no map exists.
     */
    public void saveMissionPreview() {

        if (map == null) return;

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    // Fixed 2:1 size of 540 by 270 pixels, whatever the snapshot's own size.
                    int targetWidth = 540;
                    int targetHeight = (targetWidth / 2);
                    Bitmap resized = Bitmap.createScaledBitmap(snapshot, targetWidth, targetHeight, true);

                    // Writes to WPmissions/<missionName>/missionPreview.jpg in the app's external
                    // files directory. The folder is not created here, so it must already exist;
                    // otherwise opening the stream throws, and the exception is only printed.
                    File baseDir = getExternalFilesDir(null);
                    String subDir = "WPmissions/" + missionName;
                    File folder = new File(baseDir, subDir);
                    File file = new File(folder, "missionPreview.jpg");

                    // An existing preview is deleted before the new one is written, so each
                    // mission keeps only its latest preview.
                    if (file.exists()) {
                        boolean deleted = file.delete();
                    }

                    FileOutputStream out = new FileOutputStream(file);
                    resized.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        map.snapshot(callback);
    }

    /**
     * Assumes the label marker exists. Corner and tip markers are updated only when present.
     * refreshNeighbors then refreshes this waypoint and the waypoints on either side of it in the
     * list.
     */
    void updateWaypointIcon(TrackNode waypoint) {
        waypoint.getLabelMarker().setIcon(BitmapDescriptorFactory.fromResource(getDirectionDrawable(waypoint)));
        if (waypoint.getCornerMarker() != null)
            waypoint.getCornerMarker().setIcon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)));
        if (waypoint.getTipMarker() != null)
            waypoint.getTipMarker().setIcon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)));
        refreshNeighbors(waypoint);
    }

    /**
     * Checks every waypoint first, then every POI, and returns true at the first active one; empty
     * lists give false.
     */
    public boolean hasSelectedItem() {
            // Controlla Waypoint
            for (TrackNode wp : waypoints) {
                if (wp.isActive()) return true;
            }
            // Controlla POI
            for (PointOfInterest poi : pois) {
                if (poi.isActive()) return true;
            }
        return false;
    }

    /**
     * Like updateWaypointIcon, but accepts a null waypoint or a missing label marker, takes the
     * primary icon from getWaypointDrawable, and ends with updateWaypointMarkers instead of
     * refreshing the neighbours.
     */
    void refreshWaypointIcons(TrackNode waypoint) {
        if (waypoint == null) return;
        // icona “primaria”
        if (waypoint.getLabelMarker() != null) {
            waypoint.getLabelMarker().setIcon(
                    BitmapDescriptorFactory.fromResource(getWaypointDrawable(waypoint))
            );
        }
        // marker “centrali”
        if (waypoint.getCornerMarker() != null) {
            waypoint.getCornerMarker().setIcon(
                    BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint))
            );
        }
        if (waypoint.getTipMarker() != null) {
            waypoint.getTipMarker().setIcon(
                    BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint))
            );
        }
        updateWaypointMarkers(waypoint);
    }

    /**
     * Recomputes geometry in list order, so each waypoint is computed with its current neighbours.
     * An empty list does nothing.
     */
    public void refreshAllWaypoints() {
        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                updateWaypointAt(i);
            }
        }
    }

    /**
     * i is a 0-based POI position; selectMarker converts the POI's 1-based index before calling
     * selectPoi.
     */
    void scrollToItem(int i) {
        poiAdapter.selectPoi(i);
    }

    void redrawAllWaypoints() {
            for (TrackNode waypoint : waypoints) {
                updateMarkerAsync(waypoint);
            }
    }

    /**
     * Lays out the interpolated children of an extended waypoint. mission's first and last
     * waypoint numbers are 1-based and converted to list positions; a first number of zero or less
     * means the whole list. At least one child is required, because the first child is read
     * without a check.
     */
    public void updateSegmentLinks(TrackNode waypoint) {
        int startIndex,endIndex;
        if (mission.getFirstWaypoint() <= 0) {
            startIndex = 0;
            endIndex = waypoints.size()- 1;
        } else {
            startIndex = mission.getFirstWaypoint() - 1;
            endIndex = mission.getLastWaypoint() - 1;
        }
        // The following list waypoint is used only when this waypoint lies before the end of the
        // mission range; otherwise the last child has no next link.
        TrackNode nextWaypoint = (waypoint.getFirstIndex() < endIndex) ? waypoints.get(waypoint.getFirstIndex() + 1) : null;

        // When rank is below getExtendedId the children are computed from last to first; otherwise
        // from first to last. In both orders a child's previous link is the child before it, or
        // the parent for the first child, and its next link is the child after it, or nextWaypoint
        // for the last child.
        if (waypoint.getRank() < waypoint.getExtendedId()) {
            // calcola dall’ultimo al primo
            for (int j = waypoint.getChildren().size() - 1; j >= 0; j--) {
                TrackNode prev = (j > 0) ? waypoint.getChildren().get(j - 1) : waypoint;
                TrackNode next = (j < waypoint.getChildren().size() - 1) ? waypoint.getChildren().get(j + 1) : nextWaypoint;
                computeWaypointGeometry(waypoint.getChildren().get(j), prev, next);
            }
        } else {
            // calcolo “forward” (dal primo all’ultimo)
            for (int j = 0; j < waypoint.getChildren().size(); j++) {
                TrackNode prev = (j > 0) ? waypoint.getChildren().get(j - 1) : waypoint;
                TrackNode next = (j < waypoint.getChildren().size() - 1) ? waypoint.getChildren().get(j + 1) : nextWaypoint;
                computeWaypointGeometry(waypoint.getChildren().get(j), prev, next);
            }
        }
        // Every child except the last gets a direction marker here; createInterpolatedWaypoint
        // gives the last child its own end marker.
        for (int j = 0; j < waypoint.getChildren().size() - 1; j++) {
            addWaypointMarker(waypoint.getChildren().get(j));
        }
        // The parent links back to the list waypoint before it only inside the mission range, and
        // forward to its first child, not to the next list waypoint.
        TrackNode prev = (waypoint.getFirstIndex() > startIndex) ? waypoints.get(waypoint.getFirstIndex() - 1) : null;
        TrackNode next = waypoint.getChildren().get(0);
        computeWaypointGeometry(waypoint, prev, next);
        // Recomputes the following waypoint so that its previous link is the last child rather
        // than the parent. Example: range 0..5 with the parent at position 2 means nextWaypoint is
        // at 3; since 3 < 4 it is relinked with position 4 as its next. A parent at position 3
        // gives nextWaypoint at 4, and 4 < 4 is false, so it is skipped.
        if (nextWaypoint != null && nextWaypoint.getFirstIndex() < endIndex - 1) {
            Log.d("extraNextWP","extraNextWP " + "getWaypointIndexNumber " + nextWaypoint.getFirstIndex());
            Log.d("extraNextWP","extraNextWP " + "ultimoWPindex " + endIndex);
            prev = waypoint.getChildren().get(waypoint.getChildren().size() - 1);
            next = waypoints.get(nextWaypoint.getFirstIndex() + 1);
            computeWaypointGeometry(nextWaypoint, prev, next);
        }
    }

    /**
     * Hides the waypoint, info, map-container and photo panels, shows the add-POI label, and
     * clears any marker selection, all on the handler's thread.
     */
    public void showAddPoiUi() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // UI operations go here
                Log.d("YourActivity", "inizio add poi, " + currentPoiIndex);
                addPoiLabel.setVisibility(View.VISIBLE);
                setMissionInfoVisible(false);
                infoPanel.setVisibility(View.GONE);
                hideWaypointOptions();
                waypointToolbar.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
                if (selectedMarker != null) {
                    clearSelectedMarker();
                    selectedMarker.hideInfoWindow();
                    selectedMarker = null;
                }
            }
        });
    }

    /**
     * Redraws the marker at list position index, then updates its track visibility.
     */
    void refreshWaypointAt(int index) {
        updateMarkerAsync(waypoints.get(index));
        updateTrackVisibility(waypoints.get(index));
    }

    /**
     * insertIndex null means append. An altGain of -9999 keeps the altitude copied from the
     * neighbours or set by the defaults. Returns the code validateInsertPoint reports when the point
     * breaks a distance rule; its hint is shown and nothing is added. Every successful add returns
     * 0.
     */
    public int addWaypoint(LatLng latLng, Integer insertIndex, float altGain) {
        int existingIndex = GeoMath.validateInsertPoint(latLng, waypoints, insertIndex != null ? insertIndex : waypoints.size(), true, maxDistance,altGain);
        if (existingIndex > 0) {
            reportInvalidWaypoint(existingIndex);
            return existingIndex;
        }

        final TrackNode mwpWaypoint = new TrackNode(latLng);

        onHapticTap();
        TrackNode lastWP =  null;
        TrackNode firstWP =  null;

        // Waypoints after the insertion point are renumbered to position+1, keeping number and
        // position one apart. The new waypoint then copies its settings from the waypoints on
        // either side of it.
        if (insertIndex != null) {
            waypoints.add(insertIndex, mwpWaypoint);
            for (int i = insertIndex + 1; i < waypoints.size(); i++) {
                TrackNode tempWp = waypoints.get(i);
                tempWp.setNextIndex(i + 1);
            }
            mwpWaypoint.setNextIndex(insertIndex + 1);
            lastWP = waypoints.get(mwpWaypoint.getFirstIndex() - 1);
            firstWP =  waypoints.get(mwpWaypoint.getFirstIndex() + 1);
            mwpWaypoint.copyFrom(lastWP, firstWP);
        }
        else {
            waypoints.add(mwpWaypoint);
            mwpWaypoint.setNextIndex(waypoints.size());
            // The first waypoint has no predecessor, so it takes default settings; later appended
            // waypoints copy from the previous one.
            if (mwpWaypoint.getNextIndex() == 1) {
                    mwpWaypoint.resetDefaults();
                Log.d("RACCORDO", "RadiusINIT " + mwpWaypoint.getCurveRadius());
            } else {
                lastWP = waypoints.get(mwpWaypoint.getFirstIndex() - 1);
                mwpWaypoint.copyFrom(lastWP, null);
            }
        }
        if (altGain != -9999) {
            mwpWaypoint.setRawValue(altGain);
        }
        // When getHeadingTarget is at most 999 it is used as a 1-based POI number, and the waypoint
        // joins that POI's set.
        if(mwpWaypoint.getHeadingTarget() <= 999) {
            PointOfInterest poi = pois.get(mwpWaypoint.getHeadingTarget() - 1);
            poi.addWaypoint(mwpWaypoint);
            syncGimbalTarget(mwpWaypoint);
        }

        MarkerOptions waypointMarker = new MarkerOptions()
                .position(mwpWaypoint.getPosition())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointevoselezionato))
                .anchor(0.5f, 0.93f)
                .infoWindowAnchor(0.5f, 0.5f)
                .zIndex(20)
                .draggable(true);



        // The tag links the map marker back to the waypoint; selectMarker reads it to decide which
        // icon and panel to show.
        Marker wpMarker = map.addMarker(waypointMarker);
        mwpWaypoint.setStartMarker(wpMarker);
        wpMarker.setTag(mwpWaypoint);

        MarkerOptions cornerOption = new MarkerOptions()
                .position(mwpWaypoint.getPosition())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointdirectionevo))
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.5f)
                .flat(true)
                .zIndex(2)
                .draggable(false);
        // The flat corner marker is shown only while the mission has direction display turned on.
        Marker cornerMarker = map.addMarker(cornerOption);
        cornerMarker.setVisible(mission.isWaypointHeading());
        mwpWaypoint.setLabelMarker(cornerMarker);

        selectMarker(wpMarker,false);

        // The geometry of the new waypoint and its neighbours must be reset before the path is
        // redrawn, so the path uses updated positions.
        resetWaypointAndNeighbors(mwpWaypoint.getFirstIndex());
        redrawMissionPath();

        Log.d("insertWaypoint",  "wp " + insertIndex + " tot " + waypoints.size());
        if (waypoints.size() > 1) {
            updateMarkerAsync(mwpWaypoint);
            // The marker image is built asynchronously. A separate thread waits on both latches
            // and then refreshes the new waypoint, so the UI thread does not block.
            CountDownLatch imageReadyLatch = new CountDownLatch(1);
            CountDownLatch drawLatch = new CountDownLatch(1);
            createMarkerAsync(mwpWaypoint, imageReadyLatch, drawLatch);
            new Thread(() -> awaitThenRefresh(imageReadyLatch, drawLatch, mwpWaypoint)).start();
        }
        if (mwpWaypoint.isActive()) {
            altitudeCalculator.requestPriority(mwpWaypoint);
        }

        // After a mid-list insert, every later waypoint is refreshed, because each one's number
        // has shifted by one.
        if (insertIndex != null)  refreshWaypointIconsFrom(insertIndex + 1);
        // The altitude button replaces the add button once there are at least two waypoints.
        if (waypoints.size() > 1) {
            altitudeButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            altitudeButton.setVisibility(View.GONE);
        }

        return 0;
    }

    /**
     * Asks SecureDeviceId whether the given key is verified for this context.
     */
    public boolean isWaypointPurchased(Context context) {
        return SecureDeviceId.isIdVerified(context, "waypointAcquistato_KEY");
    }

    /**
     * Any marker tag must be a Target or null; other tag types fail the cast. The icon is chosen
     * by tag type, and the anchor is reset to the same value used when the marker was created. The
     * camera moves only when center is true.
     */
    void selectMarker(Marker marker, Boolean center) {
            if (selectedMarker != null) {
                clearSelectedMarker();
            }

            Target tag = (Target) marker.getTag();
            if (tag != null) {
                if (tag instanceof TrackNode) {
                    TrackNode waypoint = (TrackNode) tag;
                    marker.setIcon(createWaypointMarkerIcon(waypoint));
                    if (waypoint.getLabelMarker() != null)
                        waypoint.getLabelMarker().setIcon(BitmapDescriptorFactory.fromResource(getDirectionDrawable(waypoint)));
                    showWaypointInfo(waypoint);

                } else if (tag instanceof PointOfInterest) {
                    PointOfInterest poi = (PointOfInterest) tag;
                    marker.setIcon(createSelectedPoiIcon(poi));
                    poiAdapter.selectPoi(poi.getIndex() - 1);
                    hideWaypointOptions();

                } else if (tag instanceof TargetStub) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointevoselezionato));
                    hideWaypointOptions();

                }
            }
            marker.setAnchor(0.5f, 0.93f);
            selectedMarker = marker;
            if (center)
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            // In flight mode, with the configuration panel closed, the selected waypoint or POI is
            // also bound to its panel. The labels show the 1-based number or index.
            if (byFlightMode && !configPanelOpen) {
                Target target = (Target) selectedMarker.getTag();
                if (target != null) {
                    if (target instanceof TrackNode) {
                        setWaypointInfoVisible(true);
                        TrackNode waypoint = (TrackNode) target;
                        indexLabel.setText(String.valueOf(waypoint.getNextIndex()));
                        flightController.bindWaypoint(waypoint);
                    } else if (target instanceof PointOfInterest) {
                        PointOfInterest poi = (PointOfInterest) target;
                        setPoiInfoVisible(true);
                        poiIndexLabel.setText(String.valueOf(poi.getIndex()));
                        missionLayer.setWaypoint(poi);
                    }
                }

            }
        }

    int getContentWidth() {
        View content = findViewById(android.R.id.content);
        return content.getWidth();
    }

    /**
     * Builds a balanced-power request with one-second updates that does not wait for an accurate
     * fix; it is only stored here, not started.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 1000)
                .setMinUpdateIntervalMillis(1000)
                .setWaitForAccurateLocation(false)
                .build();

    }

    /**
     * Waypoints are removed from the list, but POI slots are emptied in place. normalizePoiList
     * then trims them, so five emptied slots become three, with selectedIndex 0 and editing false.
     */
    void clearMission() {
        selectedMarker = null;
        setWaypointInfoVisible(false);
        setPoiInfoVisible(false);
        for (int i = 0; i < waypoints.size(); i++) {
            TrackNode waypoint2 = waypoints.get(i);
            waypoint2.clearMarkers();
        }
        waypoints.clear();
        for (int i = 0; i < pois.size(); i++) {
            PointOfInterest poi = pois.get(i);
            if (!poi.isEmpty()) {
                poi.getMarker().remove();
                poi.setEmpty(true);
                poi.setName("");
                poi.setHeight(0);
                poi.setPosition(new LatLng(0, 0));
            }
        }
        normalizePoiList();
        resetPanels();
        clearFlightPath();
    }

    /**
     * Adds a temporary labelled marker at zoom 16 and removes it after 3000 ms. The Handler is
     * created on the calling thread, so this must run on a thread that has a Looper, such as the
     * main thread.
     */
    public void showLocationMarker(LatLng coords, String label) {
        Marker marker = map.addMarker(new MarkerOptions()
                .position(coords)
                .title(label));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 16f));

        // Rimuove il marker dopo 3 secondi
        new Handler().postDelayed(() -> removeMarker(marker), 3000);
    }

    void reloadPanel() {
        deleteSelectedWaypoint();
    }

    /**
     * Dragging is turned off before the add-POI UI appears, so existing markers cannot move while
     * a POI is being placed.
     */
    void setCurrentPoi(int index) {

        currentPoiIndex = index;
        setMarkersDraggable(false);
        showAddPoiUi();
    }

    /**
     * The result is truncated, not rounded: 3 dp at density 2.75 gives 8.25, which becomes 8.
     */
    int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * busy follows poiMode, and markers can be dragged only while POI mode is off.
     */
    public void setPoiMode(Boolean poiMode) {
        busy = poiMode;
        setMarkersDraggable(!poiMode);
    }

    /**
     * getHeading holds a bearing in radians, which is multiplied by 180/π to rotate the marker
     * in degrees; π/2 becomes 90. With no map, no marker is made and the waypoint's start marker
     * is left unchanged.
     */
    public void addWaypointMarker(TrackNode waypoint) {
        LatLng position = waypoint.getOrigin();
        Double bearing = waypoint.getHeading();
        MarkerOptions cornerOption = new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.5f)
                .flat(true)
                .zIndex(2)
                .draggable(false);
        if (map != null) {
            Marker cornerMarker = map.addMarker(cornerOption);
            cornerMarker.setRotation((float) (bearing * 57.29577951308232));
            waypoint.setStartMarker(cornerMarker);
        }
    }

    /**
     * When closed is true, the first point is appended to close the loop, so an empty array then
     * fails. Width and colour are set only when the line is first created; later calls replace
     * only the points and the pattern.
     */
    void drawRoutePolyline(LatLng[] points, boolean closed) {
        List<LatLng> latLngList = new ArrayList<>(Arrays.asList(points));
        if (closed) latLngList.add(latLngList.get(0)); // Chiudi il percorso
        List<PatternItem> pattern = Arrays.asList(new Dash(20), new Gap(10));
        if (orbitLine == null) {
            orbitLine = map.addPolyline(new PolylineOptions()
                    .addAll(latLngList)
                    .width(dpToPx(3))
                    .color(Color.BLACK)
                    .pattern(pattern));  // crea la polyline se non esiste
        } else {
            orbitLine.setPoints(latLngList);
            orbitLine.setPattern(pattern);
        }
    }

    /**
     * Assumes calls come in order with instanceIndex equal to the parent's current child count.
     * The child is appended before previousChild is read, so index instanceIndex-1 is the child
     * made just before this one, or the parent for the first child. Its reference direction is the
     * given bearing plus π, normalised.
     */
    public void createInterpolatedWaypoint(LatLng position, double bearing, double height, double curveRadius, TrackNode parent, int instanceIndex, int totalInstances) {
        TrackNode child = new TrackNode(position);
        child.setReversed(true);
        child.setCurveRadius(curveRadius);
        child.setHeading(GeoMath.normalizeRadians(bearing + Math.PI ));
        child.setReversed(true);
        child.setRawValue((float) height);
        child.setCurveRadius(curveRadius);
        child.setParent(parent);
        child.setClipped(true);
        parent.getChildren().add(child);
        TrackNode previousChild = (instanceIndex == 0) ? parent : parent.getChildren().get(instanceIndex - 1);

        // Only the final instance is muted. It gets fresh copies of the parent's C and D index
        // lists as its A and B lists.
        if (instanceIndex == totalInstances) {
            child.setMuted(true);
            child.setIndexesA(new ArrayList<>(parent.getIndexesC()));
            child.setIndexesB(new ArrayList<>(parent.getIndexesD()));
        }
        TrackNode nextWaypoint = null;
        if (instanceIndex == totalInstances && parent.getFirstIndex() < waypoints.size() - 1) {
            nextWaypoint = waypoints.get(parent.getFirstIndex() + 1);
        }
        // Speed limit and gimbal pitch come from the previous child, and the heading target from
        // the parent. sumDistance is the distance to the previous child, and the altitude, slope,
        // rank and type fields start from zero.
        child.setAboveGround(false);
        child.setSpeedLimit(previousChild.getSpeedLimit());
        child.setGimbalPitch(previousChild.getGimbalPitch());
        child.setHeadingTarget(parent.getHeadingTarget());
        child.setHeadingMode(2);
        child.setGimbalMode(parent.getGimbalMode());
        child.setPaused(true);
        child.setConnected(true);
        child.setBaseline(child.getCurveRadius());
        child.setSumDistance(child.distanceToTrack(previousChild));
        child.setAltitudeGain(0.0);
        child.setSlope(0.0);
        child.setMaxLevel(0.0);
        child.setExtended(false);
        child.setFlipped(false);
        child.setRank(0);
        child.setRoundedN(0);
        child.setPointType(0);
        // The end-of-orbit marker is added only for the final instance of a loaded mission. It
        // serves as both the child's start marker and the parent's point marker.
        if (isMissionLoaded &&  instanceIndex == totalInstances) {
            MarkerOptions cornerOption = new MarkerOptions()
                    .position(child.getPosition())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.endorbitwaypoint))
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
                    .flat(true)
                    .zIndex(2)
                    .draggable(false);
            Marker cornerMarker = map.addMarker(cornerOption);
            child.setStartMarker(cornerMarker);
            parent.setPointMarker(cornerMarker);

        }

    }

    /**
     * The info layout is refreshed only while it is visible; otherwise the call does nothing.
     */
    public void showWaypointInfo(TrackNode waypoint) {
        if (infoLayout.getVisibility() == View.VISIBLE) {
            highlightWaypoint(waypoint.getNextIndex());
        }
    }

    /**
     * Draws a two-point green line from the drone along headingDeg, 20 times maxDistance long.
     * With maxDistance 50, the end point is 1000 units away as measured by GeoMath.destination.
     */
    void drawHeadingLine(LatLng droneLatLng, double headingDeg) {
        List<LatLng> trackPoints = new ArrayList<>();
        trackPoints.add(droneLatLng);
        double lineDistance = maxDistance * 20;
        LatLng futurePoint = GeoMath.destination(droneLatLng, lineDistance, headingDeg);
        trackPoints.add(futurePoint);
        if (trackPoints.isEmpty()) return;
        StyleSpan styleSpan = new StyleSpan(
                StrokeStyle.colorBuilder(Color.GREEN).build()
        );
        if (headingLine == null) {
            headingLine = map.addPolyline(new PolylineOptions()
                    .addAll(trackPoints)
                    .width(dpToPx(3))
                    .addSpan(styleSpan));
        } else {
            headingLine.setPoints(trackPoints);
        }
    }

    void showWaypointPanel(TrackNode waypoint) {
        actionConfiguratorContainer.setVisibility(View.VISIBLE);
        mapRenderer.setMission(waypoint);
    }

    /**
     * Moving the first waypoint, at position 0, refreshes the home altitude. processDraggedItem is
     * always called; isActive is checked only when it returns true. liveEditing must be non-null,
     * since it is unboxed here.
     */
    public  void onWaypointChanged(Target target) {
        boolean isWaypoint = target instanceof TrackNode;
        if (isWaypoint && ((TrackNode) target).getFirstIndex() == 0) {
            altitudeCalculator.refreshAfterFetch();
        }
        if (processDraggedItem(target) && target.isActive()) {
            altitudeCalculator.requestPriority(target);
        }
        if (liveEditing) {
            if (isWaypoint) {
                TrackNode waypoint = (TrackNode) target;
            } else if (target instanceof PointOfInterest) {
                PointOfInterest poi = (PointOfInterest) target;
            }
            if (isMissionLoaded) {
                refreshSummary();
            }
        }
    }

    /**
     * index is a 0-based list position. Extended waypoints are passed on to updateSegmentLinks.
     * Otherwise a previous link is set only after the mission's first number, and a next link only
     * before its last number and before the end of the list. Example: with first 2 and last 4,
     * index 1 gets no previous link but does get waypoint 2 as its next.
     */
    public void updateWaypointAt(int index) {
        TrackNode waypoint = waypoints.get(index);

        if (waypoint.isExtended()) {
            // Solo segmenti estesi
            updateSegmentLinks(waypoint);
            return;
        }


            TrackNode prev = null, next = null;

            if ((mission.getFirstWaypoint() > 0 && index > mission.getFirstWaypoint() - 1 && index > 0) || (mission.getFirstWaypoint() <= 0 && index > 0)) {
                prev = getWaypointAt(index);
            }
            if ((mission.getLastWaypoint() > 0 && index < mission.getLastWaypoint() - 1 && index < waypoints.size() - 1) || (mission.getLastWaypoint() <= 0 && index < waypoints.size() - 1)) {
                next = waypoints.get(index + 1);
            }
            computeWaypointGeometry(waypoint, prev, next);


    }

    /**
     * Appends with the -9999 altitude value, so the new waypoint keeps the altitude it copied from
     * its predecessor or took from the defaults.
     */
    public int addWaypointAtEnd(LatLng latLng) {
        return addWaypoint(latLng, null, -9999f);
    }

    /**
     * Calcola la geometria e i parametri fisici di un waypoint, includendo distanze,
     * angoli, direzioni e vincoli di movimento, quote e proiezioni.
     *
     * @param C       Waypoint corrente
     * @param A       Waypoint precedente
     * @param B       Waypoint successivo
     */
    public void computeWaypointGeometry(TrackNode C, TrackNode A, TrackNode B) {

        // With a predecessor, SumDistance is the horizontal distance to A, Smoothing the straight
        // 3D length by Pythagoras and Rise the slope angle; for 30 horizontal and a RawValue
        // difference of 40 this gives Smoothing 50 and Rise atan(40/30), about 0.927 rad.
        if (A != null) {
            C.setSumDistance(C.distanceToTrack(A));
            double deltaQuota = C.getRawValue() - A.getRawValue();
            C.setSmoothing(Math.sqrt(C.getSumDistance() * C.getSumDistance() + deltaQuota * deltaQuota));
            C.setRise(Math.atan(deltaQuota / C.getSumDistance()));
        } else {
            C.setSumDistance(0);
            C.setSmoothing(0);
            C.setRise(0);
        }

        // Same derivation for the outgoing leg: LastDistance, Coefficient as the 3D length and
        // Variance as the slope toward B; the last node gets zeros.
        if (B != null) {
            C.setLastDistance(C.distanceToTrack(B));
            double deltaQuota2 = B.getRawValue() - C.getRawValue();
            C.setCoefficient(Math.sqrt(C.getLastDistance() * C.getLastDistance() + deltaQuota2 * deltaQuota2));
            C.setVariance(Math.atan(deltaQuota2 / C.getLastDistance()));
        } else {
            C.setLastDistance(0);
            C.setCoefficient(0);
            C.setVariance(0);
        }

        // Timer is projected onto the horizontal with the cosine of each slope: a Timer of 10
        // gives 10 on a flat leg and 5 on a 60-degree leg, so LowerBound and MinValue shrink as
        // the legs steepen.
        C.setLowerBound(C.getCurveRadius() * Math.cos(C.getRise()));
        C.setMinValue(C.getCurveRadius() * Math.cos(C.getVariance()));


        // Turn offsets are computed only for interior nodes whose isActive2 is false; first and
        // last nodes, and flagged nodes, take the else branch that collapses every offset onto the
        // node's position.
        if (A != null && B != null && !C.isActiveState()) {
            double bearingCA = GeoMath.bearing(A.getPosition(), C.getPosition());
            double bearingCB = GeoMath.bearing(C.getPosition(), B.getPosition());
            // deltaYaw is the heading change at C between the incoming and outgoing legs, and
            // deltaPitch the slope change, both normalized; Speed2 keeps the larger magnitude, so
            // a yaw of 0.3 and a pitch of -0.5 give 0.5.
            double deltaYaw = GeoMath.normalizeRadians(bearingCB - bearingCA);
            double deltaPitch = GeoMath.normalizeRadians(C.getVariance() - C.getRise());
            C.setCurrentSpeed(Math.max(Math.abs(deltaYaw), Math.abs(deltaPitch)));
            C.setAverageSpeed(Math.abs((deltaYaw)));
            C.setDuration(Math.abs(deltaPitch));

            // These start as the projected curve radius lengths and become the offset distances
            // back along the incoming leg and forward along the outgoing leg.
            C.setAltitudeGain(C.getLowerBound());
            C.setDistanceToNext(C.getMinValue());
            boolean needsRecalc = false;


            // Verifica spazio tra C e A: si riduce finché lo spazio basta
            // (ricalcolo) o finché entrambi i valori scendono sotto 0.5 (nessun ricalcolo)
            if (C.getSmoothing() * 0.999 < Math.max(C.getCurveRadius(), 0.2) + Math.max(A.getCurveRadius(), 0.2) + 0.1) {
                // Each pass takes 0.5 off the larger timer, with ties going to A. Example:
                // Smoothing 10 with timers C 6 and A 5: 9.99 < 11.1, so C drops to 5.5; 9.99 <
                // 10.6, so C drops to 5.0; 9.99 < 10.1 and the timers tie, so A drops to 4.5; now
                // 9.99 is not below 9.6 and the loop ends asking for a recalc.
                while (true) {
                    if (!(C.getSmoothing() * 0.999 < Math.max(C.getCurveRadius(), 0.2) + Math.max(A.getCurveRadius(), 0.2) + 0.1)) {
                        needsRecalc = true;
                        break;
                    }
                    // The outer if guarantees that the first pass shrinks a timer before any exit
                    // check can succeed.
                    if (C.getCurveRadius() > A.getCurveRadius()) {
                        C.decreaseCurveRadius(0.5);
                    } else {
                        A.decreaseCurveRadius(0.5);
                    }
                    if (C.getCurveRadius() < 0.5 && A.getCurveRadius() < 0.5) break;
                }
            }

            // Verifica spazio tra C e B; se eseguita, il suo esito sostituisce quello precedente
            if (C.getCoefficient() * 0.999 < Math.max(C.getCurveRadius(), 0.2) + Math.max(B.getCurveRadius(), 0.2) + 0.1) {
                needsRecalc = false;
                // Mirrors the loop above against the outgoing leg; a tie takes 0.5 off B, and C's
                // timer may already have been lowered by the first loop.
                while (true) {
                    if (!(C.getCoefficient() * 0.999 < Math.max(C.getCurveRadius(), 0.2) + Math.max(B.getCurveRadius(), 0.2) + 0.1)) {
                        needsRecalc = true;
                        break;
                    }
                    if (C.getCurveRadius() > B.getCurveRadius()) {
                        C.decreaseCurveRadius(0.5);
                    } else {
                        B.decreaseCurveRadius(0.5);
                    }
                    if (C.getCurveRadius() < 0.5 && B.getCurveRadius() < 0.5) break;
                }
            }

            // The recursive pass recomputes LowerBound and MinValue from the shrunk timers; since
            // timers only went down, both space checks now pass and that pass goes on to build the
            // offsets, so this call returns without overwriting its results.
            if (needsRecalc) {
                computeWaypointGeometry(C, A, B);
                return;
            }

            // Genera gli offset geografici
            C.setTarget(GeoMath.destination(C.getPosition(), C.getAltitudeGain(), bearingCA + Math.PI));
            C.setEndpoint(GeoMath.destination(C.getPosition(), C.getDistanceToNext(), bearingCB));
            C.setOrigin(GeoMath.midpoint(
                    GeoMath.destination(C.getPosition(), C.getAltitudeGain() / 2.0, bearingCA + Math.PI),
                    GeoMath.destination(C.getPosition(), C.getDistanceToNext() / 2.0, bearingCB)
            ));

            // Written as a negated >= so that a NaN timer is zeroed as well as any value below
            // 0.5.
            if (!(C.getCurveRadius() >= 0.5)) {
                C.setCurveRadius(0);
            }

            // Active is false when the node is reversed, or when it performs no actions and both
            // heading mode and gimbal mode are nonzero; addPoiWaypoint sets both to 2, so such a
            // node ends up inactive here unless it performs actions and is not reversed.
            C.setActive(!(C.isReversed() || (!C.isPerformActions() && C.getHeadingMode() != 0 && C.getGimbalMode() != 0)));

        } else {
            // Flat case: the three offset points are the node itself and all three heights equal
            // RawValue, so the path passes straight through the node.
            C.setTarget(C.getPosition());
            C.setEndpoint(C.getPosition());
            C.setOrigin(C.getPosition());
            C.setElevation(C.getRawValue());
            C.setHeightAboveGround(C.getRawValue());
            C.setLastTime(C.getRawValue());
            C.setAltitudeGain(0);
            C.setDistanceToNext(0);
        }

        // Scale follows the incoming slope and Weight the outgoing one; a missing neighbour zeroes
        // the matching value and resets the heights to RawValue, overriding whatever the branches
        // above wrote.
        if (A != null) {
            C.setScale(C.getRise());
        } else {
            C.setScale(0);
            C.setElevation(C.getRawValue());
            C.setLastTime(C.getRawValue());
            C.setHeightAboveGround(C.getRawValue());
        }
        if (B != null) {
            C.setWeight(C.getVariance());
        } else {
            C.setWeight(0);
            C.setElevation(C.getRawValue());
            C.setLastTime(C.getRawValue());
            C.setHeightAboveGround(C.getRawValue());
        }

        // For interior nodes, including isActive2 ones, heights are extrapolated along each slope:
        // RawValue 100, LowerBound 10 and a Rise whose tangent is 0.1 give an Elevation of 99,
        // replacing the flat values set above.
        if (A != null && B != null) {
            C.setElevation(C.getRawValue() - C.getLowerBound() * Math.tan(C.getRise()));
            C.setHeightAboveGround(C.getRawValue() + C.getMinValue() * Math.tan(C.getVariance()));
        }

        // Called once C's offset points and heights are settled, before the cumulative bounds
        // below are filled in.
        buildCameraPath(C);

        // For a node with a predecessor: SumDistance plus A's WindowSize minus A's MinValue plus
        // C's MaxValue minus C's LowerBound, e.g. 30 + 40 - 5 + 2 - 5 = 62; the first node gets 0.
        C.setUpperBound(A != null ? C.getSumDistance() + A.getWindowSize() - A.getMinValue() + C.getMaxValue()
                - C.getLowerBound() : 0);

        // WindowStart adds the outgoing distance, C's WindowSize minus MinValue when C has a
        // predecessor, and B's MaxValue minus LowerBound; the last node gets 0.
        if (B != null) {
            double leftPadOffset = C.getLastDistance();
            if (A != null) {
                leftPadOffset += C.getWindowSize() - C.getMinValue();
            }
            C.setWindowStart(leftPadOffset + B.getMaxValue() - B.getLowerBound());
        } else {
            C.setWindowStart(0);
        }
    }

    /**
     * Mostra il pannello di configurazione del waypoint.
     *
     * @param waypoint Waypoint da configurare.
     */
    void showWaypointPanel2(TrackNode waypoint) {
        // The container is shown before cameraController receives the waypoint to display.
        intervalPhotoConfiguratorContainer.setVisibility(View.VISIBLE);
        cameraController.setWaypoint(waypoint);
    }

    /**
     * Aggiunge un waypoint nella posizione geografica indicata.
     *
     * @param location Posizione WGS84.
     * @param tolerance Valore passato ad addWaypoint.
     * @return Valore restituito da addWaypoint.
     */
    public int findWaypointIndex(final LatLng location, final float tolerance) {
        // Only delegates to addWaypoint with a null second argument and passes its result back
        // unchanged.
        return addWaypoint(location, null, tolerance);
    }

    /**
     * Seleziona un waypoint e aggiorna i dati relativi.
     *
     * @param index Indice del waypoint nella lista.
     * @param waypoint Oggetto waypoint rappresentato.
     */
    void addPoi(int index, TrackNode waypoint) {
        // Memorizza il waypoint selezionato per l'aggiornamento successivo
        selectedWaypoint = waypoint;

        // Aggiorna l'indice del POI
        setCurrentPoi(index);
    }

    /**
     * Aggiunge un waypoint di accesso a un POI.
     *
     * @param poiNumber Indice del POI a cui aggiungere il waypoint.
     */
    public void addPoiWaypoint(final int poiNumber) {
        // The body runs later on the UI thread, so setMarkersDraggable at the end of this method
        // takes effect before the waypoint is attached to the POI.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("YourActivity", "fine add poi, " + currentPoiIndex);
                addPoiLabel.setVisibility(View.GONE);
                setMissionInfoVisible(true);
                resetPanels();
                // poiNumber is 1-based; both selectPoi and pois.get use poiNumber - 1, so 0 or a
                // value above pois.size() fails at pois.get.
                poiAdapter.selectPoi(poiNumber - 1);

                // Associa il waypoint selezionato al POI e ne aggiorna la grafica
                if (selectedWaypoint != null) {
                    // The heading target receives the 1-based POI number, and heading mode and
                    // gimbal mode of 2 feed the Active rule in computeWaypointGeometry.
                    selectedWaypoint.setHeadingTarget(poiNumber);
                    selectedWaypoint.setHeadingMode(2);
                    selectedWaypoint.setGimbalTarget(0);
                    selectedWaypoint.setGimbalMode(2);
                    applyWaypointDefaults(selectedWaypoint);
                    syncGimbalTarget(selectedWaypoint);
                    refreshMarker(selectedWaypoint);
                    // The last waypoint has no next entry, so the index is checked against
                    // waypoints.size() before the next waypoint's markers are updated.
                    int indexos = selectedWaypoint.getNextIndex();
                    if (indexos < waypoints.size()) {
                        updateWaypointMarkers(waypoints.get(indexos));
                    }
                    pois.get(poiNumber - 1).addWaypoint(selectedWaypoint);
                    // Cleared after attaching so that a later call does not add the same waypoint
                    // to a second POI; with no selection the POI gets no waypoint.
                    selectedWaypoint = null;
                }
            }

        });
        setMarkersDraggable(true);
    }

    public void pauseCesiumAnimation2() {
        String js = "pauseCesiumAnimation();";
        // evaluateJavascript runs the script asynchronously with no result callback, so the export
        // dialog opens without waiting for the animation to pause.
        cesiumView.evaluateJavascript(js, null);

        showKmlExportDialog();
    }

    /**
     * Ripristina la vista principale per la missione attiva.
     */
    public void resetMissionView() {
        // The highlight is removed through clearSelectedMarker before the reference is dropped.
        if (this.selectedMarker != null) {
            clearSelectedMarker();
            this.selectedMarker = null;
        }
        setWaypointInfoVisible(false);
        setPoiInfoVisible(false);
        this.counter = 0;
        // Ripristina l'aspetto dei pulsanti e layout
        addButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));


        bottomLayout.setVisibility(View.VISIBLE);

        // Marks the default layout as showing after the info panels are hidden and the bottom bar
        // is restored.
        defaultViewActive = true;

    }

    /**
     * Aggiorna tutti i waypoint estesi nella mappa.
     */
    public void refreshWaypointMarkers2() {
        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                TrackNode wp = waypoints.get(i);
                // Waypoints that are not extended are left as they are.
                if (wp.isExtended()) {
                    refreshWaypoint(wp);
                }
            }
        }
    }

    /**
     * Mostra la lista delle missioni disponibili.
     *
     * @param tags Lista di tag o identificativi delle missioni.
     */
    void showMissionList(List<String> tags) {
        listPanel.setVisibility(View.VISIBLE);
        // The panel becomes visible before tagsConfigurator receives the tags.
        tagsConfigurator.setTags(tags);
    }

    /**
     * Sposta un POI in una nuova posizione e aggiorna elevazioni.
     *
     * @param poi POI da spostare.
     * @param position Nuova posizione geografica.
     */
    public void movePoi(final PointOfInterest poi, final LatLng position) {
        poi.setPosition(position);
        // The POI's flag is cleared, it is highlighted and its linked waypoints are removed before
        // the new elevation is looked up.
        refreshWaypointsAt(poi.getIndex(), false);
        scrollToItem(poi.getIndex() - 1);
        removeWaypointsOfPoi(poi.getIndex());
        Double lastPosition = altitudeCalculator.lookupElevation(poi);
        // When lookupElevation returns -9999, altitude and speed are both set to -9999 and a
        // priority request is made only for active POIs; otherwise speed is altitude minus
        // altitudeCalculator.elevation, so 250 and 200 give 50, and the item update follows.
        if (lastPosition == -9999) {
            poi.setAltitude(-9999);
            poi.setSpeed(-9999);
            if (poi.isActive()) {
                altitudeCalculator.requestPriority(poi);
            }
        } else {
            poi.setAltitude(lastPosition);
            poi.setSpeed(poi.getAltitude() - altitudeCalculator.elevation);
            onMissionItemUpdated(poi);
        }
    }

    /**
     * Crea i marker visivi per tutti i POI: le icone sono generate in parallelo,
     * i marker sono poi aggiunti alla mappa sul thread UI.
     */
    public void createPoiMarkers() {
        long start = System.currentTimeMillis();

        // 1. Preparazione dei MarkerOptions leggeri
        List<MarkerOptions> poiMarkerOptions = new ArrayList<>();
        // Icons are built on a local pool of four threads; the collection loop below blocks on
        // each future, so this method returns only after every icon task has finished or failed.
        ExecutorService poiExecutor = Executors.newFixedThreadPool(4);  // Pool di 4 thread
        List<Future<MarkerOptions>> poiFutures = new ArrayList<>();

        for (int i = 0; i < pois.size(); i++) {
            final PointOfInterest poi = pois.get(i);
            Log.d("poi", "pre generazione icona POI " + i + " - " + poi);
            Future<MarkerOptions> future = poiExecutor.submit(new Callable<MarkerOptions>() {
                @Override
                public MarkerOptions call() {
                    // The 1-based index is recomputed inside the task with indexOf, which returns
                    // the first match, so a POI listed twice gets the index of its first entry.
                    final int index = pois.indexOf(poi) + 1;
                    poi.setIndex(index);
                    Log.d("poi", "generazione icona POI " + poi);

                    // icona del marker
                    BitmapDescriptor icon = createPoiMarkerIcon(poi);

                    return new MarkerOptions()
                            .position(poi.getPosition())
                            .icon(icon)
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.5f)
                            .zIndex(10)
                            .draggable(byFlightMode);
                }
            });
            poiFutures.add(future);
        }

        // Raccogli i risultati dalla generazione asincrona
        for (Future<MarkerOptions> future : poiFutures) {
            try {
                // A failed task is logged and skipped; the UI loop pairs option i with
                // pois.get(i), so that pairing lines up only when every task succeeds.
                poiMarkerOptions.add(future.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // shutdown comes after all results are collected, so no submitted task is cut short.
        poiExecutor.shutdown();

        // 2. Creiamo un Latch per sapere quando sono stati aggiunti tutti i marker
        latchCountdown = new CountDownLatch(poiMarkerOptions.size());

        // 3. Aggiunta dei marker sulla mappa
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                long markersStart = System.currentTimeMillis();
                for (int i = 0; i < poiMarkerOptions.size(); i++) {
                    MarkerOptions markerOptions = poiMarkerOptions.get(i);
                    PointOfInterest poi = pois.get(i);

                    // Empty POIs get no marker but still count down the latch.
                    if (!poi.isEmpty()) {
                        Marker marker = map.addMarker(markerOptions);
                        poi.setMarker(marker);
                        marker.setTag(poi);
                    }
                    // Segnala il POI come elaborato
                    if (latchCountdown != null) latchCountdown.countDown();
                }

                long markersEnd = System.currentTimeMillis();
            }
        });
        // awaitMapReady runs on its own thread so that this method returns without waiting for the
        // posted runnable.
        new Thread(this::awaitMapReady).start();
    }

    /**
     * Mostra il pannello di modifica della missione.
     * Aggiorna la visibilita dei controlli e della interfaccia relativa.
     */
    void showEditPanel() {
        // The current mission is saved before edit mode is entered and the toolbar is swapped in.
        saveMission();
        editMode = true;
        byFlightToolbar.setVisibility(View.VISIBLE);
        missionInfoPanel.setVisibility(View.GONE);
    }

    /**
     * Crea i marker dei waypoint sulla mappa, con le relative label,
     * e al termine mostra il pulsante dei waypoint.
     */
    public void createWaypointMarkers() {
        long start = System.currentTimeMillis();
        List<MarkerOptions> markerOptionsList = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(4);  // ThreadPool di 4 thread
        List<Future<MarkerOptions>> futures = new ArrayList<>();

        for (int i = 0; i < waypoints.size(); i++) {
            final TrackNode waypoint = waypoints.get(i);
            Future<MarkerOptions> future = executor.submit(new Callable<MarkerOptions>() {
                @Override
                public MarkerOptions call() {
                    // The 1-based position is stored with setPoints and shown in the title, so
                    // waypoint 0 is labelled "Waypoint n.1".
                    final int index = waypoints.indexOf(waypoint) + 1;
                    waypoint.setNextIndex(index);
                    BitmapDescriptor icon = createWaypointIcon(waypoint);
                    return new MarkerOptions()
                            .position(waypoint.getPosition())
                            .title("Waypoint n." + index)
                            .snippet("Altitude: " + waypoint.getRawValue() + "m")
                            .icon(icon)
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.5f)
                            .zIndex(20)
                            .draggable(byFlightMode);
                }
            });
            futures.add(future);
        }

        // Aggiungi i risultati alla lista
        for (Future<MarkerOptions> future : futures) {
            try {
                markerOptionsList.add(future.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        executor.shutdown();

        // Sized to the collected options; waitAndShow below waits on this field.
        latchCountdown = new CountDownLatch(markerOptionsList.size());

        // Aggiungi i marker alla mappa
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                long addMarkerStart = System.currentTimeMillis();
                for (int i = 0; i < markerOptionsList.size(); i++) {
                    MarkerOptions markerOptions = markerOptionsList.get(i);
                    TrackNode waypoint = waypoints.get(i);

                    // Each waypoint gets a draggable marker at z-index 20, above the POI markers
                    // at 10, plus a flat, non-draggable label at z-index 2 whose visibility
                    // follows mission.isGimbalLock().
                    Marker marker = map.addMarker(markerOptions);
                    waypoint.setStartMarker(marker);
                    marker.setTag(waypoint);


                    // Crea label
                    MarkerOptions labelOpt = new MarkerOptions()
                            .position(waypoint.getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(getWaypointDrawable(waypoint)))
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.5f)
                            .flat(true)
                            .zIndex(2)
                            .draggable(false);

                    Marker labelMarker = map.addMarker(labelOpt);
                    labelMarker.setVisible(mission.isWaypointHeading());
                    waypoint.setLabelMarker(labelMarker);

                    updateMarkerAsync(waypoint);

                    // Latch per sincronizzare

                    CountDownLatch param1 = new CountDownLatch(1);
                    CountDownLatch param2 = new CountDownLatch(1);

                    createMarkerAsync(waypoint, param1, param2);

                    new Thread(() -> waitForBoth(param1, param2, waypoint)).start();
                }

                long addMarkerEnd = System.currentTimeMillis();
                // Started after the loop, so it begins waiting only once every marker has been
                // added.
                new Thread( () -> waitAndShow()).start();

            }

            /**
             * Aggiorna il marker del waypoint.
             *
             * @param waypoint Waypoint da aggiornare visivamente
             */
            private void refreshWaypointMarker(TrackNode waypoint) {
                refreshMarker(waypoint);
            }

            /**
             * Attende entrambi i latch, poi aggiorna il marker sul thread UI.
             *
             * @param p1 Primo latch
             * @param p2 Secondo latch
             * @param waypoint Waypoint associato
             */
            private void waitForBoth(CountDownLatch p1, CountDownLatch p2, TrackNode waypoint) {
                try {
                    p1.await();
                    p2.await();
                    uiHandler.post(() -> refreshWaypointMarker(waypoint));
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the marker refresh is skipped.
                    Thread.currentThread().interrupt();
                }
            }

            /**
             * Segna i marker come pronti e mostra il pulsante dei waypoint.
             */
            private void showWaypointButton() {
                // Marks the waypoint markers as ready before the button appears.
                dialogHelper = true;
                editMissionButton.setVisibility(View.VISIBLE);
            }

            /**
             * Attende che tutti i marker siano stati aggiunti,
             * poi mostra il pulsante sul thread UI.
             */
            private void waitAndShow() {
                try {
                    // If interrupted, the stack trace is printed and the button stays hidden.
                    latchCountdown.await();
                    uiHandler.post(() -> showWaypointButton());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Tenta di aprire il file KML specificato nell'app Google Earth,
     * se installata.
     *
     * @param filename Nome del file KML da aprire.
     */
    public void openKmlInEarth(String filename) {
        // Costruisci l'oggetto File per il KML nella cartella di esportazione
        File kmlFile = new File(getExternalFilesDir(null), filename);

        // Costruisci l'URI utilizzando FileProvider
        Uri kmlUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".provider",
                kmlFile
        );

        // Crea un Intent ACTION_VIEW per aprire il file con Google Earth
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The KML MIME type lets Google Earth claim the intent, and the read grant lets the
        // receiving app open the content URI.
        intent.setDataAndType(kmlUri, "application/vnd.google-earth.kml+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Controlla se Google Earth è installato
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // Mostra un messaggio se Google Earth non è installato
            Toast.makeText(this, R.string.google_earth_is_not_installed_please_install_it_to_view_the_kml_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sposta un waypoint alla posizione fornita.
     * Aggiorna i marker, il percorso e l'elevazione.
     *
     * @param waypoint Il waypoint da spostare.
     * @param position Nuova posizione geografica.
     */
    public void moveWaypoint(final TrackNode waypoint, LatLng position) {
        waypoint.setPosition(position);
        // Extended waypoints are refreshed in place; others reset themselves and their neighbours
        // by first index, redraw the mission path and then refresh the next waypoint's markers
        // when one exists.
        if (waypoint.isExtended()) {
            refreshWaypoint(waypoint);
        } else {
            resetWaypointAndNeighbors(waypoint.getFirstIndex());
            redrawMissionPath();
            if (waypoint.getFirstIndex() < waypoints.size() - 1) {
                updateMarkerAsync(waypoints.get(waypoint.getFirstIndex() + 1));
                createMarkers(waypoints.get(waypoint.getFirstIndex() + 1));
            }
        }
        updateMarkerAsync(waypoint);
        // getLabelMarker is expected to be set, as createWaypointMarkers does, before a waypoint
        // is moved.
        waypoint.getLabelMarker().setPosition(position);

        // Same two-latch pattern as in createWaypointMarkers: a background thread waits for both
        // latches and then posts the marker refresh to the UI thread.
        CountDownLatch param1 = new CountDownLatch(1);
        CountDownLatch param2 = new CountDownLatch(1);

        createMarkerAsync(waypoint, param1, param2);

        // Attende entrambi i latch, poi aggiorna il marker sul thread UI
        new Thread(() -> {
            try {
                param1.await();
                param2.await();
                uiHandler.post(() -> refreshMarker(waypoint));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();


        applyWaypointDefaults(waypoint);

        // Aggiorna l'elevazione
        Double lastPosition = altitudeCalculator.lookupElevation(waypoint);
        // On -9999, both fields take that value and a priority request is made for active
        // waypoints and the first one; otherwise the first waypoint also triggers
        // refreshAfterFetch and a POI panel update before speed is set to altitude minus
        // altitudeCalculator.elevation.
        if (lastPosition == -9999) {
            waypoint.setAltitude(-9999);
            waypoint.setSpeed(-9999);
            if (waypoint.isActive() || waypoint.getFirstIndex() == 0) {
                altitudeCalculator.requestPriority(waypoint);
            }
        } else {
            if (waypoint.getFirstIndex() == 0) {
                altitudeCalculator.refreshAfterFetch();
                refreshPoiPanel();
            }

            waypoint.setAltitude(lastPosition);
            waypoint.setSpeed(waypoint.getAltitude() - altitudeCalculator.elevation);
            onMissionItemUpdated(waypoint);
        }
    }

    /**
     * Left empty; the interface requires the method.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCameraIdle() {
        float mapZ = map.getCameraPosition().zoom;
        if (mapCircleDistance != null) {
            mapCircleDistance.getCenterToTopDistance();
            // The view height is converted with pxToDp, and maxDistance is the centre-to-top
            // distance divided by that height, times 60: 1200 over a 600 dp map gives 120.
            final float altezzaTelefono = pxToDp(findViewById(R.id.mapView).getHeight());
            maxDistance = mapCircleDistance.getCenterToTopDistance() / altezzaTelefono * 60.0;
            Log.d("Distance", "distanza Necessaria: " + maxDistance);
            // Waypoint markers are refreshed only on a zoom change; a pan or rotation alone does
            // not refresh them.
            if (mapZ != mapZoom) {
                mapZoom = mapZ;
                refreshWaypointMarkers();
            }
        }

        final GoogleMap mappa = map;
        if (mappa != null) {
            lastZoom = mappa.getCameraPosition().bearing;
            if (googleMap != null) {
                Log.d("Map", "Mappa drag rotazione " + lastZoom);

                // googleMap keeps its own target, zoom and tilt and takes only the bearing from
                // map, so the two maps rotate together.
                CameraPosition currentCameraPosition = googleMap.getCameraPosition();


                CameraPosition newCameraPosition = new CameraPosition.Builder()
                        .target(currentCameraPosition.target)
                        .zoom(currentCameraPosition.zoom)
                        .tilt(currentCameraPosition.tilt)
                        .bearing(lastZoom)
                        .build();

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
            }

            Log.d("Map", "Mappa opioni rotazione pre " + lastZoom);
            // The same bearing is forwarded to flightController and missionLayer after googleMap
            // has been moved.
            flightController.rotateMapCamera(lastZoom);
            missionLayer.rotateMap(lastZoom);
        }
    }

    @Override
    public void onClick(View button) {
        // Each id maps to one action; the stop button calls droneController directly, and any
        // other id falls through the switch and does nothing.
        switch (button.getId()) {
            case R.id.configurePoiButton:
                onConfigurePoiClicked();
                break;
            case R.id.configureWaypointButton:
                onConfigureWaypointClicked();
                break;
            case R.id.deletePoiButton:
                deleteSelectedPoi();
                break;
            case R.id.deleteWaypointButton:
                deleteSelectedWaypoint();
                break;
            case R.id.configureMissionButton:
                toggleMapMode();
                break;
            case R.id.editMissionButton:
                setMissionActive(true);
                break;
            case R.id.startMissionButton:
                checkFeatureAccess();
                break;
            case R.id.saveMissionButton:
                saveMission();
                break;
            case R.id.exitMissionViewButton:
                handleExit();
                break;
            case R.id.stopMissionButton:
                droneController.stopMissionAction();
                break;
            case R.id.previousPoiButton:
                selectPreviousPoi();
                break;
            case R.id.nextPoiButton:
                selectNextPoi();
                break;
            case R.id.previousWaypointButton:
                selectPreviousWaypoint();
                break;
            case R.id.nextWaypointButton:
                selectNextWaypoint();
                break;
            case R.id.searchLocationButton:
                searchLocation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be open before loadPreferencesAndPurchase runs, since that call comes
        // next.
        preferences = getSharedPreferences("mavenPreferences", MODE_PRIVATE);
        loadPreferencesAndPurchase();

        altitudeCalculator = new ElevationLoader(this);
        // Three single-thread executors, each running its tasks one at a time in submission order;
        // onDestroy shuts each one down.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        ioExecutor = Executors.newSingleThreadExecutor();
        executor = Executors.newSingleThreadExecutor();
        Log.v("oncreate", "waypoint mission planner");
        setContentView(R.layout.activity_waypoint_mission_planner);
        createLocationRequest();
        // The callback is built here and started in onResume, so startLocationUpdates always finds
        // it set.
        locationCallback = new LocationUpdateCallback(this);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Check location permission
        if (((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            // With either fine or coarse permission granted, the last known fix is fetched at
            // once; otherwise the request goes out, and onRequestPermissionsResult starts updates
            // if it is granted.
            locationClient.getLastLocation().addOnSuccessListener(location -> onLastKnownLocation(location));
        } else {
            // Request permission if not granted
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_LOCATION_PERMISSION);
        }
        // Initialize Google Map
        mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapView);
        // The map arrives later in onMapReady, so nothing in the rest of onCreate can use map.
        mapFragment.getMapAsync(this);
        dragMapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapDragView);
        initMap();

        background = createRoundedBackground(
                Color.argb(255, 61, 198, 88),
                10
        );
        bindViews();
        View rootView = findViewById(android.R.id.content);
        // Every panel gets the activity twice, as context and as owner, plus the content root it
        // binds its views from; bindViews runs first so the activity's own views exist before the
        // panels are built.
        poiAdapter = new CameraController(this, rootView, this);
        flightController = new MissionController(this, rootView, this);
        missionLayer = new PoiPanel(this, rootView, this);
        missionController = new PlaceSearchView(this, rootView, this);
        mapRenderer = new ActionConfigurator(this, rootView, this);
        // The action list is shown as soon as its configurator exists.
        mapRenderer.showActionList();
        cameraController = new IntervalPhotoPanel(this, rootView, this);
        tagsConfigurator = new TagsConfigurator(this, rootView, this);
        droneController = new MissionExecutor(this, rootView, this);
        // Posting defers the waypoint count refresh until after onCreate and the current message
        // have finished, once the views are attached.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                droneController.refreshWaypointCount();
            }
        });

        // Get mission folder from intent
          missionName = getIntent().getStringExtra("mission_folder");
          createPreview = getIntent().getBooleanExtra("create_preview", false);
        // With no mission_folder extra, no mission is loaded, isMissionLoaded stays false and
        // location fixes never refocus the map.
        if (missionName != null) {
            Log.d("WaypointMission", "Received mission folder: " + missionName);
            loadMissionFile();


        } else {
            Log.d("WaypointMission", "No mission folder provided");
        }

        // Fullscreen with the navigation bar hidden, so the map uses the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );


        // Returning false leaves every touch unconsumed, so the container's own handling still
        // sees the events.
        findViewById(R.id.missionExecutionContainer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        clearPlaceholder();
        // The drag icon is decoded only to measure it; the pin tip sits at 93% of its height. For
        // a 120 px icon, dragTipOffsetPx becomes (int)(120 * 0.93) = 111, the screen distance
        // added during a drag to get from the marker position to the tip.
        Bitmap dragIcon = BitmapFactory.decodeResource(getResources(), R.drawable.waypointevodrag);
        // The pin tip sits at 93% of the drag icon's height
        dragTipOffsetPx = (int) (dragIcon.getHeight() * 0.93);
        Log.d("WaypointMission", "Marker offset " + dragTipOffsetPx + " - " + dragIcon.getHeight());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("WaypointMission", "ondestroy now");

        // The text-to-speech engine and both media players are released and nulled so no native
        // resources stay allocated.
        if (speech != null) {
            speech.stop();
            speech.shutdown();
            speech = null;
        }
        if (startPlayer != null) {
            startPlayer.release();
            startPlayer = null;
        }
        if (endPlayer != null) {
            endPlayer.release();
            endPlayer = null;
        }

        // The panels release their map objects before the maps themselves are cleared below.
        flightController.releaseMap();
        missionLayer.release();

        dragMarker.remove();
        dragMarker = null;
        // Clean up Google Maps
        if (mapCircleDistance != null) {
            mapCircleDistance.release();
            mapCircleDistance = null;
        }

        // Listeners are detached before clear(), so removing the markers cannot fire callbacks
        // back into this activity.
        if (map != null) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            } else {
                map.setMyLocationEnabled(false);
            }
            map.setOnCameraIdleListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMarkerDragListener(null);
            map.setOnMapLoadedCallback(null);
            map.clear();
        }
        if (googleMap != null) {
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                googleMap.setMyLocationEnabled(false);
            }
            googleMap.setOnCameraIdleListener(null);
            googleMap.setOnMapLongClickListener(null);
            googleMap.setOnMapClickListener(null);
            googleMap.setOnMarkerClickListener(null);
            googleMap.setOnMarkerDragListener(null);
            googleMap.setOnMapLoadedCallback(null);
            googleMap.clear();
        }
        if (map != null) {
            map.clear();
        }
        if (googleMap != null) {
            googleMap.clear();
        }
        // Each waypoint drops its own markers before the list is emptied and nulled.
        if (waypoints != null) {
            for (TrackNode track : waypoints) {
                track.clearMarkers();
            }
            waypoints.clear();
            waypoints = null;
        }
        if (pois != null) {
            pois.clear();
            pois = null;
        }
        // Updates stop before the callback loses its activity reference and the client is dropped.
        stopLocationUpdates();
        if (locationCallback != null) {
            locationCallback.clearActivity();
            locationCallback = null;
        }
        locationClient = null;
        Log.d("WaypointMissionPlannerActivity", "onDestroy: Location updates stopped and callback cleared");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragments are removed only while the fragment manager is alive;
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        if (!fragmentManager.isDestroyed()) {
            if (mapFragment != null) {
                fragmentManager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
                mapFragment.onDestroy();
                mapFragment = null;
            }
            if (dragMapFragment != null) {
                fragmentManager.beginTransaction().remove(dragMapFragment).commitAllowingStateLoss();
                dragMapFragment.onDestroy();
                dragMapFragment = null;
            }
        }
        // The static map is nulled so no later instance sees this activity's map.
        map = null;
        googleMap = null;
        // shutdown() accepts no new tasks but lets queued ones finish, so background work may
        // still run briefly after onDestroy.
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
            backgroundExecutor = null;
        }
        if (ioExecutor != null && !ioExecutor.isShutdown()) {
            ioExecutor.shutdown();
            ioExecutor = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        // Removes every pending callback and message on uiHandler so none runs against the
        // torn-down activity.
        uiHandler.removeCallbacksAndMessages(null);
        droneController.release();
        droneController = null;
        // An open dialog is dismissed only if it is showing; the reference is cleared either way.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        activeDialog = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onMapReady(GoogleMap readyMap) {
        map = readyMap;
        // The center distance helper is built before the permission check, so it exists even when
        // the rest of setup is skipped.
        mapCircleDistance = new MapCenterDistance(readyMap);

        // Without any location permission the method returns here, and none of the map listeners
        // below nor droneController.setMap are set up.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

        } else {
            return;
        }

        // The blue my-location layer is shown only in byFlightMode.
        if (byFlightMode) {
            map.setMyLocationEnabled(true);
        } else {
            map.setMyLocationEnabled(false);

        }
        // Configure map UI
        map.getUiSettings().setMyLocationButtonEnabled(true );

        map.getUiSettings().setCompassEnabled(false);
        map.setBuildingsEnabled(false);
        // The settings panel applies its own map options between the UI toggles here.
        poiAdapter.syncMapType();
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        if (tabletLayout) {

        }
        // Marks the mission as needing a refresh every time a map becomes ready.
        isMissionDirty = true;
        // Unlike the location callback, this refocuses for any loaded mission when not busy; the
        // two branches differ only in what they log.
        if (busy2 == false && isMissionLoaded) {

            if(editing==false && waypoints.size()<=0) {
                Log.v("mapready", "user location map ready " + currentLatLng);

            } else {
                Log.v("mapready", "zommmo su missione" + currentLatLng);
            }
            updateMapForMission();
        }

        // Map gesture listeners
        map.setOnCameraIdleListener(this);

         // A long press is the only way shown here to add a point by touch.
         map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                onPointAdded(latLng);
            }
        });

        // A tap on empty map either cancels the current marker selection and hides the waypoint
        // and POI info panels, or, with no selection, clears the selection state.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
             @Override
             public void onMapClick(LatLng latLng) {
                 Log.d("map","on map click:  " +latLng);

                 if(currentPoiIndex>0) {
                     return;
                 }
                 if (selectedMarker != null) {
                     clearSelectedMarker();
                     selectedMarker = null;
                     setWaypointInfoVisible(false);
                     setPoiInfoVisible(false);
                     counter = 0;
                 } else {
                     maybeShowHint();
                 }
                 if (byFlightMode) {


                 } else {

                 }
             }
        });

        // Reason 1 is GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE, so only user pans and
        // zooms reset counter.
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

            @Override
            public void onCameraMoveStarted(int reason)
            {
                if(reason == 1) { // gesture
                    counter = 0;
                }

            }

        });
        // Every branch returns true, which stops the map's default info window and camera
        // centering on a marker tap.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(currentPoiIndex>0) {
                    return true;
                }
                // Outside byFlightMode, tapping a marker clears the selection instead of selecting
                // it.
                if (byFlightMode == false) {
                    maybeShowHint();
                    return true;
                }
                if(configPanelOpen) {
                    return true;
                }
                // Only waypoint and POI tags can be selected, and the tag is cast to Target before
                // the type check.
                Target tag = (Target) marker.getTag();

                if (tag != null && (tag instanceof TrackNode || tag instanceof PointOfInterest)) {
                    selectMarker(marker);
                }
                return true; // Consume to prevent default behavior
            }
        });
        // The changed flag tells onMarkerDragEnd whether any drag update arrived; it is true from
        // drag start until the first onMarkerDrag.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            // True from drag start until the first drag update
            boolean changed = false;
            @Override
            public void onMarkerDragStart(Marker marker) {
                // The drag UI replaces the info panels and locks map gestures so the camera is
                // driven only by the drag code.
                clearDragState();
                marker.hideInfoWindow();
                Target tag = (Target) marker.getTag();
                draggedTag = tag;
                draggingLabel.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.VISIBLE);
                setWaypointInfoVisible(false);
                setPoiInfoVisible(false);
                setMissionInfoVisible(false);
                setMapInteractionEnabled(false);
                // The drag icon's anchor, later reset on the first drag update and again at drag
                // end.
                marker.setAnchor(0.5f, 0.60f);
                changed = true;
                if (draggedTag != null) {

                    if (draggedTag instanceof TrackNode || draggedTag instanceof TargetStub) {
                        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointevodrag));
                    } else if (draggedTag instanceof PointOfInterest) {
                        // The POI index is lowered by one to pick the drag drawable, so the POI
                        // with index 1 uses slot 0.
                        marker.setIcon(BitmapDescriptorFactory.fromResource(getPoiDragDrawable(((PointOfInterest) draggedTag).getIndex() - 1)));

                    }
                }

                // Reads tag without a null check, so every draggable marker must carry a Target
                // tag.
                dragMarker.setPosition(tag.getPosition());

                // Zooms to the maximum level on the dragged point for precise placement.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tag.getPosition(), googleMap.getMaxZoomLevel()));


            }
            @Override
            public void onMarkerDrag(Marker marker) {

                // On the first update only, the anchor moves to the icon's top edge, so the marker
                // position is the top of the icon.
                if(changed) {
                    marker.setAnchor(0.5f, 0.0f);
                    changed = false;
                }

                // Marker position to screen, then dragTipOffsetPx pixels down, then back to LatLng
                // gives the geographic point under the pin tip. With the marker at screen y 400
                // and an offset of 111, the point at y 511 is used.
                Projection projection = map.getProjection();
                // Get visual position in screen coordinates
                Point mainPos = projection.toScreenLocation(marker.getPosition());
                // Apply vertical offset to reach the pin tip

                    mainPos.y += dragTipOffsetPx;


                // startPoint is the tip position; both the previews and the drag marker use it
                // rather than the raw marker position.
                LatLng startPoint = projection.fromScreenLocation(mainPos);
                if(draggedTag != null) {
                    if (draggedTag instanceof TrackNode || draggedTag instanceof TargetStub) {

                        updateRoutePreview(startPoint);
                    } else if (draggedTag instanceof PointOfInterest) {

                        PointOfInterest draggedPoi = (PointOfInterest) draggedTag;
                        previewPoiMove(draggedPoi, startPoint);
                    }
                }

                // Keep the drag marker in sync with the dragged marker
                dragMarker.setPosition(startPoint);
                // The camera follows the tip at maximum zoom, keeping the dragged point centred as
                // the finger moves.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPoint, googleMap.getMaxZoomLevel()));
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Haptic feedback on release, before any model change.
                onHapticTap();
                Target tag = (Target) marker.getTag();
                LatLng newPos;
                // If at least one drag update ran, the tip position is computed the same way as in
                // onMarkerDrag; if the marker was released without moving, the tag's stored
                // position is kept.
                if(!changed) {
                    Projection projection = map.getProjection();
                    // Get visual position in screen coordinates
                    Point currentPosition = projection.toScreenLocation(marker.getPosition());
                    // Apply vertical offset to reach the pin tip

                        currentPosition.y += dragTipOffsetPx;


                    newPos = projection.fromScreenLocation(currentPosition);
                    marker.setPosition(newPos);

                } else {
                    newPos = tag.getPosition();
                }
                marker.setPosition(newPos);
                // 0.93 matches the tip fraction used for dragTipOffsetPx, so at rest the marker
                // position is the pin tip.
                marker.setAnchor(0.5f, 0.93f);

                tag = (Target) marker.getTag();
                if (tag != null) {
                    if (tag instanceof TrackNode) {
                        // The last argument, -9999.0f, is passed the same way to addWaypoint for
                        // the stub case.
                        int index = GeoMath.validateInsertPoint(newPos, waypoints, ((TrackNode) tag).getFirstIndex(), false, maxDistance, -9999.0f);
                        // A positive code from the validation shows its hint and snaps the
                        // marker back to the waypoint's stored position; otherwise the waypoint is
                        // moved to the drop point.
                        if (index > 0) {
                            reportInvalidWaypoint(index);
                            syncMarkerPosition((TrackNode) tag);

                        } else {  moveWaypoint((TrackNode) tag, newPos);
                        }
                        selectMarker(marker, false);
                    } else if (tag instanceof PointOfInterest) {
                        // Moving a POI needs no validation; the marker is reselected after the
                        // move.
                        movePoi((PointOfInterest) tag, newPos);
                        selectMarker(marker, false);
                    } else if (tag instanceof TargetStub) {
                        // Dropping a stub adds a new waypoint at the stub's waypoint first index.
                        // A positive result refreshes the stub's own waypoint; otherwise the
                        // waypoint now at that index in the list is refreshed. createMarkers then
                        // rebuilds that waypoint's markers.
                        TargetStub endMarker = (TargetStub) tag;
                        TrackNode t2;

                        if(addWaypoint(newPos, endMarker.getWaypoint().getFirstIndex(), -9999.0f)>0){
                            updateMarkerAsync(endMarker.getWaypoint());
                            t2 = endMarker.getWaypoint();
                        } else {
                            updateMarkerAsync(waypoints.get(endMarker.getWaypoint().getFirstIndex()));
                            t2 = waypoints.get(endMarker.getWaypoint().getFirstIndex());
                        }
                        createMarkers(t2);
                    }
                }
                // Clean up drag state
                draggedTag = null;
                // Any preview polyline left from the drag is removed so it does not stay on the
                // map.
                if (draggedPolyline != null) {
                    draggedPolyline.remove();
                    draggedPolyline = null;
                }

                // The drag UI is hidden and the mission info comes back; map gestures are not
                // re-enabled here.
                draggingLabel.setVisibility(View.GONE);

                footerView.setVisibility(View.GONE);

                setMissionInfoVisible(true);

            }


        });
        // The executor gets the map only after every listener is attached.
        droneController.setMap(map);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startLocationUpdates in onResume, so no updates arrive while the screen is
        // not in the foreground.
        stopLocationUpdates();
        Log.d("WaypointMissionPlannerActivity", "onPause: Location updates stopped");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Only the first result, ACCESS_FINE_LOCATION given the request order in onCreate,
            // decides whether updates start.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, start location updates
                startLocationUpdates();
            } else {
                // Handle permission denied
                Toast.makeText(this, "Location permission denied. Unable to start location updates.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With location services off, the user is warned and a loaded, empty, unedited mission may
        // refocus the map from the last known currentLatLng.
        if(!isLocationAvailable(this)) {
            Toast.makeText(this, "Location services are disabled. Please enable them for better functionality.", Toast.LENGTH_LONG).show();

            if (busy2 == false && isMissionLoaded && (waypoints.size()==0) && (editing == false)) {
                Log.v("oncreate", "user location  focus update " + currentLatLng);
                updateMapForMission();
            }

        }
        // Updates are requested even when location services are off.
        startLocationUpdates();
        Log.d("WaypointMissionPlannerActivity", "onResume: Location updates started");
        // Called on every resume, after location updates are requested.
        droneController.onResumeMission();

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    /**
     * Posts setRunningUi to the UI thread, so it can be called from the background executors.
     */
    void runPlannerStep(int mode) { runOnUiThread(() -> setRunningUi(mode)); }

    /**
     * Returns editMode.
     */
    public Boolean getPendingFlag() {
        return editMode;
    }

    /**
     * Only clears isPaused; nothing else about navigation changes.
     */
    void resetNavigationFlag() {
        isPaused = false;
    }

    /**
     * Starts an update of the node at `index` and hands its two latches to a new background
     * thread, which waits in `awaitThenRefresh` so the calling thread is never blocked. The
     * next node is updated the same way when one exists: with 5 nodes, index 3 updates nodes 3 and
     * 4, and index 4 updates only node 4. A negative index does nothing.
     */
    void refreshRoutePosition(int index) {
        int nextIndex = index + 1;
        if (index < 0) {
            return;
        }
        TrackNode waypoint = waypoints.get(index);
        CountDownLatch firstLatch = new CountDownLatch(1);
        CountDownLatch secondLatch = new CountDownLatch(1);
        createMarkerAsync(waypoint, firstLatch, secondLatch);
        new Thread(() -> awaitThenRefresh(firstLatch, secondLatch, waypoint)).start();
        // The following waypoint depends on this one, so it is updated as well
        if (index < waypoints.size() - 1) {
            TrackNode nextWaypoint = waypoints.get(nextIndex);
            CountDownLatch nextFirstLatch = new CountDownLatch(1);
            CountDownLatch nextSecondLatch = new CountDownLatch(1);
            createMarkerAsync(nextWaypoint, nextFirstLatch, nextSecondLatch);
            new Thread(() -> awaitThenRefresh(nextFirstLatch, nextSecondLatch, nextWaypoint)).start();
        }
    }

    void onMissionActionsChanged() {
        flightController.refreshActionsList();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }

    /**
     * Inserts a new POI right after the first invalid POI; when `findFirstInvalidPoiIndex` returns
     * -1, nothing happens. For example, an invalid POI at index 2 gives insert position 3. After
     * the list is normalized, edit mode only resets the panels, while other modes also add a node
     * for the new POI.
     */
    void convertWaypointToPoi(LatLng latLng, float zoom, boolean checkState) {
        int index = findFirstInvalidPoiIndex();
        if (index > -1) {
            int position = index + 1;
            addPoi(latLng, position, zoom, checkState, "");
            normalizePoiList();
            if (editMode) {
                resetPanels();
            } else {
                addPoiWaypoint(position);
            }
            processDraggedItem(pois.get(index));
        }
    }

    public void redrawMission() {
        redrawMissionPath();
    }

    /**
     * Passes every node and every POI through `processDraggedItem`; because that call comes first
     * in each `&&`, it runs for every item even after a match. If any item returns true and is
     * active, the altitude scan restarts and the method returns early, marking the reload as
     * `confirmed` when a reload is running. Otherwise follow mode ends, and the edit state is
     * restored only when `dialogHelper` is set and no reload is running.
     */
    public void checkMissionState() {

        boolean completed = false;
        for (TrackNode waypoint : this.waypoints) {
            if (processDraggedItem(waypoint) && waypoint.isActive()) {
                completed = true;
            }
        }

        for (PointOfInterest poi : this.pois) {
            if (processDraggedItem(poi) && poi.isActive()) {
                completed = true;
            }
        }

        if (completed) {
            if (this.reloadInProgress) {
                this.confirmed = true;
            }
            this.altitudeCalculator.restartScan();
            return;
        }
        if (this.followMode2) {
            this.followMode2 = false;
            if (this.dialogHelper && !this.reloadInProgress) {
                refreshEditingMode();
                refreshEditState();
            }
        }

        // Markers, node data and POI links are rebuilt before `reloadInProgress` is cleared; while
        // the flag is set, `refreshOrbitWaypoint` skips its link updates and path redraws.
        if (this.reloadInProgress && !completed) {
            refreshWaypointMarkers2();
            refreshAllWaypoints();
            linkPoisToWaypoints();
            createPoiMarkers();
            this.reloadInProgress = false;
            runOnUiThread(this::refreshIfNeeded);

        }
    }

    public void onMissionTagsChanged() {
        poiAdapter.mergeTagsFromFiles();
   }

    /**
     * Without the KML export flag, a dialog explains the limits and calls `onDialogDismissed` when
     * dismissed; with the flag, the full feature opens directly.
     */
    public void checkFeatureAccess() {
        if (!isKmlExportAvailable) {

            poiAdapter.showMessageDialog(
                    getString(com.nortevo.maven.R.string.limited_waypoint_functionality),
                    getString(com.nortevo.maven.R.string.the_waypoint_feature_requires_a_purchase_for_full_functionality_without_the_purchase)+
                            getString(com.nortevo.maven.R.string.waypoint_execution_is_limited_to_2_waypoints_and_video_recording_is_not_available),
                    this::onDialogDismissed
            );

        } else {
            showRunMissionDialog();
        }
    }

    public MissionSettings getMissionSettings() {
        return this.mission;
    }

    /**
     * Latitude and longitude are written with six decimals only when the drone position is valid,
     * so an invalid fix leaves the old text. Heading is always written, with one decimal: 123.456
     * becomes "123.5°". `String.format` uses the default locale, so the decimal separator may be a
     * comma.
     */
    void refreshTelemetryViews() {
        MissionExecutor droneController = this.droneController;
        if (droneController != null) {
            LatLng position = droneController.getDronePosition();
            if (GeoMath.isValidLatLng(position)) {
                latitudeByFlightValue.setText(String.format("%.6f\u00b0", Double.valueOf(position.latitude)));
                longitudeByFlightValue.setText(String.format("%.6f\u00b0", Double.valueOf(position.longitude)));
            }
            headingByFlightValue.setText(String.format("%.1f\u00b0", Double.valueOf(this.droneController.getHeading())));
        }
    }

    /**
     * `poiIndex` is 1-based, so poiIndex 1 reads `pois[0]`; out-of-range values return at once.
     * Nodes still aimed at this POI get their pitch recomputed. The rest are collected and removed
     * only after the loop, because removing them from the POI's set while iterating it would break
     * the iteration.
     */
    public void onPoiAltitudeChanged(int poiIndex) {
        int index = poiIndex - 1;

        if (index < 0 || index >= pois.size()) {
            return;
        }

        PointOfInterest poi = pois.get(index);

        Set<TrackNode> waypoints = poi.getWaypoints();
        List<TrackNode> pending = new ArrayList<>();

        for (TrackNode waypoint : waypoints) {
            if (waypoint.getHeadingTarget() == poiIndex) {

                syncGimbalTarget(waypoint);

                continue;
            }
            pending.add(waypoint);
        }

        // Detach the waypoints that no longer point at this POI
        for (TrackNode waypoint : pending) {
            poi.removeWaypoint(waypoint);
        }

    }

    /**
     * For an orbit (extended) node, the threshold becomes the bearing from its POI to the node.
     * The snap point is then placed `getRank()` away from the POI along that bearing plus
     * `getPointType()` quarter turns of π/2 each; pointType 2, for instance, puts it on the
     * opposite side. The previous snap point is kept so a real move can be detected.
     */
    public void refreshOrbitWaypoint(TrackNode waypoint) {
        onWaypointSelected(waypoint);
        LatLng previousSnapPoint = null;
        if (waypoint.isExtended()) {

            waypoint.setThreshold((GeoMath.bearing(pois.get(waypoint.getHeadingTarget() - 1).getPosition(), waypoint.getPosition())));

            double angle = waypoint.getThreshold() + (waypoint.getPointType() * Math.PI / 2);

            previousSnapPoint = waypoint.getSnapPoint();

            waypoint.setSnapPoint(GeoMath.destination(pois.get(waypoint.getHeadingTarget() - 1).getPosition(), waypoint.getRank(), angle));
            Log.d("calcolaDatiOrbitWaypoint", "calcolaDatiOrbitWaypoint");
        }
        updateOrbitWaypoints(waypoint);
        // A null previous point counts as a move. When the snap point moved, the following node's
        // marker is rebuilt, because its segment starts from this snap point.
        if (waypoint.isExtended() && (previousSnapPoint == null || !isSameLocation(previousSnapPoint, waypoint.getSnapPoint()))) {
            Log.d("calcolaDatiOrbitWaypoint", "aggiungoIlPiuAlWaypoint");
            // The last node has no follower, so this guard skips the `get(firstIndex + 1)` call
            // that would be out of range.
            if (waypoint.getFirstIndex() < waypoints.size() - 1) {
                updateMarkerAsync(waypoints.get(waypoint.getFirstIndex() + 1));
                createMarkers(waypoints.get(waypoint.getFirstIndex() + 1));
            }
        }
        // Links and the path are only refreshed once a mission is loaded and no reload is running.
        // Orbit nodes update their segment links, and plain nodes reset themselves and their
        // neighbours.
        if (isMissionLoaded && !reloadInProgress) {
            if (waypoint.isExtended()) {
                updateSegmentLinks(waypoint);
            } else {
                resetWaypointAndNeighbors(waypoint.getFirstIndex());
            }
            redrawMissionPath();
        }
    }

    /**
     * Turns off orbit mode on every node and resets each affected node with its neighbours, then
     * refreshes the orbit controls once at the end.
     */
    void applyNormalPath() {
        for (int i = 0; i < waypoints.size(); i++) {
            TrackNode waypoint = waypoints.get(i);
            if (waypoint.isExtended()) {
                waypoint.setExtended(false);
                resetWaypointAndNeighbors(waypoint.getFirstIndex());
            }
        }
        flightController.refreshOrbitControls();

    }

    /**
     * Detaches the nodes of a deleted or reset POI. Setting the target to 2000 puts it above 999,
     * so `syncGimbalTarget` no longer aims them at any POI. Widths of 2 drop back to 1, and other
     * values are left unchanged. Nodes not aimed at this POI are removed from its set after the
     * loop.
     */
    public void resetWaypointStyle(int poiIndex) {
        int index = poiIndex - 1;

        if (index < 0 || index >= pois.size()) {
            return;
        }

        PointOfInterest poi = pois.get(index);

        Set<TrackNode> waypoints = poi.getWaypoints();
        List<TrackNode> pending = new ArrayList<>();

        for (TrackNode waypoint : waypoints) {
            if (waypoint.getHeadingTarget() == poiIndex) {

                waypoint.setHeadingTarget(2000);
                waypoint.setGimbalTarget(1);

                if (waypoint.getHeadingMode() == 2) {
                    waypoint.setHeadingMode(1);
                }

                if (waypoint.getGimbalMode() == 2) {
                    waypoint.setGimbalMode(1);
                }

                refreshWaypointIcons(waypoint);
                continue;
            }
            pending.add(waypoint);
        }

        for (TrackNode waypoint : pending) {
            poi.removeWaypoint(waypoint);
        }
    }

    /**
     * Pitch is computed only when `getHeadingTarget()` is below the POI count and at most 999 and
     * `getGimbalTarget()` is 0. It equals -atan((node height - POI height) / ground distance) in
     * degrees: 50 m above a POI 50 m away gives atan(1) = 45°, stored as -45, meaning tilted down.
     * The ground distance is measured from `getOrigin()` when set, otherwise from
     * `distanceFromHolder`.
     */
    public void syncGimbalTarget(TrackNode waypoint) {
        float oldPitch = waypoint.getGimbalPitch();
        boolean isValid = waypoint.getHeadingTarget() < pois.size() && waypoint.getGimbalTarget() == 0 && waypoint.getHeadingTarget() <= 999;

        if (isValid) {
            PointOfInterest poi = pois.get(waypoint.getHeadingTarget() - 1);
            double distance = (waypoint.getOrigin() != null) ? GeoMath.haversineDistance(waypoint.getOrigin(), poi.getPosition()) : waypoint.distanceFromHolder(poi);
            double pitch = -Math.toDegrees(Math.atan((waypoint.getRawValue() - poi.getHeight()) / distance));
            waypoint.setGimbalPitch((float) pitch);
            Log.d("GIMBAL", "setGimbalPitch " + pitch);
        }
        else
        {
            showWaypointInfo(waypoint);
        }
        // The controller is refreshed only when the stored pitch actually changed, which avoids
        // redundant panel updates.
        if (oldPitch != waypoint.getGimbalPitch()) {
            flightController.refreshGimbalValue();
        }
    }

    /**
     * Codes 5, 4 and 2 each play the feedback sound and then show their own hint; any other code
     * is ignored silently.
     */
    public void reportInvalidWaypoint(int distanceAdapterPosition) {
        switch (distanceAdapterPosition) {
            case 5:
                playFeedbackSound();
                showMinDistanceHint();
                break;
            case 4:
                playFeedbackSound();
                showMaxDistanceHint();
                break;
            case 2:
                playFeedbackSound();
                showTooFarFromFirstWaypoint();
                break;
        }
    }

    /**
     * Removes both preview items from the map and nulls the fields, so the next draw creates new
     * ones instead of reusing removed objects.
     */
    void clearGimbalTarget() {
        if (orbitLine != null) {
            orbitLine.remove();
            orbitLine = null;
        }
        if (gimbalTargetMarker != null) {
            gimbalTargetMarker.remove();
            gimbalTargetMarker = null;
        }
    }

    /**
     * Follow mode refreshes the marker itself, and other modes refresh the neighbours instead.
     * Only nodes still aimed at this POI and having a start marker are refreshed. Every other
     * node, including an aimed node without a start marker, is detached from the POI after the
     * loop.
     */
    public void refreshWaypointsAt(int poiIndex, boolean followMode) {
        int index = poiIndex - 1;

        if (index < 0 || index >= pois.size()) {
            return;
        }

        PointOfInterest poi = pois.get(index);

        Set<TrackNode> waypoints = poi.getWaypoints();
        List<TrackNode> pending = new ArrayList<>();

        if(followMode) {
            for (TrackNode waypoint : waypoints) {
                if (waypoint.getHeadingTarget() == poiIndex && waypoint.getStartMarker() != null) {

                    refreshMarker(waypoint);

                    continue;
                }
                pending.add(waypoint);
            }
        }
        else
        {
            for (TrackNode waypoint : waypoints) {
                if (waypoint.getHeadingTarget() == poiIndex && waypoint.getStartMarker() != null) {

                    refreshNeighbors(waypoint);

                    continue;
                }
                pending.add(waypoint);
            }
        }

        for (TrackNode waypoint : pending) {
            poi.removeWaypoint(waypoint);
        }

    }

    /**
     * Closes the side configurators that open from the waypoint panel: actions and interval photo.
     */
    private void hideAllPanels() {
        hidePanelC();
        hidePanelE();
    }

    /**
     * Hiding goes through hidePanelF, so the tag labels are resynced as when the panel is closed
     * with its own buttons.
     */
    private void setTagsConfiguratorVisible(boolean visible) {
        if (visible) {
            listPanel.setVisibility(View.VISIBLE);
        } else {
            hidePanelF();
        }
    }

    /**
     * Hides the hint labels drawn over the map while editing: tap-to-add-POI and the edit-mode
     * message.
     */
    private void hideMissionOverlay() {
        addPoiLabel.setVisibility(View.GONE);
        editModeErrorLabel.setVisibility(View.GONE);
    }

    /**
     * Closes the 3D preview panel when it is open, with the toolbar restore that hideConfigPanel
     * does.
     */
    private void hideConfiguratorOverlay() {
        if (configPanelOpen) {
            hideConfigPanel();
        }
    }

    /**
     * Hides the by-flight toolbar used while waypoints are defined by flying the drone.
     */
    private void hideExecutionOverlay() {
        byFlightToolbar.setVisibility(View.GONE);
    }

    /**
     * Drops a pending POI placement and leaves by-flight definition, so the next long press adds a
     * waypoint again.
     */
    private void resetEditingState() {
        currentPoiIndex = 0;
        editMode = false;
    }

    /**
     * Reverse geocoding has finished and the files are about to be written, so the activity no
     * longer counts as saving.
     */
    private void resetAfterSave() {
        savingMission = false;
    }

    /**
     * Redraws the altitude views of the POI panel; PoiPanel skips this while no POI is bound.
     */
    private void refreshPoiPanel() {
        missionLayer.refreshAltitudeUi();
    }

    /**
     * Gives the selected marker its plain icon back: a waypoint gets the unselected waypoint icon
     * and its label marker the plain direction icon, a POI its plain POI icon. The reference itself
     * is left for the caller to clear.
     */
    private void clearSelectedMarker() {
        if (selectedMarker == null) return;
        Target tag = (Target) selectedMarker.getTag();
        if (tag != null) {

            if (tag instanceof TrackNode) {
                TrackNode waypoint = (TrackNode) tag;
                BitmapDescriptor iconWaypoint = createWaypointIcon(waypoint);
                selectedMarker.setIcon(iconWaypoint);
                selectedMarker.setAnchor(0.5f, 0.5f);

                waypoint.getLabelMarker().setIcon(BitmapDescriptorFactory.fromResource(getWaypointDrawable(waypoint)));

            } else if (tag instanceof PointOfInterest) {
                PointOfInterest poi = (PointOfInterest) tag;
                BitmapDescriptor iconPOI = createPoiMarkerIcon(poi);
                selectedMarker.setIcon(iconPOI);
                selectedMarker.setAnchor(0.5f, 0.5f);
            }
        }

    }

    /**
     * Forgets the item of the last drag and removes its dashed preview line.
     */
    private void clearDragState() {
        draggedTag = null;
        if (draggedPolyline != null) {
            draggedPolyline.remove();
            draggedPolyline = null;
        }
    }

    /**
     * The first item added to a mission loaded empty takes the empty-state view away.
     */
    private void handleEmptyStateAction() {
        if (emptyMissionShown) {
            emptyMissionShown = false;
            emptyStateLayout.setVisibility(View.GONE);
        }
    }

    private void showWaypointOptions() {
        this.infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Runs once, after the first camera fit of a loaded mission. With above-ground items
     * (altitudesReady) the mission is rebuilt by checkMissionState once their ground elevations are
     * known; otherwise the markers and the path are drawn at once.
     */
    private void afterMissionZoom() {
        if (altitudesReady) {
            reloadInProgress = true;
            checkMissionState();
        } else {
            createPoiMarkers();
            redrawMissionPath();
        }
    }

    /**
     * number is the 1-based waypoint number shown in the waypoint toolbar.
     */
    private void highlightWaypoint(int number) {
        indexLabel.setText(String.valueOf(number));
    }

    /**
     * Used after the selected waypoint was deleted: its marker is gone, so it is not given its
     * plain icon back before the new one is selected.
     */
    private void selectWaypointMarker(Marker marker) {
        selectedMarker = null;
        selectMarker(marker, true);
    }

    private void hideHintLabel() {
        hintLabel.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the orbit of the waypoint, or drops it when the waypoint is no longer extended, and
     * refreshes the orbit controls when the waypoint panel shows this waypoint.
     */
    void updateWaypointPanel(TrackNode waypoint) {
        refreshOrbitWaypoint(waypoint);
        if (flightController.getCurrentWaypoint() == waypoint) {
            flightController.refreshOrbitControls();
        }
    }

    /**
     * The search button opens the search bar and closes it again.
     */
    private void searchLocation() {
        if (bottomPanelOpen) {
            closePreview();
        } else {
            resetMissionView();
            bottomPanelOpen = true;
        }
    }

    /**
     * Draws a dashed white line from each waypoint aimed at the dragged POI to the drag position;
     * a POI no waypoint aims at gets no line.
     */
    private void previewPoiMove(PointOfInterest poi, LatLng pos) {
        List<LatLng> routePoints = new ArrayList<>();
        for (TrackNode waypoint : poi.getWaypoints()) {
            routePoints.add(waypoint.getPosition());
            routePoints.add(pos);
        }
        if (routePoints.isEmpty()) return;

        if (draggedPolyline == null) {
            PolylineOptions options = new PolylineOptions()
                    .width(dpToPx(3))
                    .addAll(routePoints)
                    .color(Color.WHITE)
                    .pattern(dashPattern3);
            draggedPolyline = map.addPolyline(options);
        } else {
            draggedPolyline.setPoints(routePoints);
        }
    }

    /**
     * Ground elevations changed the above-ground labels, so the icons that need it are rebuilt.
     */
    private void refreshEditState() {
        refreshPoiIcons();
        refreshChangedWaypointIcons();
    }

    /**
     * MissionController reads the mission-wide settings here.
     */
    public MissionSettings getSettings() {
        return this.mission;
    }

    /**
     * PoiPanel takes the altitude range from the mission settings.
     */
    public MissionSettings getAltitudeLimits() {
        return this.mission;
    }

    /**
     * IntervalPhotoPanel reads whether the waypoints keep their own speed, and the mission speed.
     */
    public MissionSettings getSpeedSettings() {
        return this.mission;
    }

    /**
     * The first and last waypoint numbers the mission is trimmed to, read at each call.
     */
    WaypointRange getMissionRange() {
        return new WaypointRange(mission.getFirstWaypoint(), mission.getLastWaypoint());
    }

    WaypointRange getMissionSelection() {
        return getMissionRange();
    }

    WaypointRange getVirtualPath() {
        return getMissionRange();
    }

    /**
     * The waypoint panel refreshed its altitude views, so the selected marker's altitude label is
     * redrawn too.
     */
    void onAltitudeUpdated() {
        refreshMarkerIcon();
    }

    /**
     * While a slider of the waypoint panel is touched, long presses on the map add nothing.
     */
    void setSliderTouching(boolean touching) {
        busy = touching;
    }

    /**
     * The waypoint panel commits an orbit change here, possibly from its timer thread; the orbit is
     * rebuilt on the UI thread.
     */
    public void applyWaypointChange(TrackNode waypoint) {
        runOnUiThread(() -> refreshWaypoint(waypoint));
    }

    /**
     * ElevationLoader calls this from its fetch threads once the missing ground elevations are
     * cached; the items take them over and a pending reload finishes.
     */
    public void updateGeoBounds() {
        runOnUiThread(this::checkMissionState);
    }

    /**
     * ElevationLoader reports here that the ground elevation of a waypoint or POI is cached.
     */
    public void onMissionItemUpdated(Target target) {
        onWaypointChanged(target);
    }

    public class JsBridge {

        private boolean visibilitySent = false; // Whether the saved visibility settings were already sent to the page

        Context context;

        public JsBridge(Context c) {
            context = c;
        }

        private void applyInitialVisibility(String js, boolean showMissionPath, boolean showPOI) {
            WebView webView = (WebView) ((Activity) context).findViewById(com.nortevo.maven.R.id.webview3dmission);
            if (webView != null) {
                webView.evaluateJavascript(js, null);
                Log.d("WebAppInterface", "Initial visibility set: showMissionPath=" + showMissionPath + ", showPOI=" + showPOI);
            }
        }

        /**
         * Does nothing while the config panel is closed. The marker is created on the first valid
         * position and moved on later valid ones. An invalid position leaves an existing marker
         * where it was and skips the rotation.
         */
        private void updateDroneMarker(LatLng position, double heading) {

            if (!WaypointMissionPlannerActivity.this.configPanelOpen) {
                return;
            }

            if (previewDroneMarker == null) {

                if (!WaypointMissionPlannerActivity.this.previewPositionValid) {
                    return;
                }

                MarkerOptions options = new MarkerOptions();
                options.position(position);
                options.anchor(0.5f, 0.5f);
                options.flat(true);
                options.draggable(false);
                options.zIndex(30);
                options.icon(BitmapDescriptorFactory.fromResource(com.nortevo.maven.R.drawable.droneiconevopreview));

                previewDroneMarker = map.addMarker(options);

            }
            else if (previewPositionValid)
            {
                previewDroneMarker.setPosition(position);

            } else {
                return;
            }

            previewDroneMarker.setRotation((float) heading);
        }

        /**
         * Clearing the flag makes the next camera update resend the saved visibility settings.
         */
        public void resetVisibilityState() {
            visibilitySent = false;
        }

        /**
         * Both settings default to true when never saved.
         */
        @JavascriptInterface
        public boolean[] getInitialVisibility() {
            SharedPreferences prefs = context.getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
            return new boolean[]{
                prefs.getBoolean("showMissionPath", true),
                prefs.getBoolean("showPOI", true)
            };
        }

        @JavascriptInterface
        public void onCameraUpdate(double lat, double lng, double alt, double heading, double pitch, double roll) {

            if (!configPanelOpen) {
                return;
            }

            // Send the saved visibility settings to the page only once
            if (!visibilitySent) {

                SharedPreferences prefs = context.getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
                boolean showMissionPath = prefs.getBoolean("showMissionPath", true);
                boolean showPOI = prefs.getBoolean("showPOI", true);

                String js = String.format(
                    "javascript:updateMissionVisibility(%s, %s);",
                    showMissionPath ? "true" : "false",
                    showPOI ? "true" : "false"
                );

                ((Activity) context).runOnUiThread(() -> applyInitialVisibility(js, showMissionPath, showPOI));

                // The flag is set right after the script is posted, not after it runs, so a second
                // update arriving before the UI thread executes it will not post it twice.
                visibilitySent = true;
            }

            // Validity is stored before the marker update is posted, so `updateDroneMarker` on the
            // UI thread reads the value for this position.
            boolean isValid = GeoMath.isValidCoordinate(lat, lng);
            previewPositionValid = isValid;

            LatLng dronePos = new LatLng(lat, lng);
            runOnUiThread(() -> updateDroneMarker(dronePos, heading));
            // Unlike the marker update, the frustum is drawn directly on the bridge thread.
            drawFrustum(lat, lng, alt, heading, pitch, roll);

        }
    }

    /**
     * Callback with a single `onReady()` method for signalling readiness.
     */
    public interface Callback {
        void onReady();

    }

    /**
     * First and last waypoint numbers, 1-based; a start of 0 or less means the whole list.
     */
    static final class WaypointRange {
        private final int startIndex;
        private final int endIndex;

        WaypointRange(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        int getStartIndex() {
            return startIndex;
        }

        int getEndIndex() {
            return endIndex;
        }
    }

    /**
     * Blocks until firstLatch and then secondLatch have both counted down, then posts a PostedRefresh
     * to the activity's uiHandler so refreshNeighbors runs there for node. Because await blocks, run
     * must execute on a worker thread. If the thread is interrupted while waiting, it sets the
     * interrupt flag again and never posts the refresh.
     */
    static final class NeighborRefreshWaiter implements Runnable {
        final WaypointMissionPlannerActivity activity;
        final CountDownLatch firstLatch;
        final CountDownLatch secondLatch;
        final TrackNode node;

        NeighborRefreshWaiter(WaypointMissionPlannerActivity activity, CountDownLatch firstLatch, CountDownLatch secondLatch, TrackNode node) {
            this.activity = activity;
            this.firstLatch = firstLatch;
            this.secondLatch = secondLatch;
            this.node = node;
        }

        @Override
        public void run() {
            try {
                this.firstLatch.await();
                this.secondLatch.await();
                // Both latches released: refresh on the UI thread
                this.activity.uiHandler.post(new PostedRefresh(this));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Runnable holding a NeighborRefreshWaiter; when the posted task runs, it calls refreshNeighbors
         * on that waiter's activity for the waiter's node.
         */
        static final class PostedRefresh implements Runnable {
            final NeighborRefreshWaiter waiter;

            PostedRefresh(NeighborRefreshWaiter waiter) {
                this.waiter = waiter;
            }

            @Override
            public void run() {
                NeighborRefreshWaiter outer = this.waiter;
                outer.activity.refreshNeighbors(outer.node);
            }
        }
    }
}
