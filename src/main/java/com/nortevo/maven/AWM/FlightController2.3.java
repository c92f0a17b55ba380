/*
 * Plans speeds and timings over a list of waypoints, shows the aircraft and home markers on a
 * Google map, and drives the DJI camera, gimbal and remote-controller settings. The waypoints list
 * and the mission settings reached through activity.mission are shared by three speed passes.
 * correctReturnSpeeds and adjustForwardSpeeds write each waypoint's midpoint and cumulative
 * speeds. finalizeSpeedsAndTimes then clamps midpoints against cumulatives and turns each segment
 * into an estimated time and a delay accumulated over disabled waypoints. Marker and view changes
 * go through activity.runOnUiThread. Camera, gimbal and controller calls are asynchronous and
 * their callbacks mostly only log the result.
 */
package com.nortevo.maven.AWM;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nortevo.maven.R;
import com.nortevo.maven.myPreFlightStatusWidget;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.remotecontroller.RemoteController;
import dji.ux.widget.controls.CameraControlsWidget;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import util.GeoUtils;
import util.PreferenceStore;
import mission.PointOfInterest;
import mission.TrackNode;

/**
 * Also registered as a SensorEventListener. Most fields below are mutable state that the helper
 * methods read and write directly rather than pass as arguments.
 */
public class FlightController2 implements SensorEventListener{
    BaseProduct product;
    private GoogleMap map;
    private Marker droneMarker;
    private Marker aircraftMarker;
    Location droneLocation;
    LocationCoordinate2D homeCoordinate;
    private Camera camera;
    private Gimbal gimbal;
    private Compass compass;
    private double gimbalMaxSpeed;
    private RemoteController remoteController;
    private boolean bindingsDisabled;
    private float droneHeading;
    /**
     * Home latitude and longitude in radians, written only by updateHomeMarker after a valid
     * coordinate has been placed.
     */
    private double homeLatRad;
    private double homeLngRad;
    private boolean useMetric;
    private PointOfInterest aircraftState;

    private int selectedIndex;
    private boolean dronePaused;
    private long lastUpdateTime;
    private double fovDiagonal;
    private double fovAltitude;
    private double fovHorizontal;
    private double fovVertical;
    /**
     * 0 means no unit has been chosen yet; loadPreferences then derives 1 or 2 from the device
     * locale.
     */
    public int distanceUnit;
    private Boolean waypointMissionUploaded;
    private Boolean missionRunning;
    private double photoInterval;
    private double headingError;
    private boolean isRecording;
    private double lastBearing;
    private double distanceB;
    private boolean checkedSoftwareDecoding;
    private double cameraPitch;
    private boolean sensorRegistered;
    private boolean waypointsLoaded;
    private double targetAltitude;
    private float compassHeading;
    private int currentWaypointIndex;
    private float deviceAzimuth;
    private SettingsDefinitions.CameraMode cameraMode;
    private double targetSpeed;
    private boolean cameraReady;
    private int waypointCount;
    private boolean gimbalReady;
    /**
     * Degrees applied as the drone marker's rotation on every updateDroneMarker call.
     */
    private double droneHeadingDeg;
    private double homeAltitude;
    private boolean missionStarted;
    private int missionState = 1;
    /**
     * When false, updateDroneMarker neither creates nor moves the drone marker.
     */
    private boolean droneVisible;
    private double gimbalPitch;
    private double gimbalYaw;
    private double missionDistance;
    private double missionDuration;
    private double aircraftAltitude;
    private Boolean isFlying;
    private Context context;
    private int displayMode;
    private myPreFlightStatusWidget preFlightStatusWidget;


    /**
     * Ordered track that all three speed passes walk; each pass returns at once when it holds
     * fewer than two entries.
     */
    private List<TrackNode> waypoints;
    /**
     * 0 means unset; loadPreferences replaces it with 2 or 3 and derives distanceUnit at the same
     * time.
     */
    public int speedUnit;

