/*
 * Plans a waypoint mission on a Google map and writes it out as a sectioned CSV file. Waypoints,
 * points of interest and distance labels are drawn as bitmap marker icons, each built by inflating
 * a layout off-screen. The on-screen controls switch between an editing layout and a by-flight
 * layout. The lists waypoints and pois, the MissionSettings object mission and the elevation map
 * altitudesByLocation are shared state, read by the icon builders, the visibility rules and the
 * exporter. currentIndex chooses the display unit for every icon: 2 shows feet, any other value
 * shows metres. Methods that may run off the UI thread post their view changes through
 * runOnUiThread.
 */
package com.nortevo.maven.AWM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.nortevo.maven.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import mission.MissionSettings;
import mission.PointOfInterest;
import mission.TrackNode;
import app.util.GeoMath;

/**
 * Acts as the map-ready, click, sensor, surface, frame and camera-idle listener through the
 * interfaces it implements, so a single instance handles all of those callbacks.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {
    /**
     * Each key is a "latitude,longitude" string and each value is the elevation for that key. The
     * exporter splits the key on commas and reads the first two parts, so every key must contain
     * at least one comma.
     */
    public Map<String, Double> altitudesByLocation;
    /**
     * The value 2 makes every icon builder multiply by 3.28084 and show feet. Any other value
     * shows metres.
     */
    public int currentIndex;
    public int mode;
    SupportMapFragment dragMapFragment;
    public  MissionController flightController;
    float lastZoom;
    public  ElevationLoader altitudeCalculator;
    private TextToSpeech textToSpeech;
    MissionSettings mission;
    ArrayList<PointOfInterest> pois;
    ArrayList<TrackNode> waypoints;
    View byFlightPanel;
    private TextView infoLabel;
    private TextView infoLabel2;
    private TextView statusText, countLabel;
    private ImageButton
            editPrimaryButton,
            editSecondaryButton,
            flightPrimaryButton,
            flightSecondaryButton,
            altitudeButton,
            addButton,
            backButton,
            clearButton,
            deleteButton;
    private GoogleMap googleMap;
    public Boolean confirmed;
    private int counter = 0;
    private Marker dragMarker;
    /**
     * This static map is separate from googleMap, which is the one initMap assigns.
     * setMissionActive toggles the location layer on this field only when it is non-null.
     */
    private static GoogleMap map;
    final Handler uiHandler;
    boolean configuratorVisible, pendingUpdate;
    public Boolean keepFlightPath;
    /**
     * While byFlightMode is true, updateStatusPanel leaves the editing controls alone and only
     * sets the status text.
     */
    private boolean byFlightMode, isMissionLoaded;
    private Runnable pendingAction;
    List<PatternItem> dashPattern3;
    private IntervalPhotoPanel cameraController;
    public PoiPanel missionLayer;
    /**
     * updateWaypointMarkerVisibility compares a point's summed distance against 3.5 times this
     * value.
     */
    private double maxDistance;
    private ConstraintLayout panelLayout;
    private TrackNode selectedWaypoint;
    String missionName;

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
        if (mission.getDelay() > 0) {
            startIdx = mission.getDelay() - 1;
            endIdx = mission.getMaxSpeed() - 1;
        } else {
            startIdx = 0;
            endIdx = waypoints.size()-1;
        }
        // For example, with maxDistance 100 the summed distance must exceed 350 before the corner
        // and tip markers appear.
        boolean isGroupFlagged = (totalDistance > this.maxDistance * 3.5) && mission
                .isGimbalLock() && (point.getFirstIndex() > startIdx) && (point
                .getFirstIndex() <= endIdx);
        boolean isPointTracked = mission.isGimbalLock() && (point.getFirstIndex() > startIdx)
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
                    flightPrimaryButton.setVisibility(View.VISIBLE);

                    flightSecondaryButton.setVisibility(View.VISIBLE);
                    // In flight mode, the altitude button replaces the add button once there are
                    // at least two waypoints.
                    if (waypoints.size()>1)
                        altitudeButton.setVisibility(View.VISIBLE);
                    else addButton.setVisibility(View.VISIBLE);
                    countLabel.setVisibility(View.VISIBLE);
                    hideSavedLabel();
                    editPrimaryButton.setVisibility(View.INVISIBLE);
                    editSecondaryButton.setVisibility(View.INVISIBLE);
                    infoLabel2.setVisibility(View.INVISIBLE);
                    byFlightPanel.setVisibility(View.GONE);
                    infoLabel.setVisibility(View.GONE);
                    backButton.setVisibility(View.INVISIBLE);
                } else {

                    if (map != null) {
                        setMyLocationEnabledSafe(map, true);
                    }
                    flightPrimaryButton.setVisibility(View.INVISIBLE);
                    flightSecondaryButton.setVisibility(View.INVISIBLE);
                    addButton.setVisibility(View.INVISIBLE);
                    altitudeButton.setVisibility(View.GONE);
                    countLabel.setVisibility(View.INVISIBLE);
                    editPrimaryButton.setVisibility(View.VISIBLE);
                    editSecondaryButton.setVisibility(View.VISIBLE);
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
            discardMission();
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
        missionLayer.stop();
    }

    private void selectMarker(Marker marker) {
        selectMarker(marker, true) ;
    }

    /**
     * Parameter mapping: visibility1 drives editPrimaryButton and infoLabel, visibility2
     * editSecondaryButton, visibility3 clearButton, visibility infoLabel2, and visibility0
     * backButton. The back button is first reset to INVISIBLE and only takes visibility0 when
     * there are at least two waypoints. The status text is set in every mode.
     */
    private void updateStatusPanel(int visibility1, int visibility2, int visibility3, int visibility, int visibility0, String status) {

        if (!byFlightMode) {
            editPrimaryButton.setVisibility(visibility1);
            editSecondaryButton.setVisibility(visibility2);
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
        if (targetAlt > mission.getSpeedLimit()) targetAlt= mission.getSpeedLimit();
        if (targetAlt < mission.getAltitudeOffset()) targetAlt= mission.getAltitudeOffset();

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
            w = View.VISIBLE;   //editPrimaryButton
            x = View.VISIBLE;   //editSecondaryButton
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
}
