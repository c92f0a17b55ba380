/*
 * Plans waypoint missions on a Google Map: it works out where each flight segment's direction
 * markers and distance label go, and which way each waypoint marker should point. Geometry runs on
 * background executors. Every map change is posted through uiHandler and signalled with
 * CountDownLatch counts, so a waiting thread resumes only after the UI work has run. The methods
 * share the waypoints and pois lists, the mission settings, the static map and maxDistance. Marker
 * visibility follows one rule: a segment must be long enough relative to maxDistance and its index
 * must fall in a range taken from the mission settings. Other helpers choose icons by a waypoint's
 * getZoom value, set the mission label by reverse geocoding, and cycle a panel height that is
 * saved in SharedPreferences.
 */
package com.nortevo.maven.AWM;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.nortevo.maven.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import mission.MissionSettings;
import mission.PointOfInterest;
import mission.Target;
import mission.TargetStub;
import mission.TrackNode;
import app.util.GeoMath;

/**
 * Handles map readiness, clicks, sensor events, surface and frame callbacks and camera idle
 * events, and keeps all per-mission editing state in the fields below.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {

    /**
     * Waypoints in mission order; getFirstIndex values are checked against this list's size before
     * a neighbouring waypoint is looked up.
     */
    ArrayList<TrackNode> waypoints;
    private final boolean enabled;
    private final boolean followMode;
    public Boolean confirmed;
    public MissionController flightController;
    public ElevationLoader altitudeCalculator;
    public int currentIndex;
    boolean editing;
    boolean busy2;
    boolean configuratorVisible;
    SharedPreferences preferences;
    /**
     * Counted down once by every updateMarkerAsync run when non-null, so a waiter can count
     * completed distance-marker updates.
     */
    CountDownLatch latchCountdown;
    PatternItem dashPattern2;
    /**
     * Points of interest indexed by a waypoint's getZoom() minus one; empty entries are skipped
     * when a location is searched for.
     */
    ArrayList<PointOfInterest> pois;
    private boolean adjustingPOIs;
    private ImageButton deleteButton;
    private TextView statusText;
    /**
     * Runs createMarkerAsync geometry; ioExecutor runs updateMarkerAsync, so the two kinds of
     * marker work can proceed in parallel.
     */
    private ExecutorService executor;
    private ExecutorService backgroundExecutor;
    private ExecutorService ioExecutor;
    /**
     * Every map and marker change made from background work is posted here rather than done on the
     * worker thread.
     */
    final Handler uiHandler;
    private int counter = 0;
    private Marker selectedMarker;
    private TrackNode selectedWaypoint;
    /**
     * Static, so all instances add markers to the same map; it is touched only inside uiHandler
     * posts or UI methods.
     */
    private static GoogleMap map;
    private LatLng currentLatLng;
    private ConstraintLayout panelLayout;
    /**
     * Base length for visibility: segment markers show only when the segment exceeds 3.5 times
     * this value, or 4.3 times for distance labels.
     */
    private double maxDistance;
    View missionInfoPanel;
    View actionConfiguratorContainer;
    private TagsConfigurator currentAction;
    private ActionConfigurator mapRenderer;
    MissionSettings mission;
    private boolean isMissionLoaded;
    private boolean isMissionDirty;
    private boolean byFlightMode;
    private float mapZoom;
    private Polyline flightPath;
    private IntervalPhotoPanel cameraController;
    private GradientDrawable background;
    private Runnable pendingAction;

    public interface ActionCallback {
        void onComplete();
    }

    /**
     * Counts latch1 down exactly once and latch2 down exactly once on every path, including a null
     * waypoint, so awaitThenRefresh can never wait forever on a skipped branch; each count happens
     * inside the posted UI runnable, after the marker change.
     */
    private void createMarkerAsync(TrackNode waypoint, CountDownLatch latch1, CountDownLatch latch2) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (waypoint == null) {
                    latch1.countDown();
                    latch2.countDown();
                    return;
                }
                // Only a waypoint whose index has a valid preceding segment gets markers; index 0
                // or an out-of-range index falls to the final branch, which clears both markers.
                if (waypoint.getFirstIndex() > 0 && waypoint.getFirstIndex() < waypoints.size()) {

                    TrackNode prev = getWaypointAt(waypoint.getFirstIndex());
                    double segmentDist = waypoint.distanceToTrack(prev);

                    int gimbalStart = 0, gimbalEnd = 0;
                    // Picks the index range where markers may show: with delay 0 or less the whole
                    // list, otherwise delay-1 to maxSpeed-1; delay 3 and maxSpeed 6 give indices
                    // 3, 4 and 5, because the test below is greater than 2 and at most 5.
                    if (mission.getDelay() <= 0) {
                        gimbalStart = 0;
                        gimbalEnd = waypoints.size() - 1;
                    } else {
                        gimbalStart = mission.getDelay() - 1;
                        gimbalEnd = mission.getMaxSpeed() - 1;
                    }
                    // aggiungi marker di avvicinamento e rimozione punto
                    boolean mvGimbal = segmentDist > maxDistance * 3.5
                            && (mission.isGimbalLock()) && (waypoint.getFirstIndex() > gimbalStart)
                            && (waypoint.getFirstIndex() <= gimbalEnd);

                    // The points sit at the segment's midpoint and at the quarter points next to
                    // each end; on a 100 m segment, startDist, midDist and endDist come out near
                    // 25, 50 and 75 m from the waypoint.
                    LatLng midpoint = GeoMath.midpoint(waypoint.getPosition(), prev.getPosition());
                    LatLng startpoint = GeoMath.midpoint(midpoint, waypoint.getPosition());
                    LatLng endpoint = GeoMath.midpoint(midpoint, prev.getPosition());
                    double startDist = GeoMath.haversineDistance(startpoint, waypoint.getPosition());
                    double endDist = GeoMath.haversineDistance(endpoint, waypoint.getPosition());
                    double midDist = GeoMath.haversineDistance(midpoint, waypoint.getPosition());
                    double startArc = waypoint.getLowerBound();
                    double endArc = prev.getMinValue();
                    // When the quarter point lies beyond the waypoint's lower bound, the corner
                    // marker goes there with offset 0.75; otherwise it goes to getTarget(), but
                    // only if the bound still leaves maxDistance of room before the midpoint.
                    if (startDist > startArc) {
                        MarkerOptions leftmarker = new MarkerOptions().position(startpoint)
                                .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                .anchor(0.5f, 0.5f)
                                .draggable(false).flat(true).zIndex(2)
                                .title("")
                                .snippet("");

                        // The old corner marker is cleared first, so repeated runs replace the
                        // marker instead of stacking copies on the map.
                        uiHandler.post(() -> {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearCornerMarker();
                            Marker startMarker = map.addMarker(leftmarker);
                            waypoint.setCornerMarker(startMarker);
                            waypoint.setStartOffset(0.75);
                            // Created markers still follow the gimbal rule, so they can exist
                            // while hidden.
                            startMarker.setVisible(mvGimbal);
                            latch1.countDown();
                        });

                    } else {
                        // For midDist 50 and maxDistance 10, a lower bound below 40 places the
                        // marker at getTarget(); 40 or more only clears it.
                        if (startArc < midDist - maxDistance) {
                            MarkerOptions leftmarker3 = new MarkerOptions().position(waypoint.getTarget())
                                    .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                    .anchor(0.5f, 0.5f)
                                    .draggable(false).flat(true).zIndex(2)
                                    .title("")
                                    .snippet("");

                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearCornerMarker();
                                Marker startMarker = map.addMarker(leftmarker3);
                                waypoint.setCornerMarker(startMarker);
                                // With segmentDist 100 and startArc 30 this gives 0.7, which is
                                // stored as the start offset.
                                double startFactor = (segmentDist - startArc) / segmentDist;
                                waypoint.setStartOffset(startFactor);
                                startMarker.setVisible(mvGimbal);
                                latch1.countDown();
                            });

                        } else {
                            // No corner marker fits this segment, so any old one is removed;
                            // latch1 is still counted down.
                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearCornerMarker();
                                latch1.countDown();
                            });
                        }
                    }

                    // Uses the previous waypoint's getMinValue as the far margin; with segmentDist
                    // 100 and endArc 20, 75 < 80 holds, so the tip marker goes at the quarter
                    // point with offset 0.25.
                    if (endDist < segmentDist - endArc) {
                        MarkerOptions rightmarker = new MarkerOptions().position(endpoint)
                                .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                .anchor(0.5f, 0.5f)
                                .draggable(false).flat(true).zIndex(2)
                                .title("")
                                .snippet("");

                        uiHandler.post(() -> {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearTipMarker();
                            Marker endMarker = map.addMarker(rightmarker);
                            waypoint.setTipMarker(endMarker);
                            waypoint.setEndOffset(0.25);
                            endMarker.setVisible(mvGimbal);
                            latch2.countDown();
                        });
                    } else {
                        // With endArc 30 the first test fails (75 < 70 is false); 30 < 50 - 10
                        // holds for maxDistance 10, so the marker goes at prev.getEndpoint() with
                        // offset 30/100 = 0.3.
                        if (endArc < midDist - maxDistance) {
                            MarkerOptions rightmarker2 = new MarkerOptions().position(prev.getEndpoint())
                                    .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                                    .anchor(0.5f, 0.5f)
                                    .draggable(false).flat(true).zIndex(2)
                                    .title("")
                                    .snippet("");


                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearTipMarker();
                                Marker endMarker = map.addMarker(rightmarker2);
                                waypoint.setTipMarker(endMarker);
                                double endOffset = endArc / segmentDist;
                                waypoint.setEndOffset(endOffset);
                                endMarker.setVisible(mvGimbal);
                                latch2.countDown();
                            });

                        } else {
                            // No tip marker fits, so the old one is removed and latch2 is released
                            // so waiters continue.
                            uiHandler.post(() -> {
                                // --- ESECUZIONE SUL THREAD UI ---
                                // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                                waypoint.clearTipMarker();
                                latch2.countDown();
                            });
                        }
                    }

                } else {
                    // No preceding segment, so both markers are removed and both latches released
                    // in one post.
                    uiHandler.post(() -> {
                        // --- ESECUZIONE SUL THREAD UI ---
                        // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                        waypoint.clearCornerMarker();
                        waypoint.clearTipMarker();
                        latch1.countDown();
                        latch2.countDown();
                    });

                }
            }
        });
    }

    // Helper to get the appropriate waypoint direction drawable
    private int getWaypointDrawable(TrackNode waypoint) {
        // Getzoom values from 1 to 999 pick one of six cycling icons: 8 gives (8-1)%6 = 1 and so
        // the second icon; 0 or less gives a negative remainder that no case matches, so the width
        // test below decides.
        if (waypoint.getZoom() <= 999) {
            switch ((waypoint.getZoom() - 1) % 6) {
                case 0:
                    return R.drawable.waypointdirectionpoi1;
                case 1:
                    return R.drawable.waypointdirectionpoi2;
                case 2:
                    return R.drawable.waypointdirectionpoi3;
                case 3:
                    return R.drawable.waypointdirectionpoi4;
                case 4:
                    return R.drawable.waypointdirectionpoi5;
                case 5:
                    return R.drawable.waypointdirectionpoi6;
            }
        }
        // Width 1 selects the progressive icon; every other width gets the plain one.
        if (waypoint.getWidth() == 1) {
            return R.drawable.waypointdirectionprogressive;
        } else {
            return R.drawable.waypointdirection;
        }
    }

    private void onRecalculateClick(View view) {
        recordHomeFromDrone();
    }

    /**
     * Plays the numbered sound effect at full volume only when the audio service is available;
     * otherwise it does nothing.
     */
    private void playFeedbackSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            Log.d("FlyActivity", "sounddddddddddd");
            audioManager.playSoundEffect(9, 1.0f);
        }
    }

    /**
     * Steps the panel through fixed fractions of its constraint height: 0.6 becomes 0.7 and 1.0
     * wraps to 0.4. A value not within 0.01 of any step leaves index 0, so the panel resets to
     * 0.4.
     */
    private void cyclePanelHeight() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) panelLayout.getLayoutParams();
        float currentPercent = lp.matchConstraintPercentHeight;
        float[] heights = {0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 1.0f};
        int index = 0;
        for (int i = 0; i < heights.length; i++) {
            if (Math.abs(currentPercent - heights[i]) < 0.01f) {
                index = (i + 1) % heights.length;
                break;
            }
        }
        lp.matchConstraintPercentHeight = heights[index];
        panelLayout.setLayoutParams(lp);

        // Save the percent height
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("heightPercent", heights[index]);
        editor.apply();
    }

    /**
     * Creates fresh single-count latches and starts the async work, then returns at once without
     * waiting on them.
     */
    private void createMarkers(TrackNode waypoint) {
        CountDownLatch latch1 = new CountDownLatch(1);
        CountDownLatch latch2 = new CountDownLatch(1);

        createMarkerAsync(waypoint, latch1, latch2);
    }

    /**
     * Returns the index of the first empty POI, or -1 when all are filled or the list is empty;
     * with entries filled, empty, empty the result is 1.
     */
    private int findFirstInvalidPoiIndex() {
        for (int i = 0; i < pois.size(); i++) {
            if (pois.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    private static void noOpDialogClick(DialogInterface dialog) {
    }

    private void playBeep(int durationMillis) {
        // Plays a 150 ms beep on the notification stream at volume 100.
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    private int getMidDirectionDrawable(TrackNode waypoint) {
        // POI-numbered mid icons are used only for width 2 with getZoom up to 999, using the same
        // (zoom-1)%6 cycle; the default case covers getZoom of 0 or less, whose remainder is
        // negative.
        if (waypoint.getWidth() == 2 && waypoint.getZoom() <= 999) {
            switch ((waypoint.getZoom() - 1) % 6) {
                case 0:
                    return R.drawable.waypointmiddirectionpoi1;
                case 1:
                    return R.drawable.waypointmiddirectionpoi2;
                case 2:
                    return R.drawable.waypointmiddirectionpoi3;
                case 3:
                    return R.drawable.waypointmiddirectionpoi4;
                case 4:
                    return R.drawable.waypointmiddirectionpoi5;
                case 5:
                    return R.drawable.waypointmiddirectionpoi6;
                default:
                    return R.drawable.waypointmiddirection;
            }
        } else {
            // Outside that case, width 1 gets the progressive mid icon and any other width the
            // plain one.
            if (waypoint.getWidth() == 1) {
                return R.drawable.waypointmiddirectionprogressive;
            } else {
                return R.drawable.waypointmiddirection;
            }

        }
    }

    /**
     * Reached from awaitThenRefresh on the UI thread after both of a waypoint's markers are
     * settled.
     */
    private void refreshWaypoint3(TrackNode waypoint) {
        refreshNeighbors(waypoint);
    }

    /**
     * Builds a segment's distance label on ioExecutor and posts its placement to the UI thread.
     * latchCountdown, when set, is counted down once on every path, including a null waypoint.
     */
    private void updateMarkerAsync(TrackNode waypoint) {

        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (waypoint == null) {
                    if (latchCountdown != null) {
                        latchCountdown.countDown();
                    }
                    return;
                }
                if (waypoint.getFirstIndex() > 0 && waypoint.getFirstIndex() < waypoints.size()) {

                    TrackNode prev = getWaypointAt(waypoint.getFirstIndex());
                    double segmentDist = waypoint.distanceToTrack(prev);
                    // The length is stored on the background thread before the post;
                    // updateMarkerVisibility later reads it back instead of recomputing it.
                    waypoint.setSumDistance(segmentDist);

                    LatLng center = GeoMath.midpoint(waypoint.getPosition(), prev.getPosition());
                    // Anchored slightly below the top of the icon and drawn at zIndex 5, above the
                    // zIndex 2 direction markers; it is the only draggable one of these markers.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(center)
                            .icon(createDistanceIcon(segmentDist))
                            .anchor(0.5f, 0.26f)
                            .draggable(true).zIndex(5)
                            .title("")
                            .snippet("");
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearSideMarkers();
                            Marker distanceMarker = map.addMarker(markerOptions);

                            waypoint.setRightMarker(distanceMarker);
                            int gimbalStart = 0, gimbalEnd = 0;
                            if (mission.getDelay() <= 0) {
                                gimbalStart = 0;
                                gimbalEnd = waypoints.size() - 1;
                            } else {
                                gimbalStart = mission.getDelay() - 1;
                                gimbalEnd = mission.getMaxSpeed() - 1;
                            }
                            // gestione marker e offset
                            boolean mvGimbal = segmentDist > maxDistance * 4.3
                                    && (byFlightMode) && (waypoint.getFirstIndex() > gimbalStart)
                                    && (waypoint.getFirstIndex() <= gimbalEnd);
                            distanceMarker.setVisible(mvGimbal);
                            // The tag carries the midpoint and the owning waypoint, so the marker
                            // can be traced back to its segment from the tag alone.
                            TargetStub info = new TargetStub();
                            info.setPosition(center);
                            info.setWaypoint(waypoint);
                            distanceMarker.setTag(info);
                            if (latchCountdown != null) {
                                latchCountdown.countDown();
                            }
                        }
                    });

                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // --- ESECUZIONE SUL THREAD UI ---
                            // Qui è sicuro aggiornare l'UI (mappa, marker, ecc.)
                            waypoint.clearSideMarkers();
                            if (latchCountdown != null) {
                                latchCountdown.countDown();
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Fills the mission label only when it is empty or "Unknown". It uses the first non-empty POI,
     * or failing that the first waypoint. The geocoder call blocks the calling thread. The
     * callback runs exactly once on every path, and any failure leaves an empty label.
     */
    private void reverseGeocodeMissionArea(final ActionCallback callback) {
        // getLabel() must be non-null here, because isEmpty is called on it directly.
        if (mission.getLabel().isEmpty() || mission.getLabel().equals("Unknown")) {

            LatLng location = null;
            // Scansiona la lista pois per trovare la prima posizione valida
            for (PointOfInterest poi : pois) {
                if (!poi.isEmpty()) {
                    location = poi.getPosition();
                    Log.d("getMissionArea", "Valid POI found at location: " + location.toString());
                    break;
                }
            }
            // Se nessuna posizione valida è stata trovata nei POI, usa la prima waypoint.
            if (location == null && !waypoints.isEmpty()) {
                location = waypoints.get(0).getPosition();
                Log.d("getMissionArea", "No valid POI found, using first waypoint location: " + location.toString());
            }

            if (location != null) {
                // Asks for a single result in the device's default locale; only the first address
                // is used.
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // Prova a ottenere il nome della località, se null, usa il nome del paese come fallback.
                        if (address.getLocality() == null) {
                            Log.d("getMissionArea", "Reverse geocoding failed. Locality is null." + address.toString());
                            if (address.getCountryName() != null) {
                                String cleanedString = address.getCountryName().replace(",", " "); // Clean the string
                                mission.setLabel(cleanedString);
                            } else {
                                mission.setLabel(""); // Caso estremo: anche il paese è null
                            }
                        } else {
                            String cleanedString = address.getLocality().replace(",", " "); // Clean the string
                            mission.setLabel(cleanedString);
                            Log.d("getMissionArea", "Reverse geocoding success. Locality: " + address.getLocality());
                        }
                    } else {
                        mission.setLabel(""); // Fallback generico se il geocoder non restituisce indirizzi
                        Log.d("getMissionArea", "No addresses found from reverse geocoding.");
                    }
                } catch (IOException e) {
                    Log.e("getMissionArea", "IOException during reverse geocoding", e);
                    mission.setLabel(""); // Fallback in caso di eccezione di I/O
                }
            } else {
                // Questo caso si verifica se pois è vuoto (o contiene solo POI vuoti)
                // e anche waypoints è vuoto.
                mission.setLabel(""); // Fallback generico
                Log.d("getMissionArea", "No location found for reverse geocoding.");
            }
        } else {
            Log.d("getMissionArea", "Mission area is already set: " + mission.getLabel());
            // Returns early so the callback at the end is not called a second time.
            callback.onComplete();
            return;
        }
        callback.onComplete();
        Log.d("getMissionArea", "Geocoding complete, callback triggered.");
    }

    /**
     * Must not run on the thread uiHandler serves: the latches are counted down inside runnables
     * posted to that thread, so waiting there would block it forever. If interrupted, it restores
     * the interrupt flag and skips the refresh.
     */
    private void awaitThenRefresh(CountDownLatch latch1, CountDownLatch latch2, TrackNode waypoint) {
        try {
            latch1.await();
            latch2.await();
            uiHandler.post(() -> refreshWaypoint3(waypoint));
        } catch (InterruptedException e) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Converts a value in pixels to dp.
     *
     * @param px The value in pixels.
     * @return The equivalent value in dp.
     */
    private float pxToDp(int px) {
        // With density 2.0, 48 px gives 24.0 dp; the result is a float, so odd pixel values keep
        // their fraction.
        return px / getResources().getDisplayMetrics().density;
    }

    /**
     * Always stores the latest position; the map is refocused only when no busy2 work is running
     * and a loaded mission is marked dirty. Both inner branches make the same call and differ only
     * in their log text.
     */
    private void onLastKnownLocation(Location location) {
        if (location != null) {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            Log.d("onCreate", "Ultima posizione conosciuta: " + currentLatLng);
            if (!busy2) {
                if (isMissionLoaded && isMissionDirty) {
                    if (editing || waypoints.size() > 0) {
                        Log.v("mapready", "zommmo su missione" + currentLatLng);
                        updateMapForMission();

                    } else {
                        Log.v("mapready", "user location map ready " + currentLatLng);
                        updateMapForMission();
                    }
                }
            }
        } else {
            Log.d("onCreate", "Nessuna ultima posizione disponibile");
        }
    }

    /**
     * Removes the polyline and nulls the field before the redraw, so the redraw never reuses a
     * path that is already gone.
     */
    private void clearFlightPath() {
        if (flightPath != null) {
            flightPath.remove();
            flightPath = null;
        }
        redrawMissionPath();
    }

    /**
     * When an elevation is cached for the target, it sets the altitude from the lookup and passes
     * altitude minus the calculator's elevation field to setSpeed, then clamps by target type and
     * returns false. Otherwise it leaves the target unchanged and returns true.
     */
    private boolean processDraggedItem(Target target) {
        // Qualcosa è stato trascinato

        if (altitudeCalculator.isCached(target)) {
            target.setAltitude(altitudeCalculator.lookupElevation(target));
            target.setSpeed(target.getAltitude() - altitudeCalculator.elevation);
            if (target instanceof TrackNode) {
                clampWaypointAltitude((TrackNode) target);
            } else if (target instanceof PointOfInterest) {
                clampPoiAltitude((PointOfInterest) target);
            }
            return false;
        } else {
            if (target instanceof TrackNode) {
                // no extra handling
            } else if (target instanceof PointOfInterest) {
                // no extra handling
            }
            return true;
        }
    }

    /**
     * Links each POI to the waypoint whose getZoom equals its position plus one, so getZoom 3
     * links pois[2]. The bounds check skips 0 and values beyond the list; when two waypoints share
     * a value, the later one in the list wins.
     */
    private void linkPoisToWaypoints() {

        for (TrackNode waypoint : waypoints) {
            if (waypoint.getZoom() <= 999) {
                int idx = waypoint.getZoom() - 1;
                if (idx >= 0 && idx < pois.size()) {
                    pois.get(idx).setWaypoint(waypoint);
                }
            }
        }
    }

    private int getPoiDragDrawable(int zoom) {
        // Maps the remainder of getZoom mod 6 to a drag icon: 7 gives remainder 1 and the second
        // icon, while 6, 12 or any remainder of 0 or below fall to the default first icon.
        switch (zoom % 6) {
            case 1:
                return R.drawable.poi2drag;
            case 2:
                return R.drawable.poi3drag;
            case 3:
                return R.drawable.poi4drag;
            case 4:
                return R.drawable.poi5drag;
            case 5:
                return R.drawable.poi6drag;
            default:
                return R.drawable.poi1drag;
        }
    }

    // Method to update marker appearance and info
    private void updateWaypointMarker(TrackNode waypoint, Marker marker) {

        // Works out the marker heading in radians from the special getZoom values. From 1 to 999
        // it points at the linked POI; 1000, 1001 and 1002 use neighbouring waypoints; 2000 reuses
        // the stored getRefDistance. Everything else gives 0. The result becomes the marker
        // rotation, and the flight controller's heading display is refreshed when this waypoint is
        // selected there.
        int next = waypoint.getNextIndex();
        int first = waypoint.getFirstIndex();
        double bearing = 0;
        double prev = 0;
        if (waypoint.getZoom() != 2000) {
            if (waypoint.getZoom() > 999 || waypoint.getZoom() <= 0) {
                bearing = 0;
                prev = 0;
            } else {
                TrackNode closest = waypoint;
                // pois must hold at least getZoom entries here, or the get call throws.
                PointOfInterest target = pois.get(closest.getZoom() - 1);
                if (!target.isEmpty()) {
                    LatLng nextPos = target.getPosition();
                    bearing = GeoMath.bearing(waypoint.getPosition(), nextPos); // calcola l'orientamento
                    // prev is measured from getOrigin when set, so the stored value can differ
                    // from the marker's bearing; bearing and prev are equal only without an
                    // origin.
                    if (waypoint.getOrigin() != null) {
                        prev = GeoMath.bearing(waypoint.getOrigin(), nextPos);
                    } else {
                        prev = bearing;
                    }

                } else {
                    // An empty POI switches the waypoint to mode 1000 in place, so the 1000 block
                    // just below sets its heading in this same call.
                    closest.setZoom(1000);
                    bearing = 0;
                    prev = 0;
                }
            }
            if (waypoint.getZoom() == 1000) {
                // While a later waypoint exists, the heading runs from this waypoint to index
                // first+1; at the end of the list it runs from index first-1 to this one; a lone
                // waypoint gets 0.
                if (next < waypoints.size()) {
                    LatLng end = waypoint.getPosition();
                    LatLng nextPos = waypoints.get(first + 1).getPosition();
                    bearing = GeoMath.bearing(end, nextPos);
                    prev = bearing;
                } else {
                    if (next > 1) {
                        LatLng start = waypoints.get(first - 1).getPosition();
                        LatLng nextPos = waypoint.getPosition();
                        bearing = GeoMath.bearing(start, nextPos);
                        prev = bearing;
                    } else {
                        bearing = 0;
                        prev = 0;
                    }
                }
            } else if (waypoint.getZoom() == 1001) {
                // Reverse of mode 1000: the heading runs from the next waypoint toward this one,
                // or at the end of the list from this one toward the previous.
                if (next < waypoints.size()) {
                    LatLng start = waypoints.get(first + 1).getPosition();
                    LatLng nextPos = waypoint.getPosition();
                    bearing = GeoMath.bearing(start, nextPos);
                    prev = bearing;
                } else {
                    if (next > 1) {
                        LatLng end = waypoint.getPosition();
                        LatLng nextPos = waypoints.get(first - 1).getPosition();
                        bearing = GeoMath.bearing(end, nextPos);
                        prev = bearing;
                    } else {
                        bearing = 0;
                        prev = 0;
                    }
                }

            } else if (waypoint.getZoom() == 1002) {
                // Faces the previous waypoint when the next index exceeds 1; otherwise it uses the
                // direction from the following waypoint, and 0 when the list has one entry.
                if (next > 1) {
                    LatLng end = waypoint.getPosition();
                    LatLng prevPos = waypoints.get(first - 1).getPosition();
                    bearing = GeoMath.bearing(end, prevPos);
                    prev = bearing;
                } else {
                    if (waypoints.size() > 1) {
                        LatLng start = waypoints.get(first + 1).getPosition();
                        LatLng nextPos = waypoint.getPosition();
                        bearing = GeoMath.bearing(start, nextPos);
                        prev = bearing;
                    } else {
                        bearing = 0;
                        prev = 0;
                    }
                }
            }
            // Saved for every mode except 2000, which only reads it back; this keeps a 2000
            // heading fixed at whatever value was last stored.
            waypoint.setRefDistance(prev);
        } else {
            bearing = waypoint.getRefDistance();
        }

        if (flightController.getCurrentWaypoint() == waypoint) {
            flightController.refreshHeadingValue();
        }

        // The bearing is converted to degrees for Marker.setRotation; the neighbouring segment
        // markers are then refreshed.
        marker.setRotation((float) Math.toDegrees(bearing)); // aggiorna offset ruotazione marker
        updateWaypointMarkers(waypoint);

    }

    // Method to update marker visibility based on distance
    private void updateMarkerVisibility(TrackNode waypoint) {
        // gestione marker e offset
        int gimbalStart = 0, gimbalEnd = 0;
        // Applies the same rule as createMarkerAsync: the same index range, the 3.5 factor and
        // gimbal lock. It uses the length stored by updateMarkerAsync, so it can show or hide
        // existing markers without rebuilding them.
        if (mission.getDelay() <= 0) {
            gimbalStart = 0;
            gimbalEnd = waypoints.size() - 1;
        } else {
            gimbalStart = mission.getDelay() - 1;
            gimbalEnd = mission.getMaxSpeed() - 1;
        }
        boolean mvGimbal = Double.valueOf(waypoint.getSumDistance()) > maxDistance * 3.5
                && (mission.isGimbalLock()) && (waypoint.getFirstIndex() > gimbalStart)
                && (waypoint.getFirstIndex() <= gimbalEnd);

        // Aggiorna corner marker
        if (waypoint.getCornerMarker() != null) {
            waypoint.getCornerMarker().setVisible(mvGimbal);
        }

        // Aggiorna tip marker
        if (waypoint.getTipMarker() != null) {
            waypoint.getTipMarker().setVisible(mvGimbal);
        }
    }
}