    /**
     * Backward pass from the last waypoint to the first; it rewrites only waypoints that are
     * selected. The limit comes from the preceding waypoint's own speed limit when custom speeds
     * are on, otherwise from the global mission speed.
     */
    private void adjustForwardSpeeds() {
        Log.v("missionExecutor", " correggo andate ");

        int totalWaypoints = waypoints.size();
        if (totalWaypoints <= 1) return;

        TrackNode currentWaypoint;
        TrackNode nextWaypoint;
        TrackNode previousWaypoint;

        // Carries the midpoint of the most recent enabled waypoint seen from the end, so disabled
        // waypoints reuse a later enabled one's value (0 until one is met).
        double currentMidpoint = 0f;


        int i;
        nextWaypoint = waypoints.get(totalWaypoints - 2); // Il waypoint successivo partendo dalla fine

        for (i = totalWaypoints - 1; i >= 0; i--) {
            currentWaypoint = waypoints.get(i);
                // At index 0 there is no predecessor, so the waypoint supplies its own limit.
                previousWaypoint = (i > 0) ? waypoints.get(i - 1) : waypoints.get(i);

                    double speedLimit = activity.mission.isCustomSpeedEnabled() ? previousWaypoint.getSpeedLimit() : activity.mission.getGlobalSpeed();
                    if( currentWaypoint.isEnabled() ) currentMidpoint = currentWaypoint.getMidpoint();

                    double distance = currentWaypoint.getPathLength();
                    // Path length picks the case: under 1 uses the carried midpoint, 1 to 30 ramps
                    // up from it, over 30 keeps the full limit.
                    if (currentWaypoint.isSelected()) {
                        if (distance < 1f) {
                            speedLimit = currentMidpoint;
                        } else if (!(distance > 30f)) {
                            // Example: midpoint 3 and length 16 give sqrt(9 + 16) = 5, then min(5,
                            // limit 8) = 5.
                            speedLimit = Math.min(
                                    Math.sqrt(currentMidpoint * currentMidpoint + 1.0 * distance),
                                    speedLimit
                            );
                        }

                    // Reversed or muted waypoints keep the carried midpoint instead of the limited
                    // speed, for both the midpoint and the cumulative value.
                    if (!currentWaypoint.isReversed() && !currentWaypoint.isMuted()) {
                        // Aggiorna i valori del waypoint corrente con la velocità limitata
                        currentWaypoint.setMidpoint(speedLimit);
                        currentWaypoint.setCumulative(speedLimit);

                    } else {
                        currentWaypoint.setMidpoint(currentMidpoint);
                        currentWaypoint.setCumulative(currentMidpoint);
                    }

            }
        }
    }








    /**
     * Keeps one home marker in step with the given position: an invalid coordinate removes an
     * existing marker and returns before the radians are updated; a valid one moves or creates it.
     */
    private void updateHomeMarker(LatLng position) {
        double lat = position.latitude;
        double lng = position.longitude;

        // Mostra il punto home sulla mappa
        if (aircraftMarker != null) {
            if (!GeoUtils.isValidCoordinate(lat, lng)) {
                aircraftMarker.remove();
                aircraftMarker = null;
                return;
            } else {
                aircraftMarker.setPosition(position);
            }
        } else {
            if (!GeoUtils.isValidCoordinate(lat, lng)) {
                return;
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(position);
            // The anchor at horizontal centre and bottom edge puts the bottom of the icon on the
            // home coordinate.
            markerOptions.anchor((float) 0.5, (float) 1);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.homeannotation));
            markerOptions.draggable(false);
            aircraftMarker = map.addMarker(markerOptions);
        }

