/*
 * Binds one TrackNode waypoint to a panel of controls (sliders, stepper buttons, switches, radio
 * groups, a POI picker and a small satellite map) and writes each user edit back into that
 * waypoint. After an edit it asks the hosting WaypointMissionPlannerActivity to recompute
 * neighbours, the route, the summary and icons. bindWaypoint sets the shared currentWaypoint, and
 * refreshAllViews pushes its values into the widgets; the listeners carry changes the other way.
 * Setting a widget from code fires the same listeners as a touch, so the refresh helpers clear
 * uiListening around those calls and only real input changes the model. Altitude and position
 * edits are checked with GeoMath.validateInsertPoint and rolled back when rejected, and orbit
 * edits are committed through requestOrbitRecalc, which allows at most one commit per 100 ms.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import mission.PointOfInterest;
import mission.TrackNode;
import app.util.DegreeLabels;
import app.util.GeoMath;

/**
 * Holds no model of its own: every value shown is read from currentWaypoint or the activity's
 * settings, and every edit goes straight back into currentWaypoint before the activity is
 * notified.
 */
public class MissionController {


    /**
     * Main-thread handler used to queue altitude changes, so setAltitudeDelayed can cancel a
     * change that has not run yet.
     */
    private Handler handler = new Handler (Looper.getMainLooper());
    private Context context;
    SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * The waypoint being edited; null until bindWaypoint runs. Some listeners check for null, but
     * the switch listeners and several adjust helpers dereference it directly, so they need a
     * bound waypoint.
     */
    private TrackNode currentWaypoint;
    /**
     * One label per entry of activity.pois, in the same order, rebuilt by refreshPoiNames and
     * shown by poiPicker.
     */
    private String[] poiNames;
    /**
     * Indexed by action index 0..5; the order must match iconResource and the keys of
     * parameterMap, because rebuildActionsList uses one index for all three.
     */
    private String[] actionNames;
    /**
     * Set while a throttled orbit commit is running and another request arrives; runOrbitRecalc
     * checks it when the 100 ms window ends and runs once more.
     */
    private boolean recalcPending;
    /**
     * True from the start of runOrbitRecalc until its 100 ms timer fires; while true,
     * requestOrbitRecalc only marks recalcPending.
     */
    private boolean orbitCalcRunning;
    /**
     * The last altitude change handed to handler; kept so the next call can remove it from the
     * queue if it has not run yet.
     */
    private Runnable pendingAltitudeTask;
    /**
     * Timer that clears the waypoint's finished flag 3000 ms after setFlagWithTimeout(true);
     * cancelled and replaced on every call.
     */
    private Timer hideTimer;
    /**
     * Pin on the options map; created in onMapReady and removed in releaseMap, so it is null
     * before the map is ready and after release.
     */
    private Marker waypointMarker = null;

    /**
     * When false, listeners only update visibility and leave currentWaypoint alone. Every helper
     * that calls setChecked or check from code sets it false first and back to true after, so the
     * refresh does not write values back into the waypoint.
     */
    private boolean uiListening = true;

    /**
     * Shared by showPoiNotDefinedDialog and showConvertToPoiDialog so opening one dismisses the
     * other; showMessageDialog uses its own local dialog instead.
     */
    private AlertDialog dialog;


    private ScrollView optionsScrollView;

    private NumberPicker poiPicker;

    private WaypointMissionPlannerActivity activity;

    private TextView speedValue;
    private TextView altitudeValue;
    private TextView cornerRadiusValue;
    private TextView latitudeValue;
    private TextView longitudeValue;
    SharedPreferences preferences;

    private Button fineTuningUpButton;
    private Button fineTuningDownButton;
    private Button fineTuningLeftButton;
    private Button fineTuningRightButton;


    private ConstraintLayout cornerRadiusSettingView;
    private Button decreaseCornerRadiusButton;
    private Button increaseCornerRadiusButton;
    SeekBar cornerRadiusSlider;

    private ConstraintLayout speedSettingView;
    private Button decreaseSpeedButton;
    private Button increaseSpeedButton;
    SeekBar speedSlider;

    private Button decreaseAltitudeButton;
    private Button increaseAltitudeButton;
    SeekBar altitudeSlider;
    private TextView aglLabel;

    private ConstraintLayout groundElevationView;
    private TextView groundElevationValue;
    private TextView altitudeCorrectionValue;
    private Switch altitudeSwitch;

    private ConstraintLayout headingOptionsView;
    private RadioButton headingLockOnPoiRadio;
    private RadioButton headingProgressiveRadio;
    private TextView  headingValue;
    private ConstraintLayout manualHeadingView;
    private ConstraintLayout poiHeadingView;

    private RadioGroup headingTargetGroup;
    private RadioGroup headingStyleGroup;
    private RadioButton headingNextRadio;
    private RadioButton headingThisRadio;
    private RadioButton headingPreviousRadio;
    private RadioButton headingPoiRadio;
    private RadioButton headingManualRadio;

    private Button decreaseHeadingButton;
    private Button increaseHeadingButton;
    SeekBar headingSlider;

    private ConstraintLayout gimbalOptionsView;
    private RadioButton gimbalLockOnPoiRadio;
    private RadioButton gimbalProgressiveRadio;
    private TextView  gimbalValue;
    private ConstraintLayout gimbalManualView;

    private RadioGroup gimbalTargetGroup;
    private RadioGroup gimbalStyleGroup;
    private RadioButton gimbalToPoiRadio;
    private RadioButton gimbalToManualRadio;

    private Button decreaseGimbalButton;
    private Button increaseGimbalButton;
    SeekBar gimbalSlider;

    private ConstraintLayout actionsView;
    private Button configureActionsButton;
    private Switch actionsSwitch;
    private RecyclerView actionsRecycler;
    private ActionsAdapter actionsAdapter;
    private View touchInterceptor;
    /**
     * Action index to the list of parameter labels, loaded once from DegreeLabels; an action whose
     * index has no entry is dropped by rebuildActionsList.
     */
    private Map<Integer, String[]> parameterMap;

    // Interval photo
    private TextView intervalPhotoValue;
    private ConstraintLayout intervalPhotoView;
    private Button configureIntervalPhotoButton;
    private Switch intervalPhotoSwitch;


    private Button editCoordinateButton;


    private Button transformToPoiButton;
    private ImageButton cornerRadiusInfoButton;
    private ImageButton speedInfoButton;

    private ImageButton altitudeInfoButton;
    private ImageButton intervalPhotoInfoButton;
    private ImageButton minDistanceInfoButton;
    private ImageButton actionsInfoButton;


    private TextView orbitRadiusValue;
    private TextView orbitLapsValue;
    private TextView orbitEndRadiusValue;
    private TextView orbitEndAltitudeValue;
    private TextView orbitDirectionValue;
    private LinearLayout orbitBaseSettingView;
    private Switch orbitSwitch;
    private LinearLayout orbitSpiralSettingView;
    private Switch spiralSwitch;



    private Button decreaseOrbitRadiusButton;
    private Button increaseOrbitRadiusButton;
    private SeekBar orbitRadiusSlider;
    private Button decreaseOrbitLapsButton;
    private Button increaseOrbitLapsButton;
    private Button decreaseOrbitEndRadiusButton;
    private Button increaseOrbitEndRadiusButton;
    private SeekBar orbitEndRadiusSlider;
    private Button decreaseOrbitEndAltitudeButton;
    private Button increaseOrbitEndAltitudeButton;
    private SeekBar orbitEndAltitudeSlider;


    private ProgressBar progressBar;

    /**
     * Read from preferences at construction: 2 adds km/h and 3 adds mph to the m/s text; any other
     * value shows m/s only.
     */
    public int speedUnit;
    /**
     * 2 adds a feet figure to distance and altitude texts; any other value shows metres only.
     */
    public int distanceUnit;

    /**
     * Result of updateOrbitEnabled; it also decides whether the corner radius controls are usable
     * in updateCornerRadiusUi.
     */
    private boolean orbitEnabled;

