/*
 * Edits the photo interval of one waypoint, either as time (getIntervalPhotoTime, seconds) or as
 * distance (getIntervalPhotoDistance, meters), and the mode shown is the one whose value is
 * positive. stepSize, the speed taken from the speed settings, converts between the two and gives
 * the minimum spacing of twice that speed. setWaypoint, the buttons and mode changes go through
 * clampValues and then refreshViews. Slider drags write the value directly and only refresh. Every
 * refresh ends by calling activity.resetFlight.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortevo.maven.R;

import mission.TrackNode;

public class IntervalPhotoPanel {


    private WaypointMissionPlannerActivity activity;
    private Context context;

    private TextView mainValueView;
    private TextView estimateValueView;
    private TextView estimateTitleView;
    private TextView minSpaceTitleView;
    private TextView minSpaceValueView;

    /**
     * Progress is value times 2, so the maximum of 300 stands for 150 s or 150 m, matching the
     * clamp limit.
     */
    SeekBar intervalSlider;
    private Button decreaseButton;
    private Button increaseButton;
    private ImageButton infoButton;
    private RadioGroup optionsGroup;
    private RadioButton timeRadio;
    private RadioButton distanceRadio;
    private TrackNode waypoint;
    private double stepSize;   //velocità usata per convertire secondi e metri
    private double minSpacing; //distanza minima
    /**
     * False only while setWaypoint refreshes, so the check() calls there do not run onModeChanged.
     */
    private boolean updatingUi = true; //altrimenti listner si autoinnescano

    public IntervalPhotoPanel(Context context, View rootView, WaypointMissionPlannerActivity activity) {
        this.context = context;
        this.activity = activity;

        // CollegO le View e imposto il listener per il dragging dello slider
        mainValueView = rootView.findViewById(R.id.intevalPhotoValue);
        estimateValueView = rootView.findViewById(R.id.intevalPhotoEstimateValue);
        estimateTitleView = rootView.findViewById(R.id.intevalPhotoEstimateTitle);
        minSpaceTitleView = rootView.findViewById(R.id.intevalPhotoMinSpaceTitle);
        minSpaceValueView = rootView.findViewById(R.id.intevalPhotoMinSpaceValue);
        intervalSlider = rootView.findViewById(R.id.intervalPhotoSlider);
        intervalSlider.setMax(300);

        intervalSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double slideValue;
                // fromUser excludes the setProgress calls made by refreshViews; progress 25
                // becomes 12.5.
                if (fromUser && waypoint != null) {
                    slideValue=progress/2f;
                    applySliderValue(slideValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("slider","slider inzio tocco ");
                // POI mode is on only while the slider is being dragged.
                activity.setPoiMode(Boolean.TRUE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("slider","slider fine tocco ");
                activity.setPoiMode(Boolean.FALSE);
            }
        });

        // Inizializzo i pulsanti sull'interfaccia
        decreaseButton = rootView.findViewById(R.id.button_decrease_intervalPhoto);
        increaseButton = rootView.findViewById(R.id.button_increase_intervalPhoto);
        decreaseButton.setOnClickListener(this::onDecreaseClick);
        increaseButton.setOnClickListener(this::onIncreaseClick);

        // Inizializzo l'icona informazioni sull'interfaccia
        infoButton = rootView.findViewById(R.id.infoMinDistanceIntevalPhoto);

        // Collego le RadioView 
        optionsGroup = rootView.findViewById(R.id.intevalPhotoOptionsRG);
        timeRadio = rootView.findViewById(R.id.radio_time_based);
        distanceRadio = rootView.findViewById(R.id.radio_distance_based);
        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (updatingUi) {
                    onModeChanged();
                }
            }
        });



        // Listner per i tasti chiudi
        Button closeButton1 = rootView.findViewById(R.id.closeIntervalButton);
        Button closeButton2 = rootView.findViewById(R.id.closeIntervalButton2);
        Button closeButton3 = rootView.findViewById(R.id.closeIntervalButton3);
        Button closeButton4 = rootView.findViewById(R.id.closeIntervalButton4);
        Button closeButton5= rootView.findViewById(R.id.closeIntervalButton5);
        closeButton1.setOnClickListener(view -> onCloseButton(activity, view));
        closeButton2.setOnClickListener(view -> onCloseButton2(activity, view));
        closeButton3.setOnClickListener(view -> onCloseButton3(activity, view));
        closeButton4.setOnClickListener(view -> onCloseButton4(activity, view));
        closeButton5.setOnClickListener(view -> onCloseButton5(activity, view));
    }

    /**
     * Converts the current value before zeroing it, e.g. 20 m at stepSize 5 gives 4 s, and 4 s
     * gives back 20 m; if the source is already 0, both end at 0 and refreshViews updates neither
     * block.
     */
    private void onModeChanged() {
        if (optionsGroup.getCheckedRadioButtonId() == R.id.radio_time_based) {
            waypoint.setIntervalPhotoTime(waypoint.getIntervalPhotoDistance() / stepSize); // Per passare alla modalità temporale, appplico la velocità agli attuali "metri" per trovare i "secondi" di attesa.
            waypoint.setIntervalPhotoDistance(0);
        }
        if (optionsGroup.getCheckedRadioButtonId() == R.id.radio_distance_based) {
            waypoint.setIntervalPhotoDistance(waypoint.getIntervalPhotoTime() * stepSize); // Per passare a modalità spaziale, imposto la distanza corrispettiva convertendo il secondi in metri
            waypoint.setIntervalPhotoTime(0);
        }
        clampValues();
        refreshViews();
    }

    private void onDecreaseClick(View view) {
        // In time mode adjustInterval doubles this to one second; in distance mode it is 0.5 m.
        adjustInterval(-0.5);
    }

    private void onIncreaseClick(View view) {
        adjustInterval(0.5);
    }

    /**
     * All five close buttons hide the panel the same way.
     */
    private static void onCloseButton(WaypointMissionPlannerActivity activity, View view) {
        activity.hidePanelE();
    }
    private static void onCloseButton2(WaypointMissionPlannerActivity activity, View view) {
        activity.hidePanelE();
    }
    private static void onCloseButton3(WaypointMissionPlannerActivity activity, View view) {
        activity.hidePanelE();
    }
    private static void onCloseButton4(WaypointMissionPlannerActivity activity, View view) {
        activity.hidePanelE();
    }
    private static void onCloseButton5(WaypointMissionPlannerActivity activity, View view) {
        activity.hidePanelE();
    }




    /* HELPERS */

    // Arrotondo all'intero
    private double roundWhole(double value) {
        // Math.round rounds halves up, e.g. 2.5 gives 3.
        return (double) Math.round(value);
    }

    // Arrotondo agli 0.5 metri
    private double roundToHalf(double value) {
        // e.g. 12.3 becomes 24.6, then 25, then 12.5.
        return (double) Math.round(value * 2) / 2.0;
    }

    /**
     * No clamping here, so a drag can leave a half-second time such as 7.5 until the next
     * clampValues; the slider's min and max bound the value.
     */
    private void applySliderValue(double value) {
        if (optionsGroup.getCheckedRadioButtonId() == R.id.radio_time_based) {
            waypoint.setIntervalPhotoTime(value);
        }
        if (optionsGroup.getCheckedRadioButtonId() == R.id.radio_distance_based) {
            waypoint.setIntervalPhotoDistance(value);
        }

        refreshViews();
    }

    /**
     * Picks stepSize and minSpacing, then rounds time to whole seconds within 2 to 150 and
     * distance to 0.5 m within minSpacing to 150. A zero value is left alone, so the inactive mode
     * stays 0. Example: speed 8 gives minSpacing 16, and a gap of 10.2 becomes 10.0 and then 16.
     */
    public void clampValues() {
        if (waypoint != null) {
            //calcola una fotogramma per m basandosi sulla modaListita di scatto e la velocita drone
            //speedlimit della waypoint che sto manovrando
            if (activity.getSpeedSettings().isWaypointSpeed()) {
                stepSize = waypoint.getSpeedLimit(); //imposta la velocita di questo waypoint
            } else {
                stepSize = activity.getSpeedSettings().getSpeed();  //velocita a target
            }
            //evita velocita nulla
            if (stepSize == 0) {
                // Keeps the divisions in onModeChanged and in the estimate from using a zero
                // speed.
                stepSize = (0.1);
            }

            minSpacing = stepSize * 2; //<- minima distanza accettabile

            if (waypoint.getIntervalPhotoTime() > 0) {
                waypoint.setIntervalPhotoTime(roundWhole(waypoint.getIntervalPhotoTime()));
                if (waypoint.getIntervalPhotoTime() < 2) {
                    waypoint.setIntervalPhotoTime(2);
                }
                if (waypoint.getIntervalPhotoTime() > 150) {
                    waypoint.setIntervalPhotoTime(150);
                }
            }

            if (waypoint.getIntervalPhotoDistance() > 0) {
                waypoint.setIntervalPhotoDistance(roundToHalf(waypoint.getIntervalPhotoDistance()));
                if (waypoint.getIntervalPhotoDistance() < minSpacing) {
                    waypoint.setIntervalPhotoDistance(minSpacing);
                }
                // Checked after the minimum, so with a speed above 75 the gap is first raised to
                // minSpacing and then cut to 150.
                if (waypoint.getIntervalPhotoDistance() > 150) {
                    waypoint.setIntervalPhotoDistance(150);
                }
            }
        }
    }

    /**
     * Clamping afterwards pulls a step back into range, e.g. a time of 2 s decreased to 1 s
     * returns to 2 s.
     */
    public void adjustInterval(double deltaSteps) {
        /// AGGIUNGO UN PERIODO STEP
        if (optionsGroup.getCheckedRadioButtonId() == R.id.radio_time_based) {
            waypoint.setIntervalPhotoTime(waypoint.getIntervalPhotoTime() + (deltaSteps * 2));
        } else {
            waypoint.setIntervalPhotoDistance(waypoint.getIntervalPhotoDistance() + deltaSteps);
        }
        clampValues();
        refreshViews();
    }

    /**
     * Clamps first so stepSize and minSpacing are current before the views read them.
     */
    public void setWaypoint(TrackNode newWaypoint) {
        waypoint = newWaypoint;
        clampValues();
        updatingUi = false; // disattiva listener
        refreshViews();
        updatingUi = true; // riattiva listener
    }

    /**
     * Shows whichever value is positive; if both were, the distance block runs last and its radio
     * and slider settings win.
     */
    public void refreshViews() {
        if (waypoint != null) {
            if (waypoint.isExtended()) { /*Se il setpo è esteso nascondo la stima, altrimenti la visualizzo*/
                estimateValueView.setVisibility(View.INVISIBLE);
                estimateTitleView.setVisibility(View.INVISIBLE);
            } else {
                estimateValueView.setVisibility(View.VISIBLE);
                estimateTitleView.setVisibility(View.VISIBLE);
            }

            if (waypoint.getIntervalPhotoTime() > 0) {
                mainValueView.setText(String.format("%.1fs", waypoint.getIntervalPhotoTime()));
                optionsGroup.check(R.id.radio_time_based);
                // The cast applies after the doubling, so 7.5 s gives progress 15.
                intervalSlider.setProgress((int) (waypoint.getIntervalPhotoTime() * 2));
                // Progress 4 is 2 s, the same lower limit that clampValues enforces.
                intervalSlider.setMin(4);
                minSpaceTitleView.setVisibility(View.GONE);
                minSpaceValueView.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);

                if (waypoint.getLastDistance() > 0) {
                    // Estimated shots are path length over metres per shot, plus one, e.g. 100 m,
                    // 4 s at 5 m/s gives 100/20+1 = 6.
                    estimateValueView.setText(String.format("%.0f", (waypoint.getLastDistance() / (waypoint.getIntervalPhotoTime() * stepSize)) + 1));
                } else {
                    estimateValueView.setText("0");
                }
            }

            if (waypoint.getIntervalPhotoDistance() > 0) {
                // Index 2 shows feet beside metres here, while for the minimum spacing below every
                // index except 1 shows both.
                if (activity.currentIndex == 2) {
                    double feet = waypoint.getIntervalPhotoDistance() * 3.28084;
                    mainValueView.setText(String.format("%.1fm (%.0fft)", waypoint.getIntervalPhotoDistance(), feet));
                } else {
                    // Solo metri
                    mainValueView.setText(String.format("%.1fm", waypoint.getIntervalPhotoDistance()));
                }
                optionsGroup.check(R.id.radio_distance_based);
                intervalSlider.setProgress((int) (waypoint.getIntervalPhotoDistance() * 2));
                // Truncated to an int, e.g. minSpacing 16 gives a slider minimum of 32, or 16 m.
                intervalSlider.setMin((int) (minSpacing * 2));
                minSpaceTitleView.setVisibility(View.VISIBLE);
                minSpaceValueView.setVisibility(View.VISIBLE);
                infoButton.setVisibility(View.VISIBLE);
                if (activity.currentIndex == 1) {
                    // Solo metri
                    minSpaceValueView.setText(String.format("%.1fm", minSpacing));
                } else {
                    // Metri e Piedi (per il sistema Imperiale)
                    double feet = minSpacing * 3.28084;
                    minSpaceValueView.setText(String.format("%.1fm (%.0fft)", minSpacing, feet));
                }
                if (waypoint.getLastDistance() > 0) {
                    // e.g. 100 m at a 12.5 m gap gives 100/12.5+1 = 9 shots.
                    estimateValueView.setText(String.format("%.0f", (waypoint.getLastDistance() / waypoint.getIntervalPhotoDistance()) + 1));
                } else {
                    estimateValueView.setText("0");
                }
            }
        }
        // Runs even when no waypoint is set.
        activity.resetFlight();


    }
}
