/*
 * Drives the point-of-interest options panel. It binds the panel's views, lets the user edit the
 * selected PointOfInterest's name, coordinates and height, and shows a small satellite map centred
 * on that point that the user cannot pan or zoom. A point must first be set with setWaypoint,
 * which calls refreshAll to copy its state into the views. Each edit writes to the PointOfInterest
 * and then tells the WaypointMissionPlannerActivity, through movePoi, onPoiAltitudeChanged or
 * resetPanels. The updatingAltitude flag keeps the above-ground switch's listener from running
 * while refreshAltitudeUi sets the switch from code. release tears down the map and its fragment.
 */
package com.nortevo.maven.AWM;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nortevo.maven.R;

import java.util.Objects;

import mission.PointOfInterest;
import app.util.GeoMath;

public class PoiPanel {

    /**
     * Used for preferences, dialogs, permission checks and the fragment manager; initMap and
     * release cast it to AppCompatActivity, so it must be that activity.
     */
    private Context context;
    private WaypointMissionPlannerActivity planner;
    /**
     * Private "mavenPreferences" store; only the unit keys are read here.
     */
    SharedPreferences prefs;
    /**
     * Both unit codes default to 0 when unset; refreshAltitudeUi treats distanceUnit 2 as "also
     * show feet", and speedUnit is only stored.
     */
    public int speedUnit;
    public int distanceUnit;
    /**
     * The point being edited; stays null until setWaypoint, and most handlers read it without a
     * null check.
     */
    private PointOfInterest waypoint;
    SupportMapFragment mapFragment;
    private GoogleMap map;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only in onMapReady, so refreshPosition and release need the map callback to have
     * run first.
     */
    private Marker marker = null;
    /**
     * True except while refreshAltitudeUi calls setChecked, so the switch listener can tell a user
     * toggle from a programmatic one.
     */
    private boolean updatingAltitude=true;

    //UI Reference
    private TextView nameValue;
    private TextView altitudeValue;
    private TextView latitudeValue;
    private TextView longitudeValue;
    private Button fineTuningUpButton, fineTuningDownButton, fineTuningLeftButton, fineTuningRightButton;
    private Button decreaseAltitudeButton, increaseAltitudeButton;
    private ImageButton altitudeInfoButton;
    SeekBar altitudeSlider;
    private ProgressBar progressBar;
    private TextView aglLabel;

    private TextView groundElevationValue, altitudeCorrectionValue;
    private Switch altitudeSwitch;
    private Button editCoordinateButton;
    private ConstraintLayout groundElevationView;

    /**
     * Runs once per panel: loads units, finds every view under rootView, wires its listener and
     * then starts the asynchronous map setup; no point is shown until setWaypoint.
     */
    public PoiPanel(Context context, View rootView, WaypointMissionPlannerActivity planner) {
        this.context = context;
        this.planner = planner;
        this.prefs = context.getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);

        // Units are read once here, so preference changes made later are not seen by this
        // instance.
        loadUnits();

        nameValue = rootView.findViewById(R.id.nameValueLabelPOI);
        nameValue.setOnClickListener(v -> showPoiNameDialog());

        altitudeValue = rootView.findViewById(R.id.altitudeValueLabelPOI);
        latitudeValue = rootView.findViewById(R.id.latitudeLabelValuePOI);
        longitudeValue = rootView.findViewById(R.id.longitudeLabelValuePOI);
        fineTuningUpButton = rootView.findViewById(R.id.fineTuningUpButtonPOI);
        fineTuningDownButton = rootView.findViewById(R.id.fineTuningDownButtonPOI);
        fineTuningLeftButton = rootView.findViewById(R.id.fineTuningLeftButtonPOI);
        fineTuningRightButton = rootView.findViewById(R.id.fineTuningRightButtonPOI);

        fineTuningUpButton.setOnClickListener(this::moveNorth);
        fineTuningDownButton.setOnClickListener(this::moveSouth);
        fineTuningRightButton.setOnClickListener(this::moveEast);
        fineTuningLeftButton.setOnClickListener(this::moveWest);

