/*
 * Plans a drone waypoint mission on a Google map, keeping a list of points of interest (`pois`)
 * and a list of track nodes (`waypoints`). A node is tied to the POI it aims at through the
 * 1-based POI index returned by its `getZoom()`, and each POI also keeps a set of its nodes. When
 * a POI or node changes, the code recomputes orbit snap points, gimbal pitch and markers for the
 * affected nodes and then redraws the path. Phone location fixes arrive through a static callback
 * that holds only a weak reference to the activity. A JavaScript bridge mirrors the 3D preview
 * camera as a drone marker on the same static map. The flags `reloadInProgress`, `followMode` and
 * `isMissionLoaded` control when redraws and edit-state restores are allowed.
 */
package com.nortevo.maven.AWM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import app.util.GeoMath;
import mission.PointOfInterest;
import mission.MissionSettings;
import mission.TrackNode;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {
    /**
     * Static, so every instance shares one map; the bridge's preview marker is added to it as
     * well.
     */
    private static GoogleMap map;
    private boolean isKmlExportAvailable;
    private boolean configPanelOpen;
    private boolean previewPositionValid;
    private TextView latitudeByFlightValue;
    private TextView longitudeByFlightValue;
    private TextView headingByFlightValue;
    private CameraController poiAdapter;
    public MissionController flightController;
    private TextToSpeech textToSpeech;
    public int mode;
    private ImageButton altitudeButton;
    public int currentIndex;
    SharedPreferences preferences ;
    private ImageButton deleteButton;
    private LatLng currentLatLng;
    private FusedLocationProviderClient locationClient;
    private boolean hasInternet;
    MissionSettings mission ;
    private IntervalPhotoPanel cameraController;
    private MissionExecutor droneController;
    ArrayList<PointOfInterest> pois ;
    ArrayList<TrackNode> waypoints ;
    private ImageButton toolButton;
    public ElevationLoader altitudeCalculator;
    private Polyline orbitLine;
    private Runnable pendingAction;
    private int counter = 0;
    private final boolean enabled;
    boolean busy2;
    private boolean isMissionLoaded;
    private boolean dialogHelper;
    boolean editing;
    public Map<String, Double> altitudesByLocation;
    public Boolean followMode ;
    public Boolean reloadInProgress;
    public Boolean confirmed ;
    private Marker gimbalTargetMarker;
    private Marker previewDroneMarker;
    private Boolean editMode;

    /**
     * Starts an update of the node at `index` and hands its two latches to a new background
     * thread, which waits in `awaitWaypointUpdate` so the calling thread is never blocked. The
     * next node is updated the same way when one exists: with 5 nodes, index 3 updates nodes 3 and
     * 4, and index 4 updates only node 4. A negative index does nothing.
     */
    void updateWaypointAndNextAsync(int index) {
        int nextIndex = index + 1;
        if (index < 0) {
            return;
        }
        TrackNode waypoint = waypoints.get(index);
        CountDownLatch firstLatch = new CountDownLatch(1);
        CountDownLatch secondLatch = new CountDownLatch(1);
        startWaypointUpdate(waypoint, firstLatch, secondLatch);
        new Thread(() -> awaitWaypointUpdate(firstLatch, secondLatch, waypoint)).start();
        // The following waypoint depends on this one, so it is updated as well
        if (index < waypoints.size() - 1) {
            TrackNode nextWaypoint = waypoints.get(nextIndex);
            CountDownLatch nextFirstLatch = new CountDownLatch(1);
            CountDownLatch nextSecondLatch = new CountDownLatch(1);
            startWaypointUpdate(nextWaypoint, nextFirstLatch, nextSecondLatch);
            new Thread(() -> awaitNextWaypointUpdate(nextFirstLatch, nextSecondLatch, nextWaypoint)).start();
        }
    }

    void refreshActionsPanel() {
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
    void insertPoiAtInvalid(LatLng latLng, float zoom, boolean checkState) {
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

    public void refreshPathDisplay() {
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
        if (this.followMode) {
            this.followMode = false;
            if (this.dialogHelper && !this.reloadInProgress) {
                restoreEditState();
                refreshEditState();
            }
        }

        // Markers, node data and POI links are rebuilt before `reloadInProgress` is cleared; while
        // the flag is set, `updateOrbitWaypoint` skips its link updates and path redraws.
        if (this.reloadInProgress && !completed) {
            refreshWaypointMarkers2();
            refreshAllWaypoints();
            linkPoisToWaypoints();
            createPoiMarkers();
            this.reloadInProgress = false;
            runOnUiThread(this::refreshIfNeeded);

        }
    }

    public void mergeTags() {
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
            openFullFeature();
        }
    }

    public MissionSettings getMission() {
        return this.mission;
    }

    /**
     * Latitude and longitude are written with six decimals only when the drone position is valid,
     * so an invalid fix leaves the old text. Heading is always written, with one decimal: 123.456
     * becomes "123.5°". `String.format` uses the default locale, so the decimal separator may be a
     * comma.
     */
    void updateDroneInfoLabels() {
        MissionExecutor droneController = this.droneController;
        if (droneController != null) {
            LatLng position = droneController.getDronePosition();
            if (GeoMath.isValidLocation(position)) {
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
    public void updateGimbalForPoiWaypoints(int poiIndex) {
        int index = poiIndex - 1;

        if (index < 0 || index >= pois.size()) {
            return;
        }

        PointOfInterest poi = pois.get(index);

        Set<TrackNode> waypoints = poi.getWaypoints();
        List<TrackNode> pending = new ArrayList<>();

        for (TrackNode waypoint : waypoints) {
            if (waypoint.getZoom() == poiIndex) {

                updateGimbalPitch(waypoint);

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
    public void updateOrbitWaypoint(TrackNode waypoint) {
        onPoiSelectedNoop(waypoint);
        LatLng previousSnapPoint = null;
        if (waypoint.isExtended()) {

            waypoint.setThreshold((GeoMath.bearing(pois.get(waypoint.getZoom() - 1).getPosition(), waypoint.getPosition())));

            double angle = waypoint.getThreshold() + (waypoint.getPointType() * Math.PI / 2);

            previousSnapPoint = waypoint.getSnapPoint();

            waypoint.setSnapPoint(GeoMath.destination(pois.get(waypoint.getZoom() - 1).getPosition(), waypoint.getRank(), angle));
            Log.d("calcolaDatiOrbitWaypoint", "calcolaDatiOrbitWaypoint");
        }
        applyWaypointGeometry(waypoint);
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
    void clearOrbitFlags() {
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
     * so `updateGimbalPitch` no longer aims them at any POI. Widths of 2 drop back to 1, and other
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
            if (waypoint.getZoom() == poiIndex) {

                waypoint.setZoom(2000);
                waypoint.setSampleCount(1);

                if (waypoint.getWidth() == 2) {
                    waypoint.setWidth(1);
                }

                if (waypoint.getLineWidth() == 2) {
                    waypoint.setLineWidth(1);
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
     * Pitch is computed only when `getZoom()` is below the POI count and at most 999 and
     * `getSampleCount()` is 0. It equals -atan((node height - POI height) / ground distance) in
     * degrees: 50 m above a POI 50 m away gives atan(1) = 45°, stored as -45, meaning tilted down.
     * The ground distance is measured from `getOrigin()` when set, otherwise from
     * `distanceFromHolder`.
     */
    public void updateGimbalPitch(TrackNode waypoint) {
        float oldPitch = waypoint.getThickness();
        boolean isValid = waypoint.getZoom() < pois.size() && waypoint.getSampleCount() == 0 && waypoint.getZoom() <= 999;

        if (isValid) {
            PointOfInterest poi = pois.get(waypoint.getZoom() - 1);
            double distance = (waypoint.getOrigin() != null) ? GeoMath.haversineDistance(waypoint.getOrigin(), poi.getPosition()) : waypoint.distanceFromHolder(poi);
            double pitch = -Math.toDegrees(Math.atan((waypoint.getRawValue() - poi.getHeight()) / distance));
            waypoint.setThickness((float) pitch);
            Log.d("GIMBAL", "setGimbalPitch " + pitch);
        }
        else
        {
            showWaypointInfo(waypoint);
        }
        // The controller is refreshed only when the stored pitch actually changed, which avoids
        // redundant panel updates.
        if (oldPitch != waypoint.getThickness()) {
            flightController.refreshGimbalValue();
        }
    }

    /**
     * Codes 5, 4 and 2 each play the feedback sound and then show their own hint; any other code
     * is ignored silently.
     */
    public void handleDistanceError(int distanceAdapterPosition) {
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
    void clearPreviewGraphics() {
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
                if (waypoint.getZoom() == poiIndex && waypoint.getStartMarker() != null) {

                    refreshMarker(waypoint);

                    continue;
                }
                pending.add(waypoint);
            }
        }
        else
        {
            for (TrackNode waypoint : waypoints) {
                if (waypoint.getZoom() == poiIndex && waypoint.getStartMarker() != null) {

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
     * Static with a `WeakReference`, so the location client holding this callback does not keep a
     * finished activity alive; `clearActivity` drops the reference for good.
     */
    private static class LocationUpdateCallback extends LocationCallback {

        private WeakReference<WaypointMissionPlannerActivity> activity;

        LocationUpdateCallback(WaypointMissionPlannerActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        void clearActivity() {
            activity.clear();
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {

            WaypointMissionPlannerActivity plannerActivity = activity.get();
            // Fixes arriving after the activity is destroyed or collected are ignored.
            if (plannerActivity != null && !plannerActivity.isDestroyed()) {

                if (locationResult == null)
                    return;

                Location location = locationResult.getLastLocation();

                plannerActivity.currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                // The map recentres on the user only when the activity is not busy, the mission is
                // loaded, no nodes exist and no edit is in progress, so an existing plan is never
                // panned away from.
                if (!plannerActivity.busy2 && plannerActivity.isMissionLoaded && (plannerActivity.waypoints.size() == 0 && !plannerActivity.editing)) {
                    Log.v("oncreate", "user location  focus update " + plannerActivity.currentLatLng);
                    plannerActivity.updateMapForMission();
                }

                // Every fix is also forwarded to the executor, whether or not the map was
                // recentred.
                if (plannerActivity.droneController != null) {
                    plannerActivity.droneController.onLocationResult(locationResult);
                }
            }

        }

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
}
