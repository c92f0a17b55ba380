/*
 * Lets the user pick speed and distance units, the remote controller's soft-switch joystick mode
 * and the gimbal mode. Units are kept in fields and committed to the "mavenPreferences" store,
 * where returnHomeFragment reads distanceUnit_key. Joystick and gimbal choices are only sent to
 * the connected aircraft and never stored. Every selectable button follows one convention, GRAY
 * for the selected option and DKGRAY for the rest, painted either by onClick for the tapped group
 * or by updateUnitButtons from the fields. On view creation the units come from preferences, then
 * the joystick mode is fetched asynchronously from the remote controller.
 */
package com.nortevo.maven.impostazioni;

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
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.nortevo.maven.R;
import com.nortevo.maven.SdkApplication;

import dji.common.error.DJIError;
import dji.common.gimbal.GimbalMode;
import dji.common.remotecontroller.SoftSwitchJoyStickMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.products.Aircraft;
import dji.sdk.remotecontroller.RemoteController;

/**
 * settings fragment management
 */
public class settingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    /**
     * Starts as UNKNOWN, which highlights no flight-mode button until loadJoyStickMode gets an
     * answer; onClick never updates it.
     */
    SoftSwitchJoyStickMode joyStickMode = SoftSwitchJoyStickMode.UNKNOWN;
    View rootView;

    // Unit Buttons
    public ToggleButton msButton;
    public ToggleButton kmhButton;
    public ToggleButton mphButton;
    public ToggleButton meterButton;
    public ToggleButton feetButton;
    /**
     * Speed codes are 1 m/s, 2 km/h and 3 mph; distance codes are 1 meter and 2 feet. 0 is the
     * default when nothing is stored and highlights no button.
     */
    public int speedUnit;
    public int distanceUnit;

    public ToggleButton tripodModeButton;
    public ToggleButton positionModeButton;
    public ToggleButton sportModeButton;

    public ToggleButton gimbalFollowButton;
    public ToggleButton gimbalFpvButton;


    /**
     * Same store that returnHomeFragment opens; it is set in onCreateView before any read or
     * write.
     */
    SharedPreferences preferences;

    BaseProduct product;
    private RemoteController remoteController;

    // refresh button color
    private void updateUnitButtons(){
        // Repaints every group from state: all buttons go DKGRAY, then the matching unit and
        // joystick mode turn GRAY. No gimbal state is kept, so the gimbal buttons are only
        // darkened here and neither shows as selected after a repaint.
        meterButton.setBackgroundColor(Color.DKGRAY);
        feetButton.setBackgroundColor(Color.DKGRAY);
        mphButton.setBackgroundColor(Color.DKGRAY);
        msButton.setBackgroundColor(Color.DKGRAY);
        kmhButton.setBackgroundColor(Color.DKGRAY);
        gimbalFollowButton.setBackgroundColor(Color.DKGRAY);
        gimbalFpvButton.setBackgroundColor(Color.DKGRAY);
        tripodModeButton.setBackgroundColor(Color.DKGRAY);
        positionModeButton.setBackgroundColor(Color.DKGRAY);
        sportModeButton.setBackgroundColor(Color.DKGRAY);
        if (speedUnit == 1) {
            msButton.setBackgroundColor(Color.GRAY);
        }
        if (speedUnit == 2) {
            kmhButton.setBackgroundColor(Color.GRAY);
        }
        if (speedUnit == 3) {
            mphButton.setBackgroundColor(Color.GRAY);
        }
        if (distanceUnit == 1) {
            meterButton.setBackgroundColor(Color.GRAY);
        }
        if (distanceUnit == 2) {
            feetButton.setBackgroundColor(Color.GRAY);
        }
        if (joyStickMode == SoftSwitchJoyStickMode.POSITION) {
            positionModeButton.setBackgroundColor(Color.GRAY);
        }
        if (joyStickMode == SoftSwitchJoyStickMode.TRIPOD) {
            tripodModeButton.setBackgroundColor(Color.GRAY);
        }
        if (joyStickMode == SoftSwitchJoyStickMode.SPORT) {
            sportModeButton.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Sends the mode to the remote controller of a connected Aircraft, and nothing without one.
     * The result is ignored and joyStickMode is left as it was, so only the highlight from the
     * click reflects the choice.
     */
    private void applyJoyStickMode(SoftSwitchJoyStickMode mode) {
        product = SdkApplication.getCurrentProduct();
        if (product != null && product.isConnected() && product instanceof Aircraft) {
            remoteController = ((Aircraft) product).getRemoteController();
            if (remoteController != null) {
                remoteController.setSoftSwitchJoyStickMode(mode, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                    }
                });
            }
        }
    }

    /**
     * i == 1 selects YAW_FOLLOW; any other value, 2 from onClick, keeps the FPV default. The two
     * callbacks differ only in the message they print on success or error.
     */
    private void applyGimbalMode(int i) {
        product = SdkApplication.getCurrentProduct();
        // Returns early for an absent or disconnected product; a product that is not an Aircraft
        // is skipped below.
        if (product == null || !product.isConnected())
            return;
        if (product instanceof Aircraft) {

            GimbalMode mode = GimbalMode.FPV ;
            CommonCallbacks.CompletionCallback callback;
            if (i == 1) {
                mode = GimbalMode.YAW_FOLLOW ;
                callback = new CommonCallbacks.CompletionCallback(){
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError != null) {
                            System.out.println("errore cambio stato gimbal in follow "+djiError.getDescription());
                        } else {
                            System.out.println("cambiato stato gimbal in follow");
                        }
                    }
                };
            } else {
                callback = new CommonCallbacks.CompletionCallback(){
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError != null) {
                            System.out.println("errore cambio stato gimbal in fpv "+djiError.getDescription());
                        } else {
                            System.out.println("cambiato stato gimbal in fpv");
                        }
                    }
                };
            }

            // Without a gimbal the request is dropped without notice.
            Gimbal gimbal = ((Aircraft) product).getGimbal();
            if (gimbal != null) {
                gimbal.setMode(mode, callback);
            }
        }
    }

    /**
     * Binds all selectable buttons to onClick and paints them GRAY; updateUnitButtons, run right
     * after in onCreateView, corrects the colors from state. The two info buttons are wired to
     * onClick but not kept in fields.
     */
    private void initViews() {
        // Unit buttons
        meterButton = rootView.findViewById(R.id.buttonMeter);
        meterButton.setOnClickListener(this);
        meterButton.setBackgroundColor(Color.GRAY);
        feetButton = rootView.findViewById(R.id.buttonFeet);
        feetButton.setOnClickListener(this);
        feetButton.setBackgroundColor(Color.GRAY);
        msButton = rootView.findViewById(R.id.buttonMS);
        msButton.setOnClickListener(this);
        msButton.setBackgroundColor(Color.GRAY);
        kmhButton = rootView.findViewById(R.id.buttonKMH);
        kmhButton.setOnClickListener(this);
        kmhButton.setBackgroundColor(Color.GRAY);
        mphButton = rootView.findViewById(R.id.buttonMPH);
        mphButton.setOnClickListener(this);
        mphButton.setBackgroundColor(Color.GRAY);

        tripodModeButton = rootView.findViewById(R.id.buttonFlightModeT);
        tripodModeButton.setOnClickListener(this);
        tripodModeButton.setBackgroundColor(Color.GRAY);
        positionModeButton = rootView.findViewById(R.id.buttonFlightModeP);
        positionModeButton.setOnClickListener(this);
        positionModeButton.setBackgroundColor(Color.GRAY);
        sportModeButton = rootView.findViewById(R.id.buttonFlightModeS);
        sportModeButton.setOnClickListener(this);
        sportModeButton.setBackgroundColor(Color.GRAY);


        gimbalFollowButton = rootView.findViewById(R.id.buttonGimbalModeFollow);
        gimbalFollowButton.setOnClickListener(this);
        gimbalFollowButton.setBackgroundColor(Color.GRAY);
        gimbalFpvButton = rootView.findViewById(R.id.buttonGimbalModeFPV);
        gimbalFpvButton.setOnClickListener(this);
        gimbalFpvButton.setBackgroundColor(Color.GRAY);

        rootView.findViewById(R.id.flightModeInfoButton).setOnClickListener(this);
        rootView.findViewById(R.id.gimbalModeInfoButton).setOnClickListener(this);
    }

    /**
     * Asynchronous read of the joystick mode. On success the field is set and all highlights are
     * repainted. On failure, or without a connected Aircraft, the flight-mode buttons keep the
     * colors painted from UNKNOWN.
     */
    private void loadJoyStickMode() {
        product = SdkApplication.getCurrentProduct();
        if (product != null && product.isConnected() && product instanceof Aircraft) {
            remoteController = ((Aircraft) product).getRemoteController();
            if (remoteController != null) {
                remoteController.getSoftSwitchJoyStickMode(new CommonCallbacks.CompletionCallbackWith<SoftSwitchJoyStickMode>() {
                    @Override
                    public void onSuccess(SoftSwitchJoyStickMode mode) {
                        joyStickMode = mode;
                        updateUnitButtons();
                    }

                    @Override
                    public void onFailure(DJIError djiError) {
                        // nessun aggiornamento UI
                    }
                });
            }
        }
    }


    /**
     * Same keys that returnHomeFragment reads, with 0 as the unset default.
     */
    private void loadPreferences() {
        speedUnit = preferences.getInt("speedUnit_key", 0);
        distanceUnit = preferences.getInt("distanceUnit_key", 0);
    }

    /**
     * Both units are written together with a synchronous commit(); only the unit branches of
     * onClick reach this.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();

        // unit settings
        editor.putInt("distanceUnit_key", distanceUnit);
        editor.putInt("speedUnit_key", speedUnit);

        editor.commit();
    }


    /**
     * The message is three string resources joined with no separator, so any spacing has to be
     * inside the strings.
     */
    private void showFlightModeInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.fligt_mode_setting_explain)+
                getString(R.string.fligt_mode_setting_explain2)+
                getString(R.string.fligt_mode_setting_explain3));
        builder.setTitle(R.string.flight_mode_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The FPV text and a second explanation are joined by a newline; OK and cancel both only
     * dismiss.
     */
    private void showGimbalModeInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.fpv_mode_explain) + "\n" +
                getString(R.string.fpv_mode_explain3));
        builder.setTitle(R.string.gimba_mode_info);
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
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.v("listener on check", "plutoooo");
    }

    @Override
    public void onClick(View view) {
        Log.v("listener on check", "plutoooo2");
        // Unit cases break out of the switch to reach savePreferences. Flight-mode, gimbal and
        // info cases return early, since their state lives on the aircraft or there is nothing to
        // store. The tapped ToggleButton has already flipped its own checked state, so each case
        // only unchecks and darkens its siblings.
        switch (view.getId()) {
            case R.id.buttonMS:
                kmhButton.setChecked(false);
                mphButton.setChecked(false);
                msButton.setBackgroundColor(Color.GRAY);
                kmhButton.setBackgroundColor(Color.DKGRAY);
                mphButton.setBackgroundColor(Color.DKGRAY);
                speedUnit = 1;
                break;
            case R.id.buttonKMH:
                msButton.setChecked(false);
                mphButton.setChecked(false);
                kmhButton.setBackgroundColor(Color.GRAY);
                msButton.setBackgroundColor(Color.DKGRAY);
                mphButton.setBackgroundColor(Color.DKGRAY);
                speedUnit = 2;
                break;
            case R.id.buttonMPH:
                kmhButton.setChecked(false);
                msButton.setChecked(false);
                mphButton.setBackgroundColor(Color.GRAY);
                msButton.setBackgroundColor(Color.DKGRAY);
                kmhButton.setBackgroundColor(Color.DKGRAY);
                speedUnit = 3;
                break;
            // Distance has only two options, so each case touches just the other button.
            case R.id.buttonMeter:
                feetButton.setChecked(false);
                meterButton.setBackgroundColor(Color.GRAY);
                feetButton.setBackgroundColor(Color.DKGRAY);
                distanceUnit = 1;
                break;
            case R.id.buttonFeet:
                meterButton.setChecked(false);
                feetButton.setBackgroundColor(Color.GRAY);
                meterButton.setBackgroundColor(Color.DKGRAY);
                distanceUnit = 2;
                break;
            case R.id.buttonFlightModeT:
                positionModeButton.setChecked(false);
                sportModeButton.setChecked(false);
                tripodModeButton.setBackgroundColor(Color.GRAY);
                positionModeButton.setBackgroundColor(Color.DKGRAY);
                sportModeButton.setBackgroundColor(Color.DKGRAY);
                // The highlight is set before the request, so it shows even when no aircraft is
                // connected or the remote controller rejects the change.
                applyJoyStickMode(SoftSwitchJoyStickMode.TRIPOD);
                return;
            case R.id.buttonFlightModeP:
                tripodModeButton.setChecked(false);
                sportModeButton.setChecked(false);
                positionModeButton.setBackgroundColor(Color.GRAY);
                tripodModeButton.setBackgroundColor(Color.DKGRAY);
                sportModeButton.setBackgroundColor(Color.DKGRAY);
                applyJoyStickMode(SoftSwitchJoyStickMode.POSITION);
                return;
            case R.id.buttonFlightModeS:
                positionModeButton.setChecked(false);
                tripodModeButton.setChecked(false);
                sportModeButton.setBackgroundColor(Color.GRAY);
                positionModeButton.setBackgroundColor(Color.DKGRAY);
                tripodModeButton.setBackgroundColor(Color.DKGRAY);
                applyJoyStickMode(SoftSwitchJoyStickMode.SPORT);
                return;
            case R.id.buttonGimbalModeFollow:
                gimbalFpvButton.setChecked(false);
                gimbalFollowButton.setBackgroundColor(Color.GRAY);
                gimbalFpvButton.setBackgroundColor(Color.DKGRAY);
                // The gimbal choice is not stored, so this highlight is lost if updateUnitButtons
                // runs afterwards, as when a slow loadJoyStickMode answer arrives.
                applyGimbalMode(1);
                return;
            case R.id.buttonGimbalModeFPV:
                gimbalFollowButton.setChecked(false);
                gimbalFpvButton.setBackgroundColor(Color.GRAY);
                gimbalFollowButton.setBackgroundColor(Color.DKGRAY);
                applyGimbalMode(2);
                return;
            case R.id.flightModeInfoButton:
                showFlightModeInfo();
                return;
            case R.id.gimbalModeInfoButton:
                showGimbalModeInfo();
                return;
            default:
                return;
        }
        // Reached only by the unit cases; saving after each tap means returnHomeFragment sees the
        // new distance unit the next time it reads preferences.
        savePreferences();
    }


    // lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v("oncreate view log", "pippoooooo");

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Order matters here: views first, then the preferences handle, then the stored units,
        // then a repaint. The joystick read is asynchronous and repaints again when it answers.
        initViews();
        preferences = this.getContext().getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);

        loadPreferences();
        updateUnitButtons();
        loadJoyStickMode();
        Log.v("oncreate view log", "pippoooooo2");

        return rootView;
    }
}
