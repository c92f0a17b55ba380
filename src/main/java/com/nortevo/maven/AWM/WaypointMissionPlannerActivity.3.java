/*
 * Runs the waypoint mission planner screen on a Google Map. loadMissionFile reads one mission CSV
 * from the app's external files directory into waypoints, pois, altitudesByLocation and mission,
 * then sets up the panels and either shows the empty state or draws the route. Camera fitting,
 * one-shot preview saving and the single afterMissionZoom call are coordinated through shared
 * flags (pendingFlag, createPreview, userLocationHandled, isMissionLoaded). The panel helpers
 * switch between the waypoint and POI info and configurator views through configuratorOpen and
 * configuratorVisible, and transient hints run through uiHandler timers.
 */
package com.nortevo.maven.AWM;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nortevo.maven.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import mission.MissionSettings;
import mission.PointOfInterest;
import mission.Target;
import mission.TargetStub;
import mission.TrackNode;
import app.util.SecureDeviceId;

public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {

    /**
     * Static, so every instance of this activity shares one map, and the static setMapType can
     * reach it without an instance; it stays null until assigned.
     */
    private static GoogleMap map;
    View missionInfoPanel;
    private boolean isKmlExportAvailable;
    View infoPanel;
    private TextView infoLabel;
    private boolean configPanelOpen;
    private ConstraintLayout emptyStateLayout;
    private TextView textLabel;
    private CameraController poiAdapter;
    public MissionController flightController;
    public PoiPanel missionLayer;
    private ImageButton missionOptionsButton;
    private ImageButton configureWaypointButton;
    TextView editModeErrorLabel;
    private ImageButton configurePoiButton;
    private ImageButton editModeButton;
    /**
     * Read from "speedUnit_key" in loadPreferencesAndPurchase and defaults to 0.
     */
    public int mode;
    private ImageButton backButton;
    /**
     * Read from "distanceUnit_key"; the value 2 switches marker altitudes to feet with a "ft"
     * label, and any other value shows metres.
     */
    public int currentIndex;
    private ImageButton altitudeButton;
    SharedPreferences preferences;
    private ImageButton deleteButton;
    private LatLng currentLatLng;
    private boolean busy;
    MissionSettings mission;
    private IntervalPhotoPanel cameraController;
    ArrayList<PointOfInterest> pois;
    private TagsConfigurator currentAction;
    ArrayList<TrackNode> waypoints;
    private ImageButton emptyStateButton;
    String missionName;
    public ElevationLoader altitudeCalculator;
    LocationRequest locationRequest;
    RelativeLayout missionOptionsContainer;
    private Polyline draggedPolyline;
    /**
     * One-shot flags: zoomFitMapOnMission clears each one before calling saveMissionPreview, so a
     * preview is saved at most once per flag set.
     */
    private Runnable pendingAction;
    RelativeLayout photoLayout;
    private boolean createPreview;
    View waypointInfoPanel;
    /**
     * showTransientMessage resets this to 0 every time it shows a message.
     */
    private int counter = 0;
    final Handler uiHandler;
    /**
     * Guard that makes afterMissionZoom run at most once until something clears it again;
     * zoomFitMapOnMission sets it in three places.
     */
    boolean userLocationHandled;
    PatternItem dashPatternItem;
    List<PatternItem> dashPattern;
    private boolean isMissionLoaded;
    private boolean emptyMissionShown;
    private Marker selectedMarker;
    private Boolean pendingFlag;
    private Target draggedTag;
    boolean editing;
    boolean configuratorVisible; // missionOptionsContainer visibile o no
    /**
     * Shared by the waypoint and POI configurator toggles, so opening one and closing the other
     * act on the same flag.
     */
    boolean configuratorOpen;
    /**
     * Filled from the "Ground Elevation" section with keys built by
     * altitudeCalculator.formatKey(lat, lng); loadMissionFile adds to it but never clears it.
     */
    public Map<String, Double> altitudesByLocation;
    public Boolean altitudesFetched;
    public Boolean altitudesReady;
    public Boolean confirmed;

    /**
     * Marks the options button active or inactive and shows or hides the options container.
     * Passing 0 to setVisibility is View.VISIBLE and 8 is View.GONE. The value is stored in
     * configuratorVisible, which setMissionInfoVisible reads later.
     */
    private void setWaypointPanelVisible(Boolean visible) {
        this.configuratorVisible = visible;
        boolean isActive = visible;
        if (isActive) {
            this.missionOptionsButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        } else {
            this.missionOptionsButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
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
                    TrackNode waypoint = new TrackNode(line);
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
                    mission = parseMissionData(line);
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
                infoLabel.setText(mission.getNotes());
               // An empty mission is one that is not in edit mode and has no waypoints; in that
               // case the empty-state button and layout replace the mission info panel.
               boolean missionEmpty = (editing == false && waypoints.size() == 0);
                if (missionEmpty) {
                    emptyMissionShown = true;
                    emptyStateButton.setVisibility(View.VISIBLE);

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
                        redrawWaypoints();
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
        emptyStateButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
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
                    editModeButton.setPressed(true); // evidenzia pulsante edit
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
                    editModeButton.setPressed(false); // ripristina stato pulsante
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
            waypointInfoPanel.setVisibility(View.GONE);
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
                    .pattern(dashPattern);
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
        afterDialogDismissed();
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
            waypointInfoPanel.setVisibility(View.VISIBLE);
            infoPanel.setVisibility(View.GONE);
            photoLayout.setVisibility(View.GONE);
            if (configuratorOpen) {
            showWaypointOptions();
            }
            setMapInteractionEnabled(false);
        } else {
            waypointInfoPanel.setVisibility(View.GONE);
            hideWaypointOptions();
        }

    }
}
