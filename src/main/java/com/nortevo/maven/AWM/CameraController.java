/*
 * Drives the mission settings panel of the waypoint planner by binding radio groups, steppers, tag
 * labels, a POI picker and dialogs to the activity's mission settings object. User input goes from
 * a listener into a setter on activity.getMissionSettings(). A sync method then pushes the stored
 * value back onto the widgets and asks the activity, its flight controller or the mission layer to
 * refresh. refreshAll does the reverse for a whole mission, with suppressListeners set so that
 * showing stored values opens no warnings and causes no trim side effects. The tag list is built
 * on a background thread from WPmission.csv files under the app's external files folder.
 */
package com.nortevo.maven.AWM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortevo.maven.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mission.PointOfInterest;

/**
 * Holds no mission data of its own: every value is read from the activity's settings each time, so
 * after an outside change the widgets must be brought back in line with refreshAll.
 */
public class CameraController {


    /**
     * Display labels for the POI picker, one per entry of activity.pois, rebuilt by updatePoiList.
     */
    private String[] poiNames;
    /**
     * Its checked state follows the sign of the stored trim start; refreshWaypointUi sets it.
     */
    Switch trimSwitch;

    /**
     * Only the delete confirmation is kept here, so showDeleteDialog can dismiss one that is still
     * open before building another.
     */
    private AlertDialog actionDialog;
    SharedPreferences prefs;

    /**
     * True while stored values are pushed onto widgets; listeners still write the settings but
     * skip warning dialogs, path rebuilds and trim side effects.
     */
    private boolean suppressListeners = false;
    private Context context;
    private Resources resources;
    private WaypointMissionPlannerActivity activity;
    /**
     * Sorted, de-duplicated tags passed by openTagSelector; unset until the background initTagList
     * finishes.
     */
    private volatile String[] selectedTags;
    private String[] tagOptions;
    /**
     * Read from preferences once in the constructor; 2 and 3 make formatSpeed add km/h or mph, and
     * any other value shows m/s only.
     */
    public int speedUnit ;
    public int distanceUnit;


    // ===== Tag labels =====
    private TextView tagLabel1, tagLabel2, tagLabel3, tagLabel4, tagLabel5;
    private TextView tagLabel6, tagLabel7, tagLabel8, tagLabel9, tagLabel10;


    // ===== Altitudin =====
    private RadioGroup maxAltitudeGroup, minAltitudeGroup;
    private TextView altitudeRangeText;
    private RadioButton maxAlt120Button, maxAlt500Button;
    private RadioButton minAltZeroButton, minAltMinus200Button;

    // ===== Speed =====
    private RadioGroup speedGroup;
    private RadioButton fixedSpeedButton, waypointSpeedButton;
    private Button decreaseSpeedButton, increaseSpeedButton;
    private ConstraintLayout speedAdjustLayout;

    // ===== Heading =====
    private RadioGroup headingGroup;
    private RadioButton manualHeadingButton, waypointHeadingButton;

    // ===== Gimbal =====
    private RadioGroup gimbalGroup;
    private RadioButton manualGimbalButton, waypointGimbalButton;


    // ===== Final Action =====
    private RadioGroup finishActionGroup;
    private RadioButton actionNoneButton, actionHomeButton, actionLandButton, actionGo1Button;

    // ===== Flight Path =====
    private RadioGroup flightPathGroup;
    private RadioButton normalPathButton, curvedPathButton;

    // ===== Disconnected =====
    private RadioGroup disconnectGroup;
    private RadioButton continueButton, rthButton;

    // ===== Map Type =====
    private RadioGroup mapTypeGroup;
    private RadioButton standardMapButton, satelliteMapButton;

    // ===== Mission =====
    private Button deleteMissionButton;
    private ImageButton speedInfoButton;
    private TextView missionNameView;

    /**
     * Values are zero-based indexes into activity.pois; the shown labels come from poiNames.
     */
    private NumberPicker poiPicker;

    // ========= FORMATTER PER LA VELOCITA' =========

    private String formatSpeed(float speedMs) {
        switch (speedUnit) {
            case 2: // km/h
                int kmh = Math.round(speedMs * 3.6f);
                return String.format("%.1fm/s (%dkm/h)", speedMs, kmh);

            case 3: // mph
                int mph = Math.round(speedMs * 2.23694f);
                return String.format("%.1fm/s (%dmph)", speedMs, mph);

            default: // m/s
                return String.format("%.1fm/s", speedMs);
        }
    }



    private Button addPoiButton;

    private ImageView poiListImage;
    /**
     * Cycles six annotation icons by zero-based index, so index 6 reuses the first icon; a
     * negative index reaches the default case because Java's remainder keeps the sign.
     */
    private int poiIconFor(int index) {
        switch (index % 6) {
            case 0: return R.drawable.poi1annotation; // 1,7,13,……
            case 1: return R.drawable.poi2annotation; // 2,8,14,……
            case 2: return R.drawable.poi3annotation; // 3,9,15,……
            case 3: return R.drawable.poi4annotation; // 4,10,16,……
            case 4: return R.drawable.poi5annotation; // 5,11,17,……
            case 5: return R.drawable.poi6annotation; // 6,12,18,……
            default: return R.drawable.poi1annotation;
        }
    }
    /**
     * Visible only while trim is on; it holds the start and end waypoint steppers.
     */
    ConstraintLayout trimSection;
    private TextView startWaypointText;
    private TextView endWaypointText;
    private TextView repeatLabel;

    private TextView repeatValueText;
    private Button repeatDecreaseButton;
    private Button repeatIncreaseButton;

