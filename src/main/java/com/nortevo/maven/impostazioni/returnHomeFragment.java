/*
 * Shows and edits the aircraft's return-to-home settings: the go-home height, what the aircraft
 * does when its connection is lost, and a distance for automatic home point updates. The fields
 * are the shared state. Sliders, toggle buttons and aircraft callbacks write them, the update
 * methods repaint from them, and the save methods copy them to the "mavenPreferences" store. On
 * view creation the stored values are shown first, then the aircraft is queried asynchronously and
 * its answers overwrite them. Height and behavior changes go to the flight controller, and its
 * completion re-reads the aircraft so the screen follows the real value; the auto-update settings
 * are only stored locally.
 */
package com.nortevo.maven.impostazioni;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.nortevo.maven.R;
import com.nortevo.maven.SdkApplication;

import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.products.Aircraft;

/**
 * return-to-home settings fragment management
 */
public class returnHomeFragment extends Fragment implements View.OnClickListener {

    // fragment initialization parameters
    private String firstArgument;
    private String secondArgument;

    // graphics elements
    View rootView;
    private TextView distanceLabel;
    private ImageButton infoButton;
    private SeekBar heightSlider;
    private SeekBar distanceSlider;
    private TextView heightLabel;
    public ToggleButton  hoverButton;
    public ToggleButton returnHomeButton;
    private Switch autoUpdateSwitch;

    public ToggleButton landingButton;
    /**
     * Unit codes read from the store that settingsFragment writes; for distance, 1 means meters
     * and this fragment treats any other value as feet.
     */
    public int speedUnit;
    public int distanceUnit;


    /**
     * Bounds of the go-home height in meters. The height slider's progress is the offset from
     * minHeight, so its range 0..180 maps to 20..200 m.
     */
    float minHeight=20;
    float maxHeight=200;
    /**
     * Go-home height in meters, set by the slider, by preferences (default 50) or by the aircraft,
     * and shown in feet unless distanceUnit is 1.
     */
    float returnHomeHeight;
    /**
     * Null until loadPreferences or an aircraft read sets it; savePreferences calls value() on it,
     * so it must be set before any refresh runs.
     */
    private ConnectionFailSafeBehavior failSafeBehavior;

    /**
     * Distance in meters between automatic home point updates; from the slider it is always a
     * multiple of 25, since progress p gives (p + 1) * 25.
     */
    private double homeUpdateDistance;
    private boolean automaticUpdateOn;
    SharedPreferences preferences;

    BaseProduct product;
    private FlightController flightController;

    // refresh ui

    private void scheduleUiRefresh() {
        // The repaint is posted to the main thread because flight controller callbacks also call
        // this. When the fragment is detached the repaint is skipped, but the values are still
        // saved.
        Activity activity = isAdded() ? getActivity() : null;
        if (activity != null) {
            activity.runOnUiThread(() -> updateHeightAndBehaviorUi());
        }
        savePreferences();
    }
    /**
     * Same main-thread hand-off as scheduleUiRefresh for the auto-update row, but without saving;
     * callers save separately.
     */
    private void refreshDistanceUiOnMain() {
        Activity activity = isAdded() ? getActivity() : null;
        if (activity != null) activity.runOnUiThread(() -> updateDistanceUi());
    }


