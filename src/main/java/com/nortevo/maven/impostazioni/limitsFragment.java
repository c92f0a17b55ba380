/*
 * Lets the user set the aircraft's altitude limit and flight-radius limit with two sliders and
 * shows both in metres or feet. Values come first from SharedPreferences, then from the connected
 * aircraft's flight controller, whose callbacks overwrite the fields. Moving a slider updates the
 * fields and labels; releasing it sends the value to the flight controller and reads all limits
 * back. Every refresh also stores the current values, so the preferences hold the last limits
 * shown. preferences must be set before loadPreferences or any refresh, as onCreateView does.
 */
package com.nortevo.maven.impostazioni;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortevo.maven.R;
import com.nortevo.maven.SdkApplication;

import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.products.Aircraft;

public class limitsFragment extends Fragment {
    private FlightController flightController;
    BaseProduct product;

    private SeekBar altitudeSlider;
    private TextView altitudeLabel  ;
    private SeekBar distanceSlider;
    private TextView distanceLabel  ;
    /**
     * Slider ranges in metres: altitude runs 20 to 500, and distance runs 15 to 500 plus a 50-unit
     * margin at the top of the track that stands for no limit.
     */
    float
            maxAltitude,
            maxAltitudeRange        = 500,
            minAltitudeRange        = 20;
    float
            maxDistance,
            maxDistanceRange        = 500,
            minDistanceRange        = 15;
    float
            distanceMargin          = 50;
    /**
     * When false, the radius limit is off and the distance slider is parked at its end.
     */
    private boolean shouldNotFlyOver;
    View fragmentView;
    SharedPreferences preferences ;
    public int speedUnit,distanceUnit;