    /**
     * Preferences are read first so formatSpeed has its units, and the tag scan starts early so it
     * runs while the views are looked up. Every findViewById result is used directly, so rootView
     * must contain all these ids.
     */
    public CameraController(Context context, View rootView, WaypointMissionPlannerActivity activity) {

        this.context = context;
        this.activity = activity;
        this.prefs = context.getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);
        loadUnitPrefs();

        this.resources = rootView.getResources();
        // Runs on a separate thread; selectedTags stays unset until that thread completes.
        initTagListInBackground();

        missionNameView = rootView.findViewById(R.id.missionNameButton);

        // ===== Tag labels =====
        tagLabel1 = rootView.findViewById(R.id.textViewTag1);
        tagLabel2 = rootView.findViewById(R.id.textViewTag2);
        tagLabel3 = rootView.findViewById(R.id.textViewTag3);
        tagLabel4 = rootView.findViewById(R.id.textViewTag4);
        tagLabel5 = rootView.findViewById(R.id.textViewTag5);
        tagLabel6 = rootView.findViewById(R.id.textViewTag6);
        tagLabel7 = rootView.findViewById(R.id.textViewTag7);
        tagLabel8 = rootView.findViewById(R.id.textViewTag8);
        tagLabel9 = rootView.findViewById(R.id.textViewTag9);
        tagLabel10 = rootView.findViewById(R.id.textViewTag10);


        altitudeRangeText = rootView.findViewById(R.id.altitudeRangeValueTextView);

        // ===== Altitudin =====
        maxAltitudeGroup = rootView.findViewById(R.id.maxAltitudeRadioGroup);
        maxAlt120Button = rootView.findViewById(R.id.radio_max_alt_120);
        maxAlt500Button = rootView.findViewById(R.id.radio_max_alt_500);

        minAltitudeGroup = rootView.findViewById(R.id.minAltitudeRadioGroup);
        minAltZeroButton = rootView.findViewById(R.id.radio_min_alt_zero);
        minAltMinus200Button = rootView.findViewById(R.id.radio_min_alt_meno200);


        // ===== Speed =====
        speedGroup = rootView.findViewById(R.id.speedRadioGroup);
        fixedSpeedButton = rootView.findViewById(R.id.radio_fixed_speed);
        waypointSpeedButton = rootView.findViewById(R.id.radio_waypoint_speed);

        // ===== Heading =====
        headingGroup = rootView.findViewById(R.id.headingRadioGroup);
        manualHeadingButton = rootView.findViewById(R.id.radio_manual_heading);
        waypointHeadingButton = rootView.findViewById(R.id.radio_waypoint_heading);

        // ===== Gimbal =====
        gimbalGroup = rootView.findViewById(R.id.gimbalRadioGroup);
        manualGimbalButton = rootView.findViewById(R.id.radio_manual_gimbal);
        waypointGimbalButton = rootView.findViewById(R.id.radio_waypoint_gimbal);

        // ===== Final Action =====
        finishActionGroup = rootView.findViewById(R.id.actionAfterFinishRadioGroup);
        actionNoneButton = rootView.findViewById(R.id.radio_action_none);
        actionHomeButton = rootView.findViewById(R.id.radio_action_home);
        actionLandButton = rootView.findViewById(R.id.radio_action_land);
        actionGo1Button = rootView.findViewById(R.id.radio_action_go1);

        // ===== Flight Path =====
        flightPathGroup = rootView.findViewById(R.id.flightPathRadioGroup);
        normalPathButton = rootView.findViewById(R.id.radio_normal_path);
        curvedPathButton = rootView.findViewById(R.id.radio_curved_path);

        // ===== Disconnected =====
        disconnectGroup = rootView.findViewById(R.id.disconnectBehaviorRadioGroup);
        continueButton = rootView.findViewById(R.id.radio_continue);
        rthButton = rootView.findViewById(R.id.radio_rth);

        // ===== Map Type =====
        mapTypeGroup = rootView.findViewById(R.id.tipoMappaRadioGroup);
        standardMapButton = rootView.findViewById(R.id.radio_standard_map);
        satelliteMapButton = rootView.findViewById(R.id.radio_satellite_map);

        // ===== Mission Speed =====
        decreaseSpeedButton = rootView.findViewById(R.id.button_decrease_mission_speed);
        increaseSpeedButton = rootView.findViewById(R.id.button_increase_mission_speed);

        speedAdjustLayout = rootView.findViewById(R.id.missionSpeedAdjustView);


        // ===== LISTENERS =====
        // ===== Mission Speed =====
        decreaseSpeedButton.setOnClickListener(v -> {
            adjustMissionSpeed(-1);
        });