    ImageView gimbalIcon;
    ImageView headingIcon;
    /**
     * Turns the map's own-location layer on or off only when fine or coarse location is already
     * granted. Otherwise it asks the activity for both permissions with request code 1001 and
     * leaves the layer unchanged. setupMap always passes false, so this only ever hides the layer.
     */
    private void enableMyLocation(GoogleMap map,boolean foll) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                map.setMyLocationEnabled(foll);
            } catch (SecurityException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.unable_to_change_location_setting_permission_not_granted), Toast.LENGTH_SHORT).show();

            }
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    1001);
        }
    }

    /**
     * Wires every control to its listener and then starts the map. Preferences and units are
     * loaded before any view work, because the formatters read speedUnit and distanceUnit.
     * setupMap runs last and is asynchronous, so the map and waypointMarker stay null until
     * onMapReady, and bindWaypoint should not be called before then.
     */
    public MissionController(Context context, View rootView, WaypointMissionPlannerActivity activity){

        this.context = context;
        this.activity = activity;

        actionNames = new String[]{
                context.getString(R.string.stay_for),
                context.getString(R.string.take_photo),
                context.getString(R.string.start_recording),
                context.getString(R.string.stop_recording),
                context.getString(R.string.rotate_aircraft),
                context.getString(R.string.tilt_camera)
        };

        preferences = context.getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);
        loadUnitPreferences();

        // The interceptor sits over the options area. It forwards every touch to the scroll view
        // and reports the start and end of a touch to the activity, always returning false so the
        // same event still reaches the views below.
        touchInterceptor = rootView.findViewById(R.id.touchInterceptor);
        touchInterceptor.setVisibility(View.VISIBLE);
        optionsScrollView = rootView.findViewById(R.id.waypointOptionsScrollView);


        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                optionsScrollView.dispatchTouchEvent(event);


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d("slider","slider inizio tocco ");
                        // ACTION_UP and ACTION_CANCEL both clear the flag, so a gesture taken over
                        // by a parent still ends the touching state.
                        activity.setSliderTouching(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        Log.d("slider","slider fine tocco ");
                        activity.setSliderTouching(false);
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        Log.d("slider","slider cancel tocco ");
                        activity.setSliderTouching(false);
                        return false;
                }

                return false;
            }
        });

        altitudeValue = rootView.findViewById(R.id.altitudeValueLabel);
        speedValue = rootView.findViewById(R.id.waypointSpeedValue);
        cornerRadiusValue = rootView.findViewById(R.id.waypointCornerRadiusValue);

        latitudeValue = rootView.findViewById(R.id.latitudeLabelValue);
        longitudeValue = rootView.findViewById(R.id.longitudeLabelValue);

        fineTuningUpButton = rootView.findViewById(R.id.fineTuningUpButton);
        fineTuningDownButton = rootView.findViewById(R.id.fineTuningDownButton);
        fineTuningLeftButton = rootView.findViewById(R.id.fineTuningLeftButton);
        fineTuningRightButton = rootView.findViewById(R.id.fineTuningRightButton);
        fineTuningUpButton.setOnClickListener(this::onMoveNorthClick);
        fineTuningDownButton.setOnClickListener(this::onMoveSouthClick);
        fineTuningRightButton.setOnClickListener(this::onMoveEastClick);
        fineTuningLeftButton.setOnClickListener(this::onMoveWestClick);
        
        cornerRadiusSettingView = rootView.findViewById(R.id.waypointCornerRadiusSettingView);
        decreaseCornerRadiusButton = rootView.findViewById(R.id.button_decrease_cornerRadius);
        increaseCornerRadiusButton = rootView.findViewById(R.id.button_increase_cornerRadius);
        decreaseCornerRadiusButton.setOnClickListener(this::onDecreaseCornerRadiusClick);
        increaseCornerRadiusButton.setOnClickListener(this::onIncreaseCornerRadiusClick);
        cornerRadiusSlider = rootView.findViewById(R.id.cornerRadiusSlider);
        // Progress counts half metres, so 1000 means 500 m; updateCornerRadiusUi later replaces
        // this maximum with a per-waypoint one.
        cornerRadiusSlider.setMax(1000);


        cornerRadiusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser||currentWaypoint==null) return;

                // Example: progress 37 gives 18.5 m, which is stored through setCurveRadius and
                // then spread to neighbours and the summary by notifyWaypointChanged.
                double value = progress / 2.0f;

                currentWaypoint.setCurveRadius(value);

                notifyWaypointChanged();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("slider","slider inzio tocco ");
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("slider","slider fine tocco ");
            }
        });

        speedSettingView = rootView.findViewById(R.id.waypointSpeedSettingView);
        decreaseSpeedButton = rootView.findViewById(R.id.button_decrease_speed);
        increaseSpeedButton = rootView.findViewById(R.id.button_increase_speed);
        decreaseSpeedButton.setOnClickListener(this::onDecreaseSpeedClick);
        increaseSpeedButton.setOnClickListener(this::onIncreaseSpeedClick);
        speedSlider = rootView.findViewById(R.id.speedSlider);
        // 28 positions: 0..9 map to 0.1..1.0 m/s in 0.1 steps and 10..27 map to 1.5..10.0 m/s in
        // 0.5 steps; refreshSpeedUi applies the inverse mapping.
        speedSlider.setMax(27);
        speedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the other sliders this listener also acts on setProgress from code. A
                // speed written by refreshSpeedUi is therefore read back from the slider position
                // and stored again, snapped to the slider's steps: 3.2 m/s becomes progress 13 and
                // is stored as 3.0.
                if (currentWaypoint==null) return;
                float speedSet;
                if (progress <= 9) {
                    speedSet = 0.1f + (progress * 0.1f);   // 0.1 - 1.0 step 0.1
                } else {
                    // Example: progress 14 gives 1.0 + 5 × 0.5 = 3.5 m/s.
                    speedSet = 1.0f + ((progress - 9) * 0.5f); // 1.0 - 10.0 step 0.5
                }

                currentWaypoint.setSpeedLimit(speedSet);
                refreshSpeedUi();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        decreaseAltitudeButton = rootView.findViewById(R.id.button_decrease_altitude);
        increaseAltitudeButton = rootView.findViewById(R.id.button_increase_altitude);
        decreaseAltitudeButton.setOnClickListener(this::onDecreaseAltitudeClick);
        increaseAltitudeButton.setOnClickListener(this::onIncreaseAltitudeClick);
        altitudeSlider = rootView.findViewById(R.id.altitudeSlider);
        // Progress is the altitude in whole metres; its range comes from setAltitudeBounds. Only
        // touches are forwarded, and with updateSlider false so the slider is not moved under the
        // finger.
        altitudeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser||currentWaypoint==null) return;
                setAltitudeDelayed(progress,false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        aglLabel = rootView.findViewById(R.id.AGLLabel);

        groundElevationView = rootView.findViewById(R.id.groundElevationValuesView);
        groundElevationValue = rootView.findViewById(R.id.groundElevationValue);
        altitudeCorrectionValue = rootView.findViewById(R.id.AltitudeCorretionValue);
        altitudeSwitch = rootView.findViewById(R.id.altitudeSwitch);
        // Shows or hides the ground-elevation rows on every change, including changes made from
        // code. Waypoint fields change only when uiListening is true, so updateAltitudeViews can
        // set the switch without re-running the altitude logic.
        altitudeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    groundElevationView.setVisibility(View.VISIBLE);
                    aglLabel.setVisibility(View.VISIBLE);
                } else {
                    groundElevationView.setVisibility(View.GONE);
                    aglLabel.setVisibility(View.GONE);
                }
                if (uiListening) {

                    if (isChecked) {
                        // Turning the switch on needs the purchase. It copies the current raw
                        // altitude into roughness and either starts a ground-elevation
                        // calculation, when getAltitude still holds -9999, or derives a new raw
                        // altitude straight away.
                        if(activity.isWaypointPurchased(context)) {
                            currentWaypoint.setAboveGround(isChecked);
                            currentWaypoint.setRoughness(currentWaypoint.getRawValue());
                            if (currentWaypoint.getAltitude() == -9999) {
                                activity.altitudeCalculator.requestPriority(currentWaypoint);
                            } else {

                                // Example: roughness 50 and rotation 12.3 propose 62.3; that is
                                // clamped to the mission's min/max, stored as the raw value, and
                                // roughness is re-derived so that roughness + rotation equals the
                                // raw value.
                                double proposedAltitude = currentWaypoint.getRoughness() + currentWaypoint.getRotation();

                                if (proposedAltitude > activity.mission.getMaxAltitude())
                                    proposedAltitude = activity.mission.getMaxAltitude();

                                if (proposedAltitude < activity.mission.getMinAltitude())
                                    proposedAltitude = activity.mission.getMinAltitude();

                                float oldAltitude = currentWaypoint.getRawValue();

                                currentWaypoint.setRawValue((float) proposedAltitude);
                                currentWaypoint.setRoughness((float) (proposedAltitude - currentWaypoint.getRotation()));

                                // The raised altitude must still pass validation against the other
                                // waypoints; a positive code restores the old raw altitude and its
                                // matching roughness, with no message to the user.
                                if (GeoMath.validateInsertPoint(currentWaypoint.getPosition(), activity.waypoints, currentWaypoint.getFirstIndex(), false, 1.0, -9999) > 0) {

                                    currentWaypoint.setRawValue(oldAltitude);
                                    currentWaypoint.setRoughness((float) (oldAltitude - currentWaypoint.getRotation()));

                                }
                                else {
                                    // For an orbit waypoint, the end altitude follows the new raw
                                    // altitude, rounded to whole metres, unless the spiral option
                                    // is on; the change is then committed to the activity.
                                    if(currentWaypoint.isExtended()) {
                                        if(!currentWaypoint.isFlipped())currentWaypoint.setRoundedN(Math.round(currentWaypoint.getRawValue()));
                                        commitWaypoint(currentWaypoint);
                                    }
                                }
                            }
                        } else{
                            // Without the purchase the switch is forced back off. Because
                            // uiListening is still true, that setChecked re-enters this listener
                            // and runs its off branch before the message dialog appears.
                            currentWaypoint.setAboveGround(false);
                            buttonView.setChecked(false);
                            showMessageDialog(context.getString(R.string.above_ground_level_not_available),context.getString(R.string.the_agl_feature_is_only_available_with_an_in_app_purchase_unlock_this_feature_to_access_advanced_altitude_control_relative_to_the_ground),dialog -> {
                            });


                        }
                    } else {
                        // Turning the switch off stores the roughness value back as the raw
                        // altitude and clears the loaded flag.
                        currentWaypoint.setAboveGround(false);
                        currentWaypoint.setRawValue(currentWaypoint.getRoughness());

                    }
                    updateAltitudeViews();
                }
            }
        });

        //HEADING
        headingOptionsView = rootView.findViewById(R.id.waypointHeadingOptionsVIew);
        headingLockOnPoiRadio = rootView.findViewById(R.id.radio_heading_lock_on_poi);
        headingProgressiveRadio = rootView.findViewById(R.id.radio_heading_progressive);
        headingValue = rootView.findViewById(R.id.waypointHeadingValue);

        manualHeadingView = rootView.findViewById(R.id.manualHeadingSelectionView);
        poiHeadingView  = rootView.findViewById(R.id.poiHeadingSelectionView);

        headingTargetGroup = rootView.findViewById(R.id.headingTargetControl);

        headingStyleGroup = rootView.findViewById(R.id.headingStyleControl);

        headingNextRadio = rootView.findViewById(R.id.radio_heading_next);
        headingThisRadio = rootView.findViewById(R.id.radio_heading_this);
        headingPreviousRadio = rootView.findViewById(R.id.radio_heading_previous);
        headingPoiRadio = rootView.findViewById(R.id.radio_heading_poi);
        headingManualRadio = rootView.findViewById(R.id.radio_heading_manual);

        // Heading target choices are stored through setHeadingTarget: next, this and previous write
        // 1000, 1001 and 1002, manual writes 2000, and a POI stores its 1-based POI number through
        // addNewPoi. Both sub-views and the gimbal-to-POI radio are hidden first and shown again
        // below only for the matching choice.
        headingTargetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                manualHeadingView.setVisibility(View.GONE);

                poiHeadingView.setVisibility(View.GONE);

                setRadioState(gimbalToPoiRadio, false, View.GONE);

                if (uiListening) {

                    if (currentWaypoint == null) {
                        Log.w("WaypointConfigPanel", "currentWaypoint is null in headingToRadioGroup.onCheckedChanged");
                        return;
                    }

                    // Any change of heading target made by the user turns orbit and spiral off and
                    // commits that, because an orbit needs a POI target.
                    if (currentWaypoint.isExtended()) {
                        currentWaypoint.setExtended(false);currentWaypoint.setFlipped(false);

                        refreshOrbitControls();

                        requestOrbitRecalc();
                    }
                    if(checkedId==R.id.radio_heading_next){
                        currentWaypoint.setHeadingTarget(1000);

                        // Only the manual target passes true, which keeps the heading line on the
                        // map for 3 seconds; the other targets clear the line straight away.
                        setFlagWithTimeout(false);
                        refreshWaypoint();

                    }else if(checkedId==R.id.radio_heading_this){
                        currentWaypoint.setHeadingTarget(1001);

                        setFlagWithTimeout(false);
                        refreshWaypoint();

                    }else if(checkedId==R.id.radio_heading_previous){
                        currentWaypoint.setHeadingTarget(1002);

                        setFlagWithTimeout(false);
                        refreshWaypoint();

                    }else if(checkedId==R.id.radio_heading_poi){
                        setFlagWithTimeout(false);

                        addNewPoi();


                    }else if(checkedId==R.id.radio_heading_manual){
                        currentWaypoint.setHeadingTarget(2000);

                        setFlagWithTimeout(true);

                        refreshWaypoint();

                    }
                }

                // This part runs even during programmatic refreshes. A POI target makes the gimbal
                // follow the POI, and any other target switches the gimbal to manual. When the
                // change came from the user, uiListening is true, so the gimbal target listener
                // also writes gimbalTarget.
                if (checkedId == R.id.radio_heading_poi) {
                    poiHeadingView.setVisibility(View.VISIBLE);

                    setRadioState(gimbalToPoiRadio, true, View.VISIBLE);

                    gimbalTargetGroup.check(R.id.radio_gimbal_to_poi);
                } else {
                    gimbalTargetGroup.check(R.id.radio_gimbal_to_manual);
                }
                if (checkedId == R.id.radio_heading_manual) {
                    manualHeadingView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Heading style is stored through setHeadingMode as 0, 1 or 2 (on waypoint, progressive,
        // lock on POI). refreshWaypointWithCenter(false) avoids re-checking the style groups, and
        // updateOrbitEnabled(true) may reset neighbours when the waypoint's orbit eligibility
        // flips.
        headingStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (currentWaypoint == null) {
                    Log.w("WaypointConfigPanel", "currentWaypoint is null in headingToRadioGroup.onCheckedChanged");
                    return;
                }
                if (uiListening) {
                    if (checkedId == R.id.radio_heading_onWaypoiny) {
                        currentWaypoint.setHeadingMode(0);
                    } else if (checkedId == R.id.radio_heading_progressive) {
                        currentWaypoint.setHeadingMode(1);
                    } else if (checkedId == R.id.radio_heading_lock_on_poi) {
                        currentWaypoint.setHeadingMode(2);
                    }
                    refreshWaypointWithCenter(false);

                    updateOrbitEnabled(uiListening);
                }

            }
        });

        poiPicker = rootView.findViewById(R.id.headingPOISelector);
        // No wrap, so scrolling stops at the first and last POI; blocking descendant focus keeps
        // the picker's text field from taking input focus and opening a keyboard.
        poiPicker.setWrapSelectorWheel(false);
        poiPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        poiPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.d("scrool", "change");

            }
        });
        poiPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker picker, int scrollState) {

                // The choice is applied only when scrolling settles, so a fling across several
                // POIs applies only the final one; onValueChange only logs.
                if (scrollState == SCROLL_STATE_IDLE) {

                 onPoiPickerScrolled(picker.getValue());

                }
            }


        });


        decreaseHeadingButton = rootView.findViewById(R.id.button_decrease_heading);
        increaseHeadingButton = rootView.findViewById(R.id.button_increase_heading);
        decreaseHeadingButton.setOnClickListener(this::onDecreaseHeadingClick);
        increaseHeadingButton.setOnClickListener(this::onIncreaseHeadingClick);
        headingSlider = rootView.findViewById(R.id.headingSlider);
        // Progress 0..360 maps to -180..+180 degrees, stored in radians. Example: progress 270
        // gives 90 degrees, stored as 1.5708.
        headingSlider.setMax(360);
        headingSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser||currentWaypoint==null) return;

                double headingDeg=(progress-180);
                currentWaypoint.setHeading(headingDeg * 0.017453292519943295);
                // Keeps the heading line visible for 3 seconds after the last change, then
                // refreshMapPosition redraws it from the waypoint's origin or position.
                setFlagWithTimeout(true);

                refreshMapPosition();


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });




        // GIMBAL
        gimbalOptionsView = rootView.findViewById(R.id.waypointGimbalOptionsView);
        gimbalLockOnPoiRadio = rootView.findViewById(R.id.radio_gimbal_lock_on_poi);
        gimbalProgressiveRadio = rootView.findViewById(R.id.radio_gimbal_progressive);

        gimbalValue = rootView.findViewById(R.id.waypointGimbalValue);

        gimbalManualView = rootView.findViewById(R.id.gimbalManualOptionsControl);
        gimbalTargetGroup = rootView.findViewById(R.id.gimbalTargetOptionsControl);

        gimbalStyleGroup = rootView.findViewById(R.id.gimbalStyleControl);
        gimbalToPoiRadio = rootView.findViewById(R.id.radio_gimbal_to_poi);
        gimbalToManualRadio = rootView.findViewById(R.id.radio_gimbal_to_manual);

        // Gimbal target is stored through setGimbalTarget: 0 follows the POI and also asks the
        // activity to sync the gimbal target, and 1 is manual. Only the manual choice shows the
        // pitch controls.
        gimbalTargetGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                gimbalManualView.setVisibility(View.GONE);

                if (uiListening) {

                    if (currentWaypoint == null) {
                        Log.w("WaypointConfigPanel", "currentWaypoint is null in headingToRadioGroup.onCheckedChanged");
                        return;
                    }


                    if(checkedId==R.id.radio_gimbal_to_poi){
                        currentWaypoint.setGimbalTarget(0);
                        activity.syncGimbalTarget(currentWaypoint);

                        refreshGimbalPanel();

                    }else if(checkedId==R.id.radio_gimbal_to_manual){
                        currentWaypoint.setGimbalTarget(1);

                        refreshGimbalPanel();

                    }
                }

                if (checkedId == R.id.radio_gimbal_to_manual) {
                    gimbalManualView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Gimbal style is stored through setGimbalMode as 0, 1 or 2, mirroring the heading style; 0
        // makes the waypoint ineligible for orbit in updateOrbitEnabled.
        gimbalStyleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (currentWaypoint == null) {
                    Log.w("WaypointConfigPanel", "currentWaypoint is null in headingToRadioGroup.onCheckedChanged");
                    return;
                }
                if (uiListening) {
                    if (checkedId == R.id.radio_gimbal_onWaypoint) {
                        currentWaypoint.setGimbalMode(0);
                    } else if (checkedId == R.id.radio_gimbal_progressive) {
                        currentWaypoint.setGimbalMode(1);
                    } else if (checkedId == R.id.radio_gimbal_lock_on_poi) {
                        currentWaypoint.setGimbalMode(2);
                    }

                    updateOrbitEnabled(uiListening);

                }
            }
        });

        decreaseGimbalButton = rootView.findViewById(R.id.button_decrease_gimbal);
        increaseGimbalButton = rootView.findViewById(R.id.button_increase_gimbal);
        decreaseGimbalButton.setOnClickListener(this::onDecreaseGimbalClick);
        increaseGimbalButton.setOnClickListener(this::onIncreaseGimbalClick);
        gimbalSlider = rootView.findViewById(R.id.gimbalSlider);
        // Progress counts half degrees from -90: 0 is -90.0, 180 is 0.0 and 300 is +60.0.
        gimbalSlider.setMax(300); // da -90.0 a +60.0 → 150 valori * 2
        gimbalSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || currentWaypoint == null) return;

                // Convertiamo progress (0-300) in gradi (-90.0 → +60.0)
                float gimbalPitch = -90.0f + (progress / 2.0f); // step da 0.5°

                currentWaypoint.setGimbalPitch(gimbalPitch);

                refreshGimbalPanel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // ACTIONS

        actionsView = rootView.findViewById(R.id.waypointActionsListView);
        configureActionsButton = rootView.findViewById(R.id.configureActionButton);
        configureActionsButton.setOnClickListener(this::onConfigureActionsClick);
        actionsSwitch = rootView.findViewById(R.id.actionsSwitch);
        // Actions are stored through setPerformActions; a waypoint with actions cannot be an orbit
        // waypoint, so orbit eligibility is recalculated here.
        actionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                actionsView.setVisibility(View.GONE);

                if (uiListening) {
                    if (isChecked) {
                        currentWaypoint.setPerformActions(true);
                    } else {
                        currentWaypoint.setPerformActions(false);
                    }
                    updateOrbitEnabled(uiListening);
                }

                if (isChecked) {
                    actionsView.setVisibility(View.VISIBLE);
                }
            }
        });

        actionsRecycler = rootView.findViewById(R.id.waypointActionsRecycler);
        actionsRecycler.setLayoutManager(new LinearLayoutManager(context));
        // Starts empty; rebuildActionsList supplies the rows once a waypoint is bound.
        actionsAdapter = new ActionsAdapter(context, new ArrayList<>());
        actionsRecycler.setAdapter(actionsAdapter);

        parameterMap = DegreeLabels.getParameterMap();

        // Interval photo
        intervalPhotoValue = rootView.findViewById(R.id.intervalPhotoEveryValueLabel);
        intervalPhotoView = rootView.findViewById(R.id.intervalPhotoView);
        configureIntervalPhotoButton = rootView.findViewById(R.id.configureIntervalPhotoButton);
        configureIntervalPhotoButton.setOnClickListener(this::onConfigureIntervalPhotoClick);
        intervalPhotoSwitch = rootView.findViewById(R.id.intervalPhotoSwitch);
        // Interval photo settings keep their value when disabled by storing it negated:
        // getIntervalPhotoDistance (a distance) and getIntervalPhotoTime (a time) are positive when
        // active and negative when parked. Turning the switch off negates whichever is positive.
        intervalPhotoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                intervalPhotoView.setVisibility(View.GONE);

                if (uiListening) {
                    double gap=currentWaypoint.getIntervalPhotoDistance();
                    if (!isChecked) {

                        if (gap > 0)
                            currentWaypoint.setIntervalPhotoDistance(currentWaypoint.getIntervalPhotoDistance() * -1);

                        if (currentWaypoint.getIntervalPhotoTime() > 0)
                            currentWaypoint.setIntervalPhotoTime(currentWaypoint.getIntervalPhotoTime() * -1);

                    } else {

                        // Turning on with both values at 0 starts a 10 m distance interval.
                        if (gap == 0 && currentWaypoint.getIntervalPhotoTime() == 0)
                            currentWaypoint.setIntervalPhotoDistance(10.0);

                        // Restoring one mode zeroes the other. If both were parked, the distance
                        // wins because intervalPhotoTime is zeroed before it is checked. Example:
                        // intervalPhotoDistance -15 and intervalPhotoTime -2 become 15 and 0.
                        if (currentWaypoint.getIntervalPhotoDistance() < 0) {
                            currentWaypoint.setIntervalPhotoDistance(currentWaypoint.getIntervalPhotoDistance() * -1);
                            currentWaypoint.setIntervalPhotoTime(0);

                        }
                        if (currentWaypoint.getIntervalPhotoTime() < 0) {
                            currentWaypoint.setIntervalPhotoTime(currentWaypoint.getIntervalPhotoTime() * -1);
                            currentWaypoint.setIntervalPhotoDistance(0);
                        }

                    }

                }
                if (isChecked) {
                    refreshIntervalPhotoValues();
                    intervalPhotoView.setVisibility(View.VISIBLE);
                }
            }
        });


        // ORBIT
        orbitRadiusValue = rootView.findViewById(R.id.waypointOrbitRadiusValue);
        orbitLapsValue = rootView.findViewById(R.id.waypointOrbitLapsValue);
        orbitEndRadiusValue = rootView.findViewById(R.id.waypointOrbitEndRadiusValue);
        orbitEndAltitudeValue = rootView.findViewById(R.id.waypointOrbitEndAltitudeValue);

        orbitDirectionValue = rootView.findViewById(R.id.waypointOrbitDirectionValue);

        orbitBaseSettingView = rootView.findViewById(R.id.orbitWaypointBaseSettingView);
        orbitSwitch = rootView.findViewById(R.id.orbitWaypointSwitch);

        orbitSpiralSettingView = rootView.findViewById(R.id.orbitWaypointSpiralSettingView);
        spiralSwitch = rootView.findViewById(R.id.spiralSwitch);

        decreaseOrbitEndAltitudeButton = rootView.findViewById(R.id.button_decrease_orbitEndAltitude);
        increaseOrbitEndAltitudeButton = rootView.findViewById(R.id.button_increase_orbitEndAltitude);
        decreaseOrbitEndAltitudeButton.setOnClickListener(this::onDecreaseEndAltitudeClick);
        increaseOrbitEndAltitudeButton.setOnClickListener(this::onIncreaseEndAltitudeClick);

        decreaseOrbitEndRadiusButton = rootView.findViewById(R.id.button_decrease_orbitEndRadius);
        increaseOrbitEndRadiusButton = rootView.findViewById(R.id.button_increase_orbitEndRadius);
        decreaseOrbitEndRadiusButton.setOnClickListener(this::onDecreaseOrbitEndRadiusClick);
        increaseOrbitEndRadiusButton.setOnClickListener(this::onIncreaseOrbitEndRadiusClick);

        decreaseOrbitLapsButton = rootView.findViewById(R.id.button_decrease_orbitLaps);
        increaseOrbitLapsButton = rootView.findViewById(R.id.button_increase_orbitLaps);
        decreaseOrbitLapsButton.setOnClickListener(this::onDecreaseOrbitLapsClick);
        increaseOrbitLapsButton.setOnClickListener(this::onIncreaseOrbitLapsClick);

        decreaseOrbitRadiusButton = rootView.findViewById(R.id.button_decrease_orbitRadius);
        increaseOrbitRadiusButton = rootView.findViewById(R.id.button_increase_orbitRadius);
        decreaseOrbitRadiusButton.setOnClickListener(this::onDecreaseOrbitRadiusClick);
        increaseOrbitRadiusButton.setOnClickListener(this::onIncreaseOrbitRadiusClick);


        // Orbit radius is in metres, 3..300, the same bounds that adjustOrbitRadius and
        // applyOrbitState check.
        orbitRadiusSlider = rootView.findViewById(R.id.orbitRadiusSlider);
        orbitRadiusSlider.setMax(300);
        orbitRadiusSlider.setMin(3);
        orbitRadiusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (currentWaypoint==null||!fromUser) return;
                setOrbitRadius(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        orbitEndRadiusSlider = rootView.findViewById(R.id.orbitEndRadiusSlider);
        orbitEndRadiusSlider.setMax(300);
        orbitEndRadiusSlider.setMin(3);
        orbitEndRadiusSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (currentWaypoint==null||!fromUser) return;

                setOrbitEndRadius(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });


        orbitEndAltitudeSlider = rootView.findViewById(R.id.orbitEndAltitudeSlider);
        // 0..120 m until setAltitudeBounds replaces the range with the mission settings.
        orbitEndAltitudeSlider.setMax(120);
        orbitEndAltitudeSlider.setMin(0);
        orbitEndAltitudeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (currentWaypoint==null||!fromUser) return;

                setOrbitEndAltitude(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The settings view follows the switch, but the waypoint changes only through
        // applyOrbitState, which can refuse and later reset the switch from the waypoint.
        orbitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                orbitBaseSettingView.setVisibility(View.GONE);

                if (uiListening) {
                    applyOrbitState();
                }

                if (isChecked) {
                    orbitBaseSettingView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Spiral is stored through setFlipped. Turning it off also asks the activity to rebuild
        // the orbit so it returns to a plain circle.
        spiralSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                orbitSpiralSettingView.setVisibility(View.GONE);

                if (uiListening) {
                    if (!isChecked) {
                        currentWaypoint.setFlipped(false);
                        activity.refreshOrbitWaypoint(currentWaypoint);
                    } else {
                        currentWaypoint.setFlipped(true);
                    }
                }

                if (isChecked) {
                    orbitSpiralSettingView.setVisibility(View.VISIBLE);
                }
            }
        });

        transformToPoiButton = rootView.findViewById(R.id.transformToPoiButton);
        transformToPoiButton.setOnClickListener(this::onTransformToPoiClick);
        editCoordinateButton = rootView.findViewById(R.id.editCoordinateButton);
        editCoordinateButton.setOnClickListener(this::onEditCoordinateClick);
        cornerRadiusInfoButton = rootView.findViewById(R.id.infoButtonCornerRadius);
        cornerRadiusInfoButton.setOnClickListener(this::onCornerRadiusInfoClick);
        speedInfoButton = rootView.findViewById(R.id.infoButtonWaypointSpeed);
        speedInfoButton.setOnClickListener(this::onSpeedInfoClick);

        altitudeInfoButton = rootView.findViewById(R.id.infoButtonAltitude);
        altitudeInfoButton.setOnClickListener(this::onAltitudeInfoClick);
        intervalPhotoInfoButton = rootView.findViewById(R.id.infoButtonIntervalPhoto);
        intervalPhotoInfoButton.setOnClickListener(this::onIntervalPhotoInfoClick);
        minDistanceInfoButton = rootView.findViewById(R.id.infoMinDistanceIntevalPhoto);
        minDistanceInfoButton.setOnClickListener(this::onMinDistanceInfoClick);
        actionsInfoButton = rootView.findViewById(R.id.infoButtonActions);
        actionsInfoButton.setOnClickListener(this::onActionsInfoClick);

        progressBar = rootView.findViewById(R.id.progressBarCircular);
        gimbalIcon = rootView.findViewById(R.id.waypointGimbalIcon);
        headingIcon = rootView.findViewById(R.id.waypointHeadingIcon);



        setupMap();


    }
    private void onDecreaseOrbitRadiusClick(View v) { adjustOrbitRadius(-1); }
    private void onIncreaseOrbitRadiusClick(View v) { adjustOrbitRadius(1); }
    /**
     * getExtendedId holds the orbit radius in metres. A step that would leave 3..300 is ignored
     * rather than clamped, so 300 + 1 leaves the radius at 300.
     */
    private void adjustOrbitRadius(int delta) {

        double radius = currentWaypoint.getExtendedId() + delta;

        if (radius > 300 || radius < 3) return;

        setOrbitRadius((int) (radius));
    }
    private void onDecreaseOrbitLapsClick(View v) { adjustOrbitLaps(-1); }
    private void onIncreaseOrbitLapsClick(View v) { adjustOrbitLaps(+1); }
    /**
     * getPointType counts quarter laps, and its sign gives the direction (positive is clockwise).
     * It stays in -40..40 and skips 0, so one step down from 1 lands on -1: the display goes from
     * 0.25 clockwise to 0.25 counterclockwise.
     */
    private void adjustOrbitLaps(int delta) {


        if (delta > 0) {
            if (currentWaypoint.getPointType() >= 40) return; // limite superiore
            currentWaypoint.setPointType(currentWaypoint.getPointType() + 1);
            if (currentWaypoint.getPointType() == 0) // salta zero verso positivo
                currentWaypoint.setPointType(currentWaypoint.getPointType() + 1);

        } else if (delta < 0) {
            if (currentWaypoint.getPointType() <= -40) return; // limite inferiore
            currentWaypoint.setPointType(currentWaypoint.getPointType() - 1);
            if (currentWaypoint.getPointType() == 0) // salta zero verso negativo
                currentWaypoint.setPointType(currentWaypoint.getPointType() - 1);
        }

        refreshOrbitControls();
        requestOrbitRecalc();
    }
    private void onDecreaseOrbitEndRadiusClick(View v) { adjustOrbitEndRadius(-1); }
    private void onIncreaseOrbitEndRadiusClick(View v) { adjustOrbitEndRadius(1); }
    /**
     * getRank holds the spiral end radius in metres; steps outside 3..300 are ignored.
     */
    private void adjustOrbitEndRadius(int delta) {
        double radius = currentWaypoint.getRank() + delta;

        if (radius > 300 || radius < 3) return;

        setOrbitEndRadius((int) (radius));
    }
    private void onDecreaseEndAltitudeClick(View v) { adjustOrbitEndAltitude(-1); }
    private void onIncreaseEndAltitudeClick(View v) { adjustOrbitEndAltitude(+1); }
    /**
     * getRoundedN holds the end altitude; a step outside the settings' min/max altitude is
     * ignored.
     */
    private void adjustOrbitEndAltitude(int delta) {
        double altitude= currentWaypoint.getRoundedN() + delta;

        if (altitude > activity.getSettings().getMaxAltitude() || altitude < activity.getSettings().getMinAltitude()) return;


        setOrbitEndAltitude((int)altitude );
    }

    // ======================