    /**
     * Sends failSafeBehavior only when a connected Aircraft with a flight controller is present;
     * otherwise the choice lives only in preferences. Whatever the result, errors included, the
     * callback re-reads the aircraft so the buttons show what it actually holds.
     */
    private void applyFailSafeBehavior() {
        Log.v("failSafeBehaviorSave", "value "+failSafeBehavior);
        product = SdkApplication.getCurrentProduct();
        if (product != null && product.isConnected() && product instanceof Aircraft) {
            flightController = ((Aircraft) product).getFlightController();
            if (flightController != null) {
                flightController.setConnectionFailSafeBehavior(failSafeBehavior, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        loadFromAircraft(); // riallinea la UI col valore reale
                    }
                });
            }
        }
    }

    /**
     * Binds views and listeners. Each slider gets its starting progress before its listener is
     * attached, so those initial setProgress calls fire no callback.
     */
    private void initViews() {
        // Return Home Behavior
        infoButton = rootView.findViewById(R.id.rthInfoButton);
        infoButton.setOnClickListener(this);

        hoverButton = rootView.findViewById(R.id.buttonHover);
        hoverButton.setOnClickListener(this);
        hoverButton.setBackgroundColor(Color.GRAY);

        landingButton = rootView.findViewById(R.id.buttonLanding);
        landingButton.setOnClickListener(this);
        landingButton.setBackgroundColor(Color.GRAY);

        returnHomeButton = rootView.findViewById(R.id.buttonReturnHome);
        returnHomeButton.setOnClickListener(this);
        returnHomeButton.setBackgroundColor(Color.GRAY);

        // Return Home Height
        heightSlider = rootView.findViewById(R.id.returHomeHeightSlider);
        heightLabel = rootView.findViewById(R.id.returnHomeHeightLabel);

        // Max 180 with progress 40 gives a starting height of 60 m until preferences or the
        // aircraft overwrite it.
        heightSlider.setMax((int) (maxHeight - minHeight));
        heightSlider.setProgress(40);
        heightSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count: the setProgress in updateHeightAndBehaviorUi also lands
                // here with fromUser false and is ignored. Example: progress 30 gives 30 + 20 = 50
                // m, which is stored and shown at once.
                if (fromUser) {
                    returnHomeHeight = (int) (progress + minHeight);
                    scheduleUiRefresh();
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // The height goes to the aircraft only on release, not on every progress step, so one
            // drag makes one write.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applyGoHomeHeight(); // applica all’aereo al rilascio
            }
        });

        // automatic home point update
        distanceSlider = rootView.findViewById(R.id.autoUpdateHomeDistanceSlider);
        distanceLabel = rootView.findViewById(R.id.autoUpdateHomeDistanceLabel);
        distanceSlider.setProgress(1);
        distanceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Not gated by fromUser, so the setProgress in updateDistanceUi also runs this.
                // Progress 1 gives (1 + 1) * 25 = 50 m, the preference default.
                homeUpdateDistance = (progress + 1)*25;
                refreshDistanceUiOnMain();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            // Settings are stored once when the drag ends; intermediate values are only displayed.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveAutoUpdateSettings();
            }
        });


        autoUpdateSwitch = rootView.findViewById(R.id.autoUpdateHomeSwitch);
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires for user taps and also when updateDistanceUi calls setChecked with a
                // changed state, so the switch state is saved either way.
                automaticUpdateOn = isChecked;
                refreshDistanceUiOnMain();
                saveAutoUpdateSettings();
            }
        });
    }
    /**
     * Repaints from returnHomeHeight and failSafeBehavior. The slider progress is the inverse of
     * the drag mapping: 50 m gives progress 30.
     */
    private void updateHeightAndBehaviorUi() {
        // height
        heightSlider.setProgress((int) (returnHomeHeight - minHeight));
        // Feet example: 50 m becomes (int)(50 * 3.28084) = 164 ft. A distanceUnit of 0, the unset
        // default, also takes the feet branch.
        heightLabel.setText(distanceUnit == 1 ? (getString(R.string.return_home_height) + (int) returnHomeHeight  + getString(R.string.meters)) : (getString(R.string.return_home_height) + (int) (returnHomeHeight*3.28084)  + getString(R.string.feet)));

        // behavior evidenziazione
        if (failSafeBehavior == ConnectionFailSafeBehavior.HOVER) {
            // GRAY marks the chosen behavior and DKGRAY the others. A ToggleButton has already
            // flipped its own checked state on click, so only the other two are unchecked. A
            // behavior outside these three leaves the buttons unchanged.
            returnHomeButton.setChecked(false);
            landingButton.setChecked(false);
            hoverButton.setBackgroundColor(Color.GRAY);
            returnHomeButton.setBackgroundColor(Color.DKGRAY);
            landingButton.setBackgroundColor(Color.DKGRAY);
        }
        if (failSafeBehavior == ConnectionFailSafeBehavior.LANDING) {
            hoverButton.setChecked(false);
            returnHomeButton.setChecked(false);
            landingButton.setBackgroundColor(Color.GRAY);
            hoverButton.setBackgroundColor(Color.DKGRAY);
            returnHomeButton.setBackgroundColor(Color.DKGRAY);
        }
        if (failSafeBehavior == ConnectionFailSafeBehavior.GO_HOME) {
            landingButton.setChecked(false);
            hoverButton.setChecked(false);
            returnHomeButton.setBackgroundColor(Color.GRAY);
            landingButton.setBackgroundColor(Color.DKGRAY);
            hoverButton.setBackgroundColor(Color.DKGRAY);
        }
    }

    private void updateDistanceUi() {
        // Inverse of the slider mapping: 50 m gives 50 / 25 - 1 = 1. The label always shows both
        // units, e.g. "50m(164ft)", whatever distanceUnit is.
        distanceSlider.setProgress((int) (homeUpdateDistance/25 - 1));
        distanceLabel.setText(getString(R.string.every) + "\n"
                + (int) homeUpdateDistance + "m("
                + (int) (homeUpdateDistance*3.28084) + "ft)");

        // INVISIBLE hides the distance controls but keeps their layout space, so the screen does
        // not shift when auto-update is toggled.
        if (automaticUpdateOn) {
            distanceLabel.setVisibility(View.VISIBLE);
            distanceSlider.setVisibility(View.VISIBLE);
            autoUpdateSwitch.setChecked(true);
        } else {
            distanceLabel.setVisibility(View.INVISIBLE);
            distanceSlider.setVisibility(View.INVISIBLE);
            autoUpdateSwitch.setChecked(false);

        }
    }

    /**
     * Reads the go-home height and the fail-safe behavior as two independent asynchronous calls.
     * Each success updates its field, then refreshes and saves, so the two answers can arrive in
     * either order. Failures, or no connected Aircraft, leave the current values untouched.
     */
    private void loadFromAircraft() {
        product = SdkApplication.getCurrentProduct();
        if (product != null && product.isConnected() && product instanceof Aircraft) {
            flightController = ((Aircraft) product).getFlightController();
            if (flightController != null) {
                //carica la quota rientro
                flightController.getGoHomeHeightInMeters(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        returnHomeHeight = integer;
                        scheduleUiRefresh();
                    }

                    @Override
                    public void onFailure(DJIError djiError) { }
                });
                //carica il comportamento iniziale
                flightController.getConnectionFailSafeBehavior(new CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>() {
                    @Override
                    public void onSuccess(ConnectionFailSafeBehavior behavior) {
                        failSafeBehavior = behavior;
                        scheduleUiRefresh();
                    }

                    @Override public void onFailure(DJIError djiError) { }
                });
            }
        }
    }

    /**
     * Fail-safe codes are 0 HOVER, 1 LANDING and 2 GO_HOME, with 2 as the default when nothing is
     * stored. The refresh calls at the end also write height and behavior straight back through
     * savePreferences.
     */
    private void loadPreferences() {
        speedUnit = preferences.getInt("speedUnit_key", 0);
        distanceUnit = preferences.getInt("distanceUnit_key", 0);
        returnHomeHeight = preferences.getFloat("returnHomeLast_key", 50);
        int temp = preferences.getInt("failSafeBehaviourLast_key", 2);
        if (temp == 0) {
            failSafeBehavior = ConnectionFailSafeBehavior.HOVER;
        }
        if (temp == 1) {
            failSafeBehavior = ConnectionFailSafeBehavior.LANDING;
        }
        if (temp == 2) {
            failSafeBehavior = ConnectionFailSafeBehavior.GO_HOME;
        }
        homeUpdateDistance = preferences.getFloat("automaticHomeUpdateDistance_key", 50);
        automaticUpdateOn = preferences.getBoolean("automaticHomeUpdateON_key", false);
        scheduleUiRefresh();
        refreshDistanceUiOnMain();
    }

    /**
     * Sends returnHomeHeight truncated to whole meters. The completion re-reads the aircraft, so
     * the screen and preferences end up with whatever value the aircraft reports afterwards.
     */
    private void applyGoHomeHeight() {
        Log.v("returnHomeHeightSave", "value "+returnHomeHeight);
        product = SdkApplication.getCurrentProduct();
        if (product != null && product.isConnected() && product instanceof Aircraft) {
            flightController = ((Aircraft) product).getFlightController();
            if (flightController != null) {
                flightController.setGoHomeHeightInMeters((int) returnHomeHeight, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        loadFromAircraft(); // riallinea la UI col valore reale
                    }
                });
            }
        }
    }

    /**
     * Writes height and behavior with the same codes loadPreferences reads; a behavior other than
     * the three is stored as 1. commit() writes synchronously on the calling thread, which can be
     * a callback thread when reached through scheduleUiRefresh.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("returnHomeLast_key", returnHomeHeight);
        int temp = 1;
        if(failSafeBehavior == ConnectionFailSafeBehavior.HOVER){
            temp = 0;
        }
        if(failSafeBehavior == ConnectionFailSafeBehavior.LANDING){
            temp = 1;
        }
        if(failSafeBehavior == ConnectionFailSafeBehavior.GO_HOME){
            temp = 2;
        }
        editor.putInt("failSafeBehaviourLast_key", temp);
        Log.v("scrivo_fsb", String.valueOf(failSafeBehavior.value()));
        Log.v("scrivo fsb", String.valueOf(temp));

        editor.commit();
    }

    /**
     * Separate from savePreferences: the height and behavior refresh path never writes these two
     * keys.
     */
    private void saveAutoUpdateSettings() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("automaticHomeUpdateDistance_key", (float) homeUpdateDistance);
        editor.putBoolean("automaticHomeUpdateON_key", automaticUpdateOn);
        Log.v("automaticHomeUpdateDistance_key", String.valueOf(homeUpdateDistance));

        editor.commit();

    }

    /**
     * Info dialog whose OK button and cancel both only dismiss it.
     */
    private void showBehaviorInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(R.string.rth_behabior_explain);
        builder.setTitle(R.string.rth_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    // action listener

    @Override
    public void onClick(View view) {

        // The chosen behavior is stored and shown first, then sent to the aircraft, whose answer
        // later re-aligns the screen. The info button shows its dialog and changes nothing.
        ConnectionFailSafeBehavior chosen = null;
        switch (view.getId()) {
            case R.id.buttonHover:
                chosen = ConnectionFailSafeBehavior.HOVER;
                break;
            case R.id.buttonLanding:
                chosen = ConnectionFailSafeBehavior.LANDING;
                break;
            case R.id.buttonReturnHome:
                chosen = ConnectionFailSafeBehavior.GO_HOME;
                break;
            case R.id.rthInfoButton:
                showBehaviorInfoDialog();
                return;
            default:
                return;
        }
        failSafeBehavior = chosen;
        scheduleUiRefresh();
        applyFailSafeBehavior();
    }


    // lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both fields stay null.
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_return_home, container, false);
        // Order matters here. The views must exist before loadPreferences repaints them, and
        // preferences must be set before that call because its refresh saves. The aircraft read
        // comes last, so its values replace the stored ones when they arrive.
        initViews();
        preferences = this.getContext().getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);

        loadPreferences();

        loadFromAircraft();

        return rootView;
    }

}
