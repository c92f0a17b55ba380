/*
 * Hosts the waypoint mission planner screen: a map where waypoints and points of interest are
 * added by long press, selected by tap and moved by dragging. onCreate wires location access, the
 * map fragments, the helper panels and the optional mission folder from the intent. The map
 * listeners come from onMapReady, and only once location permission is granted. A fused location
 * callback feeds the current position back into the map focus and the mission executor. onPause
 * stops location updates and onResume starts them again, and onDestroy tears down the markers,
 * listeners, fragments and executors in turn.
 */
package com.nortevo.maven.AWM;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.nortevo.maven.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.GeoMath;
import app.util.MapCenterDistance;
import mission.PlaceSearchView;
import mission.PointOfInterest;
import mission.Target;
import mission.TargetStub;
import mission.TrackNode;

/**
 * Acts as its own map-ready, click, sensor, surface and camera-idle listener, so each of those
 * framework callbacks arrives here.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private final boolean followMode;
    private Runnable pendingAction;
    /**
     * Static, so every instance shares it; onMapReady sets it and onDestroy sets it back to null.
     */
    private static GoogleMap map;
    final Handler uiHandler;
    public Boolean tabletLayout;
    public int mode;
    public Boolean confirmed;
    private CameraController poiAdapter;
    public MissionController flightController;
    public Map<String, Double> altitudesByLocation;
    public ElevationLoader altitudeCalculator;
    public PoiPanel missionLayer;
    View mapContainerView;
    View footerView;
    LinearLayout bottomLayout;
    private TextView statusText;
    TextView draggingLabel;
    ArrayList<PointOfInterest> pois;
    ArrayList<TrackNode> waypoints;
    String missionName;
    SharedPreferences preferences;
    PatternItem dashPattern2;
    SupportMapFragment mapFragment;
    SupportMapFragment dragMapFragment;
    private ImageButton backButton;
    /**
     * Together with busy2, editing and an empty waypoint list, this decides when location updates
     * may move the map through updateMapForMission.
     */
    private boolean isMissionLoaded = false;
    private boolean isMissionDirty = false;
    private FusedLocationProviderClient locationClient;
    private LocationUpdateCallback locationCallback;
    private TextToSpeech speech;
    private ExecutorService executor;
    private LatLng currentLatLng;
    private TextView countLabel;
    private boolean byFlightMode;
    private MediaPlayer startPlayer;
    private MediaPlayer endPlayer;
    /**
     * Passed as the distance limit to GeoMath.validateInsertPoint when a dragged waypoint is
     * dropped.
     */
    private double maxDistance;
    private boolean busy;
    /**
     * While true, neither location results nor onMapReady call updateMapForMission.
     */
    boolean busy2;
    private ActionConfigurator mapRenderer;
    private IntervalPhotoPanel cameraController;
    private MissionExecutor droneController;
    private MapCenterDistance mapCircleDistance;
    /**
     * Follows the dragged point during a drag; onDestroy removes it without a null check, so it
     * must exist by then.
     */
    private Marker dragMarker;
    private GoogleMap googleMap;
    private PlaceSearchView missionController;
    private TagsConfigurator tagsConfigurator;
    private ExecutorService backgroundExecutor;
    private ExecutorService ioExecutor;

    /**
     * Holds the activity only through a WeakReference, so the location client that keeps this
     * callback does not also keep a destroyed activity reachable.
     */
    private static class LocationUpdateCallback extends LocationCallback {
        private WeakReference<WaypointMissionPlannerActivity> activity;

        LocationUpdateCallback(WaypointMissionPlannerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * Called from onDestroy so that any location result delivered later finds no activity and
         * returns at once.
         */
        void clearActivity() {
            this.activity.clear();
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // The activity may already be collected or destroyed when a late result arrives, and
            // either case ends the call with nothing changed.
            WaypointMissionPlannerActivity activity = this.activity.get();
            if (activity == null || activity.isDestroyed()) return;

            if (locationResult == null) {
                return;
            }

            Location lastLocation = locationResult.getLastLocation();
            activity.currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // Refocuses the map only for a loaded mission that has no waypoints and is not being
            // edited, so a location fix never pulls the view away from existing waypoints. Because
            // of the && order, waypoints is only read once isMissionLoaded is true.
            if (activity.busy2 == false && activity.isMissionLoaded && (activity.waypoints.size() == 0) && (activity.editing == false)) {
                Log.v("oncreate", "user location  focus update " + activity.currentLatLng);
                activity.updateMapForMission();
            }

            // Forward the location to the mission executor
            if (activity.droneController != null) {
                // The executor receives every result, including those that did not move the map.
                activity.droneController.onLocationResult(locationResult);
            }
        }
    }
    /**
     * While above zero, map clicks and marker clicks are ignored.
     */
    private int currentPoiIndex;
    /**
     * Set at drag start and cleared at drag end; onMarkerDrag uses its type to pick a route
     * preview or a POI move preview.
     */
    private Target draggedTag;
    /**
     * If a polyline is still here at drag end, it is removed and cleared.
     */
    private Polyline draggedPolyline;
    private AlertDialog activeDialog;
    private Boolean pendingFlag;
    private Boolean editMode;
    private GradientDrawable background;
    private int counter = 0;
    private boolean configPanelOpen;
    private Marker selectedMarker;
    boolean editing;
    boolean optionEnabled;
    /**
     * Read from the intent's create_preview extra in onCreate.
     */
    private boolean createPreview;
    // Vertical pixel offset between the dragged marker position and the pin tip
    private int dragTipOffsetPx;
    /**
     * resetNavigationFlag sets it back to false.
     */
    private boolean isPaused;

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
            }
            map.setMyLocationEnabled(false);
            map.setOnCameraIdleListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMarkerDragListener(null);
            map.setOnMapLoadedCallback(null);
            map.clear();
        }
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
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
        poiAdapter.applyMapSettings();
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
                     cancelMarkerSelection();
                     selectedMarker = null;
                     setWaypointInfoVisible(false);
                     setPoiInfoVisible(false);
                     counter = 0;
                 } else {
                     clearSelection();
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
                    clearSelection();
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
                prepareDrag();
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
                        // A positive index from the validation selects that index and snaps the
                        // marker back to the waypoint's stored position; otherwise the waypoint is
                        // moved to the drop point.
                        if (index > 0) {
                            setSelectedIndex(index);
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


}