    /**
     * Does nothing without a connected aircraft, and the value is truncated to whole metres. The
     * limits are read back whatever the result, so the sliders show what the aircraft holds.
     */
    private void applyMaxAltitude() {
        Log.v("altitudelimitSave", "value " + maxAltitude);
        product = SdkApplication.getCurrentProduct();
        if (product == null || !product.isConnected()) {
        } else if (product instanceof Aircraft) {
            flightController = ((Aircraft) product).getFlightController();
            if (flightController != null) {
                flightController.setMaxFlightHeight((int) maxAltitude, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        fetchLimitsFromDrone();
                    }
                });
            }
        }
    }
    private void applyMaxDistance() {
        Log.v("distancelimitSave", "enable " + shouldNotFlyOver + " value " + maxDistance);
        product = SdkApplication.getCurrentProduct();
        if (product == null || !product.isConnected()) {
        } else if (product instanceof Aircraft) {
            flightController = ((Aircraft) product).getFlightController();
            if (flightController != null) {
                // The enable flag is written first and the radius only inside its callback, so the
                // two writes reach the aircraft in order; the callback continues even on error.
                flightController.setMaxFlightRadiusLimitationEnabled(shouldNotFlyOver, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        flightController.setMaxFlightRadius((int) maxDistance, new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError djiError) {
                                fetchLimitsFromDrone();
                            }
                        });
                    }
                });
            }
        }
    }


    private void setupSliders() {
        altitudeSlider = fragmentView.findViewById(R.id.altitudeLimitSlider);
        altitudeLabel = fragmentView.findViewById(R.id.altitudeLimitLabel);
        altitudeSlider.setMax((int) (maxAltitudeRange - minAltitudeRange));
        altitudeSlider.setProgress(0);

        distanceSlider = fragmentView.findViewById(R.id.distanceLimitSlider);
        distanceLabel = fragmentView.findViewById(R.id.distanceLimitLabel);
        // The maximum is 500 - 15 + 50 = 535, and starting there shows "no limit" until real
        // values arrive.
        distanceSlider.setMax((int) (maxDistanceRange - minDistanceRange + distanceMargin));
        distanceSlider.setProgress((int) (maxDistanceRange - minDistanceRange + distanceMargin));
        distanceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress p stands for p + 15 metres. Above 500 + 50 / 1.2 ≈ 541.7, that is p
                    // ≥ 527, the limit is switched off. From 501 to 541 it is held at 500, because
                    // the second test uses maxAltitudeRange, which is also 500. Below that, p = 85
                    // gives 100 m.
                    if (((int) (progress + minDistanceRange)
                            > ((maxDistanceRange + (distanceMargin / 1.2))))) {
                        shouldNotFlyOver = false;
                    } else if ((int) (progress + minDistanceRange) > maxAltitudeRange) {
                        shouldNotFlyOver = true;
                        maxDistance = maxDistanceRange;
                    } else {
                        shouldNotFlyOver = true;
                        maxDistance = (int) (progress + minDistanceRange);
                    }
                    refreshLimits();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                applyMaxDistance();
            }
        });
        altitudeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 to 480 becomes 20 to 500 m.
                    maxAltitude = (int) (progress + minAltitudeRange);
                    refreshLimits();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                applyMaxAltitude();
            }
        });
    }

    /**
     * SDK callbacks call this too, so the labels are updated through runOnUiThread. If the
     * fragment is detached, the labels are skipped but the values are still saved.
     */
    private void refreshLimits()
    {
        Activity activity = getActivity() ;
        if (activity !=null )
            activity.runOnUiThread(
                    () -> updateLabels()
            );
        savePreferences() ;
    }
    private void updateLabels() {
        if (shouldNotFlyOver) {
            // Progress set from code reports fromUser as false, so the slider listeners ignore it.
            distanceSlider.setProgress((int) (maxDistance - minDistanceRange));
            // distanceUnit 1 shows metres; any other value, including the default 0, shows feet at
            // 3.28084 per metre, so 120 m reads 393 ft.
            if (distanceUnit == 1) {
                distanceLabel.setText(getString(R.string.distance_limit) + (int) maxDistance + getString(R.string.meters));
            } else {
                distanceLabel.setText(getString(R.string.distance_limit) + (int) (maxDistance * 3.28084) + getString(R.string.feet));
            }
        } else {
            distanceSlider.setProgress((int) (maxDistanceRange - minDistanceRange + distanceMargin));
            distanceLabel.setText(R.string.distance_limit_no_limit);
        }
        altitudeSlider.setProgress((int) (maxAltitude - minAltitudeRange));
        if (distanceUnit == 1) {
            altitudeLabel.setText(getString(R.string.altitude_limit) + (int) maxAltitude + getString(R.string.meters));
        } else {
            altitudeLabel.setText(getString(R.string.altitude_limit) + (int) (maxAltitude * 3.28084) + getString(R.string.feet));
        }
    }

    private void fetchLimitsFromDrone() {
        product = SdkApplication.getCurrentProduct();
        if (product == null || !product.isConnected()) {

        } else if (product instanceof Aircraft) {
            flightController = ((Aircraft) product).getFlightController();
            if (flightController != null) {
                // The three reads run independently and may finish in any order. Each success
                // updates one field and refreshes; a failure keeps the earlier value.
                flightController.getMaxFlightRadius(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        maxDistance = integer;
                        refreshLimits() ;
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                    }
                });

                flightController.getMaxFlightRadiusLimitationEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        shouldNotFlyOver = aBoolean;
                        refreshLimits() ;
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                    }
                });

                flightController.getMaxFlightHeight(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                    @Override
                    public void onSuccess(Integer integer) {
                        maxAltitude = integer;
                        refreshLimits() ;
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                    }
                });
            }
        }
    }
    private void loadPreferences() {
        speedUnit = preferences.getInt("speedUnit_key",0) ;
        distanceUnit = preferences.getInt("distanceUnit_key",0) ;
        // First-run defaults are a 500 m distance, a 20 m altitude and the limit enabled; units
        // default to 0, which shows feet.
        maxDistance = preferences.getFloat("maxDistanceLast_key",500);
        maxAltitude = preferences.getFloat("maxAltitudineLast_key",20);
        shouldNotFlyOver = preferences.getBoolean("shouldNotFlyOverLast_key", true);
        refreshLimits() ;
    }
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("maxDistanceLast_key", maxDistance);
        editor.putFloat("maxAltitudineLast_key", maxAltitude);
        editor.putBoolean("shouldNotFlyOverLast_key", shouldNotFlyOver);
        // commit writes synchronously before returning.
        editor.commit();
    }
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstArg;
    private String secondArg;

    public limitsFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The sliders are bound before the preferences are read. loadPreferences then positions
        // them, and the aircraft read, if one is connected, replaces those values.
        fragmentView =  inflater.inflate(R.layout.fragment_limits, container, false);
        setupSliders();
        preferences = this.getContext().getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);
        loadPreferences();

        fetchLimitsFromDrone();
        return fragmentView;
    }
}