        // Converte lat/lng in radianti per i calcoli
        homeLatRad = position.latitude * (Math.PI / 180);
        // Degrees times pi/180; for example 45 degrees becomes about 0.785 radians.
        homeLngRad = position.longitude * (Math.PI / 180);


    }

    private List<Integer> actionCodes;
    private WaypointMissionPlannerActivity activity;
    private boolean isInitialized;

    /**
     * Chooses the photo setting according to whether the camera reports flat-mode support; with a
     * null camera it only logs.
     */
    private void setPhotoMode() {
        if (camera != null) {
            if (camera.isFlatCameraModeSupported()) {
                // Supporto alla modalità FlatCameraMode
                Log.d("missionexecutor", "Imposto la modalità FlatCameraMode: PHOTO_SINGLE.");
                camera.setFlatMode(SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("missionexecutor", "FlatCameraMode impostata con successo su PHOTO_SINGLE.");
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare FlatCameraMode: " + djiError.getDescription());
                        }
                    }
                });
            } else {
                // Fallback a CameraMode e ShootPhotoMode
                Log.d("missionexecutor", "FlatCameraMode non è supportata. Uso CameraMode e impostazione ShootPhotoMode.");
                camera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        // The single-shot photo mode is requested from inside this callback on
                        // both the success and the failure path, so it is always sent after the
                        // mode change has answered.
                        if (djiError == null) {
                            Log.d("missionexecutor", "CameraMode impostata con successo su SHOOT_PHOTO.");
                            // Configura il ShootPhotoMode
                            camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.SINGLE, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError djiError) {
                                    if (djiError == null) {
                                        Log.d("missionexecutor", "ShootPhotoMode impostato con successo su SINGLE.");
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare ShootPhotoMode: " + djiError.getDescription());
                                    }
                                }
                            });
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare CameraMode: " + djiError.getDescription());
                            // Configura il ShootPhotoMode anche se fallisce l'impostazione di CameraMode
                            camera.setShootPhotoMode(SettingsDefinitions.ShootPhotoMode.SINGLE, new CommonCallbacks.CompletionCallback() {
                                @Override
                                public void onResult(DJIError djiError) {
                                    if (djiError == null) {
                                        Log.d("missionexecutor", "ShootPhotoMode impostato con successo su SINGLE.");
                                    } else {
                                        Log.e("missionexecutor", "Errore nell'impostare ShootPhotoMode: " + djiError.getDescription());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile impostare la modalità foto.");
        }
    }




    /**
     * Forward pass in two stages: first every cumulative speed is reset to the waypoint's own
     * limit (or the global speed), then midpoints and cumulatives are ramped from the last enabled
     * waypoint's speed.
     */
    private void correctReturnSpeeds() {
        Log.v("missionExecutor"," correggo ritorni ");
        int n = waypoints.size();
        if (n <= 1)
            return; // Nessun WP da correggere!

        int pos = 0;
        // j trails wp: from the second pass of the main loop on, it holds the waypoint handled in
        // the previous pass (see the end of the loop).
        TrackNode j = waypoints.get(pos);
        double v = 0.0;
        int k = 0;

        // Ripristina master
        while (pos <= n - 1) {


            j = waypoints.get(pos);

            j.setCumulative(activity.mission.isCustomSpeedEnabled() ? j.getSpeedLimit() : activity.mission.getGlobalSpeed());
            pos++;
        }

        // Ciclo normale
        pos = 0;
        while (pos <= n - 1) {
            TrackNode wp = waypoints.get(pos);

            // The limit for wp comes from the waypoint held in j, and j's cumulative is raised
            // back to it unless j is reversed.
            double lim = activity.mission.isCustomSpeedEnabled() ? j.getSpeedLimit() : activity.mission.getGlobalSpeed();
            if( !j.isReversed() ) {
                j.setCumulative(lim);
            }
            // An enabled waypoint sets the entry speed v = min(its velocity, limit) and restarts
            // k, so v carries over any following non-enabled waypoints.
            if( wp.isEnabled() ) {
                v = Math.min(wp.getVelocity(),lim);
                wp.setMidpoint(v);
                k = 0;
            }
            double cruisingDistance = wp.getPathLength();
            // Only locked waypoints are adjusted further; k counts how many have been ramped since
            // the last enabled one, so only the first (or a reversed or muted one) is ramped.
            if (wp.isLocked()) {
                if (k == 0 || wp.isReversed() || wp.isMuted()) {
                    double target;
                    if (cruisingDistance < 1f) {
                        target = v;
                    } else if (cruisingDistance > 30f) {
                        target = lim;
                    } else {
                        // Example: v = 2 and distance 20 give sqrt(4 + 50), about 7.35; with limit
                        // 10 the target is 7.35, with limit 5 it is 5.
                        target = Math.min(
                                Math.sqrt(v * v + 2.5 * cruisingDistance),
                                lim);
                    }
                    if( !wp.isReversed() && !wp.isMuted() ) {
                        j.setCumulative(target);
                        wp.setMidpoint(target);

                    }else {
                        // Reversed or muted waypoints hold the entry speed; a muted one still gets
                        // the full limit as its cumulative.
                        j.setCumulative(v);
                        wp.setMidpoint(v);
                        if (!wp.isMuted()) {
                            wp.setCumulative(v);
                        } else {
                            wp.setCumulative(lim);
                        }

                    }
                    k += 1;
                } else {
                    // Later locked waypoints after the first ramped one simply cruise at the
                    // limit.
                    wp.setMidpoint(lim);
                }
            }
            // Advancing j here is what makes the next pass treat this waypoint as the preceding
            // one.
            j = wp;
            pos += 1;
        }
    }



    private boolean motorsOn;

    /**
     * Changes view visibility, so it must run on the UI thread; scheduleShowCameraControls posts
     * it there. INVISIBLE keeps the mode button's layout space.
     */
    private void showCameraControls(){
        this.cameraControlsWidget.setVisibility(View.VISIBLE);
        this.shutterButton.setVisibility(View.VISIBLE);
        this.cameraModeButton.setVisibility(View.INVISIBLE);
    }
    /**
     * Same flat-mode check as setPhotoMode, but the fallback only switches to video recording and
     * needs no second step.
     */
    private void setVideoMode() {
        if (camera != null) {
            if (camera.isFlatCameraModeSupported()) {
                // Supporto alla modalità FlatCameraMode
                Log.d("missionexecutor", "Imposto la modalità FlatCameraMode: VIDEO_NORMAL.");
                camera.setFlatMode(SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("missionexecutor", "FlatCameraMode impostata con successo su VIDEO_NORMAL.");
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare FlatCameraMode: " + djiError.getDescription());
                        }
                    }
                });
            } else {
                // Fallback a CameraMode
                Log.d("missionexecutor", "FlatCameraMode non è supportata. Uso CameraMode.");
                camera.setMode(SettingsDefinitions.CameraMode.RECORD_VIDEO, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if (djiError == null) {
                            Log.d("missionexecutor", "CameraMode impostata con successo su RECORD_VIDEO.");
                        } else {
                            Log.e("missionexecutor", "Errore nell'impostare CameraMode: " + djiError.getDescription());
                        }
                    }
                });
            }
        } else {
            Log.e("missionexecutor", "mCamera è null! Impossibile impostare la modalità video.");
        }
    }




    // Metodo per determinare la fase del wpt in base alla sua posizione nella lista
    private int getWaypointRole(int index, TrackNode wpt) {
        // Classifies index against the middle of the waypoint's own point list with integer
        // division; for 5 points the middle is 2, so indexes 0 and 1 give 1, 2 gives 2, and 3 and
        // 4 give 3.
        int vtxCount = wpt.getPoints().size();
        int midIndex = (vtxCount - 1) / 2;

        if (index < midIndex) {
            return 1; // ANDATA
        } else if (index > midIndex) {
            return 3; // RITORNO
        } else {
            return 2; // ZONA NEUTRA
        }
    }


    /**
     * Hands this controller to StopRecordingCallback, which receives the result of the stop
     * request.
     */
    private void stopVideoRecording() {
        camera.stopRecordVideo(new StopRecordingCallback(this));
    }


    /**
     * Sets the camera field-of-view figures, the photo interval, metric units and cleared mission
     * flags, then applies the stick mapping.
     */
    private void initDefaults() {
        // Inizializza i valori predefiniti
        fovHorizontal = 78.8;
        fovVertical = 78.8;
        fovDiagonal = 82.10;
        fovAltitude = 80;
        photoInterval = 10;

        useMetric = true;
        waypointMissionUploaded = false;

        missionRunning = false;

        applyStickMapping();

        // Imposta lo stato di inizializzazione e esegue i calcoli sulla spaziatura
        isInitialized = true;
        // isInitialized is already true when computeSpacing runs.
        computeSpacing();
    }

    /**
     * The visibility check is made before both the update and the creation, so a hidden drone
     * leaves any existing marker where it was.
     */
    private void updateDroneMarker( LatLng dronePos ) {
        Marker mark;
        if( droneMarker != null ) {
            if( !droneVisible ) return;
            droneMarker.setPosition(dronePos);
            mark = droneMarker;
        } else {

            if( !droneVisible ) return;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position( dronePos );
            // Centre anchor with a flat marker lets the icon turn about the drone position;
            // z-index 30 draws it above markers with a lower z-index.
            markerOptions.anchor((float) 0.5, (float) 0.5);
            markerOptions.flat( true );
            markerOptions.draggable(false);
            markerOptions.zIndex((float) 30);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.droneiconevo));
            mark = map.addMarker(markerOptions);
            droneMarker = mark;
        }
        mark.setRotation((float)droneHeadingDeg);
    }

    /**
     * Takes the drone's current location as the new home point, shows it on the map and notifies
     * the user at most once per cooldown window.
     */
    private void  updateHomePoint() {

        final LatLng dronePos = new LatLng(droneLocation.getLatitude(), droneLocation.getLongitude());

        // Marker calls on the map are posted to the UI thread because this method may be called
        // from another thread.
        activity.runOnUiThread(() -> updateHomeMarker(dronePos));

        // First call starts a 10000 ms timer that clears the flag; a second call inside that
        // window clears it at once, so the third call notifies again.
        if( !homeUpdateCooldown ) {
            if( motorsOn ) showTransientMessage(context.getString(R.string.home_point_updated_check_the_map));
            postMessage( context.getString(R.string.home_point_updated));
            homeUpdateCooldown = true;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    homeUpdateCooldown = false;
                }
            }, 10000);
        }else{
            homeUpdateCooldown = false;
        }
        // Marks the home point as set, then calls reset and onDestroy in that order.
        homeSet2 = true;
        reset();
        onDestroy();
    }

    /**
     * Sends a SPEED-mode rotation whose pitch value is gimbalMaxSpeed, with roll and yaw 0 over
     * 0.5 s; a failed rotation is only logged.
     */
    private void resetGimbalPitch() {

        if (gimbal != null) {
            Rotation.Builder builder = new Rotation.Builder()
                    .mode(RotationMode.SPEED)
                    .pitch((float) gimbalMaxSpeed)
                    .roll(0)
                    .yaw(0)
                    .time(0.5);

            gimbal.rotate(builder.build(), new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        Log.e("Gimbal", "Errore durante la rotazione del gimbal: "
                                + djiError.getDescription());
                    }
                }
            });
        } else {
            Log.e("Gimbal", "mGimbal è null! Impossibile eseguire la rotazione.");
        }
    }


    private TextView counterView;
    int batteryLevel;


    /**
     * Shows the battery level and colours it: below 10 red, 10 to 19 yellowish green, 20 and above
     * green; for example 15 is yellowish green. Touches a view, so it needs the UI thread.
     */
    private void updateCounter() {
        counterView.setText( String.valueOf(batteryLevel));
        if( batteryLevel < 10) {
            counterView.setBackgroundColor(0xFFFF0000); // Red (#FF0000)
        }else if( batteryLevel < 20 ) {
            counterView.setBackgroundColor(0xFFD0EA00); // Yellowish green (#D0EA00)
        }else {
            counterView.setBackgroundColor(0xFF00FF00); // Green (#00FF00)
        }
    }

    /**
     * Returns quietly without a controller, a product or a known model. MAVIC_MINI and DJI_MINI_SE
     * get the record and shutter bindings turned off and bindingsDisabled set.
     */
    private void configureRemoteControllerBindings() {
        if (remoteController != null) {
            Log.v("on product change", "mRemoteController " + remoteController);
            if (product == null) return;
            if (product.getModel() == null) return;

            // I modelli Mini non supportano i pulsanti di registrazione e scatto
            if (!product.getModel().name().equals("MAVIC_MINI") && !product.getModel().name().equals("DJI_MINI_SE")) {
                bindingsDisabled = false;
                remoteController.setRecordButtonBindingEnabled(true, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 1 " + djiError.getDescription() : "binding 1 true ok ");
                    }
                });
                remoteController.setShutterButtonBindingEnabled(true, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 2 " + djiError.getDescription() : "binding 2 true ok ");
                    }
                });
            } else {
                bindingsDisabled = true;
                remoteController.setRecordButtonBindingEnabled(false, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 1 " + djiError.getDescription() : "binding 1 false ok ");
                    }
                });
                remoteController.setShutterButtonBindingEnabled(false, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        Log.v("binding", djiError != null ? "binding 2 " + djiError.getDescription() : "binding 2 false ok ");
                    }
                });
            }
            // These two bindings are sent for every model: the photo and video toggle is enabled,
            // the combined shoot-and-record binding is disabled.
            remoteController.setPhotoAndVideoToggleButtonBindingEnabled(true, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    Log.v("binding", djiError != null ? "binding 3 " + djiError.getDescription() : "binding 3 true ok ");
                }
            });
            remoteController.setShootPhotoAndRecordButtonBindingEnabled(false, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError != null) {
                        Log.v("binding", "binding 4 " + djiError.getDescription());
                        // Riprova più tardi, salvo se la funzione non è supportata
                        if (!djiError.getDescription().contains("The feature is unsupported")) {
                            // Any other failure reruns the whole method after 2000 ms, resending
                            // all four bindings, for as long as this call keeps failing with a
                            // different description.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    configureRemoteControllerBindings();
                                }
                            }, 2000L);
                        }
                    } else {
                        Log.v("binding", "binding 4 false ok ");
                    }
                }
            });
        }
    }

    Locale locale;
    SharedPreferences preferences ;

    /**
     * Loads the unit choices and feature flags. When no speed unit has been stored yet, it derives
     * both units from the locale and saves them.
     */
    private void loadPreferences() {

        speedUnit = preferences.getInt("speedUnit_key", 0);
        distanceUnit = preferences.getInt("distanceUnit_key", 0);

        // dronePaused mirrors whether PreferenceStore verifies the id stored under this key for
        // the current context.
        if (PreferenceStore.isIdVerified(context,
                "waypointAcquistato_KEY")) {
            dronePaused = true;
            Log.d("MissionExecutor", "waypointMission Acquistato!");
        }else {
            dronePaused = false;
            Log.d("MissionExecutor", "waypointMission NON Acquistato!");
        }

            // The value read here is discarded.
            preferences.getInt("tipoGriglia_KEY", 1);

            decoderReady = preferences.getBoolean("controllatoSeServeDecodificaSoftware_KEK", false);
            checkedSoftwareDecoding = preferences.getBoolean("serveDecodificaSoftware_KEK", false);

            // Ottieni il locale predefinito dell'app
            locale = Locale.getDefault();
            // Example: a default locale whose ISO3 country is "USA" yields distanceUnit 2 and
            // speedUnit 3; any other country yields 1 and 2.
            if (speedUnit == 0) {
                Set<String> imperialCountries = new HashSet<>(Arrays.asList("USA", "MMR", "GBR"));
                try {
                    // getISO3Country throws MissingResourceException when the locale has no
                    // three-letter country code, which the catch below maps to the metric choice.
                    String currentCountryCode = locale.getISO3Country().toUpperCase(Locale.ROOT);
                    if (imperialCountries.contains(currentCountryCode)) {
                        distanceUnit =  2;
                        speedUnit = 3;
                    } else {
                        distanceUnit = 1;
                        speedUnit = 2;
                    }
                    // Both branches call savePreferences after setting speedUnit to a nonzero
                    // value.
                    savePreferences();
                } catch (MissingResourceException e) {
                    distanceUnit = 1;
                    speedUnit = 2;
                    savePreferences();
                    // Se il paese non è disponibile, imposta il sistema metrico come default
                    Log.e("LocaleError", "Country information not available, defaulting to metric system.", e);
                }
            }

    }


    private CameraControlsWidget cameraControlsWidget;
    private ImageButton shutterButton;
    private ImageButton cameraModeButton;
    private boolean decoderReady;


    private boolean homeSet2;




    /**
     * Posts showCameraControls to the UI thread so callers on other threads can request it.
     */
    private void scheduleShowCameraControls() {
        activity.runOnUiThread(this::showCameraControls);
    }

    /**
     * Final pass: clamps each midpoint to the neighbouring cumulative speeds, estimates a time per
     * segment, then moves the time of disabled waypoints onto the next enabled one.
     */
    private void finalizeSpeedsAndTimes() {
        Log.v("missionExecutor"," finalizeSpeedAndTimes " );

        int numWaypoints = waypoints.size();
        if (numWaypoints <= 1) return; // no valid track

        int i;
        // On the first pass wp0 and wp1 are the same waypoint; the last waypoint is never clamped
        // here.
        TrackNode wp0 = waypoints.get(0);
        TrackNode wp1;
        for (int i1 = 0; i1 < numWaypoints - 1; i1++) {
            wp1 = waypoints.get(i1);
            // assicuriamoci che la velocità del waypoint corrente non superi quelle dei waypoint precedenti o successivi
            double avgSpeed = wp1.getMidpoint();

            double maxPrev = wp0.getCumulative();
            double maxNext = wp1.getCumulative();

            // Example: midpoint 8 with previous cumulative 6 and own cumulative 5 is lowered first
            // to 6, then to 5.
            if( avgSpeed > maxPrev ) wp1.setMidpoint( maxPrev );
            if( wp1.getMidpoint() > maxNext ) {
                wp1.getMidpoint();
                wp1.setMidpoint( maxNext );

            }

            wp0 = wp1;
            // The first waypoint's midpoint is forced to 0 after the clamps.
            if( i1 == 0 ) wp1.setMidpoint(0.0);
        }



        TrackNode a, b;
        double speedA = 0, speedB, speedMaxA;
        // Calcola predelay per ogni track
        for (int i1 = 0; i1 < numWaypoints - 1; i1++) {
            a = waypoints.get(i1);
            b = waypoints.get(i1 + 1);
            double delimited = a.distanceToTrack(b);


            speedMaxA = a.getCumulative();
            speedB = b.getMidpoint();
            // Each segment's time comes from estimateTravelTime with its length, entry speed, the
            // start waypoint's cumulative and the next midpoint; the result goes into setZoomLevel
            // and the length into setOffset.
            a.setZoomLevel(estimateTravelTime(delimited, speedA, speedMaxA, speedB));
            a.setOffset(delimited);
            // The exit speed becomes the next segment's entry speed; the first segment starts from
            // 0.
            speedA = speedB;

        }

        // Sums segment times until an enabled waypoint is reached, then assigns the total and
        // restarts from 0.
        double runningDelay = 0;
        for (int i1 = 1; i1 < numWaypoints; i1++) {
            a = waypoints.get(i1);
            b = waypoints.get(i1 - 1);
            runningDelay += b.getZoomLevel();

            a.distanceToTrack(b);
            if (a.isEnabled()) {
                // Assegna il ritardo accumulato al waypoint e al suo track successivo
                a.setProgress(runningDelay);
                // Example: segment times 4 and 6 with waypoint 1 disabled and waypoint 2 enabled
                // give waypoint 2 (and its next track, if any) a progress of 10.
                if( a.getNextTrack() != null )   a.getNextTrack().setProgress(runningDelay);
                runningDelay = 0;

            }
        }

        for (i = 0; i < numWaypoints; i++) {
            b = waypoints.get(i);
            if( b.isLooping() ) {
                b.getPreviousTrack();
            }


        }


    }



    private boolean homeUpdateCooldown;


    /**
     * Shows a cancelable dialog from the maven_message_dialog layout with the given title and
     * message; must be called on the UI thread.
     */
    private void showMessageDialog(String title, String message,
                                   DialogInterface.OnDismissListener dismiss) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.maven_message_dialog, null, false);

        alertDialog.setView(v);
        alertDialog.setCancelable(true);
        final AlertDialog alert = alertDialog.create();
        // The listener fires however the dialog closes, whether by the OK button, back or a touch
        // outside.
        alert.setOnDismissListener(dismiss);


        TextView titleView = v.findViewById(R.id.message_dialog_title);
        TextView textView = v.findViewById(R.id.message_dialog_message);
        Button ok  = v.findViewById(R.id.message_dialog_btn_ok);
        titleView.setText(title);
        textView.setText(message);

        // OK only dismisses, so any follow-up action belongs in the dismiss listener.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        alert.show();
    }


}
