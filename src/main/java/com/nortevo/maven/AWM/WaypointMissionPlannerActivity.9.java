/*
 * Plans a mission on a Google Map from two lists, pois and the TrackNode waypoints, and keeps
 * their markers, panels and elevations in step as items are added, moved or selected.
 * computeWaypointGeometry derives each node's leg lengths, slopes, turn offsets and cumulative
 * bounds from its neighbours, and shrinks timers until the legs have room. Marker icons are built
 * on short-lived four-thread pools, then a runnable posted to uiHandler adds the markers to the
 * map, with CountDownLatch objects coordinating the follow-up refreshes on extra threads.
 * Camera-idle events copy the map bearing to googleMap, flightController and missionLayer, and
 * onClick routes the buttons to their actions.
 */
package com.nortevo.maven.AWM;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.nortevo.maven.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import mission.MissionSettings;
import mission.PointOfInterest;
import mission.TrackNode;
import app.util.GeoMath;
import app.util.MapCenterDistance;

/**
 * Activity per la pianificazione delle missioni con punti di interesse (POI)
 * e waypoint sulla mappa.
 * <p>
 * Integra la mappa (Google Maps) e la visualizzazione Cesium, e permette
 * interazioni come aggiunta, selezione e modifica di POI e waypoint.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        View.OnClickListener,
        SensorEventListener,
        SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener,
        GoogleMap.OnCameraIdleListener {

    /**
     * Static map the markers are added to and that onCameraIdle reads; googleMap below is a second
     * map whose camera is only made to follow map's bearing.
     */
    private static GoogleMap map;
    View missionInfoPanel;
    View intervalPhotoConfiguratorContainer;
    View listPanel;
    private TextView statusText2;
    private CameraController poiAdapter;
    private GoogleMap googleMap;
    public MissionController flightController;
    View byFlightToolbar;
    TextView addPoiLabel;
    private ImageButton waypointButton;
    public ElevationLoader altitudeCalculator;
    LocationRequest locationRequest;
    final Handler uiHandler;
    PatternItem dashPattern2;
    public int mode;
    public PoiPanel missionLayer;
    View mapContainerView;
    private MapCenterDistance mapCircleDistance;
    /**
     * Reset to 0 by resetMissionView.
     */
    private int counter = 0;
    private final boolean enabled;
    private final boolean followMode;
    /**
     * Set to true once every waypoint marker has been added and the waypoint button is shown.
     */
    private boolean dialogHelper;
    private MissionExecutor droneController;
    /**
     * Zoom level seen at the last waypoint-marker refresh, so onCameraIdle refreshes again only
     * when the zoom changes.
     */
    private float mapZoom;
    private int currentPoiIndex;
    private Boolean editMode;
    private boolean byFlightMode;
    /**
     * Set by selectWaypoint; addPoiWaypoint attaches it to a POI and then clears it.
     */
    private TrackNode selectedWaypoint;

    private ExecutorService backgroundExecutor;
    /**
     * Holds the camera bearing, not the zoom: onCameraIdle stores it and forwards it to googleMap,
     * flightController and missionLayer.
     */
    float lastZoom;
    ArrayList<TrackNode> waypoints;
    private Marker selectedMarker;
    private ImageButton configureWaypointButton;
    private IntervalPhotoPanel cameraController;
    private ImageButton addButton;
    private ImageButton deleteButton;
    private ImageButton altitudeButton;
    private WebView cesiumView;
    private Marker gimbalTargetMarker;
    private Runnable pendingAction;
    /**
     * Recomputed on each camera idle from the map's centre-to-top distance and the map view
     * height.
     */
    private double maxDistance;
    boolean configuratorVisible;
    boolean defaultViewActive;
    /**
     * Replaced by each marker-building method and sized to that method's marker count; waiting
     * threads read the field when they call await, so they use whichever latch was assigned last.
     */
    CountDownLatch latchCountdown;
    private boolean busy;
    private TagsConfigurator currentAction;
    MissionSettings mission;
    RelativeLayout photoLayout;
    LinearLayout bottomLayout;
    // Lista dei POI
    ArrayList<PointOfInterest> pois;

    /**
     * Calcola la geometria e i parametri fisici di un waypoint, includendo distanze,
     * angoli, direzioni e vincoli di movimento, quote e proiezioni.
     *
     * @param C       Waypoint corrente
     * @param A       Waypoint precedente
     * @param B       Waypoint successivo
     */
    public void computeWaypointGeometry(TrackNode C, TrackNode A, TrackNode B) {

        // With a predecessor, SumDistance is the horizontal distance to A, Smoothing the straight
        // 3D length by Pythagoras and Rise the slope angle; for 30 horizontal and a RawValue
        // difference of 40 this gives Smoothing 50 and Rise atan(40/30), about 0.927 rad.
        if (A != null) {
            C.setSumDistance(C.distanceToTrack(A));
            double deltaQuota = C.getRawValue() - A.getRawValue();
            C.setSmoothing(Math.sqrt(C.getSumDistance() * C.getSumDistance() + deltaQuota * deltaQuota));
            C.setRise(Math.atan(deltaQuota / C.getSumDistance()));
        } else {
            C.setSumDistance(0);
            C.setSmoothing(0);
            C.setRise(0);
        }

        // Same derivation for the outgoing leg: LastDistance, Coefficient as the 3D length and
        // Variance as the slope toward B; the last node gets zeros.
        if (B != null) {
            C.setLastDistance(C.distanceToTrack(B));
            double deltaQuota2 = B.getRawValue() - C.getRawValue();
            C.setCoefficient(Math.sqrt(C.getLastDistance() * C.getLastDistance() + deltaQuota2 * deltaQuota2));
            C.setVariance(Math.atan(deltaQuota2 / C.getLastDistance()));
        } else {
            C.setLastDistance(0);
            C.setCoefficient(0);
            C.setVariance(0);
        }

        // Timer is projected onto the horizontal with the cosine of each slope: a Timer of 10
        // gives 10 on a flat leg and 5 on a 60-degree leg, so LowerBound and MinValue shrink as
        // the legs steepen.
        C.setLowerBound(C.getTimer() * Math.cos(C.getRise()));
        C.setMinValue(C.getTimer() * Math.cos(C.getVariance()));


        // Turn offsets are computed only for interior nodes whose isActive2 is false; first and
        // last nodes, and flagged nodes, take the else branch that collapses every offset onto the
        // node's position.
        if (A != null && B != null && !C.isActive2()) {
            double bearingCA = GeoMath.bearing(A.getPosition(), C.getPosition());
            double bearingCB = GeoMath.bearing(C.getPosition(), B.getPosition());
            // deltaYaw is the heading change at C between the incoming and outgoing legs, and
            // deltaPitch the slope change, both normalized; Speed2 keeps the larger magnitude, so
            // a yaw of 0.3 and a pitch of -0.5 give 0.5.
            double deltaYaw = GeoMath.normalizeRadians(bearingCB - bearingCA);
            double deltaPitch = GeoMath.normalizeRadians(C.getVariance() - C.getRise());
            C.setSpeed2(Math.max(Math.abs(deltaYaw), Math.abs(deltaPitch)));
            C.setAverageSpeed(Math.abs((deltaYaw)));
            C.setDuration(Math.abs(deltaPitch));

            // These start as the projected timer lengths and become the offset distances back
            // along the incoming leg and forward along the outgoing leg.
            C.setAltitudeGain(C.getLowerBound());
            C.setDistanceToNext(C.getMinValue());
            boolean needsRecalc = false;


            // Verifica spazio tra C e A: si riduce finché lo spazio basta
            // (ricalcolo) o finché entrambi i valori scendono sotto 0.5 (nessun ricalcolo)
            if (C.getSmoothing() * 0.999 < Math.max(C.getTimer(), 0.2) + Math.max(A.getTimer(), 0.2) + 0.1) {
                // Each pass takes 0.5 off the larger timer, with ties going to A. Example:
                // Smoothing 10 with timers C 6 and A 5: 9.99 < 11.1, so C drops to 5.5; 9.99 <
                // 10.6, so C drops to 5.0; 9.99 < 10.1 and the timers tie, so A drops to 4.5; now
                // 9.99 is not below 9.6 and the loop ends asking for a recalc.
                while (true) {
                    if (!(C.getSmoothing() * 0.999 < Math.max(C.getTimer(), 0.2) + Math.max(A.getTimer(), 0.2) + 0.1)) {
                        needsRecalc = true;
                        break;
                    }
                    // The outer if guarantees that the first pass shrinks a timer before any exit
                    // check can succeed.
                    if (C.getTimer() > A.getTimer()) {
                        C.decreaseTimer(0.5);
                    } else {
                        A.decreaseTimer(0.5);
                    }
                    if (C.getTimer() < 0.5 && A.getTimer() < 0.5) break;
                }
            }

            // Verifica spazio tra C e B; se eseguita, il suo esito sostituisce quello precedente
            if (C.getCoefficient() * 0.999 < Math.max(C.getTimer(), 0.2) + Math.max(B.getTimer(), 0.2) + 0.1) {
                needsRecalc = false;
                // Mirrors the loop above against the outgoing leg; a tie takes 0.5 off B, and C's
                // timer may already have been lowered by the first loop.
                while (true) {
                    if (!(C.getCoefficient() * 0.999 < Math.max(C.getTimer(), 0.2) + Math.max(B.getTimer(), 0.2) + 0.1)) {
                        needsRecalc = true;
                        break;
                    }
                    if (C.getTimer() > B.getTimer()) {
                        C.decreaseTimer(0.5);
                    } else {
                        B.decreaseTimer(0.5);
                    }
                    if (C.getTimer() < 0.5 && B.getTimer() < 0.5) break;
                }
            }

            // The recursive pass recomputes LowerBound and MinValue from the shrunk timers; since
            // timers only went down, both space checks now pass and that pass goes on to build the
            // offsets, so this call returns without overwriting its results.
            if (needsRecalc) {
                computeWaypointGeometry(C, A, B);
                return;
            }

            // Genera gli offset geografici
            C.setTarget(GeoMath.destination(C.getPosition(), C.getAltitudeGain(), bearingCA + Math.PI));
            C.setEndpoint(GeoMath.destination(C.getPosition(), C.getDistanceToNext(), bearingCB));
            C.setOrigin(GeoMath.midpoint(
                    GeoMath.destination(C.getPosition(), C.getAltitudeGain() / 2.0, bearingCA + Math.PI),
                    GeoMath.destination(C.getPosition(), C.getDistanceToNext() / 2.0, bearingCB)
            ));

            // Written as a negated >= so that a NaN timer is zeroed as well as any value below
            // 0.5.
            if (!(C.getTimer() >= 0.5)) {
                C.setTimer(0);
            }

            // Active is false when the node is reversed, or when it is not recording and both
            // Width and LineWidth are nonzero; addPoiWaypoint sets both to 2, so such a node ends
            // up inactive here unless it is recording and not reversed.
            C.setActive(!(C.isReversed() || (!C.isRecording() && C.getWidth() != 0 && C.getLineWidth() != 0)));

        } else {
            // Flat case: the three offset points are the node itself and all three heights equal
            // RawValue, so the path passes straight through the node.
            C.setTarget(C.getPosition());
            C.setEndpoint(C.getPosition());
            C.setOrigin(C.getPosition());
            C.setElevation(C.getRawValue());
            C.setHeightAboveGround(C.getRawValue());
            C.setLastTime(C.getRawValue());
            C.setAltitudeGain(0);
            C.setDistanceToNext(0);
        }

        // Scale follows the incoming slope and Weight the outgoing one; a missing neighbour zeroes
        // the matching value and resets the heights to RawValue, overriding whatever the branches
        // above wrote.
        if (A != null) {
            C.setScale(C.getRise());
        } else {
            C.setScale(0);
            C.setElevation(C.getRawValue());
            C.setLastTime(C.getRawValue());
            C.setHeightAboveGround(C.getRawValue());
        }
        if (B != null) {
            C.setWeight(C.getVariance());
        } else {
            C.setWeight(0);
            C.setElevation(C.getRawValue());
            C.setLastTime(C.getRawValue());
            C.setHeightAboveGround(C.getRawValue());
        }

        // For interior nodes, including isActive2 ones, heights are extrapolated along each slope:
        // RawValue 100, LowerBound 10 and a Rise whose tangent is 0.1 give an Elevation of 99,
        // replacing the flat values set above.
        if (A != null && B != null) {
            C.setElevation(C.getRawValue() - C.getLowerBound() * Math.tan(C.getRise()));
            C.setHeightAboveGround(C.getRawValue() + C.getMinValue() * Math.tan(C.getVariance()));
        }

        // Called once C's offset points and heights are settled, before the cumulative bounds
        // below are filled in.
        buildCameraPath(C);

        // For a node with a predecessor: SumDistance plus A's WindowSize minus A's MinValue plus
        // C's MaxValue minus C's LowerBound, e.g. 30 + 40 - 5 + 2 - 5 = 62; the first node gets 0.
        C.setUpperBound(A != null ? C.getSumDistance() + A.getWindowSize() - A.getMinValue() + C.getMaxValue()
                - C.getLowerBound() : 0);

        // WindowStart adds the outgoing distance, C's WindowSize minus MinValue when C has a
        // predecessor, and B's MaxValue minus LowerBound; the last node gets 0.
        if (B != null) {
            double leftPadOffset = C.getLastDistance();
            if (A != null) {
                leftPadOffset += C.getWindowSize() - C.getMinValue();
            }
            C.setWindowStart(leftPadOffset + B.getMaxValue() - B.getLowerBound());
        } else {
            C.setWindowStart(0);
        }
    }


    /**
     * Mostra il pannello di configurazione del waypoint.
     *
     * @param waypoint Waypoint da configurare.
     */
    void showWaypointPanel2(TrackNode waypoint) {
        // The container is shown before cameraController receives the waypoint to display.
        intervalPhotoConfiguratorContainer.setVisibility(View.VISIBLE);
        cameraController.setWaypoint(waypoint);
    }

    /**
     * Aggiunge un waypoint nella posizione geografica indicata.
     *
     * @param location Posizione WGS84.
     * @param tolerance Valore passato ad addWaypoint.
     * @return Valore restituito da addWaypoint.
     */
    public int findWaypointIndex(final LatLng location, final float tolerance) {
        // Only delegates to addWaypoint with a null second argument and passes its result back
        // unchanged.
        return addWaypoint(location, null, tolerance);
    }


    /**
     * Seleziona un waypoint e aggiorna i dati relativi.
     *
     * @param index Indice del waypoint nella lista.
     * @param waypoint Oggetto waypoint rappresentato.
     */
    void selectWaypoint(int index, TrackNode waypoint) {
        // Memorizza il waypoint selezionato per l'aggiornamento successivo
        selectedWaypoint = waypoint;

        // Aggiorna l'indice del POI
        setCurrentPoi(index);
    }


    /**
     * Aggiunge un waypoint di accesso a un POI.
     *
     * @param poiNumber Indice del POI a cui aggiungere il waypoint.
     */
    public void addPoiWaypoint(final int poiNumber) {
        // The body runs later on the UI thread, so setMarkersDraggable at the end of this method
        // takes effect before the waypoint is attached to the POI.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("YourActivity", "fine add poi, " + currentPoiIndex);
                addPoiLabel.setVisibility(View.GONE);
                setMissionInfoVisible(true);
                resetPanels();
                // poiNumber is 1-based; both selectPoi and pois.get use poiNumber - 1, so 0 or a
                // value above pois.size() fails at pois.get.
                poiAdapter.selectPoi(poiNumber - 1);

                // Associa il waypoint selezionato al POI e ne aggiorna la grafica
                if (selectedWaypoint != null) {
                    // ZoomLevel receives the 1-based POI number, and Width and LineWidth of 2 feed
                    // the Active rule in computeWaypointGeometry.
                    selectedWaypoint.setZoomLevel(poiNumber);
                    selectedWaypoint.setWidth(2);
                    selectedWaypoint.setSampleCount(0);
                    selectedWaypoint.setLineWidth(2);
                    configureWaypoint(selectedWaypoint);
                    applyWaypointHeading(selectedWaypoint);
                    refreshMarker(selectedWaypoint);
                    // The last waypoint has no next entry, so the index is checked against
                    // waypoints.size() before the next waypoint's markers are updated.
                    int indexos = selectedWaypoint.getNextIndex();
                    if (indexos < waypoints.size()) {
                        updateWaypointMarkers(waypoints.get(indexos));
                    }
                    pois.get(poiNumber - 1).addWaypoint(selectedWaypoint);
                    // Cleared after attaching so that a later call does not add the same waypoint
                    // to a second POI; with no selection the POI gets no waypoint.
                    selectedWaypoint = null;
                }
            }

        });
        setMarkersDraggable(true);
    }


    public void pauseCesiumAnimation2() {
        String js = "pauseCesiumAnimation();";
        // evaluateJavascript runs the script asynchronously with no result callback, so the export
        // dialog opens without waiting for the animation to pause.
        cesiumView.evaluateJavascript(js, null);

        showKmlExportDialog();
    }


    /**
     * Ripristina la vista principale per la missione attiva.
     */
    public void resetMissionView() {
        // The highlight is removed through clearSelectedMarker before the reference is dropped.
        if (this.selectedMarker != null) {
            clearSelectedMarker();
            this.selectedMarker = null;
        }
        setWaypointInfoVisible(false);
        setPoiInfoVisible(false);
        this.counter = 0;
        // Ripristina l'aspetto dei pulsanti e layout
        addButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));


        bottomLayout.setVisibility(View.VISIBLE);

        // Marks the default layout as showing after the info panels are hidden and the bottom bar
        // is restored.
        defaultViewActive = true;

    }

    /**
     * Aggiorna tutti i waypoint estesi nella mappa.
     */
    public void refreshWaypointMarkers2() {
        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                TrackNode wp = waypoints.get(i);
                // Waypoints that are not extended are left as they are.
                if (wp.isExtended()) {
                    refreshWaypoint(wp);
                }
            }
        }
    }

    /**
     * Mostra la lista delle missioni disponibili.
     *
     * @param tags Lista di tag o identificativi delle missioni.
     */
    void showMissionList(List<String> tags) {
        listPanel.setVisibility(View.VISIBLE);
        // The panel becomes visible before currentAction receives the tags.
        currentAction.setTags(tags);
    }

    /**
     * Sposta un POI in una nuova posizione e aggiorna elevazioni.
     *
     * @param poi POI da spostare.
     * @param position Nuova posizione geografica.
     */
    public void movePoi(final PointOfInterest poi, final LatLng position) {
        poi.setPosition(position);
        // The POI's flag is cleared, it is highlighted and its linked waypoints are removed before
        // the new elevation is looked up.
        setPoiIndexFlag(poi.getIndex(), false);
        highlightPoi(poi.getIndex());
        removeWaypointsOfPoi(poi.getIndex());
        Double lastPosition = altitudeCalculator.lookupElevation(poi);
        // When lookupElevation returns -9999, altitude and speed are both set to -9999 and a
        // priority request is made only for active POIs; otherwise speed is altitude minus
        // altitudeCalculator.elevation, so 250 and 200 give 50, and the item update follows.
        if (lastPosition == -9999) {
            poi.setAltitude(-9999);
            poi.setSpeed(-9999);
            if (poi.isActive()) {
                altitudeCalculator.requestPriority(poi);
            }
        } else {
            poi.setAltitude(lastPosition);
            poi.setSpeed(poi.getAltitude() - altitudeCalculator.elevation);
            onMissionItemUpdated(poi);
        }
    }

    /**
     * Crea i marker visivi per tutti i POI: le icone sono generate in parallelo,
     * i marker sono poi aggiunti alla mappa sul thread UI.
     */
    public void createPoiMarkers() {
        long start = System.currentTimeMillis();

        // 1. Preparazione dei MarkerOptions leggeri
        List<MarkerOptions> poiMarkerOptions = new ArrayList<>();
        // Icons are built on a local pool of four threads; the collection loop below blocks on
        // each future, so this method returns only after every icon task has finished or failed.
        ExecutorService poiExecutor = Executors.newFixedThreadPool(4);  // Pool di 4 thread
        List<Future<MarkerOptions>> poiFutures = new ArrayList<>();

        for (int i = 0; i < pois.size(); i++) {
            final PointOfInterest poi = pois.get(i);
            Log.d("poi", "pre generazione icona POI " + i + " - " + poi);
            Future<MarkerOptions> future = poiExecutor.submit(new Callable<MarkerOptions>() {
                @Override
                public MarkerOptions call() {
                    // The 1-based index is recomputed inside the task with indexOf, which returns
                    // the first match, so a POI listed twice gets the index of its first entry.
                    final int index = pois.indexOf(poi) + 1;
                    poi.setIndex(index);
                    Log.d("poi", "generazione icona POI " + poi);

                    // icona del marker
                    BitmapDescriptor icon = createPoiMarkerIcon(poi);

                    return new MarkerOptions()
                            .position(poi.getPosition())
                            .icon(icon)
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.5f)
                            .zIndex(10)
                            .draggable(byFlightMode);
                }
            });
            poiFutures.add(future);
        }

        // Raccogli i risultati dalla generazione asincrona
        for (Future<MarkerOptions> future : poiFutures) {
            try {
                // A failed task is logged and skipped; the UI loop pairs option i with
                // pois.get(i), so that pairing lines up only when every task succeeds.
                poiMarkerOptions.add(future.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // shutdown comes after all results are collected, so no submitted task is cut short.
        poiExecutor.shutdown();

        // 2. Creiamo un Latch per sapere quando sono stati aggiunti tutti i marker
        latchCountdown = new CountDownLatch(poiMarkerOptions.size());

        // 3. Aggiunta dei marker sulla mappa
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                long markersStart = System.currentTimeMillis();
                for (int i = 0; i < poiMarkerOptions.size(); i++) {
                    MarkerOptions markerOptions = poiMarkerOptions.get(i);
                    PointOfInterest poi = pois.get(i);

                    // Empty POIs get no marker but still count down the latch.
                    if (!poi.isEmpty()) {
                        Marker marker = map.addMarker(markerOptions);
                        poi.setMarker(marker);
                        marker.setTag(poi);
                    }
                    // Segnala il POI come elaborato
                    if (latchCountdown != null) latchCountdown.countDown();
                }

                long markersEnd = System.currentTimeMillis();
            }
        });
        // awaitMapReady runs on its own thread so that this method returns without waiting for the
        // posted runnable.
        new Thread(this::awaitMapReady).start();
    }


    /**
     * Mostra il pannello di modifica della missione.
     * Aggiorna la visibilita dei controlli e della interfaccia relativa.
     */
    void showEditPanel() {
        // The current mission is saved before edit mode is entered and the toolbar is swapped in.
        saveMission();
        editMode = true;
        byFlightToolbar.setVisibility(View.VISIBLE);
        missionInfoPanel.setVisibility(View.GONE);
    }

    /**
     * Crea i marker dei waypoint sulla mappa, con le relative label,
     * e al termine mostra il pulsante dei waypoint.
     */
    public void createWaypointMarkers() {
        long start = System.currentTimeMillis();
        List<MarkerOptions> markerOptionsList = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(4);  // ThreadPool di 4 thread
        List<Future<MarkerOptions>> futures = new ArrayList<>();

        for (int i = 0; i < waypoints.size(); i++) {
            final TrackNode waypoint = waypoints.get(i);
            Future<MarkerOptions> future = executor.submit(new Callable<MarkerOptions>() {
                @Override
                public MarkerOptions call() {
                    // The 1-based position is stored with setPoints and shown in the title, so
                    // waypoint 0 is labelled "Waypoint n.1".
                    final int index = waypoints.indexOf(waypoint) + 1;
                    waypoint.setPoints(index);
                    BitmapDescriptor icon = createWaypointIcon(waypoint);
                    return new MarkerOptions()
                            .position(waypoint.getPosition())
                            .title("Waypoint n." + index)
                            .snippet("Altitude: " + waypoint.getRawValue() + "m")
                            .icon(icon)
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.5f)
                            .zIndex(20)
                            .draggable(byFlightMode);
                }
            });
            futures.add(future);
        }

        // Aggiungi i risultati alla lista
        for (Future<MarkerOptions> future : futures) {
            try {
                markerOptionsList.add(future.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        executor.shutdown();

        // Sized to the collected options; waitAndShow below waits on this field.
        latchCountdown = new CountDownLatch(markerOptionsList.size());

        // Aggiungi i marker alla mappa
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                long addMarkerStart = System.currentTimeMillis();
                for (int i = 0; i < markerOptionsList.size(); i++) {
                    MarkerOptions markerOptions = markerOptionsList.get(i);
                    TrackNode waypoint = waypoints.get(i);

                    // Each waypoint gets a draggable marker at z-index 20, above the POI markers
                    // at 10, plus a flat, non-draggable label at z-index 2 whose visibility
                    // follows mission.isGimbalLock().
                    Marker marker = map.addMarker(markerOptions);
                    waypoint.setStartMarker(marker);
                    marker.setTag(waypoint);


                    // Crea label
                    MarkerOptions labelOpt = new MarkerOptions()
                            .position(waypoint.getPosition())
                            .icon(BitmapDescriptorFactory.fromResource(getWaypointDrawable(waypoint)))
                            .anchor(0.5f, 0.5f)
                            .infoWindowAnchor(0.5f, 0.5f)
                            .flat(true)
                            .zIndex(2)
                            .draggable(false);

                    Marker labelMarker = map.addMarker(labelOpt);
                    labelMarker.setVisible(mission.isGimbalLock());
                    waypoint.setLabelMarker(labelMarker);

                    updateMarkerAsync(waypoint);

                    // Latch per sincronizzare

                    CountDownLatch param1 = new CountDownLatch(1);
                    CountDownLatch param2 = new CountDownLatch(1);

                    createMarkerAsync(waypoint, param1, param2);

                    new Thread(() -> waitForBoth(param1, param2, waypoint)).start();
                }

                long addMarkerEnd = System.currentTimeMillis();
                // Started after the loop, so it begins waiting only once every marker has been
                // added.
                new Thread( () -> waitAndShow()).start();

            }

            /**
             * Aggiorna il marker del waypoint.
             *
             * @param waypoint Waypoint da aggiornare visivamente
             */
            private void refreshWaypointMarker(TrackNode waypoint) {
                refreshMarker(waypoint);
            }

            /**
             * Attende entrambi i latch, poi aggiorna il marker sul thread UI.
             *
             * @param p1 Primo latch
             * @param p2 Secondo latch
             * @param waypoint Waypoint associato
             */
            private void waitForBoth(CountDownLatch p1, CountDownLatch p2, TrackNode waypoint) {
                try {
                    p1.await();
                    p2.await();
                    uiHandler.post(() -> refreshWaypointMarker(waypoint));
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the marker refresh is skipped.
                    Thread.currentThread().interrupt();
                }
            }

            /**
             * Segna i marker come pronti e mostra il pulsante dei waypoint.
             */
            private void showWaypointButton() {
                // Marks the waypoint markers as ready before the button appears.
                dialogHelper = true;
                waypointButton.setVisibility(View.VISIBLE);
            }

            /**
             * Attende che tutti i marker siano stati aggiunti,
             * poi mostra il pulsante sul thread UI.
             */
            private void waitAndShow() {
                try {
                    // If interrupted, the stack trace is printed and the button stays hidden.
                    latchCountdown.await();
                    uiHandler.post(() -> showWaypointButton());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Tenta di aprire il file KML specificato nell'app Google Earth,
     * se installata.
     *
     * @param filename Nome del file KML da aprire.
     */
    public void openKmlInEarth(String filename) {
        // Costruisci l'oggetto File per il KML nella cartella di esportazione
        File kmlFile = new File(getExternalFilesDir(null), filename);

        // Costruisci l'URI utilizzando FileProvider
        Uri kmlUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".provider",
                kmlFile
        );

        // Crea un Intent ACTION_VIEW per aprire il file con Google Earth
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The KML MIME type lets Google Earth claim the intent, and the read grant lets the
        // receiving app open the content URI.
        intent.setDataAndType(kmlUri, "application/vnd.google-earth.kml+xml");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Controlla se Google Earth è installato
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            // Mostra un messaggio se Google Earth non è installato
            Toast.makeText(this, R.string.google_earth_is_not_installed_please_install_it_to_view_the_kml_file, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sposta un waypoint alla posizione fornita.
     * Aggiorna i marker, il percorso e l'elevazione.
     *
     * @param waypoint Il waypoint da spostare.
     * @param position Nuova posizione geografica.
     */
    public void moveWaypoint(final TrackNode waypoint, LatLng position) {
        waypoint.setPosition(position);
        // Extended waypoints are refreshed in place; others reset themselves and their neighbours
        // by first index, redraw the mission path and then refresh the next waypoint's markers
        // when one exists.
        if (waypoint.isExtended()) {
            refreshWaypoint(waypoint);
        } else {
            resetWaypointAndNeighbors(waypoint.getFirstIndex());
            redrawMissionPath();
            if (waypoint.getFirstIndex() < waypoints.size() - 1) {
                updateMarkerAsync(waypoints.get(waypoint.getFirstIndex() + 1));
                createMarkers(waypoints.get(waypoint.getFirstIndex() + 1));
            }
        }
        updateMarkerAsync(waypoint);
        // getLabelMarker is expected to be set, as createWaypointMarkers does, before a waypoint
        // is moved.
        waypoint.getLabelMarker().setPosition(position);

        // Same two-latch pattern as in createWaypointMarkers: a background thread waits for both
        // latches and then posts the marker refresh to the UI thread.
        CountDownLatch param1 = new CountDownLatch(1);
        CountDownLatch param2 = new CountDownLatch(1);

        createMarkerAsync(waypoint, param1, param2);

        // Attende entrambi i latch, poi aggiorna il marker sul thread UI
        new Thread(() -> {
            try {
                param1.await();
                param2.await();
                uiHandler.post(() -> refreshMarker(waypoint));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();


        configureWaypoint(waypoint);

        // Aggiorna l'elevazione
        Double lastPosition = altitudeCalculator.lookupElevation(waypoint);
        // On -9999, both fields take that value and a priority request is made for active
        // waypoints and the first one; otherwise the first waypoint also triggers
        // refreshAfterFetch and a POI panel update before speed is set to altitude minus
        // altitudeCalculator.elevation.
        if (lastPosition == -9999) {
            waypoint.setAltitude(-9999);
            waypoint.setSpeed(-9999);
            if (waypoint.isActive() || waypoint.getFirstIndex() == 0) {
                altitudeCalculator.requestPriority(waypoint);
            }
        } else {
            if (waypoint.getFirstIndex() == 0) {
                altitudeCalculator.refreshAfterFetch();
                updatePoiPanel();
            }

            waypoint.setAltitude(lastPosition);
            waypoint.setSpeed(waypoint.getAltitude() - altitudeCalculator.elevation);
            onMissionItemUpdated(waypoint);
        }
    }

    /**
     * Left empty; the interface requires the method.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCameraIdle() {
        float mapZ = map.getCameraPosition().zoom;
        if (mapCircleDistance != null) {
            mapCircleDistance.getCenterToTopDistance();
            // The view height is converted with pxToDp, and maxDistance is the centre-to-top
            // distance divided by that height, times 60: 1200 over a 600 dp map gives 120.
            final float altezzaTelefono = pxToDp(findViewById(R.id.mapView).getHeight());
            maxDistance = mapCircleDistance.getCenterToTopDistance() / altezzaTelefono * 60.0;
            Log.d("Distance", "distanza Necessaria: " + maxDistance);
            // Waypoint markers are refreshed only on a zoom change; a pan or rotation alone does
            // not refresh them.
            if (mapZ != mapZoom) {
                mapZoom = mapZ;
                refreshWaypointMarkers();
            }
        }

        final GoogleMap mappa = map;
        if (mappa != null) {
            lastZoom = mappa.getCameraPosition().bearing;
            if (googleMap != null) {
                Log.d("Map", "Mappa drag rotazione " + lastZoom);

                // googleMap keeps its own target, zoom and tilt and takes only the bearing from
                // map, so the two maps rotate together.
                CameraPosition currentCameraPosition = googleMap.getCameraPosition();


                CameraPosition newCameraPosition = new CameraPosition.Builder()
                        .target(currentCameraPosition.target)
                        .zoom(currentCameraPosition.zoom)
                        .tilt(currentCameraPosition.tilt)
                        .bearing(lastZoom)
                        .build();

                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
            }

            Log.d("Map", "Mappa opioni rotazione pre " + lastZoom);
            // The same bearing is forwarded to flightController and missionLayer after googleMap
            // has been moved.
            flightController.rotateMapCamera(lastZoom);
            missionLayer.setMapRotation(lastZoom);
        }
    }

    @Override
    public void onClick(View button) {
        // Each id maps to one action; the stop button calls droneController directly, and any
        // other id falls through the switch and does nothing.
        switch (button.getId()) {
            case R.id.configurePoiButton:
                onConfigurePoiClicked();
                break;
            case R.id.configureWaypointButton:
                onConfigureWaypointClicked();
                break;
            case R.id.deletePoiButton:
                deleteSelectedPoi();
                break;
            case R.id.deleteWaypointButton:
                deleteSelectedWaypoint();
                break;
            case R.id.configureMissionButton:
                toggleMapMode();
                break;
            case R.id.editMissionButton:
                setMissionActive(true);
                break;
            case R.id.startMissionButton:
                startMission();
                break;
            case R.id.saveMissionButton:
                saveMission();
                break;
            case R.id.exitMissionViewButton:
                handleExit();
                break;
            case R.id.stopMissionButton:
                droneController.stopMissionAction();
                break;
            case R.id.previousPoiButton:
                selectPreviousPoi();
                break;
            case R.id.nextPoiButton:
                selectNextPoi();
                break;
            case R.id.previousWaypointButton:
                selectPreviousWaypoint();
                break;
            case R.id.nextWaypointButton:
                selectNextWaypoint();
                break;
            case R.id.searchLocationButton:
                searchLocation();
                break;
        }
    }


}