        increaseSpeedButton.setOnClickListener(v -> {
            adjustMissionSpeed(1);
        });
        // ===== Mission Name =====
        missionNameView.setOnClickListener(v -> {
            updateMissionNameDialog();
        });
        // ===== Speed =====
        speedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_fixed_speed) {
                activity.getMissionSettings().setWaypointSpeed(false);
            } else if(checkedId == R.id.radio_waypoint_speed) {
                activity.getMissionSettings().setWaypointSpeed(true);

            }
            syncSpeedUi();
        });

        // ===== Heading =====
        headingGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_manual_heading) {
                activity.getMissionSettings().setWaypointHeading(false);
            } else if(checkedId == R.id.radio_waypoint_heading) {
                activity.getMissionSettings().setWaypointHeading(true);
            }
            syncHeadingMode();
        });

        // ===== Gimbal =====
        gimbalGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_manual_gimbal) {
                activity.getMissionSettings().setWaypointGimbal(false);
            } else if(checkedId == R.id.radio_waypoint_gimbal) {
                activity.getMissionSettings().setWaypointGimbal(true);
            }
            syncGimbalMode();
        });

        // ===== Final Action =====
        finishActionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_action_none) {
                activity.getMissionSettings().setFinishAction( 0);
            } else if(checkedId == R.id.radio_action_home) {
                activity.getMissionSettings().setFinishAction( 1);
            } else if(checkedId == R.id.radio_action_land) {
                activity.getMissionSettings().setFinishAction( 2);
            } else if(checkedId == R.id.radio_action_go1) {
                activity.getMissionSettings().setFinishAction(  3);
            }
        });

        // ===== Flight Path =====
        flightPathGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_normal_path) {
                activity.getMissionSettings().setCurvedPath( 0);
            } else if(checkedId == R.id.radio_curved_path) {
                activity.getMissionSettings().setCurvedPath( 1);
            }
            activity.flightController.updateCornerRadiusUi();
            if (!suppressListeners) {
                if(checkedId == R.id.radio_normal_path) {
                    activity.applyNormalPath();
                }
                activity.redrawMission();
            }
        });

        // ===== Disconnected =====
        disconnectGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_continue) {
                disconnectGroup.check(R.id.radio_rth);
                if (!suppressListeners) {
                    showMessageDialog(
                            activity.getString( R.string.option_not_supported),
                            activity.getString( R.string.this_option_not_available_in_this_app_version),
                            dialogInterface -> {});
                }
            } else if(checkedId == R.id.radio_rth) {
                activity.getMissionSettings().setReturnToHome(true);
            }
        });

        // ===== Map Type =====
        mapTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int mapType;
            if(checkedId == R.id.radio_standard_map) {
                activity.getMissionSettings().setMapType(0);
                mapType = 1; // normal
            } else if(checkedId == R.id.radio_satellite_map) {
                activity.getMissionSettings().setMapType(1);
                mapType = 2; // satellite
            } else {
                return;
            }
            WaypointMissionPlannerActivity.setMapType(mapType);
        });

        // ===== listener bottoni =====

        maxAltitudeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_max_alt_500) {

                if (!suppressListeners) {

                    showMessageDialog(
                            activity.getString( R.string.important_information),
                            activity.getString( R.string.flying_above_120_meters_may_violate_regulations),
                            dialogInterface -> {
                                activity.getMissionSettings().setHighAltitudeAllowed(true);
                                syncAltitudeUi();
                            });
                    return;
                }else {
                    activity.getMissionSettings().setHighAltitudeAllowed(true);
                }

            } else if (checkedId == R.id.radio_max_alt_120) {
                activity.getMissionSettings().setHighAltitudeAllowed(false);
            } else {
                return;
            }
            syncAltitudeUi();
        });
        // The lower floor option sets the altitude offset flag; syncAltitudeUi then rewrites the
        // range text from the settings.
        minAltitudeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.radio_min_alt_meno200) {
                activity.getMissionSettings().setNegativeAltitudeAllowed(true);
            } else if(checkedId == R.id.radio_min_alt_zero) {
                activity.getMissionSettings().setNegativeAltitudeAllowed(false);
            }
            syncAltitudeUi();
        });

        // ===== add poi =====

        addPoiButton = rootView.findViewById(R.id.button_add_poi);
        // The picker is zero-based while setCurrentPoi takes a one-based number, so picker value 0
        // selects POI 1.
        addPoiButton.setOnClickListener(v -> {
            activity.setCurrentPoi(poiPicker.getValue()+1);
        });

        // ===== picker poi =====

        poiListImage = rootView.findViewById(R.id.poi_list_image);
        poiPicker = rootView.findViewById(R.id.poiPicker);

        // Without wrapping, scrolling stops at the first and last POI. Blocking descendant focus
        // keeps the picker's inner text field from taking focus or opening a keyboard.
        poiPicker.setWrapSelectorWheel(false);
        poiPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // cambio valore (passaggio tra POI)
        poiPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            Log.d("scrool", "change");

            showPoi(newVal, false);
        });

        // inizio e fine scroll (touch o fling)
        poiPicker.setOnScrollListener((picker, scrollState) -> {
            switch (scrollState) {
                case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    onPoiScrollStarted();
                    break;
                case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
                    onPoiScrollSettled(picker.getValue());
                    break;
            }
        });
        // ===== TagList =====
        tagLabel1.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel2.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel3.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel4.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel5.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel6.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel7.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel8.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel9.setOnClickListener(v -> {
            openTagSelector();
        });
        tagLabel10.setOnClickListener(v -> {
            openTagSelector();
        });



        repeatDecreaseButton = rootView.findViewById(R.id.button_repeat_mission_decrease);
        repeatIncreaseButton = rootView.findViewById(R.id.button_repeat_mission_increase);
        repeatLabel = rootView.findViewById(R.id.repeatMissionTipLabelTextView);
        repeatValueText = rootView.findViewById(R.id.repeatMissionValueTextView);

        // Both buttons go through adjustRepeatCount, which clamps the value and rewrites the text.
        repeatDecreaseButton.setOnClickListener(v -> {
            adjustRepeatCount(-1);
        });

        repeatIncreaseButton.setOnClickListener(v -> {
            adjustRepeatCount(1);
        });

        deleteMissionButton = rootView.findViewById(R.id.button_delete_mission);
        deleteMissionButton.setOnClickListener(this::onDeleteMissionClicked);

        speedInfoButton = rootView.findViewById(R.id.infoButtonMissionSpeed);
        speedInfoButton.setOnClickListener(this::onSpeedInfoClicked);

        trimSection = rootView.findViewById(R.id.trimMissionSection);
        trimSwitch = rootView.findViewById(R.id.trimMissionSwitch);
        // Trim on or off is stored as the sign of the firstWaypoint and lastWaypoint settings, so
        // toggling negates both and the chosen range survives being switched off. Example with
        // 8 waypoints: stored -3 and -6 become 3 and 6, giving reset indexes 2 and 5; stored 0 and
        // 0 become 1 and then 8 through the clamps below.
        trimSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Hidden first; refreshWaypointUi shows it again when the start ends up non-negative.
            trimSection.setVisibility(View.GONE);
            if (!suppressListeners) {
                int s1 ;
                int s2;
                // When switching off, the indexes are taken before negation, while the values are
                // still positive.
                if (!isChecked) {
                    s1 = activity.getMissionSettings().getFirstWaypoint()-1;
                    s2 = activity.getMissionSettings().getLastWaypoint()-1;
                }else {
                    s1 =1;
                    s2=2;
                }

                activity.getMissionSettings().setLastWaypoint(activity.getMissionSettings().getLastWaypoint() * -1);
                activity.getMissionSettings().setFirstWaypoint(activity.getMissionSettings().getFirstWaypoint() * -1);

                if (isChecked) {

                    // Start is clamped to 1..waypoint count, then end is pushed to the last
                    // waypoint if it is not past start, and capped at the count.
                    if (activity.getMissionSettings().getFirstWaypoint() <= 0) {
                        activity.getMissionSettings().setFirstWaypoint(1);
                    }
                    if (activity.getMissionSettings().getFirstWaypoint() > activity.waypoints.size()) {
                        activity.getMissionSettings().setFirstWaypoint(activity.waypoints.size());
                    }

                    if (activity.getMissionSettings().getLastWaypoint() <= activity.getMissionSettings().getFirstWaypoint()) {
                        activity.getMissionSettings().setLastWaypoint(activity.waypoints.size());
                    }

                    if (activity.getMissionSettings().getLastWaypoint() > activity.waypoints.size()) {
                        activity.getMissionSettings().setLastWaypoint(activity.waypoints.size());
                    }

                    // After the clamps, the zero-based indexes of the new start and end are
                    // recomputed for the marker resets.
                    s1 = activity.getMissionSettings().getFirstWaypoint()-1;
                    s2 = activity.getMissionSettings().getLastWaypoint()-1;
                }

                activity.resetWaypointAndNeighbors(s1);
                activity.resetWaypointAndNeighbors(s2);
                activity.redrawMission();
                refreshWaypointUi();
            }
        });
        startWaypointText = rootView.findViewById(R.id.startWaypointLabelTextValueView);
        endWaypointText = rootView.findViewById(R.id.endWaypointLabelTextValueView);

        rootView.findViewById(R.id.button_start_waypoint_decrease).setOnClickListener(v -> {
            decrementStartWaypoint();
        });

        rootView.findViewById(R.id.button_start_waypoint_increase).setOnClickListener(v -> {
            incrementStartWaypoint();
        });

        rootView.findViewById(R.id.button_end_waypoint_decrease).setOnClickListener(v -> {
            decrementEndWaypoint();
        });

        rootView.findViewById(R.id.button_end_waypoint_increase).setOnClickListener(v -> {
            incrementEndWaypoint();
        });

        rootView.findViewById(R.id.button_addWaypointByFlight)
                .setOnClickListener(v -> {
                    activity.showEditPanel();
                });

    }
    /**
     * Lowers the end only while it is at least two above the start, so the end stays above the
     * start. Settings hold one-based numbers: end 6 becomes 5, resetWaypointAndNeighbors gets 4,
     * and refreshWaypointAt gets 5, the old end's index.
     */
    private void decrementEndWaypoint() {
        if (activity.getMissionSettings().getLastWaypoint() - activity.getMissionSettings().getFirstWaypoint() > 1) {
            activity.getMissionSettings().setLastWaypoint(activity.getMissionSettings().getLastWaypoint() - 1);
            refreshWaypointUi();


            activity.resetWaypointAndNeighbors(activity.getMissionSettings().getLastWaypoint()-1);
            activity.refreshWaypointAt(activity.getMissionSettings().getLastWaypoint());
            activity.redrawMission();
        }
    }
    /**
     * Raises the end up to the number of waypoints; both activity calls get the new end's
     * zero-based index, so end 5 becoming 6 passes 5 to each.
     */
    private void incrementEndWaypoint() {
        int max = activity.waypoints.size();
        if(activity.getMissionSettings().getLastWaypoint()<max){
            activity.getMissionSettings().setLastWaypoint(activity.getMissionSettings().getLastWaypoint() + 1);
            refreshWaypointUi();

            activity.resetWaypointAndNeighbors(activity.getMissionSettings().getLastWaypoint()-1);
            activity.refreshWaypointAt(activity.getMissionSettings().getLastWaypoint()-1);
            activity.redrawMission();
        }
    }


    /**
     * Reads only lines between "Mission Data" and "/Mission Data" markers and skips the first line
     * after each opening marker. It collects non-empty trimmed cells from comma columns 13 through
     * 22, ten slots matching the ten tag labels; shorter rows give whatever of those columns they
     * have. An IOException is logged, and tags already added are kept.
     */
    private static void readMissionTags(File file, Set<String> tags) {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            boolean isMissionDataSection = false;
            boolean isFirstLineAfterHeader = true;

            while ((line = br.readLine()) != null) {
                if (line.trim().equals("Mission Data")) {
                    isMissionDataSection = true;
                    isFirstLineAfterHeader = true;
                    continue;
                } else if (line.trim().equals("/Mission Data")) {
                    isMissionDataSection = false;
                    continue;
                }

                if (isMissionDataSection) {
                    if (isFirstLineAfterHeader) {
                        isFirstLineAfterHeader = false;
                        continue;
                    }

                    String[] values = line.split(",");

                    for (int i = 13; i <= 22 && i < values.length; i++) {
                        String tagName = values[i].trim();
                        if (!tagName.isEmpty()) {
                            tags.add(tagName);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e("ExtractTags", "Error reading CSV file", e);
        }
    }

    /**
     * The start never goes below 1. Start 3 becomes 2, resetWaypointAndNeighbors gets index 1, and
     * refreshWaypointAt gets 2, the old start's index.
     */
    private void decrementStartWaypoint() {
        int min = 1;

        if (activity.getMissionSettings().getFirstWaypoint() > min) {
            activity.getMissionSettings().setFirstWaypoint(activity.getMissionSettings().getFirstWaypoint() - 1);
            refreshWaypointUi();


            activity.resetWaypointAndNeighbors(activity.getMissionSettings().getFirstWaypoint()-1);
            activity.refreshWaypointAt(activity.getMissionSettings().getFirstWaypoint());
            activity.redrawMission();
        }
    }

    /**
     * Uses the same gap rule as decrementEndWaypoint: the start moves up only while end − start >
     * 1, so start 4 with end 6 may become 5 but not 6.
     */
    private void incrementStartWaypoint() {
        if (activity.getMissionSettings().getLastWaypoint() - activity.getMissionSettings().getFirstWaypoint() > 1) {
            activity.getMissionSettings().setFirstWaypoint(activity.getMissionSettings().getFirstWaypoint() + 1);
            refreshWaypointUi();

            activity.resetWaypointAndNeighbors(activity.getMissionSettings().getFirstWaypoint()-1);
            activity.refreshWaypointAt(activity.getMissionSettings().getFirstWaypoint()-1);
            activity.redrawMission();
        }
    }
    /**
     * Leaves tagLabel1 alone because the no-tags case reuses it for its text.
     */
    private void hideTagLabels() {
        tagLabel2.setVisibility(View.GONE);
        tagLabel3.setVisibility(View.GONE);
        tagLabel4.setVisibility(View.GONE);
        tagLabel5.setVisibility(View.GONE);
        tagLabel6.setVisibility(View.GONE);
        tagLabel7.setVisibility(View.GONE);
        tagLabel8.setVisibility(View.GONE);
        tagLabel9.setVisibility(View.GONE);
        tagLabel10.setVisibility(View.GONE);
    }
    /**
     * Called when the wheel stops; unlike the per-step value listener, it also flies to the POI's
     * marker.
     */
    private void onPoiScrollSettled(int finalValue) {
        Log.d("scrool", "end");
        showPoi(finalValue,true);
    }

    /**
     * Hides both widgets for the length of the scroll; showPoi decides which one to show again.
     */
    private void onPoiScrollStarted() {
        Log.d("scrool", "start");
        poiListImage.setVisibility(View.INVISIBLE);
        addPoiButton.setVisibility(View.INVISIBLE);
    }

    /**
     * An index past the end of activity.pois is ignored and leaves the widgets as they were, for
     * example both hidden after a scroll start. An empty POI shows the add button instead of an
     * icon. A defined one shows its cycling icon and, when flyTo is set and it has a marker,
     * selects that marker on the map.
     */
    private void showPoi(int index,Boolean flyTo) {
        if (index < activity.pois.size()) {
            PointOfInterest poi = activity.pois.get(index);
            if (poi.isEmpty()) {
                poiListImage.setVisibility(View.INVISIBLE);
                addPoiButton.setVisibility(View.VISIBLE);
            } else {
                poiListImage.setVisibility(View.VISIBLE);
                poiListImage.setImageResource(poiIconFor(index));
                addPoiButton.setVisibility(View.INVISIBLE);

                if (flyTo && poi.getMarker() != null) {
                    activity.selectMarker(poi.getMarker(), true);
                }
            }
        }
    }


    /**
     * Runs on the executor thread. It seeds a set with the built-in tags, adds every tag found in
     * saved mission files, then stores a sorted array in selectedTags. Emoji and text tags are
     * sorted together in String order, so where each one lands follows code-point order.
     */
    private void initTagList() {
        long startTime = System.currentTimeMillis();

        Log.e("initTagList", "initTagList");
        tagOptions = new String[]{
                "🔴",
                "🟠",
                "🟡",
                "🟢",
                "🔵",
                "🟣",
                "⚪",
                "🟤",
                "🚀",
                "👍",
                resources.getString(R.string.photogrammetry),
                resources.getString(R.string.orbit)};

        // Each mission is a subfolder of WPmissions in the app-specific external storage.
        File folder = new File(context.getExternalFilesDir(null), "WPmissions");
        Set<String> uniqueTags = new HashSet<>();

        // Aggiungi i tag di base
        for (String s : tagOptions) {
            uniqueTags.add(s);
        }

        // Leggi i tag dai file esistenti
        scanMissionFiles(folder, uniqueTags);

        String[] sortedTags = uniqueTags.toArray(new String[0]);
        Arrays.sort(sortedTags);
        selectedTags = sortedTags;

        for (String s : selectedTags) {
            System.out.println(s);
        }

        long duration = System.currentTimeMillis() - startTime;

    }

    private void onDeleteMissionClicked(View v) {
        showDeleteDialog();
    }

    private void onSpeedInfoClicked(View v) {
        showSpeedInfoDialog();
    }

    /**
     * Both units default to 0 when never saved, which formatSpeed shows as plain m/s.
     */
    private void loadUnitPrefs() {
        speedUnit = prefs.getInt("speedUnit_key", 0);
        distanceUnit = prefs.getInt("distanceUnit_key", 0);
    }
    /**
     * Looks one level deep only: each direct subfolder may hold a WPmission.csv. A missing folder
     * or a null listing adds nothing.
     */
    private static void scanMissionFiles(File folder, Set<String> uniqueTags) {
        if (!folder.isDirectory()) return;

        File[] missionDirs = folder.listFiles();
        if (missionDirs == null) return;

        for (File missionDir : missionDirs) {
            if (!missionDir.isDirectory()) continue;

            File missionFile = new File(missionDir, "WPmission.csv");
            if (missionFile.exists() && missionFile.isFile()) {
                readMissionTags(missionFile, uniqueTags);
            }
        }
    }

    /**
     * refreshAll runs this with suppressListeners set, so a stored continue choice is turned into
     * return-to-home by the listener, with no notice shown.
     */
    private void syncDisconnectBehavior() {
        if (activity.getMissionSettings().isReturnToHome()) {
            disconnectGroup.check(R.id.radio_rth);
        } else {
            disconnectGroup.check(R.id.radio_continue);
        }
    }

    /**
     * Codes outside 0 to 3 leave the currently checked button as it is.
     */
    private void syncFinishedAction() {
        switch (activity.getMissionSettings().getFinishAction()) {
            case 0: finishActionGroup.check(R.id.radio_action_none); break;
            case 1: finishActionGroup.check(R.id.radio_action_home); break;
            case 2: finishActionGroup.check(R.id.radio_action_land); break;
            case 3: finishActionGroup.check(R.id.radio_action_go1); break;
        }
    }

    /**
     * Resets suppressListeners to false on exit even if a caller had set it, which is why
     * refreshAll sets its own flag only after this call.
     */
    private void syncFlightPath() {
        boolean isCurved =
                activity.getMissionSettings().isCurvedPath();

        suppressListeners = true;
        flightPathGroup.check(
                isCurved
                        ? R.id.radio_curved_path
                        : R.id.radio_normal_path
        );
        suppressListeners = false;

    }

    /**
     * Checking the button the group already shows fires no listener, so this only updates the
     * widgets and refreshes the flight controller's gimbal mode.
     */
    private void syncGimbalMode() {
        if (activity.getMissionSettings().isWaypointGimbal()) {
            gimbalGroup.check(R.id.radio_waypoint_gimbal);
        } else {
            gimbalGroup.check(R.id.radio_manual_gimbal);
        }
        activity.flightController.refreshGimbalSection();
    }

    /**
     * After the button is set, the flight controller's heading mode is refreshed and every
     * waypoint is redrawn.
     */
    private void syncHeadingMode() {
        if (activity.getMissionSettings().isWaypointHeading()) {
            headingGroup.check(R.id.radio_waypoint_heading);
        } else {
            headingGroup.check(R.id.radio_manual_heading);
        }
        activity.flightController.refreshHeadingSection();
        activity.redrawAllWaypoints();
    }

    private void updateMissionName() {
        missionNameView.setText(activity.getMissionSettings().getMissionName());
    }
    /**
     * getRepetitions holds the number of extra runs. 0 shows the "no" text and the single-run tip;
     * otherwise the total is count + 1, so a stored 2 shows 3.
     */
    private void updateRepeatText() {
        Log.d("adjustMissionRepeatitio", "setRepeatMission");
        int repeatCount =activity.getMissionSettings().getRepetitions();

        if (repeatCount == 0) {
            repeatValueText.setText(context.getString( R.string.no));
            repeatLabel.setText(
                    context.getString(R.string.the_mission_will_executes_once)
            );
        } else {
            int times = repeatCount+1;
            repeatValueText.setText(String.valueOf(times));
            repeatLabel.setText(
                    context.getString(R.string.the_mission_will_executes_n_times,times)
            );
        }
    }
    /**
     * Posted through runOnUiThread, which runs at once when already on the UI thread. A negative
     * start means trim is off. setChecked fires the switch listener only when the state changes,
     * and refreshAll calls this with suppressListeners set, so that change does not negate the
     * values again.
     */
    private void refreshWaypointUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int firstWaypoint = activity.getMissionSettings().getFirstWaypoint();

                if (firstWaypoint < 0) {

                    trimSwitch.setChecked(false);
                    trimSection.setVisibility(View.GONE);
                } else {
                    trimSwitch.setChecked(true);
                    trimSection.setVisibility(View.VISIBLE);
                    startWaypointText.setText(String.valueOf(activity.getMissionSettings().getFirstWaypoint()));
                    endWaypointText.setText(String.valueOf(activity.getMissionSettings().getLastWaypoint()));
                }
            }
        });



    }
    /**
     * Passes no dismiss action, so closing the dialog has no further effect.
     */
    private void showSpeedInfoDialog() {
        showMessageDialog(
                context.getString(R.string.mission_speed_info),
                context.getString(R.string.here_you_can_set_the_cruising_speed_for_the_entire_mission_the_selected_speed_represents_the_maximum_horizontal_speed_but_the_drone_will_automatically_slow_down_for_sharp_turns_or_when_encountering_steep_climbs_or_descents),
                null
        );
    }


    private void openTagSelector() {
        String[] tags = selectedTags;
        if (tags == null) {
            return;
        }
        activity.showMissionList(Arrays.asList(tags));
    }

    /**
     * Clamps extra runs to 0..49, so a mission can be set to run at most 50 times; 49 + 1 stays 49
     * and 0 − 1 stays 0.
     */
    private void adjustRepeatCount(int direction) {
        Log.d("adjustMissionRepeatitio", "TadjustMissionRepeatition");

        int current = activity.getMissionSettings().getRepetitions();
        int step = 1;

        int newValue = current + (direction * step);

        if (newValue < 0) {
            newValue = 0;
        } else if (newValue > 49) {
            newValue = 49;
        }

        activity.getMissionSettings().setRepetitions(newValue);
       updateRepeatText();
    }

    // ===== Mission speed adjust =====
    private void adjustMissionSpeed(int direction) {
        float currentSpeed = activity.getMissionSettings().getSpeed();
        float step = (currentSpeed < 1.0f) ? 0.1f : 0.5f;
        float newSpeed = currentSpeed + (direction * step);

        if (newSpeed < 0.1f) {
            newSpeed = 0.1f;
        } else if (newSpeed > 10.0f) {
            newSpeed = 10.0f;
        }

        activity.getMissionSettings().setSpeed(newSpeed);

        syncSpeedUi();
        activity.correctWaypointDurations();
    }

    /**
     * Pushes every stored setting onto the panel. Order matters: syncFlightPath sets and clears
     * suppressListeners itself, so the flag is set after it, around the altitude, disconnect and
     * trim syncs, whose listeners would otherwise show warnings or negate trim values. Finally the
     * picker moves to the first POI.
     */
    public void refreshAll() {
        updateMissionName();

        syncTagLabels();

        syncSpeedUi();

        syncHeadingMode();
        syncGimbalMode();
        syncFinishedAction();
        syncFlightPath();

        onRefreshHook();

        updateRepeatText();

        syncMapType();

        suppressListeners = true;
        syncAltitudeUi();

        syncDisconnectBehavior();

        refreshWaypointUi();

        suppressListeners = false;

        selectPoi(0);
    }


    /**
     * Uses the shared custom alert layout. Yes clears the mission through the activity, No only
     * closes, and cancelling by back or an outside tap does nothing more.
     */
    public void showDeleteDialog() {



        if (actionDialog != null && actionDialog.isShowing()) {
            actionDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = (activity).getLayoutInflater().inflate(R.layout.maven_alert_dialog, null);
        builder.setView(view);

        builder.setCancelable(true);
        builder.setOnCancelListener(dialog -> {
            // Azioni da eseguire se l'utente annulla il dialog
        });

        actionDialog = builder.create();

        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView dialogMessage = view.findViewById(R.id.dialog_message);
        Button btnNo = view.findViewById(R.id.btn_no);
        Button btnYes = view.findViewById(R.id.btn_yes);

        dialogTitle.setText(R.string.delete_all_waypoints_and_poi);
        dialogMessage.setText(R.string.are_you_sure);

        btnNo.setOnClickListener(view1 -> {
            actionDialog.dismiss();
            return ;});

        btnYes.setOnClickListener(view1 ->{
            activity.clearMission();
            actionDialog.dismiss();
        });

        actionDialog.show();
    }

    /**
     * Builds one label per POI, numbered from 1: an empty POI gets the POI prefix, its number and
     * the not-defined suffix; one named "No Name" gets the prefix and its number; any other shows
     * its own name.
     */
    void updatePoiList() {

        poiNames = new String[activity.pois.size()];
        for (int i = 0; i < activity.pois.size(); i++) {
            PointOfInterest poi = activity.pois.get(i);
            if (poi.isEmpty()) {
                poiNames[i] = context.getString(R.string.poi_spazio) + (i+1) + context.getString(R.string.spazio_not_defined);
            } else {
                if (Objects.equals(poi.getName(), "No Name")) {
                    poiNames[i] = context.getString(R.string.poi_spazio) + (i + 1);
                } else {
                    poiNames[i] = poi.getName();
                }
            }
        }

        // valore minimo
        poiPicker.setMinValue(0);

        // NumberPicker draws displayedValues[value − min], so the array must always cover the
        // range. When shrinking, the max is lowered before the shorter array is set; when growing,
        // the longer array is set before the max is raised.
        if (poiNames.length - 1 < poiPicker.getMaxValue()) {
            poiPicker.setMaxValue(poiNames.length - 1);
            poiPicker.setDisplayedValues(poiNames);
        } else {
            poiPicker.setDisplayedValues(poiNames);
            poiPicker.setMaxValue(poiNames.length - 1);
        }


    }

    /**
     * Each call creates its own single-thread executor and returns at once; tagOptions and
     * selectedTags are written from that thread.
     */
    public void initTagListInBackground() {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                initTagList();
            }
        });
        executor.shutdown();
    }

    /**
     * The dialog is not cancelable, so only its buttons close it. The field is prefilled unless
     * the name is "No Name". On OK, commas become spaces, so the stored name holds no comma
     * separator.
     */
    public void updateMissionNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = (activity).getLayoutInflater().inflate(R.layout.maven_input_dialog, null);
        builder.setView(view);

        builder.setCancelable(false);

        EditText missionNameEditText = view.findViewById(R.id.input_mission_name);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        Button okButton = view.findViewById(R.id.btn_ok);

        if (!Objects.equals(activity.getMissionSettings().getMissionName(), "No Name")) {
            missionNameEditText.setText(activity.getMissionSettings().getMissionName());
        }

        AlertDialog dialog = builder.create();

        cancelButton.setOnClickListener(view1 -> dialog.cancel());
        okButton.setOnClickListener(view1 -> {
            String missionName = missionNameEditText.getText().toString().replace(",", " ");
            activity.getMissionSettings().setMissionName(missionName);
            updateMissionName();
            dialog.dismiss();
        });

        dialog.show();
    }
    /**
     * If the picker already shows n, it is first moved to a neighbour, 1 when n is 0 and n − 1
     * otherwise, then set to n. NumberPicker clamps the value to its range, and showPoi gets n
     * capped at the max, so n 5 with 3 POIs shows index 2.
     */
    public void selectPoi(int n) {
        if (poiPicker.getValue() == n) {
            // forza il cambio
            poiPicker.setValue(n > 0 ? n - 1 : n + 1);
        }
        poiPicker.setValue(n);
        showPoi(n > poiPicker.getMaxValue() ? poiPicker.getMaxValue() : n, false);
    }

    /**
     * Checks both groups from the fast-mode and offset flags and writes the range as offset,
     * separator and limit plus " m" from getAltitudeOffset and getSpeedLimit. It then asks the
     * flight controller and the mission layer to refresh. Called from both altitude listeners, it
     * checks buttons that are already checked, which fires no listener.
     */
    public void syncAltitudeUi() {

        if (activity.getMissionSettings().isHighAltitudeAllowed()) {
            maxAltitudeGroup.check(R.id.radio_max_alt_500);
        } else {
            maxAltitudeGroup.check(R.id.radio_max_alt_120);
        }

        if (activity.getMissionSettings().isNegativeAltitudeAllowed()) {
            minAltitudeGroup.check(R.id.radio_min_alt_meno200);
        } else {
            minAltitudeGroup.check(R.id.radio_min_alt_zero);
        }



        altitudeRangeText.setText( activity.getMissionSettings().getMinAltitude() +  activity.getString(R.string.spazio_to_spazio) + activity.getMissionSettings().getMaxAltitude() + " m");

        activity.flightController.setAltitudeBounds();


        activity.missionLayer.setAltitudeRange();
    }

    /**
     * Pitch values other than 0 or 1 leave both the map and the radio group unchanged.
     */
    public void syncMapType() {
        int mapType = activity.getMissionSettings().getMapType();
        if (mapType == 0) {
            mapTypeGroup.check(R.id.radio_standard_map);
            WaypointMissionPlannerActivity.setMapType(1);
        } else if (mapType ==1) {
            mapTypeGroup.check(R.id.radio_satellite_map);
            WaypointMissionPlannerActivity.setMapType(2);
        }
    }

    /**
     * In fixed mode the fixed-speed button's own text carries the formatted speed and the stepper
     * is shown. In per-waypoint mode the stepper is hidden and the button goes back to its plain
     * label.
     */
    public void syncSpeedUi() {

        boolean isWpSpeed = activity.getMissionSettings().isWaypointSpeed();
        float s = activity.getMissionSettings().getSpeed();

        if (isWpSpeed) {
            speedGroup.check(R.id.radio_waypoint_speed);
            speedAdjustLayout.setVisibility(View.GONE);
            fixedSpeedButton.setText(R.string.fixed_speed);
        } else {
            speedGroup.check(R.id.radio_fixed_speed);
            speedAdjustLayout.setVisibility(View.VISIBLE);

            String formatted = formatSpeed(s);
            fixedSpeedButton.setText(formatted);

        }
        activity.flightController.refreshSpeedSection();
    }

    /**
     * The mission's waypoint name list holds the tags, shown in order on the ten labels; entries
     * after the tenth are not shown. If the list is empty or every entry is blank, tagLabel1 shows
     * the no-tags text and stays clickable while the rest are hidden.
     */
    public void syncTagLabels() {
        List<String> tagNames = activity.getMissionSettings().getTags();
        TextView[] tags = {
                tagLabel1, tagLabel2, tagLabel3, tagLabel4, tagLabel5,
                tagLabel6, tagLabel7, tagLabel8, tagLabel9, tagLabel10
        };

        boolean allEmpty = true;
        for (String tag : tagNames) {
            if (!tag.isEmpty()) {
                allEmpty = false;
                break;
            }
        }

        if (allEmpty) {
            tagLabel1.setText(R.string.no_tags);
            tagLabel1.setVisibility(View.VISIBLE);
            hideTagLabels();
        } else {
            for (int i = 0; i < tags.length; i++) {
                if (i < tagNames.size() && !tagNames.get(i).isEmpty()) {
                    tags[i].setText(tagNames.get(i));
                    tags[i].setVisibility(View.VISIBLE);
                } else {
                    tags[i].setText("");
                    tags[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Empty here; refreshAll calls it after the flight-path sync and before the repeat text, so an
     * override runs at that point.
     */
    public void onRefreshHook() {}


    /**
     * The dismiss listener runs however the dialog closes, by OK, back or an outside tap, since it
     * is cancelable; the altitude listener relies on that to store its change. A null listener is
     * accepted.
     */
    void showMessageDialog(String title, String message, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = activity.getLayoutInflater().inflate(R.layout.maven_message_dialog, null);

        builder.setView(view);
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(onDismiss);

        TextView titleView = view.findViewById(R.id.message_dialog_title);
        TextView messageView = view.findViewById(R.id.message_dialog_message);
        Button okButton = view.findViewById(R.id.message_dialog_btn_ok);

        titleView.setText(title);
        messageView.setText(message);
        okButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
    /**
     * Adds the current mission's waypoint names to selectedTags and sorts again, reading the
     * activity's mission field directly; a null name list adds nothing.
     */
    public void mergeTagsFromFiles() {
        List<String> tagNames = activity.mission.getTags();
        Set<String> uniqueTags = new HashSet<>(Arrays.asList(selectedTags));
        if (tagNames != null) {
            uniqueTags.addAll(tagNames);
        }

        selectedTags = uniqueTags.toArray(new String[0]);
        Arrays.sort(selectedTags);
    }

}
