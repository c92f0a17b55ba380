/*
 * Plans a drone mission on a Google map. Waypoints live as TrackNode objects and points of
 * interest as PointOfInterest objects, in two ordered lists. Each item gets a draggable marker
 * whose tag points back to it, so a marker tap leads straight to its model object. Adding and
 * deleting items updates the lists, their markers, the selected marker and the polyline through
 * the waypoints together. Dialogs hand a KML file from the app's external files directory to other
 * apps. In by-flight mode, positions and angles are read from a MissionExecutor, and only while
 * the drone is flying and within range.
 */
package com.nortevo.maven.AWM;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.android.gms.maps.model.TextureStyle;
import com.nortevo.maven.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mission.MissionSettings;
import mission.PointOfInterest;
import mission.Target;
import mission.TrackNode;
import app.util.Dialogs;
import app.util.GeoMath;

/**
 * Activity principale per la pianificazione di missioni con waypoint su mappa Google.
 * <p>
 * Funzionalità principali:
 * <ul>
 *   <li>Gestione dei waypoint e dei punti di interesse (POI)</li>
 *   <li>Esportazione della missione in file KML</li>
 * </ul>
 * </p>
 */

public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback,SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {
    /**
     * Static and shared by every instance; addPoi, redrawMissionPath and focusMapOnUser
     * dereference it, so they may only run after it has been assigned.
     */
    private static GoogleMap map;
    View missionInfoPanel;
    private TextView infoLabel;
    /**
     * Se true, il file KML esportato è quello dell'animazione.
     */
    private boolean animationMode;
    /**
     * Cleared by hideConfigPanel; while it is true, taps in by-flight mode show the
     * not-in-edit-mode message instead of adding a waypoint.
     */
    private boolean configPanelOpen;
    /**
     * Overwritten from isWithinRange on every drone-based record or add, so it reflects only the
     * latest check.
     */
    private boolean droneGpsValid;
    View byFlightPanel;
    private ConstraintLayout emptyStateLayout;
    private CameraController poiAdapter;
    View byFlightToolbar;
    private TextToSpeech textToSpeech;
    private ImageButton byFlightPrimaryButton;
    private ImageButton addButton;
    /**
     * awaitMapReady blocks on this latch; the waypoint markers are built only once it reaches
     * zero.
     */
    CountDownLatch latchCountdown;
    private ImageButton planningPrimaryButton;
    private WebView cesiumView;
    private ImageButton planningSecondaryButton;
    private ConstraintLayout panelLayout;
    private TextView infoLabel2;
    private TextView countLabel;
    private ImageButton altitudeButton;
    private ImageButton backButton;
    private TextView counterLabel;
    private ImageButton panelActionButton;
    private ImageButton deleteButton;
    /**
     * A zero latitude or longitude makes hasHomeLocation treat this as unset.
     */
    private LatLng homeLocation;
    private LatLng currentLatLng;
    /**
     * While true, onPointAdded ignores map taps entirely.
     */
    private boolean busy;
    /**
     * One-based slot of the POI being placed; any value above zero routes the next tap to POI
     * handling, and 0 means no POI edit is pending.
     */
    private int currentPoiIndex;
    MissionSettings mission;
    private IntervalPhotoPanel cameraController;
    /**
     * Reset to 0 before findWaypointIndex is called.
     */
    private double maxDistance;
    private MissionExecutor droneController;
    // Punti di interesse e waypoint
    ArrayList<PointOfInterest> pois;
    /**
     * List order is mission order. Each node's firstIndex must equal its position here, because
     * deleteSelectedWaypoint removes by that index and renumbers the nodes after it.
     */
    ArrayList<TrackNode> waypoints;
    private ImageButton panelToggleButton;
    String missionName;
    private ImageButton byFlightSecondaryButton;
    public ElevationLoader altitudeCalculator;
    /**
     * Created lazily on the first redraw; later redraws only replace its points.
     */
    private Polyline flightPath;
    /**
     * At most one of the mission-file dialogs is tracked here, and any showing one is dismissed
     * before a new one opens.
     */
    private AlertDialog activeDialog;
    private Runnable pendingAction;
    private int counter = 0;
    /**
     * Used to post work back to the UI thread from code that blocks, as in awaitMapReady.
     */
    final Handler uiHandler;
    boolean busy2;
    PatternItem dashPattern2;
    /**
     * Picks the red path colour, re-enables marker dragging when the panel closes, and makes exit
     * go through the save dialog.
     */
    private boolean byFlightMode;
    /**
     * Its tag is a Target: either a TrackNode or a PointOfInterest, which the delete methods tell
     * apart with instanceof.
     */
    private Marker selectedMarker; /// waypoint or poi
    boolean configuratorVisible;
    boolean configuratorOpen;
    boolean editorOpen;
    public Map<String, Double> altitudesByLocation;
    private Marker previewMarker;
    private Boolean editMode;

    /**
     * poiIndex is one-based. If the slot already exists, its POI and old marker are replaced;
     * otherwise the new POI is appended. For example, poiIndex 3 with five POIs replaces pois[2],
     * while poiIndex 3 with two POIs appends a third. The new marker is selected for editing, and
     * the method always returns 0.
     */
    private int addPoi(LatLng pointOfInterest, int poiIndex, float altitude, boolean orbit, String name) {
        // PointOfInterest is built from one comma-joined string in the order latitude, longitude,
        // altitude, orbit flag, name, ending with a trailing comma.
        PointOfInterest poi = new PointOfInterest(pointOfInterest.latitude + "," +
                pointOfInterest.longitude + "," + altitude + "," +
                orbit + "," + name + ",");
        onHapticTap();
        // The old marker is removed before its slot is overwritten; after set() the only reference
        // to it would be gone and the pin would stay on the map.
        if (pois.size() >= poiIndex && pois.get(poiIndex - 1) != null) {
            Log.d("YourActivity", "remove poi annotation");
            PointOfInterest poiTemp = pois.get(poiIndex - 1);
            if (poiTemp.getMarker() != null) poiTemp.getMarker().remove();
        }
        if (pois.size() >= poiIndex) {
            pois.set(poiIndex - 1, poi);
        } else {
            pois.add(poi);
        }
        // The anchor at 0.93 of the icon height puts the bottom tip of the pin on the position,
        // and zIndex 10 draws POIs above lower layers. The icon is chosen by zero-based index.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(poi.getPosition())
                .icon(BitmapDescriptorFactory.fromResource(getSelectedPoiIcon(poiIndex - 1)))
                .anchor(0.50F, 0.93F).infoWindowAnchor(0.5F, 0.5F).
                zIndex(10)
                .draggable(true)
        );

        poi.setMarker(marker);
        // The tag links the marker back to its POI, so selection and deletion can recover the
        // model object from a tapped marker.
        marker.setTag(poi);
        poi.setIndex(poiIndex);
        // Sequence numbers cycle through 1 to 6: poiIndex 6 gives (5 % 6) + 1 = 6, and poiIndex 7
        // gives (6 % 6) + 1 = 1.
        poi.setSequenceNumber(((poiIndex - 1) % 6) + 1);

        // Set the marker to be selected so user can edit the details
        selectMarker(marker, true);
        return 0;
    }

    /**
     * Reached through awaitMapReady on the UI thread once the latch is released; the only
     * follow-up is building the waypoint markers.
     */
    private void onPoiGenerationDone() {
        Log.d("poi", "FINITO GENERAZIONE marker POI: ");
        // call when all poi elevations are set

        createWaypointMarkers();
    }

    private void showTooFarFromFirstWaypoint() {
        showTransientMessage(getString(R.string.too_far_from_1st_waypoint), false);
    }

    /**
     * Acts only when the drone is flying and its position is in range. The home point is then
     * placed from getHome() and getBaseAltitude(), and otherwise the drone controller shows the
     * reason.
     */
    private void recordHomeFromDrone() {
        if (droneController.isFlying()) {
            droneGpsValid = droneController.isWithinRange();
            if (droneGpsValid) {
                placeHomePoint(droneController.getHome(), (float) droneController.getBaseAltitude(), false);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                }
                // Runs dismissDraggedMarker one second later on the main looper, so the click
                // sound and home placement come first.
                Handler handlerD2 = new Handler(Looper.getMainLooper());
                handlerD2.postDelayed(() -> {
                    // Logic to execute in one second
                    dismissDraggedMarker();
                }, 1000); // 1000 milliseconds = 1 second
            } else {
                droneController.showMessage(getString(R.string.invalid_gps_location));
            }
        } else {
            droneController.showMessage(getString(R.string.drone_must_be_in_flight));
        }
    }

    /**
     * <p>
     * Redraws the polyline that connects the waypoints.
     */

    private void redrawMissionPath() {
        // The drawn range comes from mission.getDelay() and mission.getMaxSpeed(), read as
        // one-based waypoint numbers. For example, values 2 and 4 with six waypoints give startIdx
        // 1 and endIdx 3, so waypoints 2 to 4 are joined.
        List<LatLng> waypoints_pos = new ArrayList<>();
        int poly_color = ContextCompat.getColor(this, R.color.verdePathMaven);
        if (byFlightMode) {
            poly_color = ContextCompat.getColor(this, R.color.rossoPathMaven);
        }
        // A getDelay() of 0 gives startIdx -1, which sends the range to the full-list fallback
        // below.
        int startIdx = mission.getDelay() - 1;
        int endIdx = mission.getMaxSpeed() - 1;
        // If the indices are out of bounds or invalid
        if (startIdx < 0 || endIdx >= waypoints.size() || startIdx > endIdx) {
            // Fallback to default range (no filtering)
            Log.w("MissionPlanner", "Intervallo non valido: startIdx=" + startIdx + ", endIdx=" + endIdx + ". Impostazione intervallo predefinito.");
            // The fallback covers the whole list; with no waypoints, endIdx becomes -1, the loops
            // do nothing and the method returns early.
            startIdx = 0;
            endIdx = waypoints.size() - 1;
        }
        // With photos, each node contributes its full point list, plus its children's points when
        // it is extended; without photos, each node contributes only its position.
        if (mission.hasPhotos()) {
            // Plot lines connecting all waypoints in the range
            for (int i = startIdx; i <= endIdx; i++) {
                TrackNode node = waypoints.get(i);
                for (LatLng latLng : node.getPoints()) {
                    waypoints_pos.add(latLng);
                }
                if (node.isExtended()) {
                    for (TrackNode node2 : node.getChildren()) {
                        for (LatLng latLng : node2.getPoints()) {
                            waypoints_pos.add(latLng);
                        }
                    }
                }
            }
        } else {
            // Plot lines connecting all waypoints in the range
            for (int i = startIdx; i <= endIdx; i++) {
                waypoints_pos.add(waypoints.get(i).getPosition());
            }
        }
        // An empty range returns before setPoints, so an existing polyline keeps its previous
        // points.
        if (waypoints_pos.isEmpty()) {
            return;
        }
        TextureStyle
                .newBuilder(BitmapDescriptorFactory.fromResource(R.drawable.patharrow))
                .build();
        // A solid span in the mode colour; green for planning and red for by-flight.
        StyleSpan colorStyleSpan = new StyleSpan(StrokeStyle.colorBuilder(poly_color).build());

        StyleSpan styleToUse = colorStyleSpan;

        // Width and span are applied only when the polyline is first created; later calls replace
        // just its points.
        if (flightPath == null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(waypoints_pos)
                    .width(dpToPx(4))
                    .addSpan(styleToUse);

            flightPath = map.addPolyline(polylineOptions);
        } else {
            flightPath.setPoints(waypoints_pos);
        }


    }

    /**
     * Blocks the calling thread until latchCountdown reaches zero, then posts onPoiGenerationDone
     * through uiHandler so marker creation happens on the UI thread.
     */
    private void awaitMapReady() {
        try {
            latchCountdown.await();
            // Operations to perform after the countdown is completed
            uiHandler.post(() -> {
                // The code here will be executed on the UI thread after the latch is counted down to zero
                onPoiGenerationDone();
            });
        } catch (InterruptedException e) {
            // On interruption the stack trace is printed and onPoiGenerationDone is never posted.
            e.printStackTrace();
            // Handle the interruption
        }
    }

    /**
     * configuratorVisible is the current state, so each call shows the waypoint panel if it is
     * hidden and hides it if it is shown.
     */
    private void toggleMapMode() {
        // Invertiamo lo stato: se è visibile lo nascondiamo, se è nascosto lo mostriamo
        setWaypointPanelVisible(!configuratorVisible);
    }

    /**
     * Export-only version of the mission-file dialog. It sets no cancel listener, so an outside
     * tap just closes it.
     */
    private void showMissionFileReadyDialog() {
        // Rimuove eventuali dialog già aperti

        if (activeDialog != null && activeDialog.isShowing()) {
            // Dismissing first keeps two mission dialogs from stacking, since only the newest is
            // kept in activeDialog.
            activeDialog.dismiss();
        }

        // Creazione del dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate del layout personalizzato
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.maven_alert_dialog, null);
        builder.setView(dialogView);

        builder.setCancelable(true); // Permette di chiudere cliccando fuori
        activeDialog = builder.create();

        // Collegamento degli elementi della UI
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        Button btnOk = dialogView.findViewById(R.id.btn_yes);
        Button btnCancel = dialogView.findViewById(R.id.btn_no);

        // Impostazione dei testi tramite stringhe localizzabili
        dialogTitle.setText(R.string.mission_file_ready);
        dialogMessage.setText(R.string.the_kml_file_has_been_generated_would_you_like_to_export_it);
        btnOk.setText(R.string.export);
        btnCancel.setText(R.string.cancel);

        // The name depends on animationMode, so the dialog offers whichever KML the current mode
        // produces.
        String fileName = animationMode ? "mission_animation.kml"
                : "mission_path.kml";
        // Listener per il pulsante "Export"
        btnOk.setOnClickListener(v -> onConfirmClicked(fileName, v));

        // Listener per il pulsante "Cancel"
        btnCancel.setOnClickListener(this::onDismissClicked);

        // Mostra il dialog
        activeDialog.show();
    }

    /**
     * Handles three cases. A pending POI slot takes the tap as a POI; by-flight mode with the
     * panel closed adds a waypoint; anything else shows the not-in-edit-mode message.
     */
    private void onPointAdded(LatLng pointOfInterest) {
        Log.d("slider", "add point " + busy);
        if (busy) return;
        if (currentPoiIndex > 0) // Check if user is editing the POI
        {
            // A positive altitude returned for the point and slot plays a 1520 tone as feedback.
            int altitude = computeAltitudeAt(pointOfInterest, currentPoiIndex);
            if (altitude > 0) {
                playBeep(1520);
            }
            normalizePoiList();
            addPoiWaypoint(currentPoiIndex);
            // Clearing the slot makes the next tap add a waypoint instead of editing the same POI.
            currentPoiIndex = 0;
        } else {
            if (byFlightMode && !configPanelOpen) {
                if (addWaypoint(pointOfInterest) == 0) {
                    mission.hasPhotos();
                }
            } else {
                showNotInEditMode();
            }
        }
    }

    /**
     * checking they cant be zero
     *
     * @return
     */

    private boolean hasHomeLocation() {
        // Either coordinate being exactly 0 counts as no home, so a point such as (0, 12.5) is
        // also treated as unset.
        return homeLocation != null && homeLocation.latitude != 0 && homeLocation.longitude != 0;
    }

    /**
     * The panel's GONE state decides the direction: hidden opens the preview, and anything else
     * closes the panel.
     */
    private void toggleConfigPanel(View view) {
        if (panelLayout.getVisibility() == View.GONE) {
            showPreview();
        } else {
            hideConfigPanel();


        }

    }

    private void onConfigurePoiClicked() {
        Log.d("POI", "Configure POI button clicked");

        // The new visibility is the opposite of configuratorOpen as read before the call.
        setPoiConfiguratorVisible(!configuratorOpen);
        Log.d("POI", "POI configurator state set to: " + !configuratorOpen);
    }

    /**
     * Two-action version of the mission-file dialog: open in Google Earth or export.
     */
    private void showMissionFileDialog() {
        // Rimuove eventuali dialog già aperti

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        // Creazione del dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate del layout personalizzato
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.maven_alert_dialog, null);
        builder.setView(dialogView);

        builder.setCancelable(true); // Permette di chiudere cliccando fuori
        // Unlike the export-only dialog, cancelling by an outside tap is routed to
        // onFileDialogCancelled.
        builder.setOnCancelListener(dialog -> onFileDialogCancelled(dialog));
        activeDialog = builder.create();

        // Collegamento degli elementi della UI
        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        // btnOk wraps the layout's btn_no and shows Export, while btnCancel wraps btn_yes and
        // shows Open in Google Earth; the labels and handlers follow those pairings.
        Button btnOk = dialogView.findViewById(R.id.btn_no);
        Button btnCancel = dialogView.findViewById(R.id.btn_yes);

        // Impostazione dei testi tramite stringhe localizzabili
        dialogTitle.setText(R.string.mission_file_ready);
        dialogMessage.setText(R.string.the_kml_file_has_been_generated_would_you_like_to_open_it_in_google_earth_or_export_it);
        btnCancel.setText(R.string.open_in_google_earth);
        btnOk.setText(R.string.export);

        String fileName = animationMode ? "mission_animation.kml"
                : "mission_path.kml";
        // Listener per il pulsante "Open in Google Earth"
        btnCancel.setOnClickListener(v -> onSaveNameChosen(fileName, v));

        // Listener per il pulsante "Export"
        btnOk.setOnClickListener(v -> onLoadNameChosen(fileName, v));

        // Mostra il dialog
        activeDialog.show();
    }

    /**
     * Info dialog only; closing it runs noOpDialogClick.
     */
    private void showNewMissionInfo(View view) {
        showInfoDialog(
                getString(R.string.new_mission_info),
                getString(R.string.use_this_button_to_start_planning_your_mission_on_the_map_from_scratch),
                dialog -> noOpDialogClick(dialog)
        );

    }

    private void onConfigureWaypointClicked() {
        Log.d("Waypoint", "Configure Waypoint button clicked");
        setWaypointConfiguratorVisible(!configuratorOpen);
        Log.d("Waypoint", "Waypoint configurator state set to: " + !configuratorOpen);
    }

    /**
     * Thin wrapper so the info dialogs here all pass through Dialogs.showMessageDialog with a
     * dismiss listener.
     */
    private void showInfoDialog(String title, String content, DialogInterface.OnDismissListener
            listener) {
        Dialogs.showMessageDialog(this, title, content, listener);
    }

    private void hideMissionPanel(View view) {
        // Swaps the empty-state layout for the mission info panel.
        emptyStateLayout.setVisibility(View.GONE);

        missionInfoPanel.setVisibility(View.VISIBLE);

    }

    /**
     * The POI entry stays in pois and is only blanked: empty flag, empty name, zero height and
     * position (0,0). Later POIs keep their list positions and one-based indexes, while its orbit,
     * lines and marker are removed from the map.
     */
    private void deleteSelectedPoi() {

        if (selectedMarker == null) return;

        Target target = (Target) selectedMarker.getTag();
        // Returns without change for untagged markers and for waypoint markers.
        if (target == null || target instanceof TrackNode || !(target instanceof PointOfInterest)) return;

        PointOfInterest poi = (PointOfInterest) target;

        // Rimuove eventuale orbita visiva
        removeOrbit(poi.getIndex());

        // Rimuove la linea tra POI e waypoint
        clearPoiLines(poi.getIndex());

        // Resetta il POI dalla lista esistente
        poi.setEmpty(true);
        poi.setName("");
        poi.setHeight(0.0f);
        poi.setPosition(new LatLng(0, 0));
        poi.getMarker().remove();

        // Pulisce la scelta attiva
        selectedMarker = null;

        setPoiInfoVisible(false);
        normalizePoiList();
        resetPanels();
        // The adapter takes a zero-based position, hence getIndex() - 1.
        poiAdapter.selectPoi(poi.getIndex() - 1);


    }

    /**
     * Looks for the file in the app's external files directory. If it is absent, a toast is shown
     * and nothing is shared.
     */
    private void exportKmlFile(String fileName) {
        File kmlFile = new File(getExternalFilesDir(null), fileName);

        if (!kmlFile.exists()) {
            Toast.makeText(this, R.string.kml_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // A content URI from the FileProvider under the authority packageName + ".provider" lets
        // other apps receive the file without direct file paths.
        Uri kmlUri = FileProvider.getUriForFile(this,
                getPackageName() + ".provider", kmlFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, kmlUri);
        // The KML MIME type narrows the chooser to apps that accept KML, and the read grant lets
        // the chosen app open the URI.
        shareIntent.setType("application/vnd.google-earth.kml+xml");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Export KML File"));
    }

    /**
     * No-op dismiss listener for info dialogs that need no follow-up.
     */
    private static void ignoreDismiss(DialogInterface dialog) {}

    /**
     * Removes the selected waypoint by its firstIndex and renumbers the rest. Example: five
     * waypoints, delete index 2; the nodes at 3 and 4 become 2 and 3, and waypoint number 3 (the
     * old fourth) is highlighted and selected. Deleting the last one (index 4) leaves four, so
     * next2 becomes 3.
     */
    private void deleteSelectedWaypoint() {
        int next;
        int next2 = -1;
        if (selectedMarker == null) {
            return;
        }
        Target target = (Target) selectedMarker.getTag();
        if (target == null) {
            return;
        }
        if (target instanceof TrackNode) {
            TrackNode track = (TrackNode) target;
            track.clearMarkers();
            next = track.getFirstIndex();
            waypoints.remove(next);
            // Update the index of the remaining waypoints.
            for (int i = next; i < waypoints.size(); i++) {
                waypoints.get(i).setFirstIndex(i);
            }
            // The node that slid into the removed position now follows a different predecessor, so
            // its marker is updated and recreated.
            if (waypoints.size() > next) {
                updateMarkerAsync(waypoints.get(next));
                createMarkers(waypoints.get(next));
            }
            if (waypoints.size() > 0) {
                if (next >= waypoints.size()) {
                    next2 = next - 1; // deleted last waypoint, select last waypoint
                } else {
                    // index of waypoint after deleted waypoint
                    next2 = next;
                }
                // highlightWaypoint takes a one-based number, hence next2 + 1.
                highlightWaypoint(next2 + 1);
                // Set the marker to be selected so user can edit the details
                selectWaypointMarker(waypoints.get(next2).getStartMarker());
            } else {
                // No remaining waypoints, no need to highlight any
                selectedMarker = null;
                setWaypointInfoVisible(false);
            }
            // The altitude button appears only with two or more waypoints; otherwise the add
            // button takes its place.
            if (waypoints.size() > 1) {
                altitudeButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            } else {
                altitudeButton.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            }
            // Removing the first waypoint changes the mission's starting point, so the altitude
            // data is refreshed and the first-waypoint handler runs.
            if (next == 0) {
                // The first waypoint was deleted
                this.altitudeCalculator.refreshAfterFetch();
                onFirstWaypointChanged();
            }
            // When no waypoints remain, this receives -1.
            resetWaypointAndNeighbors(next2);
            redrawMissionPath();
        } else if (target instanceof PointOfInterest) {
            PointOfInterest poi = (PointOfInterest) target;
        }
    }

    private void showKmlExportError() {
        // Errors are shown through poiAdapter's message dialog, and its dismissal goes to
        // onExportErrorDismissed.
        poiAdapter.showMessageDialog(
                getString(R.string.google_earth_kml_export_error),
                getString(R.string.an_error_occurred_while_creating_the_kml_file_please_try_again),
                dialog -> onExportErrorDismissed(dialog)
        );
    }

    /**
     * Appends a waypoint at the position and base altitude reported by the drone controller. This
     * requires the drone to be flying and in range, and any existing waypoints must accept the
     * insert.
     */
    private void addWaypointAtDronePosition() {
        if (!droneController.isFlying()) {
            droneController.showMessage(
                    getString(R.string.drone_must_be_in_flight));
            return;
        }
        droneGpsValid = droneController.isWithinRange();
        if (!droneGpsValid) {
            droneController.showMessage(getString(R.string.invalid_gps_location));
            return;
        }
        // The new waypoint's position is the value returned by getHome().
        LatLng position = droneController.getHome();
        if (!waypoints.isEmpty()) {
            TrackNode previous = waypoints.get(waypoints.size() - 1);
            // Only checked when waypoints already exist, so the first waypoint is never validated
            // here. A positive code is a failure and is passed to showInsertError.
            int failureCode = GeoMath.validateInsertPoint(
                    position, waypoints, waypoints.size(),
                    true, 0.0, (float) droneController.getBaseAltitude());
            if (failureCode > 0) {
                showInsertError(failureCode);
                return;
            }
        }
        maxDistance = 0;
        int addPoint = findWaypointIndex(position, (float) droneController.getBaseAltitude());
        Log.d("addWaypointOnPlace", "addPoint = " + addPoint);
        // A result of 0 means the waypoint was appended, so it is read back as the last list
        // element.
        if (addPoint == 0) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            TrackNode newNode = waypoints.get(waypoints.size() - 1);
            // Copies the aircraft heading through setRefDistance and the gimbal pitch through
            // setThickness, with fixed values for zoom, pause, sample count, connection and timer.
            newNode.setRefDistance(droneController.getAircraftHeading());
            newNode.setZoom(2000);
            newNode.setPaused(true);
            newNode.setSampleCount(1);
            newNode.setConnected(true);
            newNode.setThickness((float) droneController.getGimbalPitch());
            newNode.setTimer(1.0);
            Handler handlerD2 = new Handler(Looper.getMainLooper());
            // resetDraggedMarker runs one second later on the main looper, after the sound and the
            // setup above.
            handlerD2.postDelayed(() -> {
                // Logic to execute in one second
                resetDraggedMarker();
            }, 1000); // 1000 milliseconds = 1 second
            droneController.postMessage(getString(R.string.waypoint_added));
            resetWaypointAndNeighbors(waypoints.size() - 1);
            // The path is redrawn here only for missions without photos.
            if (!mission.hasPhotos()) {
                redrawMissionPath();
            }
        }
    }

    /**
     * Closes the config panel and restores the toolbar for the current mode, then empties the
     * preview WebView and removes the preview marker.
     */
    private void hideConfigPanel() {
        panelLayout.setVisibility(View.GONE);

        if (byFlightMode) {
            // Marker dragging is switched back on only in by-flight mode.
            setMarkersDraggable(true);
        }

        configPanelOpen = false;
        counterLabel.setVisibility(View.INVISIBLE);
        panelToggleButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        panelActionButton.setVisibility(View.INVISIBLE);
        clearOverlays();
        if (!byFlightMode) {
            planningPrimaryButton.setVisibility(View.VISIBLE);
            planningSecondaryButton.setVisibility(View.VISIBLE);
            infoLabel2.setVisibility(View.VISIBLE);
            byFlightPanel.setVisibility(View.VISIBLE);
            infoLabel.setVisibility(View.VISIBLE);
            // Planning mode gets its info labels, both planning buttons and the by-flight panel
            // back, and the back button's background is reset.
            backButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));

        } else {
            byFlightSecondaryButton.setVisibility(View.VISIBLE);
            byFlightPrimaryButton.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            altitudeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
        }
        if (cesiumView != null) {
            // Loading about:blank unloads the 3D preview page so it stops running while hidden.
            cesiumView.loadUrl("about:blank");
        }
        if (previewMarker != null) {
            previewMarker.remove();
            previewMarker = null;
        }
        clearOverlays();
    }

    private void showByFlightInfo(View view) {
        showInfoDialog(
                getString(R.string.by_flight_info),
                getString(R.string.define_waypoints_by_flying_the_drone),
                dialog -> ignoreDismiss(dialog)
        );
    }

    /**
     * By-flight mode always goes through the save dialog, an active mission blocks exit with a
     * toast, and only otherwise does the activity finish.
     */
    private void handleExit() {
        if (byFlightMode) {
            showSaveExitDialog();
        } else if (droneController.missionActive) {
            Toast.makeText(this, "Please stop the mission before exiting.", Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    private void showKmlExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.maven_kml_export_dialog, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Touching outside closes the dialog without exporting.
        dialog.setCanceledOnTouchOutside(true); // dismiss just by touching outside
        Button btnFree = view.findViewById(R.id.btn_simulated_app);
        Button btnProKmz = view.findViewById(R.id.btn_simulated_pro);
        Switch switchPolyline = view.findViewById(R.id.switch_include_polyline);
        Switch switchPoi = view.findViewById(R.id.switch_include_poi);
        // The same MissionPrevPrefs keys as the preview dialog, both defaulting to true, so both
        // switches start checked until a choice has been saved.
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", Context.MODE_PRIVATE);
        boolean currentShowPolyline = prefs.getBoolean("showMissionPath", true);
        boolean currentShowPoi = prefs.getBoolean("showPOI", true);
        switchPolyline.setChecked(currentShowPolyline);
        switchPoi.setChecked(currentShowPoi);

        // Both buttons receive the switches themselves, so their state is read at click time
        // rather than when the dialog opens.
        btnFree.setOnClickListener(v -> exportKmlWithOptions(switchPolyline, switchPoi, dialog, v));
        btnProKmz.setOnClickListener(v -> exportKmzWithOptions(switchPolyline, switchPoi, dialog, v));

        dialog.show();
    }

    private void showPreviewPanel(View view) {
        emptyStateLayout.setVisibility(View.GONE);
        // editMode is set to true and the by-flight toolbar shown, with the mission marked
        // inactive.
        editMode = true;
        byFlightToolbar.setVisibility(View.VISIBLE);
        setMissionActive(false);

    }

    /**
     * Shows dialog for controlling the visibility of mission path polyline and
     * Mission POI overlay.
     */

    private void showPreviewConfigDialog() {
        // Pauses the Cesium animation in the WebView before the dialog covers it.
        cesiumView.evaluateJavascript("pauseCesiumAnimation();", null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.mission_preview_config_panel, null);
        dialogBuilder.setView(dialogView);
        Switch switchShowMissionPath = dialogView.findViewById(R.id.switch_show_mission_path);
        Switch switchShowPoi = dialogView.findViewById(R.id.switch_show_poi);
        Button btnOk = dialogView.findViewById(R.id.message_dialog_btn_ok);
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", Context.MODE_PRIVATE);
        boolean showMissionPath = prefs.getBoolean("showMissionPath", true);
        boolean showPOI = prefs.getBoolean("showPOI", true);
        switchShowMissionPath.setChecked(showMissionPath);
        switchShowPoi.setChecked(showPOI);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(true); // dismiss just by touching outside
        dialog.show();

        // salva valore preferenze
        Runnable runnable = () -> saveMapVisibility(switchShowMissionPath, switchShowPoi, prefs);
        // OK and cancel both run the same runnable, so the switch choices are saved however the
        // dialog is closed.
        btnOk.setOnClickListener(v ->
                runAndDismiss(runnable, dialog, v));
        dialog.setOnCancelListener(dialog1 -> runOnCancel(runnable, dialog1));
    }

    /**
     * Extends the bounds northward by 16% of their latitude span.
     *
     * @param modelBounds The original bounds.
     * @return The expanded bounds.
     */

    private LatLngBounds expandBounds(LatLngBounds modelBounds) {
        // Only the north edge moves; the south-west corner stays. Example: latitudes 45.0 to 45.1
        // give a delta of 0.1 × 0.16 = 0.016, so the new north-east latitude is 45.116.
        double deltaLat = (modelBounds.northeast.latitude - modelBounds.southwest.latitude) * 0.16;
        LatLng newNorthEast = new LatLng(modelBounds.northeast.latitude + deltaLat, modelBounds.northeast.longitude);
        return new LatLngBounds(modelBounds.southwest, newNorthEast);
    }

    /**
     * Focuses the camera on a user's home location or current location with animation.
     * <p>
     * If the home location is available and valid, the camera focuses on it. Otherwise,
     * it will focus on the user's current location. If neither is available, no action
     * is taken. The camera animation has a duration of 2000 milliseconds and a target
     * zoom level of 17. Callbacks are implemented to log the completion or cancellation
     * of the animation for debugging purposes.
     */
    private void focusMapOnUser() {
        // Get the user's home or current location
        LatLng userLocation = null;

        // Check if homeLocation is valid, otherwise use the current location
        if (hasHomeLocation()) {
            // The home location is used first; the fallback below is reached only when
            // hasHomeLocation() is false.
            userLocation = new LatLng(homeLocation.latitude, homeLocation.longitude);
        } else if (hasValidHomeLocation()) {
            // Uses currentLatLng when hasValidHomeLocation() returns true; if neither check
            // passes, userLocation stays null and the camera does not move.
            userLocation = new LatLng(currentLatLng.latitude, currentLatLng.longitude);
            Log.v("oncreate", "user location ok");
        }
        Log.v("oncreate", "user location focus map " + currentLatLng);
        // Proceed only if a valid location is found
        if (userLocation != null) {
            // Create a CameraPosition to specify the target and zoom level
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(userLocation)    // Set the target to the user's location
                    .zoom(17)                // Set the zoom level
                    .build();

            // Move the camera to the calculated position with a 2000ms animation
            map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition), // Convert CameraPosition to CameraUpdate
                    2000,                                                  // Animation duration in milliseconds
                    new GoogleMap.CancelableCallback() { // Implement the callback to handle animation completion
                        @Override
                        public void onCancel() {
                            // Called if the animation is canceled
                            System.out.println("Camera animation canceled"); // Log cancellation
                        }

                        @Override
                        public void onFinish() {
                            // Called when the animation finishes
                            System.out.println("Camera animation finished"); // Log completion
                        }
                    }
            );

            // Set only when an animation was started, not when no location was available.
            busy2 = true; // Marks that the map has been focused
        }
    }
}
