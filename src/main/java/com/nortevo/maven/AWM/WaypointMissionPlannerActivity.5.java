/*
 * Plans a drone waypoint mission on a Google map. It keeps two lists, POIs and waypoints, whose
 * markers carry their MapItem as a tag, and it moves the selection between neighbours in those
 * lists. Marker icons are built on backgroundExecutor and applied on the UI thread through
 * uiHandler. Orbit sub-waypoints around a POI are derived geometrically, and a comma-separated
 * mission string is parsed into a MissionConfig. Location updates reach the activity through a
 * static callback that holds it weakly; the callback refocuses the map while no waypoints exist
 * and forwards every result to the mission executor. All dialogs share the single activeDialog
 * slot.
 */
package com.nortevo.maven.AWM;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.nortevo.maven.R;
import app.util.GeoMath;
import mission.Target;
import mission.MissionSettings;
import mission.PointOfInterest;
import mission.TrackNode;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The activity registers itself as the listener for the map, clicks, sensors, surfaces and camera
 * idle, so every callback runs with access to these fields.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback,
        View.OnClickListener, SensorEventListener, SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {

    View missionInfoPanel;
    private TextView infoLabel;
    private TextView altitudeLabel;
    public MissionController flightController;
    View byFlightToolbar;
    private TextToSpeech textToSpeech;
    private WebView cesiumView;
    private ConstraintLayout panelLayout;
    public int currentIndex;
    private TextView hintLabel;
    SharedPreferences preferences;
    private ExecutorService backgroundExecutor;
    private FusedLocationProviderClient locationClient;
    private LocationUpdateCallback locationCallback;
    private boolean busy;
    MissionSettings mission;
    private IntervalPhotoPanel cameraController;
    private double totalDistance;
    private MissionExecutor droneController;
    /**
     * Slot i holds the POI whose getIndex() is i+1. Slots may be empty (isEmpty), and the
     * selection code skips them.
     */
    ArrayList<PointOfInterest> pois;
    /**
     * A waypoint sits at position getFirstIndex() in this list, so its neighbours are at
     * getFirstIndex() minus and plus one.
     */
    ArrayList<TrackNode> waypoints;
    private ImageButton hapticButton;
    public ElevationLoader altitudeCalculator;
    LocationRequest locationRequest;
    /**
     * Only one dialog is tracked at a time; each show method dismisses the one still showing
     * before it replaces this reference.
     */
    private AlertDialog activeDialog;
    /**
     * Holds the hide callback last posted by showHintLabel, so that a later call can cancel it
     * before it runs.
     */
    private Runnable pendingAction;
    RelativeLayout infoLayout;
    /**
     * Counts calls to maybeShowHint; hints appear only from the third call on.
     */
    private int counter = 0;
    /**
     * Background work posts marker changes here, because Google Maps markers may only be changed
     * on the main thread.
     */
    final Handler uiHandler;
    /**
     * While true, location updates never move the map to the user.
     */
    boolean cameraLocked;
    PatternItem dashPattern;
    private boolean byFlightMode;
    private Marker selectedMarker;
    boolean mapInteractionEnabled;
    public Map<String, Double> altitudesByLocation;
    /**
     * Boxed, so it must be set before refreshAltitudes unboxes it.
     */
    public Boolean altitudesFetched;
    private Boolean pendingRefresh;
    private Boolean editMode;

    /**
     * Static, and it refers to the activity only through a WeakReference, so the location client
     * holding the callback does not keep a finished activity alive.
     */
    private static class LocationUpdateCallback extends LocationCallback {

        private WeakReference<WaypointMissionPlannerActivity> activity;

        LocationUpdateCallback(WaypointMissionPlannerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        /**
         * After this call, get() returns null and every later result is ignored.
         */
        void clearActivity(){
            this.activity.clear();

        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Null once the activity has been collected or clearActivity has run; nothing happens
            // then.
            WaypointMissionPlannerActivity newActivity = activity.get();
            if(newActivity != null) {
                // Results that arrive for a destroyed activity, or null results, are dropped.
                if(newActivity.isDestroyed()) {

                }
                else if(locationResult== null) {

                }
                else {
                    // Only the newest fix in the batch becomes currentLatLng.
                    Location location = locationResult.getLastLocation();
                    newActivity.currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    // The user's position drives the camera only for an empty, loaded mission that
                    // is not being edited and whose camera is not locked.
                    if (!newActivity.cameraLocked && newActivity.isMissionLoaded &&
                            newActivity.waypoints.size() == 0 && !newActivity.editing) {
                        Log.v("oncreate", "user location  focus update " +
                                String.valueOf(newActivity.currentLatLng));
                        newActivity.updateMapForMission();
                    }
                    // The executor receives every non-null result, including those that did not
                    // move the map.
                    if (newActivity.droneController != null)
                        newActivity.droneController.onLocationResult(locationResult);
                }
            }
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

    /**
     * Runs on the calling thread and updates the start marker and label marker at once. Corner and
     * tip markers are optional and share the mid-direction drawable.
     */
    private void refreshWaypointIcons(TrackNode waypoint) {
        BitmapDescriptor iconWaypoint = createWaypointIcon(waypoint);
        Marker marker = waypoint.getStartMarker();
        marker.setIcon(iconWaypoint);
        marker.setAnchor(0.5f, 0.5f);

        waypoint.getLabelMarker().setIcon(BitmapDescriptorFactory.fromResource(getWaypointDrawable(waypoint)));

        if(waypoint.getCornerMarker() != null) {
            waypoint.getCornerMarker().setIcon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)));
        }
        if(waypoint.getTipMarker() != null) {
            waypoint.getTipMarker().setIcon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)));
        }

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
                    BitmapDescriptor icon = flightController.getSelectedWaypoint() == waypoint
                            ? createSelectedWaypointIcon(waypoint)
                            : createWaypointIcon(waypoint);
                    int index = i;
                    uiHandler.post(() -> {
                        Marker marker = waypoint.getStartMarker();
                        marker.setIcon(icon);
                        marker.setTitle("Waypoint n." + waypoint.getNumber());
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
                BitmapDescriptor icon = flightController.getSelectedWaypoint() == waypoint
                        ? createSelectedWaypointIcon(waypoint) : createWaypointIcon(waypoint);
                int index = i;
                uiHandler.post(() -> {
                    Marker marker = waypoint.getStartMarker();
                    marker.setIcon(icon);
                    marker.setTitle("Waypoint n." + waypoint.getNumber());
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
     * getZoom()-1, from the outer radius down to getRank(). Old children are cleared first, so
     * repeated calls rebuild the parts rather than stacking them.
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
        double orbitRadius = Math.round(waypoint.distanceFromPosition(pois.get(waypoint.getZoom() - 1).getPosition()));
        double tempStartAngle = waypoint.getTimer();
        double qxx = orbitRadius / 4.0;
        // Trims are capped at a quarter of the matching circle's radius, and the stored timer and
        // baseline follow the cap.
        if (tempStartAngle > qxx) {
            waypoint.setTimer(qxx);
            waypoint.setBaseline(qxx);
        }
        double updatedTimer = waypoint.getTimer();
        double angleStartSouth = waypoint.getTimer();
        // The first waypoint in the list never has a start trim.
        if (waypoint.getFirstIndex() == 0) {
            waypoint.setTimer(0.0);
            waypoint.setBaseline(0.0);
            angleStartSouth = 0.0;
        }
        if (updatedTimer > waypoint.getRank()/4) updatedTimer = waypoint.getRank()/4;

        // No end trim when getIndexesC is non-empty or the waypoint is last in the list.
        if(waypoint.getIndexesC().size() > 0) {
            updatedTimer = 0;
        }
        if(waypoint.getFirstIndex() == waypoints.size() - 1) {
            updatedTimer = 0;
        }
        double circleTotalLength = (2 * Math.PI * orbitRadius);
        double innerCircleTotal = (2 * Math.PI * waypoint.getRank());
        // Trims at both ends, turned from metres on the circles into radians
        double startAngle = (angleStartSouth / (circleTotalLength / 360.0)) * Math.toRadians(1);
        double endAngle = (updatedTimer / (innerCircleTotal / 360.0)) * Math.toRadians(1);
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
            double throttle = arcLength * (i + 1) - (arcLength / 2);
            throttle = throttle + startAngle;
            if (i == lastPart) throttle = totalArcLength;
            double angleRatio = throttle / totalArcLength;
            // Radius falls linearly from orbitRadius at ratio 0 to getRank() at ratio 1.
            double animationContext = (orbitRadius - (coneHeight * angleRatio));
            double waypointPosition = animationContext + Math.abs(yDifference);
            double adaptivePlay = animationContext + ((Math.sin(arcLength)) * animationContext) / 8.6D;
            // Interpolates from getRawValue() toward getRoundedN(); the last part takes
            // getRoundedN() exactly.
            double exportController = waypoint.getRawValue() - (angleRatio * yDifference);
            double heading;
            // The sign of pointType picks the sweep direction from getThreshold(): positive adds
            // the angle, negative subtracts it.
            if (waypoint.getPointType() > 0) {
                heading = waypoint.getThreshold() + throttle;
            } else {
                heading = waypoint.getThreshold() - throttle;
            }
            if (i == lastPart) {
                adaptivePlay = animationContext + (updatedTimer / 8.0D);
                exportController = waypoint.getRoundedN();
                waypointPosition = updatedTimer;
            }

            // The part's position is computed from the POI position, distance adaptivePlay and
            // this heading.
            LatLng behind = GeoMath.destination(pois.get(waypoint.getZoom() - 1).getPosition(), adaptivePlay, heading);

            createInterpolatedWaypoint(new LatLng(behind.latitude, behind.longitude), heading, exportController, waypointPosition, waypoint, i, lastPart);

            // Part 0 is the waypoint itself; part i>0 is child i-1, so createInterpolatedWaypoint
            // must have added that child before this line.
            TrackNode part = (i == 0) ? waypoint : (TrackNode) waypoint.getChildren().get(i-1);
            // Radius stays 2.5 up to distance 8, then grows 0.15 per unit: distance 28 gives 5.5.
            float radius = (animationContext <= 8.0) ? 2.5f : (float) ((animationContext - 8.0) * 0.15 + 2.5);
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
     * selectedMarker must be non-null. A waypoint always gets the plain icon here, even while
     * selected; the change runs on the calling thread.
     */
    private void refreshMarkerIcon() {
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
     * The executor's summary overwrites the mission notes first, so the label and the stored notes
     * always match.
     */
    private void updateMissionInfo() {
        mission.setNotes(droneController.buildSummaryText());
        infoLabel.setText(mission.getNotes());
    }

    private void toggleConfigPanel(View view) {
        if (panelLayout.getVisibility() == View.GONE) {
            showConfigPanel();
        } else {
            hideConfigPanel();
        }
    }

    private void discardEdits() {
        discardMission();
    }

    private void showInfoLayout() {
        infoLayout.setVisibility(View.VISIBLE);
        showWaypointDetails(flightController.getSelectedWaypoint());
    }

    private void toggleMapInteraction() {
        setMapInteractionEnabled(!mapInteractionEnabled);
    }

    /**
     * Zoom up to 999 picks one of six POI colours cycling by zoom: zoom 7 gives key 0 and the
     * first drawable. Zoom 0 or below gives a negative key that matches no branch and falls
     * through to the width check.
     */
    private int getDirectionDrawable(TrackNode waypoint) {
        if (waypoint.getZoom() <= 999) {
            int key = (waypoint.getZoom() - 1) % 6;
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
        if(waypoint.getWidth() == 1) return R.drawable.waypointdirectionprogressiveevo;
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
     * The marker is rebuilt from the POI's new position by its index.
     */
    private void movePoi(PointOfInterest poi, LatLng newPosition) {
        poi.setPosition(newPosition);
        refreshPoiMarker(poi.getIndex(), true);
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
        mission.setAvoidanceEnabled(!Boolean.parseBoolean(parts[2]));
        mission.setGimbalLock(!Boolean.parseBoolean(parts[3]));
        mission.setRecording(!Boolean.parseBoolean(parts[4]));
        mission.setRepeatCount(Integer.parseInt(parts[5]));
        mission.setPhotoCount(parseFlag(parts[6]));
        mission.setReturnToHome(Boolean.parseBoolean(parts[7]));
        mission.setDelay(Integer.parseInt(parts[8]));
        mission.setMaxSpeed(Integer.parseInt(parts[9]));
        mission.setFlightMode(Integer.parseInt(parts[10]));
        mission.setPitch(Integer.parseInt(parts[11]));
        mission.setLabel(parts[12]);
        List<String> curiosities = new ArrayList<>();
        // Always ten names from parts 13 to 22; missing ones are padded with "".
        for(int i = 13; i < 23; i++) {
            String curiosity = (i < parts.length) ? parts[i] : "";
            curiosities.add(curiosity);
        }
        mission.setWaypointNames(curiosities);
        // Fields 23 to 25 are optional and keep MissionConfig's defaults when absent.
        if (parts.length > 23) {
            mission.setFastMode(Boolean.parseBoolean(parts[23]));
        }
        if (parts.length > 24) {
            mission.setAltitudeOffsetEnabled(Boolean.parseBoolean(parts[24]));
        }
        if (parts.length > 25) {
            mission.setNotes(parts[25]);
        }
        return mission;
    }

}