        decreaseAltitudeButton = rootView.findViewById(R.id.button_decrease_altitudePOI);
        increaseAltitudeButton = rootView.findViewById(R.id.button_increase_altitudePOI);

        decreaseAltitudeButton.setOnClickListener(this::decreaseAltitude);
        increaseAltitudeButton.setOnClickListener(this::increaseAltitude);

        altitudeInfoButton = rootView.findViewById(R.id.infoButtonAltitudePOI);
        altitudeInfoButton.setOnClickListener(this::showAltitudeInfo);

        altitudeSlider = rootView.findViewById(R.id.altitudeSliderPOI);
        altitudeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only drags by the user change the altitude; setProgress calls from code also
                // fire this listener, and without this check they would write back into the point
                // and notify the planner again.
                if (b) {
                    // Passes false so setAltitude does not set the slider that is already moving.
                    if (waypoint != null) setAltitude(i, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        progressBar = rootView.findViewById(R.id.progressBarPOICircular);
        aglLabel = rootView.findViewById(R.id.AGLLabelPOI);

        groundElevationView = rootView.findViewById(R.id.groundElevationValuesPOIView);
        groundElevationValue = rootView.findViewById(R.id.groundElevationPOIValue);
        altitudeCorrectionValue = rootView.findViewById(R.id.AltitudeCorretionPOIValue);
        altitudeSwitch = rootView.findViewById(R.id.altitudeSwitchPOI);
        altitudeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The panel visibility follows the switch even during programmatic changes,
                // because this runs before the updatingAltitude guard.
                if (b) {
                    groundElevationView.setVisibility(View.VISIBLE);
                    aglLabel.setVisibility(View.VISIBLE);
                } else {
                    groundElevationView.setVisibility(View.GONE);
                    aglLabel.setVisibility(View.GONE);
                }

                // Skipped when refreshAltitudeUi is syncing the switch, so redrawing the panel
                // never changes the point's heights.
                if(updatingAltitude) {
                    if(b)
                    {
                        // Switching on is gated by the purchase check; without it the branch below
                        // turns the switch back off.
                        if(planner.isWaypointPurchased(context)){
                            waypoint.setActive(b);
                            // Starts the target height from the current height, so the height the
                            // user chose becomes the above-ground target.
                            waypoint.setTargetHeight(waypoint.getHeight());
                            // getAltitude() returning -9999 marks the ground data as not yet
                            // known, so ground elevation is requested from the planner's
                            // altitudeCalculator instead of computing heights now.
                            if(waypoint.getAltitude()==-9999){
                                planner.altitudeCalculator.requestPriority(waypoint);
                            } else {
                                // Height becomes target plus the getSpeed() correction, clamped to
                                // the mission limits, and the target is then recomputed from the
                                // clamped value: height 50 and correction 12 give 62; with a 60
                                // maximum the height is 60 and the target 48.
                                double newAltitude = waypoint.getTargetHeight() + waypoint.getSpeed();
                                if (newAltitude > planner.mission.getMaxAltitude())
                                    newAltitude = planner.mission.getMaxAltitude();
                                if (newAltitude < planner.mission.getMinAltitude())
                                    newAltitude = planner.mission.getMinAltitude();
                                double currentHeight = waypoint.getHeight();
                                // The value read on the previous line is replaced at once, so the
                                // height stored is the clamped newAltitude.
                                currentHeight = newAltitude;
                                waypoint.setHeight((float) currentHeight);
                                waypoint.setTargetHeight((float) (newAltitude-waypoint.getSpeed()));
                            }
                        } else {
                            waypoint.setActive(false);
                            // setChecked(false) fires this listener again at once with b false,
                            // which runs the "off" branch below before the dialog is shown.
                            compoundButton.setChecked(false);
                            showMessageDialog( planner.getString(R.string.above_ground_level_not_available), planner.getString(R.string.the_agl_feature_is_only_available_with_an_in_app_purchase_unlock_this_feature_to_access_advanced_altitude_control_relative_to_the_ground),(dialog) ->{});
                        }

                    } else
                    {
                        // Turning the mode off copies the target back into the height, so the
                        // value the user last saw as the target becomes the plain height.
                        waypoint.setActive(false);
                        waypoint.setHeight(waypoint.getTargetHeight());
                    }
                    System.out.println("Requesting altitudeUpdate 3");
                    // Redraws from the updated point; refreshAltitudeUi clears the guard while it
                    // sets the switch, so this does not recurse.
                    refreshAltitudeUi();
                }
            }
        });

        editCoordinateButton = rootView.findViewById(R.id.editCoordinateButtonPOI);
        editCoordinateButton.setOnClickListener(this::onEditCoordinate);

        initMap();
    }

    /**
     * Stores the new height and, in above-ground mode, sets target = altitude - getSpeed(); for
     * example 80 with a correction of 12 gives a target of 68. The panel is then redrawn and the
     * planner is told by the point's index.
     */
    private void setAltitude(float altitude, boolean updateSlider){
        waypoint.setHeight(altitude);
        if (waypoint.isActive())
            waypoint.setTargetHeight((float) (altitude - waypoint.getSpeed()));
        refreshAltitudeUi();
        // The slider's progress is an int, so fractional heights are truncated there, e.g. 45.9
        // shows as 45.
        if (updateSlider) altitudeSlider.setProgress((int) altitude);
        planner.onPoiAltitudeChanged(waypoint.getIndex());
    }

    /**
     * Finds the map fragment in the activity's layout and sets up the map when it is ready; until
     * then map and marker stay null.
     */
    private void initMap() {
        mapFragment = (SupportMapFragment) ((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.waypointOptionsMapViewPOI);
        mapFragment.getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap mappa) {
                        Log.d("Map", "Mappa opzioni is ready");
                        map = mappa;
                        enableMyLocation(map, false);
                        // The map is for display only: my-location, compass, buildings and every
                        // gesture are switched off, so the camera moves only through code.
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        map.getUiSettings().setCompassEnabled(false);
                        map.setBuildingsEnabled(false);
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        // Disabilita tutti i gesti per impedire all'utente di spostare manualmente la mappa
                        map.getUiSettings().setAllGesturesEnabled(false);
                        // Placeholder position for the marker and first camera; refreshPosition
                        // moves both to the point later.
                        final LatLng originalPin = new LatLng(43.985, 12.509);
                        marker = map.addMarker(new MarkerOptions()
                                .position(originalPin)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.zoompin))
                                .anchor(0.5f, 0.5f)
                                .draggable(false)
                                .visible(true));

                        // Returning true consumes marker taps, so the map's default tap behaviour
                        // is not used.
                        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                return true;
                            }
                        });

                        // Zoom is set once the tiles have loaded, using the current point if
                        // setWaypoint has already run, or else the placeholder.
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                Log.d("MapDebug", "Moving camera option to zoom max");
                                LatLng initialPoint = waypoint != null ? waypoint.getPosition() : originalPin;
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(initialPoint, map.getMaxZoomLevel()));
                            }
                        });

                        Log.d("Map", "Mappa opzioni configuration completed");
                    }
                });
    }

    /**
     * The four direction handlers map to compass angles: north 0, east 90, south 180, west 270.
     */
    private void moveNorth(View view) {
        movePoi(0);
    }

    private void moveSouth(View view) {
        movePoi(180);
    }

    private void moveEast(View view) {
        movePoi(90);
    }

    private void moveWest(View view) {
        movePoi(270);
    }

    /**
     * The two altitude buttons step by one metre each, in opposite directions.
     */
    private void decreaseAltitude(View view) {
        adjustAltitude(-1);
    }

    private void increaseAltitude(View view) {
        adjustAltitude(1);
    }

    private void showAltitudeInfo(View view) {
        showAboveGroundInfo();
    }

    private void onEditCoordinate(View view) {
        showEditCoordinatesDialog();
    }

    /**
     * Reads the unit codes used when formatting altitude text.
     */
    private void loadUnits() {
        speedUnit = prefs.getInt("speedUnit_key", 0);
        distanceUnit = prefs.getInt("distanceUnit_key", 0);
    }

    /**
     * Moves the point a fixed 0.00033 km, about 0.33 m, per tap. The bearing passed is
     * planner.lastZoom plus the direction angle. It then moves the point's own map marker,
     * notifies the planner and recentres this panel's map.
     */
    private void movePoi(double angle) {
        double zoom = planner.lastZoom;
        double distanceAt16Zoom = 0.00033;
        // At a bearing of 0 the step is 0.00033 / 6371.01 ≈ 5.18e-8 rad of arc, about 2.97e-6
        // degrees of latitude.
        LatLng newPosition = destinationPoint(waypoint.getPosition(), distanceAt16Zoom, zoom + angle);
        waypoint.getMarker().setPosition(newPosition);
        planner.movePoi(waypoint, newPosition);
        refreshPosition();
    }


    /**
     * With neither location permission granted it only starts a request with code 1001, whose
     * result goes to the planner activity, and leaves the map as it is. With at least one granted
     * it sets the map's my-location layer to show; this class always passes false.
     */
    private void enableMyLocation(GoogleMap map, boolean show) {
        // Check if permissions are granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // If permissions are not granted, request them
            ActivityCompat.requestPermissions(planner,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1001);
        } else {
            // setMyLocationEnabled can throw SecurityException when permission is missing; the
            // catch turns that into a short toast instead of a crash.
            try {
                // If permissions are granted, enable or disable location
                map.setMyLocationEnabled(show);
            } catch (SecurityException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.unable_to_change_location_setting_permission_not_granted), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the point's name to the header label as it is stored, including any placeholder name.
     */
    private void updateNameLabel() {
        nameValue.setText(waypoint.getName());
    }

    /**
     * Shows the fixed explanation of the above-ground option; there is no dismiss listener.
     */
    private void showAboveGroundInfo() {
        showMessageDialog(context.getString(R.string.above_the_ground), context.getString(R.string.when_the_above_ground_option_is_selected_maven_automatically_calculates_the_correct_altitudes_based_on_the_ground_elevation_at_each_waypoint_or_poi_using_the_elevation_at_waypoint_1_as_the_reference_point_refer_to_the_user_manual_for_more_details), null);
    }

    /**
     * Builds a dialog from the shared message layout whose OK button dismisses it; listener may be
     * null, as showAboveGroundInfo passes.
     */
    private void showMessageDialog(String title, String message, DialogInterface.OnDismissListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = planner.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.maven_message_dialog, null);
        builder.setView(dialogLayout);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        // Set before show, so it fires for both the OK button and a back or outside cancel, since
        // the dialog is cancelable.
        dialog.setOnDismissListener(listener);

        TextView dialogTitle = dialogLayout.findViewById(R.id.message_dialog_title);
        TextView dialogMessage = dialogLayout.findViewById(R.id.message_dialog_message);
        Button buttonOk = dialogLayout.findViewById(R.id.message_dialog_btn_ok);

        dialogTitle.setText(title);
        dialogMessage.setText(message);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Does nothing without a point. Otherwise it steps the height and clamps it to the planner's
     * altitude limits, so at a maximum of 120 a height of 120 plus 1 stays at 120.
     */
    private void adjustAltitude(int increment) {
        if (waypoint != null) {
            float currentAltitude = waypoint.getHeight();
            float newAltitude = currentAltitude + increment * 1.0f; // Increments/decrements by 1 meter

            float minAltitude = planner.getAltitudeLimits().getMinAltitude();
            float maxAltitude = planner.getAltitudeLimits().getMaxAltitude();

            if (newAltitude < minAltitude) {
                newAltitude = minAltitude;
            } else if (newAltitude > maxAltitude) {
                newAltitude = maxAltitude;
            }

            // Passes true so the slider follows the button-driven change.
            setAltitude(newAltitude, true);
        }
    }

    /**
     * Centres the marker and camera on the point at the map's maximum zoom and writes coordinates
     * with six decimals. It needs onMapReady to have assigned map and marker.
     */
    private void refreshPosition(){
        marker.setPosition(waypoint.getPosition());
        // Move the camera to the center of the marker
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(waypoint.getPosition(), map.getMaxZoomLevel()));

        // String.format uses the default locale, so the decimal separator may be a comma; the
        // coordinate dialog's parsers swap commas for dots for that reason.
        latitudeValue.setText(String.format("%.6f", waypoint.getPosition().latitude));
        longitudeValue.setText(String.format("%.6f", waypoint.getPosition().longitude));
    }

    /**
     * Great-circle destination on a sphere of radius 6371.01 km: from latitude, longitude, angular
     * distance distanceKm / radius and bearing it solves the spherical triangle for the new
     * latitude, then the longitude offset with atan2.
     */
    public LatLng destinationPoint(LatLng source, double distanceKm, double bearing) {

        // Earth's radius in kilometers
        final double EARTH_RADIUS = 6371.01;

        // Convert bearing from degrees to radians
        double bearingRad = Math.toRadians(bearing);

        // Convert latitude and longitude to radians
        double latRad = Math.toRadians(source.latitude);
        double lonRad = Math.toRadians(source.longitude);

        // Calculate the destination LatLng
        double destinationLatRad = Math.asin(Math.sin(latRad) * Math.cos(distanceKm / EARTH_RADIUS) +
                Math.cos(latRad) * Math.sin(distanceKm / EARTH_RADIUS) * Math.cos(bearingRad));

        // The longitude is then wrapped into [-π, π) with (x + 3π) mod 2π - π; for example 3.2 rad
        // gives 12.625 mod 6.283 = 0.058, minus π = -3.083, which equals 3.2 - 2π.
        double destinationLonRad = lonRad + Math.atan2(Math.sin(bearingRad) * Math.sin(distanceKm / EARTH_RADIUS) * Math.cos(latRad),
                Math.cos(distanceKm / EARTH_RADIUS) - Math.sin(latRad) * Math.sin(destinationLatRad));

        // Normalize longitude to be within -PI to PI range
        destinationLonRad = (destinationLonRad + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        // Converted back to degrees for LatLng.
        return new LatLng(Math.toDegrees(destinationLatRad), Math.toDegrees(destinationLonRad));
    }

    /**
     * Detaches and destroys the map. The marker is removed first, so this needs onMapReady to have
     * run.
     */
    public void release() {
        marker.remove();
        marker = null;
        if(map != null) {
            enableMyLocation(map, false);

            // Clears every map listener, so callbacks that still arrive after release do not reach
            // this panel.
            map.setOnCameraIdleListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMarkerDragListener(null);
            map.setOnMapLoadedCallback(null);
            map.clear();
        }

        if(map!=null){
            map.clear();
        }
        // commitAllowingStateLoss lets the fragment removal go through even if the activity has
        // already saved its state; the isDestroyed check skips a manager that can no longer run
        // transactions.
        FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        if (!fragmentManager.isDestroyed() && mapFragment != null) {  // Controlla che mapFragment sia attivo
            fragmentManager.beginTransaction()
                    .remove(mapFragment)
                    .commitAllowingStateLoss();
            mapFragment.onDestroy();
            mapFragment = null; // Rimuove il riferimento
        }

        map = null;

    }

    /**
     * Opens a non-cancelable coordinates dialog, prefilled from the point when there is one. It
     * moves the point only when the parsed pair passes GeoMath.isValidLatLng.
     */
    public void showEditCoordinatesDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = planner.getLayoutInflater();

        // Inflate the custom layout
        View dialogView = inflater.inflate(R.layout.maven_cords_input_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        // Initialize the EditTexts and Buttons
        EditText inputLatitude = dialogView.findViewById(R.id.input_latitude);
        EditText inputLongitude = dialogView.findViewById(R.id.input_longitude);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        Button btnSwitchSign = dialogView.findViewById(R.id.btn_piu_meno);

        if (waypoint != null) {
            inputLatitude.setText(String.format("%.6f", waypoint.getPosition().latitude));
            inputLongitude.setText(String.format("%.6f", waypoint.getPosition().longitude));
        }
        // Create the dialog
        AlertDialog dialog = builder.create();

        // Handle cancel button click
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Handle +/- button click (toggling the sign of the focused EditText)
        btnSwitchSign.setOnClickListener(new View.OnClickListener() {
            // The sign button negates whichever field has focus, so the user can type a negative
            // value on keyboards that lack a minus key. Each field is parsed, negated and
            // reformatted to six decimals, and text that cannot be parsed is left as it was.
            @Override
            public void onClick(View v) {
                // Check which EditText has focus
                if (inputLongitude.hasFocus()) {
                    Log.d("edit logitude segno", "FOCUS");
                    String longitudeText = inputLongitude.getText().toString();
                    if (!longitudeText.isEmpty()) {
                        // Prefilled values may use a comma as decimal separator, and
                        // Double.parseDouble accepts only a dot.
                        longitudeText = longitudeText.replace(',', '.');// Ensure dot as decimal separator
                        try {
                            double longitude = Double.parseDouble(longitudeText);
                            longitude = longitude * -1.0; // Toggle sign
                            inputLongitude.setText(String.format("%.6f", longitude));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("edit logitude segno", "no FOCUS");
                }

                if (inputLatitude.hasFocus()) {
                    String latitudeText = inputLatitude.getText().toString();
                    if (!latitudeText.isEmpty()) {
                        latitudeText = latitudeText.replace(',', '.');// Ensure dot as decimal separator
                        try {
                            double latitude = Double.parseDouble(latitudeText);
                            latitude = latitude * -1.0; // Toggle sign
                            inputLatitude.setText(String.format("%.6f", latitude));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Handle OK button click
        btnOk.setOnClickListener(new View.OnClickListener() {
            // Empty or unparsable text leaves that coordinate NaN, so "abc" and "12.5" give an
            // invalid pair and the point stays where it was.
            @Override
            public void onClick(View v) {
                // Retrieve and parse longitude
                String lonStr = inputLongitude.getText().toString();
                double lon = Double.NaN;
                if (!lonStr.isEmpty()) {
                    lonStr = lonStr.replace(',', '.');// Ensure dot as decimal separator
                    try {
                        lon = Double.parseDouble(lonStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Retrieve and parse latitude
                String latStr = inputLatitude.getText().toString();
                double lat = Double.NaN;
                if (!latStr.isEmpty()) {
                    latStr = latStr.replace(',', '.');// Ensure dot as decimal separator
                    try {
                        lat = Double.parseDouble(latStr);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Create a LatLng object

                LatLng newPosition = new LatLng(lat, lon);

                // An invalid pair leaves the point and map unchanged, but the dialog still closes
                // without a message.
                if(GeoMath.isValidLatLng(newPosition)) {
                    waypoint.getMarker().setPosition(newPosition);
                    planner.movePoi(waypoint, newPosition);
                    refreshPosition();
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public PointOfInterest getWaypoint() {
        return waypoint;
    }

    /**
     * Opens a non-cancelable name dialog. The field starts empty when the point still has the "No
     * Name" placeholder, so the user does not have to erase it.
     */
    public void showPoiNameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = planner.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.maven_input_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        EditText editText = dialogView.findViewById(R.id.input_mission_name);
        Button buttonCancel = dialogView.findViewById(R.id.btn_cancel);
        Button buttonOk = dialogView.findViewById(R.id.btn_ok);

        dialogTitle.setText(R.string.poi_name);
        editText.setHint(R.string.enter_poi_name);

        if (!Objects.equals(waypoint.getName(), "No Name")) {
            editText.setText(waypoint.getName());
        }

        final AlertDialog dialog = builder.create();

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commas in the entered name are stored as spaces; an empty entry is stored as an
                // empty name.
                String enteredText = editText.getText().toString().replace(",", " ");
                waypoint.setName(enteredText);

                updateNameLabel();
                planner.resetPanels();
                // The planner list is scrolled to position getIndex() - 1 after the panels are
                // reset.
                planner.scrollToItem(waypoint.getIndex() - 1);
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Replaces only the camera bearing and keeps target, zoom and tilt. It does nothing before the
     * map is ready.
     */
    public void rotateMap(float angleDegrees) {
        if (map != null) {
            Log.d("Map", "Mappa opzioni rotazione " + angleDegrees);
            CameraPosition currentCameraPosition = map.getCameraPosition();
            CameraPosition rotatedCameraPosition = new CameraPosition.Builder()
                    .target(currentCameraPosition.target)
                    .zoom(currentCameraPosition.zoom)
                    .tilt(currentCameraPosition.tilt)
                    .bearing(angleDegrees)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(rotatedCameraPosition));
        }
    }

    /**
     * Selects the point to edit and redraws everything, including the map, so it needs onMapReady
     * to have run.
     */
    public void setWaypoint(PointOfInterest waypoint) {
        // Set the current waypoint object
        this.waypoint = waypoint;
        refreshAll();
    }
    /**
     * Shows the target height in above-ground mode and the plain height otherwise, and sets the
     * switch, ground-elevation fields and spinner to match.
     */
    public void refreshAltitudeUi(){
        if (waypoint != null) {
            int altitude;
            // setChecked below fires the switch listener; clearing the flag keeps that listener
            // from rewriting the heights. The flag is set back to true right after.
            updatingAltitude = false;
            if (waypoint.isActive()) {
                altitude = Math.round(waypoint.getTargetHeight());
                altitudeSwitch.setChecked(true);
                aglLabel.setVisibility(View.VISIBLE);
            } else {
                altitude = Math.round(waypoint.getHeight());
                altitudeSwitch.setChecked(false);
                aglLabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            updatingAltitude = true;

            // Metres are always shown, with feet added for unit 2: 100 m becomes "100m (328ft)",
            // since 100 × 3.28084 = 328.084 is truncated.
            if (distanceUnit == 2) {
                int feet = (int) (altitude * 3.28084);
                altitudeValue.setText(altitude + "m (" + feet + "ft)");
            } else {
                altitudeValue.setText(altitude + "m");
            }

            // The slider always follows the plain height, even when the label shows the target.
            altitudeSlider.setProgress((int) waypoint.getHeight());

            if (waypoint.isActive()) {
                // While ground elevation is still -9999 the spinner shows and both values are
                // blank. Once known, getSpeed() is shown as the correction and getAltitude() as
                // the ground elevation.
                if (waypoint.getAltitude() == -9999) {
                    progressBar.setVisibility(View.VISIBLE);
                    altitudeCorrectionValue.setText("");
                    groundElevationValue.setText("");
                } else {
                    progressBar.setVisibility(View.GONE);
                    if (distanceUnit == 2) {
                        // In feet the values are rounded to whole feet; in metres they keep one
                        // decimal.
                        altitudeCorrectionValue.setText(String.format("%.0fft", waypoint.getSpeed() * 3.28084));
                        groundElevationValue.setText(String.format("%.0fft", waypoint.getAltitude() * 3.28084));
                    } else {
                        altitudeCorrectionValue.setText(String.format("%.1fm", waypoint.getSpeed()));
                        groundElevationValue.setText(String.format("%.1fm", waypoint.getAltitude()));
                    }
                }
            }
            planner.refreshMarkerIcon();
        }
    }

    /**
     * Reads the limits from the planner on each call. SeekBar.setMin needs API level 26 or higher.
     * The redraw then moves the slider into the new range.
     */
    public void setAltitudeRange() {
        float minAltitude = planner.getAltitudeLimits().getMinAltitude();
        float maxAltitude = planner.getAltitudeLimits().getMaxAltitude();
        altitudeSlider.setMax((int) maxAltitude);
        altitudeSlider.setMin((int) minAltitude);
        refreshAltitudeUi();
    }

    /**
     * The order is name, then altitude, then position; the position step needs the map to be
     * ready.
     */
    public void refreshAll(){
        updateNameLabel();
        refreshAltitudeUi();
        refreshPosition();
    }

}