// LOGICHE DI APPLICAZIONE
// ======================

    private void setOrbitRadius(int radius) {
        // Places the waypoint on a circle around its POI: the POI is pois[getHeadingTarget() - 1],
        // so the heading target must be a POI number, and getThreshold is passed as the bearing.
        // The marker and the activity's copy are both moved, and refreshOrbitControls then shows
        // the radius the waypoint reports.
        double en = currentWaypoint.getThreshold();

        // Calcola la nuova posizione della waypoint rispetto al POI
        LatLng newPoint = GeoMath.destination(activity.pois.get(currentWaypoint.getHeadingTarget() - 1).getPosition(), radius, en);

        // Aggiorna la posizione del marker e della mappa
        currentWaypoint.getStartMarker().setPosition(newPoint);
        activity.moveWaypoint(currentWaypoint, newPoint);
        refreshMarkerAndCamera();

        // Aggiorna i controlli orbitali
        refreshOrbitControls();
    }

    /**
     * Spiral end radius and end altitude change only orbit geometry, so they refresh the labels
     * and go through the throttled commit.
     */
    private void setOrbitEndRadius(int radius) {
        currentWaypoint.setRank(radius);
        refreshOrbitControls();
        requestOrbitRecalc();
    }

    private void setOrbitEndAltitude(int altitude) {
        currentWaypoint.setRoundedN(altitude);
        refreshOrbitControls();
        requestOrbitRecalc();
    }

    /**
     * Each step is half a degree, kept within -90..+60. Example: -89.7 minus one step gives -90.2,
     * which is clamped to -90.0.
     */
    private void adjustGimbalPitch(int delta) {
        if (currentWaypoint == null) return;

        float current = currentWaypoint.getGimbalPitch();
        float newPitch = current + delta / 2.0f;

        // Limiti pratici
        if (newPitch < -90.0f) newPitch = -90.0f;
        if (newPitch > 60.0f) newPitch = 60.0f;

        currentWaypoint.setGimbalPitch(newPitch);

        refreshGimbalPanel();
    }


    private void onDecreaseGimbalClick(View view) {
        adjustGimbalPitch(-1);
    }

    private void onIncreaseGimbalClick(View view) {
        adjustGimbalPitch(1);
    }

    private void onConfigureActionsClick(View view) {
        openActionsEditor();
    }

    private void onConfigureIntervalPhotoClick(View view) {
        openIntervalPhotoEditor();
    }

    /**
     * Labels undefined POIs as not defined, and unnamed ones by their 1-based number. The order of
     * setMaxValue and setDisplayedValues matters because NumberPicker rejects a displayed array
     * shorter than its range. When shrinking from 5 to 3 POIs the maximum drops to 2 first; when
     * growing, the longer array is set first.
     */
    void refreshPoiNames(){
        poiNames=new String[activity.pois.size()];


        for (int i=0;i<activity.pois.size();i++){
            PointOfInterest pdi=activity.pois.get(i);
            if(pdi.isEmpty()) poiNames[i]=context.getString(R.string.poi_spazio) +(i+1)+ activity.getString(R.string.spazio_not_defined);
            else{
                if (Objects.equals(pdi.getName(), "No Name")) {
                    poiNames[i]=context.getString(R.string.poi_spazio)+(i+1);
                }else {
                    poiNames[i]=pdi.getName();
                }
            }


        }


        poiPicker.setMinValue(0);

        if (poiNames.length - 1 < poiPicker.getMaxValue()) {
            poiPicker.setMaxValue(poiNames.length - 1);

            poiPicker.setDisplayedValues(poiNames);
        } else {
            poiPicker.setDisplayedValues(poiNames);
            poiPicker.setMaxValue(poiNames.length - 1);


        }


    }

    //ACTION RECYCLER
    void refreshActionsList() {
        rebuildActionsList();
        resizeActionsRecycler();
    }

    /**
     * getIndexesA and getIndexesB are parallel lists of action index and parameter index. Entries
     * with an unknown action, no parameterMap entry or an out-of-range parameter are logged,
     * skipped and then removed from those lists. The rest become rows labelled with the action
     * name followed by its parameter text.
     */
    private void rebuildActionsList() {
        if (currentWaypoint == null) return;

        List<ActionItem> items = new ArrayList<>();

        List<Integer> actions = currentWaypoint.getIndexesA();
        List<Integer> params = currentWaypoint.getIndexesB();

        List<Integer> invalidIndexes = new ArrayList<>();

        for (int i = 0; i < actions.size(); i++) {
            int actionIndex = actions.get(i);


            if (actionIndex < 0 || actionIndex >= actionNames.length) {
                Log.e("WaypointConfigPanel", "❌ Invalid actionIndex: " + actionIndex + " at position " + i);
                invalidIndexes.add(i);
                continue;
            }

            int paramIndex = params.get(i);


            if (!parameterMap.containsKey(actionIndex)) {
                Log.e("WaypointConfigPanel", "❌ No parameterMap entry for actionIndex: " + actionIndex + " at position " + i);
                invalidIndexes.add(i);
                continue;
            }

            String[] paramList = parameterMap.get(actionIndex);


            if (paramIndex < 0 || paramIndex >= paramList.length) {
                Log.e("WaypointConfigPanel", "❌ Invalid parameterIndex: " + paramIndex + " for actionIndex: " + actionIndex + " at position " + i);
                invalidIndexes.add(i);
                continue;
            }

            String label = actionNames[actionIndex] + " " + paramList[paramIndex];
            items.add(new ActionItem(actionIndex, label));
        }

        // Rimuove le azioni non valide (in ordine inverso)
        for (int i = invalidIndexes.size() - 1; i >= 0; i--) {
            int idx = invalidIndexes.get(i);
            Log.w("WaypointConfigPanel", "🗑 Removing invalid action at index " + idx + ": actionIndex=" + actions.get(idx) + ", parameterIndex=" + params.get(idx));
            actions.remove(idx);
            params.remove(idx);
        }

        actionsAdapter.updateItems(items);
        actionsAdapter.notifyDataSetChanged();
    }




    private void resizeActionsRecycler() {
        // Posted so the height is computed after the adapter update has been queued and the
        // recycler has layout params.
        actionsRecycler.post(new Runnable() {
            @Override
            public void run() {
                int itemCount = actionsAdapter.getItemCount();

                int heightPx = calcActionsListHeight(itemCount);

                ViewGroup.LayoutParams params = actionsRecycler.getLayoutParams();
                params.height = heightPx;

                actionsRecycler.setLayoutParams(params);
            }
        });
    }


    /**
     * 30 dp per row, capped at 140 dp: 3 actions give 90 dp, and 6 give 180 dp, which is cut to
     * 140 dp so the list scrolls.
     */
    private int calcActionsListHeight(int itemCount) {

        int maxHeight = activity.dpToPx(140);
        int minHeight = activity.dpToPx(0);

        int itemHeight = activity.dpToPx(30);

        int newHeight = minHeight + (itemHeight * itemCount);

        return Math.min(maxHeight, Math.max(minHeight, newHeight));
    }

    /**
     * One row of the actions list: the action index chooses the icon and the label is the text
     * already built by rebuildActionsList.
     */
    public static class ActionItem {
        private int actionIndex;
        private String label;

        public ActionItem(int actionIndex, String label) {
            this.actionIndex = actionIndex;
            this.label = label;
        }

        public int getActionIndex() { return actionIndex; }
        public String getLabel() { return label; }
    }

    /**
     * Replaces its whole list on every update and redraws all rows; rows are inflated from
     * item_action.
     */
    private class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> {

        private Context context;
        private List<ActionItem> items;

        public ActionsAdapter(Context context, List<ActionItem> items) {
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_action, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            ActionItem item = items.get(position);
            holder.bindItem(item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void updateItems(List<ActionItem> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        public class ActionViewHolder extends RecyclerView.ViewHolder {

            ImageView iconView;
            TextView labelView;

            public ActionViewHolder(@NonNull View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.actionIcon);
                labelView = itemView.findViewById(R.id.actionText);
            }

            /**
             * Same order as actionNames; an index outside 0..5 would fail here, which is why
             * rebuildActionsList drops such entries first.
             */
            private int iconResource(int index) {
                int[] icons = {
                        R.drawable.pause,
                        R.drawable.cameraaction,
                        R.drawable.videostartaction,
                        R.drawable.videostopaction,
                        R.drawable.droneyawicon,
                        R.drawable.cameratiltnew
                };
                return icons[index];
            }

            public void bindItem(ActionItem item) {
                iconView.setImageResource(iconResource(item.getActionIndex()));
                labelView.setText(item.getLabel());
            }
        }

    }


    private void openActionsEditor() {

        activity.showWaypointPanel(currentWaypoint);

    }


    private void openIntervalPhotoEditor() {

        activity.showWaypointPanel2(currentWaypoint);
    }

    // Restituisce il numero (1-based) del primo POI definito, -1 se nessuno
    private int findFirstFreePoi() {

        for (int i = 0; i < activity.pois.size(); i++) {
            if (!activity.pois.get(i).isEmpty()) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Shown when the picker lands on an empty POI slot. Cancel and No put the picker back on the
     * current heading target (getHeadingTarget() - 1). Yes ends any orbit and asks the activity to
     * add a POI at the selected slot, converted to a 1-based number.
     */
    private void showPoiNotDefinedDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.maven_alert_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                poiPicker.setValue(currentWaypoint.getHeadingTarget() - 1);
            }
        });
        dialog = builder.create();

        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView message = dialogView.findViewById(R.id.dialog_message);
        Button btnNo = dialogView.findViewById(R.id.btn_no);
        Button btnYes = dialogView.findViewById(R.id.btn_yes);

        title.setText(R.string.poi_not_defined);

        message.setText(R.string.add_a_new_poi);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                poiPicker.setValue(currentWaypoint.getHeadingTarget() - 1);
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentWaypoint.isExtended()) {
                    currentWaypoint.setExtended(false);currentWaypoint.setFlipped(false);
                    refreshOrbitControls();
                    requestOrbitRecalc();
                }

                activity.addPoi(poiPicker.getValue() + 1,currentWaypoint);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    private void setupMap(){

        // Casts context to AppCompatActivity to find the map fragment, so the controller must be
        // built with such an activity as its context.
        mapFragment = (SupportMapFragment) ((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.waypointOptionsMapView);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                Log.d("Map", "Mappa opzioni is ready");
                map = googleMap;
                enableMyLocation(map,false);

                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setCompassEnabled(false);

                map.setBuildingsEnabled(false);

                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                // The map only displays the waypoint: gestures are off and marker taps are
                // consumed by returning true, so tapping the pin neither opens an info window nor
                // moves the camera.
                map.getUiSettings().setAllGesturesEnabled(false);

                LatLng defaultLocation = new LatLng(43.985, 12.509); // posizione temporanea
                // The pin starts at a fixed placeholder until refreshMarkerAndCamera moves it to
                // the bound waypoint.
                waypointMarker = map.addMarker(new MarkerOptions()
                        .position(defaultLocation)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.zoompin))
                        .anchor(0.5f, 0.5f)
                        .draggable(false)
                        .visible(true)
                );

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {

                        return true;
                    }
                });

                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        Log.d("MapDebug", "Moving camera option to zoom max");
                        // Once tiles are loaded, the camera jumps to maximum zoom on the waypoint,
                        // or on the placeholder when nothing is bound yet.
                        if(currentWaypoint!=null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentWaypoint.getPosition(), map.getMaxZoomLevel()));
                        else map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, map.getMaxZoomLevel()));
                    }
                });
                Log.d("Map","Mappa opzioni configuration completed");
            }

        });

    }

    /**
     * Queues an altitude change on the main thread and first removes the previous change if it has
     * not run yet, so rapid slider moves collapse to the latest value queued. The new raw altitude
     * is validated against the mission; a positive code is reported and the old value restored.
     */
    private void setAltitudeDelayed(float newAltitude, boolean updateSlider) {
        // Rimuovi il task precedente (se esiste)
        handler.removeCallbacks(pendingAltitudeTask);

        // Imposta il nuovo valore come pending
        pendingAltitudeTask = new Runnable() {
            @Override
            public void run() {
                float oldAltitude = currentWaypoint.getRawValue();

                currentWaypoint.setRawValue(newAltitude);

                int invalidCode = GeoMath.validateInsertPoint(currentWaypoint.getPosition(), activity.waypoints, currentWaypoint.getFirstIndex(), false,1d, -9999);
                if (invalidCode > 0) {
                    activity.reportInvalidWaypoint(invalidCode);
                    currentWaypoint.setRawValue(oldAltitude); // ripristina
                    return;
                }
                else {
                    // When the altitude switch is on, roughness is kept at raw minus rotation: 80
                    // m with a rotation of 12.5 stores 67.5.
                    if (currentWaypoint.isActive()) {
                        currentWaypoint.setRoughness((float) (newAltitude - currentWaypoint.getRotation()));
                    }
                    System.out.println("Requesting altitudeUpdate 2");
                    updateAltitudeViews();
                    // Only the stepper buttons ask for the slider to move; slider-originated
                    // changes skip this so the thumb is not moved under the finger.
                    if (updateSlider) {
                        altitudeSlider.setProgress((int) newAltitude);
                    }
                    notifyWaypointChanged();

                    // An orbit waypoint's circle depends on its altitude, so the activity rebuilds
                    // it after every accepted change.
                    if(currentWaypoint.isExtended())activity.refreshOrbitWaypoint(currentWaypoint);

                }
            }
        };

        handler.post(pendingAltitudeTask);
    }




    // === COORDINATE DIALOG ===
    public void showCoordinatesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.maven_cords_input_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        EditText inputLatitude = dialogView.findViewById(R.id.input_latitude);
        EditText inputLongitude = dialogView.findViewById(R.id.input_longitude);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        Button btnInverti = dialogView.findViewById(R.id.btn_piu_meno);

        if (currentWaypoint != null) {
            inputLatitude.setText(String.format("%.6f", currentWaypoint.getPosition().latitude));
            inputLongitude.setText(String.format("%.6f", currentWaypoint.getPosition().longitude));
        }

        AlertDialog inputDialog = builder.create();

        btnCancel.setOnClickListener(v -> inputDialog.cancel());


        // Negates only the field that has focus and rewrites it with six decimals; an empty or
        // unparseable field is left as it is.
        btnInverti.setOnClickListener(v -> {
            if (inputLongitude.hasFocus()) {
                Log.d("edit logitude segno", "FOCUS");
                String raw = inputLongitude.getText().toString();
                if (!raw.isEmpty()) {
                    try {

                        raw = raw.replace(',', '.');
                        double value = Double.parseDouble(raw);
                        value = -1 * value; // cambia segno
                        // riscrivi il nuovo valore nel campo, formattato
                        inputLongitude.setText(String.format("%.6f", value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.d("edit logitude segno", "no FOCUS");
            }
            if (inputLatitude.hasFocus()) {
                String raw = inputLatitude.getText().toString();
                if (!raw.isEmpty()) {
                    try {

                        raw = raw.replace(',', '.');
                        double value = Double.parseDouble(raw);
                        value = -1 * value; // cambia segno
                        // riscrivi il nuovo valore nel campo, formattato
                        inputLatitude.setText(String.format("%.6f", value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or unparseable field leaves its coordinate NaN, and such a point does
                // not move the waypoint. The new point is validated before anything moves, and the
                // dialog closes whether or not the move was accepted.
                double longitudeValue = Double.NaN;

                String raw = inputLongitude.getText().toString();
                if (!raw.isEmpty()) {
                    try {

                        raw = raw.replace(',', '.');
                        longitudeValue = Double.parseDouble(raw);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                double latitudeValue = Double.NaN;

                raw = inputLatitude.getText().toString();
                if (!raw.isEmpty()) {
                    try {

                        raw = raw.replace(',', '.');
                        latitudeValue = Double.parseDouble(raw);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                LatLng newLatLng = new LatLng(latitudeValue, longitudeValue);
                int invalidCode = GeoMath.validateInsertPoint(newLatLng, activity.waypoints, currentWaypoint.getFirstIndex(), false, 1.0,-9999);
                if (invalidCode > 0) {
                    activity.reportInvalidWaypoint(invalidCode);
                } else if (GeoMath.isValidLatLng(newLatLng)) {
                    currentWaypoint.getStartMarker().setPosition(newLatLng);
                    activity.moveWaypoint(currentWaypoint, newLatLng);
                    refreshMarkerAndCamera();
                }
                inputDialog.dismiss();
            }
        });


        inputDialog.show();
    }
    private void onEditCoordinateClick(View view) {
        showCoordinatesDialog();
    }


    // === POI PICKER ===
    private void onPoiPickerScrolled(int newVal) {
        Log.d("scrool", "end");
        selectPoi(newVal,true);
    }

    /**
     * index is 0-based while getHeadingTarget stores 1-based POI numbers. An empty POI opens the
     * define-POI dialog; a defined one becomes the heading and gimbal target, but only when
     * checkFlagOnTerrain is true. An index past the end of pois does nothing.
     */
    private void selectPoi(int index, Boolean checkFlagOnTerrain) {

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if(index<activity.pois.size()) {

            PointOfInterest poi = activity.pois.get(index);

            if (poi.isEmpty()) {
                showPoiNotDefinedDialog();
            } else {
                if (checkFlagOnTerrain) {

                    // An orbit is dropped only when the target actually changes to a different
                    // POI; reselecting the same POI keeps it.
                    if(currentWaypoint.isExtended() && !(currentWaypoint.getHeadingTarget()==index + 1)) {

                        currentWaypoint.setExtended(false);currentWaypoint.setFlipped(false);

                        refreshOrbitControls();

                        requestOrbitRecalc();
                    }

                    currentWaypoint.setHeadingTarget(index + 1);

                    currentWaypoint.setGimbalTarget(0);
                    activity.syncGimbalTarget(currentWaypoint);

                    poi.addWaypoint(currentWaypoint);
                    refreshWaypoint();
                }
            }
        }



    }


    /**
     * A waypoint can orbit unless it has actions, a heading or gimbal style of 0, or is at index
     * 0. The result is stored inverted through setActive and read back through isActive2. When
     * moving is true and that state flipped, the waypoint and its neighbours are recomputed and
     * redisplayed.
     */
    private void updateOrbitEnabled(boolean moving) {
        if (currentWaypoint!=null) {

            orbitEnabled = true;

            if (currentWaypoint.isPerformActions()) {
                orbitEnabled = false;
            }

            if (currentWaypoint.getHeadingMode()==0) {
                orbitEnabled = false;
            }

            if (currentWaypoint.getGimbalMode()==0) {
                orbitEnabled = false;
            }

            if (currentWaypoint.getFirstIndex()==0) {
                orbitEnabled = false;
            }

            int index = currentWaypoint.getFirstIndex();
            int size = activity.waypoints.size();


            boolean oldActiveState = currentWaypoint.isActiveState();

            currentWaypoint.setActive(!orbitEnabled);

            updateCornerRadiusUi();

            if(moving &&  oldActiveState != currentWaypoint.isActiveState()){
                activity.resetWaypointAndNeighbors(currentWaypoint.getFirstIndex());
                activity.showWaypointInfo(currentWaypoint);
                activity.refreshWaypoint(currentWaypoint);
                activity.refreshSummary();
            }

        }

    }
    /**
     * Outside editing mode a new POI is always added as number 1. While editing, the target is the
     * waypoint's selected POI. If none is selected, the previous waypoint's POI is used when that
     * waypoint targets a POI (getHeadingTarget at most 999); otherwise the first defined POI is
     * used. The previous waypoint is only consulted when its index is above 0.
     */
    private void addNewPoi(){
        if (!activity.editing) {
            activity.addPoi(1, currentWaypoint);
        }else {

            int POIIndex = currentWaypoint.getSelectedIndex();

            if (POIIndex == -1) {
                // Nessun POI selezionato → proviamo recuperarne uno dal waypoint precedente
                int prevIndex = currentWaypoint.getFirstIndex() - 1;
                if (prevIndex > 0) {
                    TrackNode prevWp = activity.waypoints.get(prevIndex);
                    if (prevWp.getHeadingTarget() <= 999) {
                        POIIndex = prevWp.getHeadingTarget(); // recupera POI dal waypoint precedente
                    } else {
                        POIIndex = findFirstFreePoi(); // se prev non è POI, prendi il primo disponibile
                    }
                } else {
                    POIIndex = findFirstFreePoi(); // prima waypoint → cerca primo disponibile
                }
            } else{
                // Il POI selezionato esiste già → controlla se è utilizzabile

                if(activity.pois.get(POIIndex-1).isEmpty()){
                    // A selected POI that is empty is swapped for the first defined one before the
                    // waypoint is attached.
                    POIIndex = findFirstFreePoi(); // se il POI è vuoto, cerca il primo valido

                }
            }
            // Aggancia il waypoint al POI
            activity.pois.get(POIIndex-1).addWaypoint(currentWaypoint);

            currentWaypoint.setHeadingTarget(POIIndex);
            poiPicker.setValue(POIIndex-1);

            refreshWaypoint();
        }

    }

    /**
     * Both default to 0, which the formatters treat as metric only.
     */
    private void loadUnitPreferences() {

        speedUnit = preferences.getInt("speedUnit_key", 0);
        distanceUnit = preferences.getInt("distanceUnit_key", 0);
    }

    /**
     * Example with feet enabled: 12.5 m gives "12.5m (41ft)", since 12.5 × 3.28084 = 41.01 rounds
     * to 41.
     */
    private String formatDistance(double meters) {
        double value;
        switch (distanceUnit) {
            case 2:  // feet
                value = Math.round(meters * 3.28084);
                return String.format("%.1fm (%dft)", meters, (int) value);
            default:
                return String.format("%.1fm", meters);
        }
    }
    /**
     * Example: 5.0 m/s gives "5.0m/s (18km/h)" for unit 2 and "5.0m/s (11mph)" for unit 3.
     */
    private String formatSpeed(float mps) {
        int value;
        switch (speedUnit) {
            case 2: // km/h
                value = Math.round(3.6f * mps);
                return String.format("%.1fm/s (%dkm/h)", mps, value);
            case 3: // mph
                value = Math.round(2.23694f * mps);
                return String.format("%.1fm/s (%dmph)", mps, value);
            default: // m/s
                return String.format("%.1fm/s", mps);
        }
    }

    private void onTransformToPoiClick(View view) {
        showConvertToPoiDialog();
    }

    private void onCornerRadiusInfoClick(View view) {
        showCornerRadiusInfo();
    }

    private void onMoveNorthClick(View view) {
        moveWaypointByBearing(0);
    }

    private void onMoveSouthClick(View view) {
        moveWaypointByBearing(180);
    }

    private void onMoveEastClick(View view) {
        moveWaypointByBearing(90);
    }

    private void onMoveWestClick(View view) {
        moveWaypointByBearing(270);
    }


    /**
     * The step size follows the current speed, then the result is clamped to 0.1..10.0. Examples:
     * 0.9 + one step gives 1.0, and 1.5 - one step gives 1.0.
     */
    private void adjustSpeed(int delta) {

        if (currentWaypoint == null) return;

        float currentSpeed = currentWaypoint.getSpeedLimit();
        float newSpeed;

        if (currentSpeed < 1.0f) {
            // Range 0.1 - 1.0: step 0.1
            newSpeed = currentSpeed + (delta * 0.1f);
        } else {
            // Range > 1.0: step 0.5
            newSpeed = currentSpeed + (delta * 0.5f);
        }

        // Clamp: 0.1 - 10.0
        if (newSpeed < 0.1f) newSpeed = 0.1f;
        if (newSpeed > 10.0f) newSpeed = 10.0f;

        currentWaypoint.setSpeedLimit(newSpeed);

        refreshSpeedUi();
    }


    private void onIncreaseCornerRadiusClick(View view) {
        adjustCornerRadius(+1);
    }


    private void onSpeedInfoClick(View view) {
        showSpeedInfo();
    }


    private void onDecreaseCornerRadiusClick(View view) {

        adjustCornerRadius(-1);
    }



    /**
     * Half-metre steps clamped to 0..500; the slider may have a smaller maximum set by
     * updateCornerRadiusUi.
     */
    private void adjustCornerRadius(int delta) {
        if (currentWaypoint == null) return;

        double value = currentWaypoint.getCurveRadius();
        value += delta * 0.5;

        // Clamp 0–500
        if (value < 0) value = 0;
        if (value > 500) value = 500;

        currentWaypoint.setCurveRadius(value);

        notifyWaypointChanged();
    }

    /**
     * Sequence run after any edit that changes the path: recompute this waypoint and its
     * neighbours, refresh the corner radius UI, the summary and the route from this index, then
     * resync the gimbal target.
     */
    private void notifyWaypointChanged() {
        activity.resetWaypointAndNeighbors(currentWaypoint.getFirstIndex());
        updateCornerRadiusUi();
        activity.refreshSummary();
        activity.refreshRoutePosition(currentWaypoint.getFirstIndex());
        activity.syncGimbalTarget(currentWaypoint);

    }

    /**
     * Re-enables the controls first and then decides. With a curved path and an orbit-eligible
     * waypoint, the slider maximum comes from the shorter of getSumDistance and getLastDistance,
     * capped at 500 m, with 0 treated as 100 and a floor of 10. Example: 80 and 45 give 45, so the
     * slider maximum is 90, which is 45 m.
     */
    void updateCornerRadiusUi() {
        boolean isCurved = activity.getSettings().isCurvedPath();

        cornerRadiusInfoButton.setVisibility(View.GONE);


        cornerRadiusSlider.setEnabled(true);
        increaseCornerRadiusButton.setEnabled(true);

        decreaseCornerRadiusButton.setEnabled(true);


        if (isCurved) {
            if(orbitEnabled) {
                if (currentWaypoint != null) {
                    double radiusValue = Math.min(500.0, Math.min(currentWaypoint.getSumDistance(), currentWaypoint.getLastDistance()));
                    if (radiusValue == 0) radiusValue = 100.0;
                    double roundedRadius = Math.max(10.0, radiusValue); // cap minimo = 10

                    int sliderMax = (int) (roundedRadius * 2); // per avere 0.5 step
                    cornerRadiusSlider.setMax(sliderMax);
                    cornerRadiusValue.setText(formatDistance(currentWaypoint.getCurveRadius()));
                    int progressValue = (int) (currentWaypoint.getCurveRadius() * 2);
                    cornerRadiusSlider.setProgress(progressValue);
                }
            }else{
                cornerRadiusInfoButton.setVisibility(View.VISIBLE);
                cornerRadiusValue.setText("0m (0ft)");
                cornerRadiusSlider.setEnabled(false);
                increaseCornerRadiusButton.setEnabled(false);
                decreaseCornerRadiusButton.setEnabled(false);

            }
        } else {
            cornerRadiusInfoButton.setVisibility(View.VISIBLE);


            cornerRadiusValue.setText("0m (0ft)");
        }
    }

    private void onDecreaseSpeedClick(View view) {
        adjustSpeed(-1);
    }

    private void onIncreaseSpeedClick(View view) {
        adjustSpeed(1);
    }

    private void onDecreaseAltitudeClick(View view) {
        adjustAltitude(-1);
    }

    private void onIncreaseAltitudeClick(View view) {
        adjustAltitude(1);
    }

    /**
     * One-metre steps clamped to the settings' bounds, then queued through setAltitudeDelayed with
     * the slider update on.
     */
    private void adjustAltitude(int delta) {
        if (currentWaypoint == null) return;

        float newAltitude = currentWaypoint.getRawValue() + delta * 1.0f;
        float minAltitude = activity.getSettings().getMinAltitude();
        float maxAltitude = activity.getSettings().getMaxAltitude();

        // Limita tra minimo e massimo della missione
        if (newAltitude < minAltitude) {
            newAltitude = minAltitude;
        } else if (newAltitude > maxAltitude) {
            newAltitude = maxAltitude;
        }

        setAltitudeDelayed(newAltitude, true);
    }

    /**
     * Uses a local dialog, so it never replaces the shared dialog field. The dismiss listener,
     * which may be null, runs both for OK and for a cancel by tapping outside.
     */
    private void showMessageDialog(String title, String message, DialogInterface.OnDismissListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.maven_message_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(listener);

        TextView titleText = dialogView.findViewById(R.id.message_dialog_title);
        TextView messageText = dialogView.findViewById(R.id.message_dialog_message);
        Button btnOk = dialogView.findViewById(R.id.message_dialog_btn_ok);

        titleText.setText(title);
        messageText.setText(message);

        btnOk.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
    private void onDecreaseHeadingClick(View view) {
        adjustHeading(-1);
    }

    private void onIncreaseHeadingClick(View view) {
        adjustHeading(+1);
    }

    /**
     * Works in degrees on a value stored in radians, clamped to -180..+180: 179.6 plus one step
     * gives 180.6, stored as 180.
     */
    private void adjustHeading(int deltaDegrees) {
        if (currentWaypoint == null) return;

        double currentHeadingDeg = currentWaypoint.getHeading() * 57.29577951308232;
        double newHeadingDeg = currentHeadingDeg + deltaDegrees;

        // Clamp tra -180 e +180
        if (newHeadingDeg < -180) newHeadingDeg = -180;
        if (newHeadingDeg > 180) newHeadingDeg = 180;

        // Aggiorna il waypoint
        currentWaypoint.setHeading(newHeadingDeg * 0.017453292519943295);

        setFlagWithTimeout(true);

        refreshMapPosition();
    }


    private void onActionsInfoClick(View view) {
        showActionsInfo();
    }

    private void onAltitudeInfoClick(View view) {
        showAboveGroundInfo();
    }


    private void onIntervalPhotoInfoClick(View view) {
        showIntervalPhotosInfo();
    }

    private void onMinDistanceInfoClick(View view) {
        showMinDistanceInfo();
    }


    // === AZIONI DI MAPPA ===
    private void moveWaypointByBearing(double bearing) {

        double mapRotation = activity.lastZoom;

        LatLng newPosition = offsetLatLng(currentWaypoint.getPosition(), 0.00033, bearing+mapRotation);

        int invalidCode = GeoMath.validateInsertPoint(newPosition, activity.waypoints, currentWaypoint.getFirstIndex(), false,1d, -9999);
        if (invalidCode > 0) {
            activity.reportInvalidWaypoint(invalidCode);
        } else {
            currentWaypoint.getStartMarker().setPosition(newPosition);
            activity.moveWaypoint(currentWaypoint, newPosition);
            refreshMarkerAndCamera();
        }
    }

    // Distanza in km, direzione in gradi
    public LatLng offsetLatLng(LatLng origin, double distance, double bearing) {
        double radBearing = Math.toRadians(bearing);
        double lat = Math.toRadians(origin.latitude);
        double lon = Math.toRadians(origin.longitude);
        double earthRadius = 6371.01;

        double lat2 = Math.asin(Math.sin(lat) * Math.cos(distance / earthRadius) +
                        Math.cos(lat) * Math.sin(distance / earthRadius) * Math.cos(radBearing));

        double lon2 = lon + Math.atan2(Math.sin(radBearing) * Math.sin(distance / earthRadius) * Math.cos(lat),
                Math.cos(distance / earthRadius) - Math.sin(lat) * Math.sin(lat2));

        // Riporta nel range -π…π
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }





    // === METODI AGGIORNAMENTO UI ===

    public void refreshAllViews() {
        System.out.println("Requesting altitudeUpdate 4");

        updateAltitudeViews();

        refreshSpeedUi();

        updateOrbitEnabled(false);

        refreshMarkerAndCamera();
        refreshHeadingControls();
        refreshGimbalControls();
        refreshActionsSwitch();
        refreshIntervalPhotoSwitch();
        refreshOrbitControls();
    }


    /**
     * Does nothing when per-waypoint speed is off. Inverse of the slider mapping: 0.5 m/s gives
     * progress 4, and 3.5 m/s gives 9 + 5 = 14.
     */
    private void refreshSpeedUi(){

        if (!activity.getSettings().isWaypointSpeed()) return;
        if (currentWaypoint==null) return;


        speedValue.setText(formatSpeed(currentWaypoint.getSpeedLimit()));

        // Imposta progress da float (range 0.1 - 10.0)
        float speed = currentWaypoint.getSpeedLimit();
        int progress;

        if (speed <= 1.0f) {
            // Map [0.1 - 1.0] → [0 - 9]
            progress = (int)((speed - 0.1f) / 0.1f);
        } else {
            // Map (1.0 - 10.0] → [10 - 27]
            progress = 9 + (int)((speed - 1.0f) / 0.5f);
        }
        speedSlider.setProgress(progress);    }

    /**
     * Centres the options map on the waypoint at maximum zoom and shows its coordinates with six
     * decimals; needs map and waypointMarker to be set.
     */
    private void refreshMarkerAndCamera(){
        waypointMarker.setPosition(currentWaypoint.getPosition());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentWaypoint.getPosition(), map.getMaxZoomLevel()));
        latitudeValue.setText(String.format("%.6f", currentWaypoint.getPosition().latitude));
        longitudeValue.setText(String.format("%.6f", currentWaypoint.getPosition().longitude));

    }

    /**
     * Reads the curved-path setting to show or hide the corner radius view, and recomputes orbit
     * eligibility with moving true so the neighbours refresh if it changed.
     */
    public void refreshAltitudeSection() {
        boolean isCurved = activity.getSettings().isCurvedPath();


        updateOrbitEnabled(true);


        cornerRadiusSettingView.setVisibility(isCurved ? View.VISIBLE : View.GONE);

        updateCornerRadiusUi();
    }

    /**
     * When speed is not set per waypoint, the controls are hidden and the label shows the
     * mission-defined text instead of a number.
     */
    public void refreshSpeedSection() {
        if (activity.getSettings().isWaypointSpeed()) {
            speedSettingView.setVisibility(View.VISIBLE);
            speedInfoButton.setVisibility(View.VISIBLE);

            refreshSpeedUi();
        } else {
            speedSettingView.setVisibility(View.GONE);
            speedInfoButton.setVisibility(View.GONE);

            speedValue.setText(R.string.mission_defined);
        }
    }

    public void refreshHeadingSection() {

        if (activity.getSettings().isWaypointHeading()) {
            headingOptionsView.setVisibility(View.VISIBLE);
            headingIcon.setVisibility(View.VISIBLE);

            refreshHeadingControls();
        } else {
            headingOptionsView.setVisibility(View.GONE);
            headingIcon.setVisibility(View.GONE);



            headingValue.setText(R.string.manual_rc_control);
        }
    }

    /**
     * Re-applies the mode options with style re-checks, then shows the pitch; used after any
     * gimbal target or pitch change.
     */
    private void refreshGimbalPanel() {
        updateModeOptions(true);
        refreshGimbalValue();
    }


    public void refreshGimbalSection() {


        if (activity.getSettings().isWaypointGimbal()) {
            gimbalOptionsView.setVisibility(View.VISIBLE);
            gimbalIcon.setVisibility(View.VISIBLE);

            refreshGimbalControls();
        } else {
            gimbalOptionsView.setVisibility(View.GONE);
            gimbalIcon.setVisibility(View.GONE);

            gimbalValue.setText(R.string.manual_rc_control);
        }
    }


    /**
     * Converts the stored radians to whole degrees for the label, slider and icon: 1.5708 becomes
     * 90, progress 270 and a 90 degree icon rotation.
     */
    void refreshHeadingValue() {

        if (activity.getSettings().isWaypointHeading())
        {

            int headingDeg = (int) Math.round(currentWaypoint.getHeading() * 57.29577951308232);

            headingValue.setText(headingDeg+"°");
            headingSlider.setProgress(headingDeg+180);
            headingIcon.setRotation(headingDeg);
            activity.showWaypointInfo(currentWaypoint);

        }

    }

    /**
     * If both values are positive the distance text is written last and wins. Example: gap 12.0
     * with feet gives "12.0m (39ft)". Parked (negative) values leave the label unchanged.
     */
    void refreshIntervalPhotoValues() {

        if (currentWaypoint.getIntervalPhotoTime() > 0) {

            //unita di tempo
            intervalPhotoValue.setText(String.format("%.1fs", currentWaypoint.getIntervalPhotoTime()));
        }
        if (currentWaypoint.getIntervalPhotoDistance() > 0) {
            //intervallo di distanza in metri
            if (distanceUnit == 2) {
                double valueFt=currentWaypoint.getIntervalPhotoDistance()*3.28084;
                intervalPhotoValue.setText( String.format("%.1fm (%.0fft)", currentWaypoint.getIntervalPhotoDistance(),valueFt));
            }else {
                intervalPhotoValue.setText( String.format("%.1fm", currentWaypoint.getIntervalPhotoDistance()));
            }
        }
    }

    /**
     * Clears the heading line left by the previous waypoint and drops a leftover finished flag
     * before pulling every value into the views.
     */
    public void bindWaypoint(TrackNode wp) {
        currentWaypoint = wp;

        activity.clearTrackLine();

        if(currentWaypoint.isFinished())setFlagWithTimeout(false);

        refreshAllViews();

    }

    /**
     * Slider progress is twice the pitch above -90: -30.0 gives 120. The icon is rotated by the
     * negated pitch.
     */
    void refreshGimbalValue(){

        if (currentWaypoint != null && activity.getSettings().isWaypointGimbal()) {

            double gimbalPitch = currentWaypoint.getGimbalPitch();

            gimbalValue.setText(String.format("%.1f°", gimbalPitch));
            gimbalSlider.setProgress((int) ((gimbalPitch - -90.0) * 2.0));
            gimbalIcon.setRotation((float) -gimbalPitch);
            activity.showWaypointInfo(currentWaypoint);
        }
    }

    /**
     * Only the latest call counts, because any earlier timer is cancelled. The flag is written at
     * once; when true, a background Timer clears it after 3000 ms, on whichever waypoint is bound
     * then, and posts clearTrackLine to the main thread because views must be changed there.
     */
    public void setFlagWithTimeout(Boolean flag) {

        // Annulla eventuale timer precedente
        if (hideTimer != null) {
            hideTimer.cancel();
        }


        currentWaypoint.setFinished(flag);

        // Avvia timer per riportare a false dopo 3000ms

        if (flag) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    currentWaypoint.setFinished(false);

                    // Assicurati di eseguire sul UI Thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.clearTrackLine();
                        }
                    });
                }
            };


            hideTimer = new Timer();
            hideTimer.schedule(task, 3000);
        }
    }

    /**
     * Same as refreshWaypointWithCenter(true), which also re-checks the style radios to match the
     * current target.
     */
    private void refreshWaypoint() {

        refreshWaypointWithCenter(true);


    }

    /**
     * On confirmation the altitude handed to the activity is roughness when the altitude switch is
     * on and the raw value otherwise, together with that switch state. The position and altitude
     * are read before reloadPanel runs.
     */
    public void showConvertToPoiDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.maven_alert_dialog, null);
        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        dialog = builder.create();


        TextView title = dialogView.findViewById(R.id.dialog_title);
        TextView message = dialogView.findViewById(R.id.dialog_message);
        Button btnNo = dialogView.findViewById(R.id.btn_no);
        Button btnYes = dialogView.findViewById(R.id.btn_yes);

        title.setText(R.string.waypoint_to_poi);

        message.setText(R.string.the_waypoint_will_be_transformed_into_a_poi_this_operation_is_not_reversible_are_you_sure_you_want_to_continue);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                LatLng position=currentWaypoint.getPosition();
                boolean isLoaded=currentWaypoint.isActive();
                float altitudeToSave = isLoaded ? currentWaypoint.getRoughness() : currentWaypoint.getRawValue();


                activity.reloadPanel();
                activity.convertWaypointToPoi(position,altitudeToSave,isLoaded);

                dialog.dismiss();


            }
        });

        dialog.show();
    }


    /**
     * Updates the mode radios and the waypoint's icon. While finished is set, the heading line is
     * drawn from getOrigin, or from the position when there is no origin; otherwise the line is
     * removed.
     */
    private void refreshWaypointWithCenter(boolean animate) {

        updateModeOptions(animate);

        activity.updateWaypointIcon(currentWaypoint);

        if(currentWaypoint.isFinished()) {
            LatLng centerPoint;

            if(currentWaypoint.getOrigin()!=null){
                centerPoint = currentWaypoint.getOrigin();
            }else{
                centerPoint = currentWaypoint.getPosition();
            }

            activity.drawHeadingLine(centerPoint, currentWaypoint.getHeading());
        }else activity.clearTrackLine();

    }

    /**
     * Removes the pin, detaches every map listener so no callback reaches a released controller,
     * clears the map and removes the fragment. commitAllowingStateLoss lets the removal proceed
     * after the activity has saved its state. Afterwards map, mapFragment and waypointMarker are
     * all null.
     */
    public 	void releaseMap(){
        if (waypointMarker != null) {
            waypointMarker.remove();
            waypointMarker = null;
        }
        if (map!= null) {
            // Rimuovo tutti i listener per evitare callback dopo la distruzione
            map.setOnCameraIdleListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnMapClickListener(null);
            map.setOnMarkerClickListener(null);
            map.setOnMarkerDragListener(null);
            map.setOnMapLoadedCallback(null);
            map.clear();
        }

        // Rimuovi fragment mappa
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        if (!fm.isDestroyed() && mapFragment != null) {
            fm.beginTransaction()
                    .remove(mapFragment)
                    .commitAllowingStateLoss();
            mapFragment.onDestroy();
            mapFragment = null;

        }
        map = null;
    }


    public TrackNode getCurrentWaypoint(){
        return currentWaypoint;
    }

    /**
     * Sets the switch with uiListening off, so no stored value changes sign; the listener still
     * shows the interval view and its values when the switch is checked.
     */
    private void refreshIntervalPhotoSwitch() {

        if (currentWaypoint!=null) {
            uiListening = false;

            if (currentWaypoint.getIntervalPhotoTime() > 0||currentWaypoint.getIntervalPhotoDistance()>0) {
                intervalPhotoSwitch.setChecked(true);
            } else {
                intervalPhotoSwitch.setChecked(false);
            }
            uiListening = true;

            refreshIntervalPhotoValues();

        }

    }


    /**
     * The explanation depends on the mission: with a curved path it says why this waypoint cannot
     * have a radius, and without one it says how to enable curved paths.
     */
    private void showCornerRadiusInfo() {
        if(activity.mission.isCurvedPath()) {
            showMessageDialog(context.getString(R.string.corner_radius_info), context.getString(R.string.if_the_drone_needs_to_perform_certain_actions_at_the_waypoint_such_as_gimbal_rotation_yaw_rotation_or_taking_a_photo_it_must_reach_and_stop_at_the_waypoint_to_carry_out_the_action_therefore_it_is_not_possible_to_define_a_curvature_radius_in_this_case), null);

        }else {
            showMessageDialog(context.getString(R.string.corner_radius_info), context.getString(R.string.set_the_flight_path_to_curved_in_the_mission_settings_in_order_to_enable_defining_a_corner_radius), null);
        }
    }

    private void showSpeedInfo() {
        showMessageDialog(context.getString(R.string.waypoint_speed_info), context.getString(R.string.here_you_can_set_the_speed_from_this_waypoint_to_the_next_the_selected_speed_represents_the_maximum_horizontal_speed_but_the_drone_will_automatically_slow_down_for_sharp_turns_or_when_encountering_steep_climbs_or_descents), null);
    }
    private void showAboveGroundInfo() {
            showMessageDialog(context.getString(R.string.above_the_ground), context.getString(R.string.when_the_above_ground_option_is_selected_maven_automatically_calculates_the_correct_altitudes_based_on_the_ground_elevation_at_each_waypoint_or_poi_using_the_elevation_at_waypoint_1_as_the_reference_point_refer_to_the_user_manual_for_more_details), null);
    }

    private void showIntervalPhotosInfo() {
        showMessageDialog(context.getString(R.string.interval_photos_info), context.getString(R.string.interval_photos_are_taken_between_this_waypoint_and_the_next_simultaneous_video_recording_is_not_possible_the_minimum_distance_between_photos_depends_on_the_drone_s_speed), null);
    }
    private void showMinDistanceInfo() {
        showMessageDialog(context.getString(R.string.interval_photos_min_distance_info), context.getString(R.string.the_minimum_distance_between_photos_is_determined_by_the_drone_s_speed_lower_speeds_result_in_shorter_distances_between_photos_while_higher_speeds_increase_the_minimum_distance), null);
    }


    private void showActionsInfo() {
        showMessageDialog(context.getString(R.string.waypoint_actions), context.getString(R.string.waypoint_actions_info), null);
    }


    /**
     * Progressive stays available for both heading and gimbal. Lock on POI for heading needs a POI
     * target (getHeadingTarget at most 999), and for the gimbal it also needs the gimbal to follow
     * the POI (gimbalTarget 0).
     */
    public void updateModeOptions(boolean anim) {


        int currentIndex = currentWaypoint.getFirstIndex();

        boolean otherModeAvailable = false;

        // 🔹 Abilita il radio "LockOnPOI" solo se il target è un POI
        boolean headingLockOnPoiAvailable = (currentWaypoint.getHeadingTarget() <= 999);
        setRadioState(headingProgressiveRadio, true, View.VISIBLE);
        setRadioState(gimbalProgressiveRadio, true, View.VISIBLE);


        if ( !headingLockOnPoiAvailable) {

            setRadioState(headingLockOnPoiRadio, false, View.GONE);
            setRadioState(gimbalLockOnPoiRadio, false, View.GONE);

        } else {

            setRadioState(headingLockOnPoiRadio, true, View.VISIBLE);

            // Il gimbal può agganciarsi al POI solo se punta al POI
            otherModeAvailable = currentWaypoint.getGimbalTarget() == 0;

            setRadioState(gimbalLockOnPoiRadio, otherModeAvailable, otherModeAvailable ? View.VISIBLE : View.GONE);
        }
        // With anim, a style other than 0 is re-checked: lock on POI when available, else
        // progressive. These checks run with uiListening as the caller left it, so from user
        // actions they also write setHeadingMode and setGimbalMode through the style listeners.
        if (anim) {

            if(currentWaypoint.getHeadingMode()!=0) headingStyleGroup.check(headingLockOnPoiAvailable ? R.id.radio_heading_lock_on_poi : R.id.radio_heading_progressive);

            if(currentWaypoint.getGimbalMode()!=0) gimbalStyleGroup.check(otherModeAvailable ? R.id.radio_gimbal_lock_on_poi : R.id.radio_gimbal_progressive);


        }
    }
    private void setRadioState(RadioButton radio, boolean enabled, int visibility) {
        radio.setEnabled(enabled);
        radio.setVisibility(visibility);
    }


    /**
     * Maps the stored heading target back to a radio: 2000 is manual, 1000, 1001 and 1002 are
     * next, this and previous, and anything else is a 1-based POI number also shown in the picker.
     * Styles 0, 1 and 2 select their radios, and any other value selects progressive.
     */
    private void refreshHeadingControls() {

        if (currentWaypoint == null) return;
        updateModeOptions(false);


        int heading = currentWaypoint.getHeadingTarget();

        // Heading rotate to
        if (heading == 2000) {
            selectHeadingTarget(R.id.radio_heading_manual);

        } else {
            switch (heading) {

                case 1000:
                    selectHeadingTarget(R.id.radio_heading_next);

                    break;
                case 1001:
                    selectHeadingTarget(R.id.radio_heading_this);

                    break;
                case 1002:
                    selectHeadingTarget(R.id.radio_heading_previous);

                    break;
                default:
                    selectHeadingTarget(R.id.radio_heading_poi);

                    poiPicker.setValue(heading - 1);

                    break;
            }
        }
        // Heading mode
        int headingStyleMode = currentWaypoint.getHeadingMode();

        if (headingStyleMode == 0) {
            selectHeadingStyle(R.id.radio_heading_onWaypoiny);
        } else if (headingStyleMode == 1) {
            selectHeadingStyle(R.id.radio_heading_progressive);
        }    else if (headingStyleMode == 2) {
            selectHeadingStyle(R.id.radio_heading_lock_on_poi);
        }else selectHeadingStyle(R.id.radio_heading_progressive);

        refreshHeadingValue();

    }


    /**
     * Any gimbalTarget other than 1 selects the POI target. Styles outside 0..2 fall back to
     * progressive, as for the heading.
     */
    private void refreshGimbalControls() {

        if (currentWaypoint == null) return;

        updateModeOptions(false);


        int gimbalTarget = currentWaypoint.getGimbalTarget();

        // Gimbal rotate to
        selectGimbalTarget(gimbalTarget != 1 ? R.id.radio_gimbal_to_poi : R.id.radio_gimbal_to_manual);

        // Gimbal mode
        int gimbalStyleMode = currentWaypoint.getGimbalMode();

        if (gimbalStyleMode == 0) {
            selectGimbalStyle(R.id.radio_gimbal_onWaypoint);

        } else if (gimbalStyleMode == 1) {
            selectGimbalStyle(R.id.radio_gimbal_progressive);

        } else if (gimbalStyleMode == 2) {
            selectGimbalStyle(R.id.radio_gimbal_lock_on_poi);

        } else selectGimbalStyle(R.id.radio_gimbal_progressive);


        refreshGimbalValue();

    }

    /**
     * Picks a gimbal style radio from code with listeners silenced. If neither progressive nor
     * lock on POI is enabled it falls back to on waypoint; resId is set to 0 so the later branches
     * are skipped. An unavailable progressive becomes lock on POI, and an unavailable lock on POI
     * becomes progressive.
     */
    private void selectGimbalStyle(int resId) {
        uiListening = false;
        int checkedId = resId;


        if (resId != R.id.radio_gimbal_onWaypoint) {
            Log.d("gimbalmode", "dovrebbe essere on waypoint");

            // Nessuna altra modalità disponibile → on waypoint
            if (!gimbalProgressiveRadio.isEnabled()&& !gimbalLockOnPoiRadio.isEnabled()) {
                checkedId = R.id.radio_gimbal_onWaypoint;
                resId = 0;
            }

        }

        if (resId == R.id.radio_gimbal_progressive) {
            Log.d("gimbalmode", "dovrebbe essere progressive");

            if (!gimbalProgressiveRadio.isEnabled()) {
                Log.d("gimbalmode", "ma ho metto lock in poi");
                checkedId = R.id.radio_gimbal_lock_on_poi;

            }
        } else if (resId == R.id.radio_gimbal_lock_on_poi) {
            Log.d("gimbalmode", "dovrebbe essere lock on poi");

            if (!gimbalLockOnPoiRadio.isEnabled()) {
                Log.d("gimbalmode", "ma ho messo progressive");
                checkedId = R.id.radio_gimbal_progressive;

            }
        }

        gimbalStyleGroup.check(checkedId);


        uiListening = true;
    }

    /**
     * The check runs with uiListening off, so the target listener only changes visibility and
     * writes nothing to the waypoint.
     */
    private void selectGimbalTarget(int templateResId) {
        uiListening = false;

        gimbalTargetGroup.check(templateResId);


        uiListening = true;
    }

    private void selectHeadingTarget(int templateResId) {

        uiListening = false;
        headingTargetGroup.check(templateResId);

        uiListening = true;
    }

    /**
     * Only the fallback to on waypoint changes the checked radio here; the progressive and
     * lock-on-POI branches log but keep the requested radio.
     */
    private void selectHeadingStyle(int layoutResId){

        uiListening = false;
        int checkedId = layoutResId;


        if (layoutResId != R.id.radio_heading_onWaypoiny) {

            Log.d("headingMode", "dovrebbe essere on waypoint");

            // Nessuna altra modalità disponibile → on waypoint
            if (!headingProgressiveRadio.isEnabled()&& !headingLockOnPoiRadio.isEnabled()) {
                checkedId = R.id.radio_heading_onWaypoiny;
                layoutResId = 0;
            }

        }
        if (layoutResId == R.id.radio_heading_progressive) {

            Log.d("headingMode", "dovrebbe essere progressive");


            if (!headingProgressiveRadio.isEnabled()) {
                Log.d("headingMode", "ma ho metto lock in poi");

            }
        }

        if(layoutResId==R.id.radio_heading_lock_on_poi) {
            Log.d("headingMode", "dovrebbe essere lock on poi");


            if (!headingLockOnPoiRadio.isEnabled()) {
                Log.d("headingMode", "ma ho messo progressive");

            }
        }

        headingStyleGroup.check(checkedId);

        uiListening = true;
    }

    /**
     * Used while the heading is being changed by hand: refreshes neighbouring waypoints and
     * redraws the heading line without touching the radios.
     */
    private void refreshMapPosition() {


        activity.refreshNeighbors(currentWaypoint);

        LatLng centerPoint;

        if(currentWaypoint.getOrigin()!=null){
            centerPoint = currentWaypoint.getOrigin();
        }else{
            centerPoint = currentWaypoint.getPosition();
        }

        activity.drawHeadingLine(centerPoint, currentWaypoint.getHeading());


    }

    /**
     * Sets the switch with uiListening off, then rebuilds the actions list even when no waypoint
     * is bound. In that case rebuildActionsList returns early and only the height is recalculated.
     */
    private void refreshActionsSwitch() {


        if(currentWaypoint!=null) {
            uiListening = false;

            if (currentWaypoint.isPerformActions()) {
                actionsSwitch.setChecked(true);
            } else {
                actionsSwitch.setChecked(false);
            }
            uiListening = true;
        }

        refreshActionsList();


    }


    /**
     * Shows roughness when the altitude switch is on and the raw altitude otherwise, rounded to
     * whole metres: 100 gives "100m (328ft)" with feet enabled. The switch is set with listeners
     * silenced, and the slider always tracks the raw value.
     */
    public void updateAltitudeViews() {

        if (currentWaypoint==null)return;


        uiListening = false;

        int altitudeInt=100;
        if (currentWaypoint.isActive()){
            altitudeInt = Math.round(currentWaypoint.getRoughness());
            altitudeSwitch.setChecked(true);
            aglLabel.setVisibility(View.VISIBLE);

        } else {
            altitudeInt = Math.round(currentWaypoint.getRawValue());
            altitudeSwitch.setChecked(false);
            aglLabel.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
        uiListening = true;

        if (distanceUnit == 2) {
            double feet= altitudeInt*3.28084;

            altitudeValue.setText(altitudeInt + "m (" + (int)feet + "ft)");
        }else {
            altitudeValue.setText(altitudeInt + "m");
        }

        altitudeSlider.setProgress((int) currentWaypoint.getRawValue());



        if (currentWaypoint.isActive()){
            // -9999 in getAltitude makes the panel show the progress bar and blank values instead
            // of the correction and ground figures.
            if(currentWaypoint.getAltitude()==-9999){
                progressBar.setVisibility(View.VISIBLE);
                altitudeCorrectionValue.setText("");
                groundElevationValue.setText("");
            }else {
                progressBar.setVisibility(View.GONE);

                if (distanceUnit == 2) {
                    double feet=currentWaypoint.getRotation()*3.28084;

                    altitudeCorrectionValue.setText( String.format("%.0fft", feet));

                }else {
                    altitudeCorrectionValue.setText( String.format("%.1fm", currentWaypoint.getRotation()));
                }

                if (distanceUnit == 2) {
                    double feet=currentWaypoint.getAltitude()*3.28084;
                    groundElevationValue.setText(String.format("%.0fft", feet));

                }else {
                    groundElevationValue.setText(String.format("%.1fm", currentWaypoint.getAltitude()));
                }
            }
        }

        activity.onAltitudeUpdated();
    }

    /**
     * Sets both switches with uiListening off. Their listeners still toggle the settings views, so
     * visibility follows the waypoint. Laps are quarter counts: getPointType -6 shows "-1.50" and
     * counterclockwise.
     */
    void refreshOrbitControls() {
        if (currentWaypoint == null) return;

        // Imposta stato orbit switch
        uiListening = false;
        if (currentWaypoint.isExtended()) {
            orbitSwitch.setChecked(true);
        } else {
            orbitSwitch.setChecked(false);
        }
        // Imposta spiral switch
        if (currentWaypoint.isFlipped()) {
            spiralSwitch.setChecked(true);
        } else {
            spiralSwitch.setChecked(false);
        }
        uiListening = true;

        // Aggiorna testi
        double realWorldLength = currentWaypoint.getExtendedId() * 3.28084;
        orbitRadiusValue.setText(String.format("%dm (%.0fft)", currentWaypoint.getExtendedId(), realWorldLength));
        orbitLapsValue.setText(String.format("%.2f", currentWaypoint.getPointType() / 4f));
        orbitEndRadiusValue.setText(String.format("%dm (%.0fft)", currentWaypoint.getRank(), currentWaypoint.getRank() * 3.28084));
        orbitEndAltitudeValue.setText(String.format("%dm (%.0fft)", currentWaypoint.getRoundedN(), currentWaypoint.getRoundedN() * 3.28084));

        // Aggiorna sliders
        orbitRadiusSlider.setProgress((currentWaypoint.getExtendedId()));
        orbitEndRadiusSlider.setProgress(currentWaypoint.getRank());
        orbitEndAltitudeSlider.setProgress(currentWaypoint.getRoundedN());

        // Aggiorna direzione
        if (currentWaypoint.getPointType() > 0) {
            orbitDirectionValue.setText(R.string.clockwise);
        } else {
            orbitDirectionValue.setText(R.string.counterclockwise);
        }
    }

    /**
     * Turning orbit on first needs a curved path and a POI heading target; otherwise a message
     * explains why and, when dismissed, resets the switch from the waypoint. applyWaypointDefaults
     * then runs before the radius check, and a distance outside 3..300 m (9.84..984.252 ft) also
     * stops with a message. Turning orbit off skips every check.
     */
    public void applyOrbitState() {

        if (orbitSwitch.isChecked()) {
            if(!activity.mission.isCurvedPath()){
                showMessageDialog(context.getString(R.string.orbit_waypoint), context.getString(R.string.set_the_flight_path_to_curved_in_the_mission_settings_in_order_to_enable_an_orbit_waypoint), dialog -> {
                    refreshOrbitControls();
                });

                return;
            }else {
                if (currentWaypoint.getHeadingTarget() > 999) {
                    showMessageDialog(context.getString(R.string.orbit_waypoint), context.getString(R.string.the_waypoint_must_point_to_a_poi_in_order_to_configure_the_orbit_please_choose_one_before_continuing), dialog -> {
                        refreshOrbitControls();
                    });


                    return;
                }
            }
            Log.d("orbit waypoint", "heading target" + currentWaypoint.getHeadingTarget());
            activity.applyWaypointDefaults(currentWaypoint);

            if (currentWaypoint.getExtendedId() > 300) {
                String messaggio = String.format(context.getString(R.string.poi_distance_dm_0fft_max_orbit_radius_dm_0fft), currentWaypoint.getExtendedId(), currentWaypoint.getExtendedId() * 3.28084, 300, 984.252);
                showMessageDialog(context.getString(R.string.poi_too_far), messaggio, null);


                return;
            }

            if (currentWaypoint.getExtendedId() < 3) {
                String messaggio = String.format(context.getString(R.string.poi_distance_dm_0fft_min_orbit_radius_dm_0fft), currentWaypoint.getExtendedId(), currentWaypoint.getExtendedId() * 3.28084, 3, 9.84252);
                showMessageDialog(context.getString(R.string.poi_too_close), messaggio, null);



                return;
            }
        }

        // se arrivo qui → OK
        currentWaypoint.setExtended(orbitSwitch.isChecked());


        requestOrbitRecalc();

        refreshOrbitControls();

        currentWaypoint.isExtended();

    }

    /**
     * The first request commits at once and opens a 100 ms window. Requests inside that window
     * only set recalcPending, and when the window ends a single extra commit is posted to the main
     * thread. A burst of ten slider events therefore produces one commit at the start and one per
     * following window.
     */
    public synchronized void requestOrbitRecalc() {
        if (!orbitCalcRunning) {
            Log.d("calcolaDatiOrbit", "lancio now");

            runOrbitRecalc();
        } else {
            Log.d("calcolaDatiOrbit", "pending");

            recalcPending = true; // già in corso → flag rilancio
        }
    }

    /**
     * Clears recalcPending before committing, so only requests arriving during the new window
     * cause another run; with no waypoint bound it releases the running flag and stops.
     */
    private synchronized void runOrbitRecalc() {
        orbitCalcRunning = true;
        recalcPending = false;

        if (currentWaypoint==null){
            orbitCalcRunning=false;
            return;
        }
        commitWaypoint(currentWaypoint);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (this) {
                    orbitCalcRunning = false;

                    // 🔁 Se durante l'attesa c’era una nuova richiesta → rilancia subito
                    if (recalcPending) {
                        Log.d("calcolaDatiOrbit", "lancio now dopo pending");

                        // Deve andare sul main thread per runOrbitRecalc()
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                runOrbitRecalc();
                            }
                        });
                    }
                }
            }
        }, 100);
    }


    /**
     * Changes only the bearing and keeps target, zoom and tilt; does nothing before the map is
     * ready or after releaseMap.
     */
    public void rotateMapCamera(float bearing) {
        if (map != null) {
            Log.d("Map","Mappa opzioni rotazione "+ bearing);

            CameraPosition currentPos = map.getCameraPosition();

            CameraPosition newPos = new CameraPosition.Builder()
                    .target(currentPos.target)   // centro invariato
                    .zoom(currentPos.zoom)       // zoom invariato
                    .tilt(currentPos.tilt)       // inclinazione invariata
                    .bearing(bearing)            // nuova direzione
                    .build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(newPos));
        }
    }


    /**
     * Every full commit of a waypoint goes through here to the activity's applyWaypointChange.
     */
    private void commitWaypoint(TrackNode wp) {
        activity.applyWaypointChange(wp);
    }

    /**
     * Both altitude sliders take the settings' bounds truncated to whole metres: 30.9 gives a
     * minimum of 30. updateAltitudeViews then places the slider within the new range.
     */
    public void setAltitudeBounds() {
        float min=activity.getSettings().getMinAltitude();
        float max=activity.getSettings().getMaxAltitude();



        altitudeSlider.setMax((int) max);
        altitudeSlider.setMin((int) min);


        orbitEndAltitudeSlider.setMin((int) min);
        orbitEndAltitudeSlider.setMax((int) max);

        System.out.println("Requesting altitudeUpdate 1");

        updateAltitudeViews();

    }
}
