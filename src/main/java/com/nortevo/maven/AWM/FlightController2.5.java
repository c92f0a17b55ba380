/*
 * Runs a drone mission from an Android activity using the DJI SDK and Google location types. start
 * registers a connection-change receiver, runs the setup steps and then starts a fixed-rate timer
 * that calls tickCycle. Location updates copy the newest fix into shared fields (degrees, radians,
 * center point, bearing) and post a GPS status refresh to the UI thread. A watchdog timer calls
 * handleTimeout unless resetWatchdog is called again first. stopVirtualStick disables
 * virtual-stick mode through asynchronous callbacks and cancels the control and altitude timers at
 * once, without waiting for those callbacks.
 */
package com.nortevo.maven.AWM;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class FlightController2 implements SensorEventListener {
    // --- COSTANTI ---
    private static final int WATCHDOG_TIMEOUT_MS = 55000;

    /**
     * Period of the main timer, so tickCycle runs about ten times per second.
     */
    private static final int INTERNAL_CYCLE_MS = 100;

    private Timer gimbalTimer;
    boolean missionActive;
    private Timer countdownTimer;
    private boolean abortRequested;
    private Timer actionTimer;
    FlightController flightController;
    private Timer missionTimer;
    Location homeLocation;
    private double homeDistance2;
    private double targetAltitude;
    private Camera camera;
    private double currentDistance;
    private Timer photoTimer;
    private double accuracy;
    private int loopCount;
    private double lastSetpoint;
    LatLng centerPoint;
    private double bearing;
    private double bearingRadians;
    private double maxRange;
    private double latitude;
    private double latitudeRadians;
    private boolean autoShootEnabled;
    private double targetSpeed;
    private double longitude;
    private double longitudeRadians;
    double altitude2;
    private boolean fpvVisible;
    private int elapsed;
    private double droneHeadingDeg;
    private boolean headingFollow;
    private double rollCommand;
    private double altitudeTarget;
    private int missionState = 1;
    Boolean virtualStickEnabled;
    private double pendingDistance;
    private double altitudeGuard;
    protected BroadcastReceiver connectionReceiver;
    private WaypointMissionPlannerActivity activity;
    private WeakReference<WaypointMissionPlannerActivity> activityRef;
    Location currentLocation2;
    private Timer controlTimer;
    private Timer altitudeTimer;
    private int headingIndex;

    /**
     * A cancelled java.util.Timer drops its queued tasks and cannot be scheduled again, so each of
     * these timers needs a new Timer before reuse.
     */
    public void stopTimers() {
        if (missionTimer != null) missionTimer.cancel();
        if (actionTimer != null) actionTimer.cancel();
        headingFollow = false;
    }

    public double getTargetSpeed() {
        return droneHeadingDeg;
    }

    public void scheduleStageUpdate() {
        // Views may only be changed on the UI thread. This uses the strong activity field, not
        // activityRef.
        activity.runOnUiThread(this::clearStatusText);
    }

    public void stopRecording() {
        if (camera != null) {
            camera.stopRecordVideo(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    // A null DJIError means the SDK reported success.
                    if (djiError == null) {
                        Log.d("missionexecutor", "Registrazione fermata con successo");
                    } else {
                        Log.e("missionexecutor", "Errore durante l'arresto della registrazione: " + djiError.getDescription());
                    }
                    // Called on both success and error, so a stop attempt always reaches
                    // resetTimeout, whatever its outcome.
                    resetTimeout();
                }
            });
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile fermare la registrazione.");
            // Same call on the no-camera path, so every call of stopRecording ends in exactly one
            // resetTimeout.
            resetTimeout();
        }
    }

    public void onLocationResult(LocationResult result) {
        // A null result is ignored and leaves all fields unchanged.
        if (result == null) return;

        Location last = result.getLastLocation();
        if (last != null) {
            // Location.set copies the values into the existing object, so currentLocation2 must
            // already be non-null here.
            currentLocation2.set(last);

            // Each location in the batch overwrites the same fields, so after a batch of three
            // fixes they hold the third one's values.
            for (Location location : result.getLocations()) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                altitude2 = location.getAltitude();
                accuracy = location.getAccuracy();
                lastSetpoint = location.getVerticalAccuracyMeters();

                // Degrees to radians. For example, 90 degrees becomes π/2, about 1.5708.
                longitudeRadians = longitude * (Math.PI / 180.0);
                latitudeRadians = latitude * (Math.PI / 180.0);
                centerPoint = new LatLng(latitude, longitude);

                // velocità
                maxRange = location.getSpeed();

                bearing = location.getBearing();
                bearingRadians = bearing * (Math.PI / 180.0);

                // aggiorna lo stato GPS
                Activity a = activityRef.get();
                // Runs once per location, so a batch of three fixes posts three UI refreshes. If
                // the activity has been collected, get() returns null and nothing is posted.
                if (a != null) a.runOnUiThread(this::updateGpsStatusColor);
            }
        }
    }

    /** ferma Virtual‑Stick e i timer di controllo */
    public void stopVirtualStick() {
        Log.v("virtual stick", "stopVirtualStick: ");
        // If there is no controller or virtual stick is unavailable, the SDK calls are skipped,
        // but the timers below are still cancelled.
        if (flightController != null && flightController.isVirtualStickControlModeAvailable()) {

            // Recupera lo stato del Virtual Stick attuale
            flightController.getVirtualStickModeEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                @Override
                public void onSuccess(Boolean isEnabled) {
                    // Disabling is only requested when the mode is reported as on. Otherwise the
                    // state is just logged.
                    if (isEnabled) {
                        // Disabilita il Virtual Stick solo se è attivo
                        flightController.setVirtualStickModeEnabled(false, new CommonCallbacks.CompletionCallback() {
                            @Override
                            public void onResult(DJIError error) {
                                if (error == null) {
                                    virtualStickEnabled = false;
                                    Log.v("virtual stick", "stopVirtualStick: success");
                                } else {
                                    Log.e("virtual stick", "disableVirtualStick: failed, retrying in 1.5 seconds");
                                    // The retry runs once on a new one-shot Timer after 1500 ms.
                                    // Any further retries depend on retryDisableVirtualStick.
                                    new Timer().schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            retryDisableVirtualStick();
                                        }
                                    }, 1500);
                                }
                            }
                        });
                    } else {
                        Log.v("virtual stick", "Virtual Stick già disabilitato.");
                    }
                }

                @Override
                public void onFailure(DJIError error) {
                    Log.e("virtual stick", "Errore nel recuperare lo stato del Virtual Stick: " + error.getDescription());
                }
            });
        }

        // These run right away, before the asynchronous disable finishes, so control ticks stop
        // even if disabling fails. purge then clears the cancelled tasks from each queue.
        controlTimer.cancel();
        controlTimer.purge();
        altitudeTimer.cancel();
        altitudeTimer.purge();
    }

    public void resetWatchdog() {
        if (actionTimer != null) actionTimer.cancel();
        // The old timer is cancelled first, so only one timeout is ever pending. A new Timer is
        // needed because a cancelled one cannot be rescheduled.
        actionTimer = new Timer();
        actionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handleTimeout();
            }
        }, WATCHDOG_TIMEOUT_MS);
    }

    /* ---------------- SERVIZI INIZIALI ---------------- */
    public void start() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dji_sdk_connection_change");
        // The receiver gets broadcasts with the "dji_sdk_connection_change" action.
        registerReceiverCompat(connectionReceiver, intentFilter);

        // Order: product check, then flight settings, then defaults. Only after these does the
        // periodic timer start.
        onProductChanged();
        queryFlightSettings();
        initDefaults();

        // Timer principale ogni INTERNAL_CYCLE_MS
        photoTimer = new Timer();
        // First run comes 1000 ms after start, then one every 100 ms. Fixed-rate scheduling means
        // that if a tick runs late, the following ticks run in quick succession to catch up.
        photoTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tickCycle();
            }
        }, 1000, INTERNAL_CYCLE_MS);
    }

}
