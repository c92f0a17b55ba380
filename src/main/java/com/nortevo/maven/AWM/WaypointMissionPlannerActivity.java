/*
 * Runs a map-based waypoint mission editor. It binds toolbar buttons and panels to itself, takes
 * device location fixes through a weakly held callback, and routes save, KML export and 3D-preview
 * actions. Each location fix updates currentLatLng and is passed on to droneController, but the
 * map only recentres while nothing is being edited. Saving first hides every panel and fits the
 * camera, then reverse-geocodes the area, and only then deletes a share marker file and exports
 * the mission files on a new thread. Switch choices for the 3D view are saved to SharedPreferences
 * and also sent into the WebView as JavaScript calls.
 */
package com.nortevo.maven.AWM;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.nortevo.maven.R;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import mission.MissionSettings;
import mission.PlaceSearchView;
import mission.PointOfInterest;
import mission.Target;
import mission.TrackNode;
import app.util.MapCenterDistance;

/**
 * The activity is the one listener for map readiness, view clicks, sensor events, surface and
 * frame callbacks and camera idle, so all of those callbacks read and write the same mutable
 * fields declared below.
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
    private boolean animationMode;
    View intervalPhotoConfiguratorContainer;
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
    CountDownLatch latchCountdown;
    private ImageButton editMissionButton;
    private WebView cesiumView;
    private ImageButton startMissionButton;
    private Button closeViewIn3DButton;
    private ImageButton clearButton;
    private ConstraintLayout panelLayout;
    private TextView infoLabel2;
    float mapH;
    public int currentIndex;
    private TextView countLabel;
    private ImageButton altitudeButton;
    public int currentPoiIndex;
    private TextView altitudeLabel;
    private ImageButton backButton;
    SharedPreferences preferences;
    private TextView counterLabel;
    private ImageButton configureMissionPreviewButton;
    private MediaPlayer startPlayer;
    private ImageButton deleteButton;
    private MediaPlayer endPlayer;
    private LatLng homeLocation;
    private LatLng currentLatLng;
    private ExecutorService executor;
    private FusedLocationProviderClient locationClient;
    private ExecutorService ioExecutor;
    private LocationUpdateCallback locationCallback;
    private boolean isGenerating;
    private ExecutorService backgroundExecutor;
    private int lastIndex;
    private ActionConfigurator mapRenderer;
    MissionSettings mission;
    private TagsConfigurator currentAction;
    private double maxDistance;
    private MissionExecutor droneController;
    ArrayList<PointOfInterest> pois;
    private IntervalPhotoPanel cameraController;
    ArrayList<TrackNode> waypoints;
    private ImageButton exitMissionViewButton;
    String missionName;
    private ImageButton saveMissionButton;
    public ElevationLoader altitudeCalculator;
    LocationRequest locationRequest;
    private Polyline flightPath;
    private Polyline headingLine;
    private Polyline orbitLine;
    RelativeLayout missionOptionsContainer;
    private Polyline draggedPolyline;
    private AlertDialog activeDialog;
    private GradientDrawable background;
    private Runnable pendingAction;
    RelativeLayout infoLayout;
    RelativeLayout photoLayout;
    LinearLayout bottomLayout;
    private int displayMode;
    private boolean missionPaused;
    View waypointToolbar;
    private MapCenterDistance mapCenterDistance;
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
    private boolean isMissionLoaded;
    private boolean isMissionDirty;
    private boolean dialogHelper;
    private boolean byFlightMode;
    private Marker selectedMarker;
    private Boolean savingMission;
    private Target draggedTag;
    private Marker dragMarker;
    private float mapZoom;
    private int selectedIndex;
    boolean editing;
    boolean configuratorOpen;
    boolean clickTag;
    boolean clickPoi;
    private TrackNode selectedWaypoint;
    /**
     * Starts empty and is passed as-is to both KML exporters together with altitudeCalculator.
     */
    public Map<String, Double> altitudesByLocation;
    public Boolean confirmed;
    public Boolean editMode;
    public Boolean altitudesFetched;
    public Boolean followMode2;
    private Boolean pendingClickTag;
    /**
     * fovVertical is derived from this value: 75 × 0.5625 = 42.1875, which is the horizontal value
     * scaled by 9/16.
     */
    double fovHorizontal;
    double fovVertical;
    private Marker oldGimbalTargetMarker;
    private boolean enableDraggingMarker;
    private Marker gimbalTargetMarker;
    private Boolean pendingFlag;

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
            // Set before the export runs, so it stays true even if the export fails.
            this.animationMode = true;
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
     * before savingMission is set and the camera is fitted, and file work waits for reverse
     * geocoding to report completion.
     */
    private void saveMission() {
        if (selectedMarker != null) {
            deselectMarker();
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
        // Set true here and never reset within this method, so later code sees the activity as
        // saving until something else clears the flag.
        savingMission = true;
        zoomFitMapOnMission(250);

        hideMissionOverlay();
        hideConfiguratorOverlay();
        hideExecutionOverlay();

        resetEditingState();
        // Everything after this call happens in onComplete, not when saveMission returns.
        reverseGeocodeMissionArea(new ActionCallback() {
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
        });
    }

    /**
     * Clamps the point's altitude between the mission's minimum and maximum altitude
     * and updates its target height to match.
     */
    private void clampPoiAltitude(PointOfInterest point) {
        if (point.usesAltitudeLimits()) {
            // Works in the same frame as the mission limits by adding the elevation offset.
            // Example: target height 100 and offset 20 give 120; with a maximum of 100 that
            // becomes 100, and the stored target height becomes 80.
            double newAltitude = point.getTargetHeight() + point.getElevationOffset();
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
            point.setTargetHeight((float) (newAltitude - point.getElevationOffset()));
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
            WaypointMissionPlannerActivity.this.openViewIn3D2(view);
        });
        // configure
        this.configureMissionPreviewButton = findViewById(R.id.configureMissionPreviewButton);
        this.configureMissionPreviewButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onConfigureMissionPreview(view);
        });
        // export
        this.deleteButton = findViewById(R.id.exportMissionPreviewButton);
        this.deleteButton.setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onExportMissionPreview(view);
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
            WaypointMissionPlannerActivity.this.closeViewIn3D(view);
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
            WaypointMissionPlannerActivity.this.onNewMissionBack(view);
        });
        findViewById(R.id.addWaypointByFlightButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onAddWaypointByFlight(view);
        });
        findViewById(R.id.addPoiByFlightButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.onAddPoiByFlight(view);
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
            WaypointMissionPlannerActivity.this.startByFlight(view);
        });

        findViewById(R.id.stopByFlightButton).setOnClickListener(view -> {
            WaypointMissionPlannerActivity.this.stopByFlight(view);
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
}
