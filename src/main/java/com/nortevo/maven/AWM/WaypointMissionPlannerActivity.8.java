/*
 * Plans a drone waypoint mission on a Google Map. It keeps an ordered list of waypoints and a list
 * of POI slots, draws their markers and polylines, and keeps the side panels in step with them.
 * Adding a waypoint checks the spot against existing waypoints, inserts it, renumbers the list,
 * copies settings from its neighbours, links it to a POI, creates its markers, then recomputes its
 * own geometry and its neighbours' and redraws the path. Geometry is always recomputed through
 * updateWaypointAt, which passes extended waypoints on to updateSegmentLinks to lay out their
 * interpolated children. The waypoints, pois, mission, map and selectedMarker fields are shared by
 * all these methods, and UI work from other threads is posted through uiHandler.
 */
package com.nortevo.maven.AWM;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;
import com.nortevo.maven.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import mission.MissionSettings;
import mission.PointOfInterest;
import mission.Target;
import mission.TargetStub;
import mission.TrackNode;
import app.util.GeoMath;
import app.util.SecureDeviceId;

/**
 * The activity is itself the listener for surface, frame, sensor, click, map-ready and camera-idle
 * callbacks, so those events all land on this instance.
 */
public class WaypointMissionPlannerActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener,
        SensorEventListener, View.OnClickListener, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    /**
     * showAddPoiUi posts its view changes here, so that method can be called from any thread.
     */
    final Handler uiHandler;
    private final boolean followMode;
    View infoPanel;

    private ImageButton altitudeButton, addButton;
    private TextView altitudeLabel;

    View actionConfiguratorContainer;
    private TagsConfigurator tagsConfigurator;
    private ActionConfigurator actionConfigurator;

    private boolean configPanelOpen;
    private TextView indexLabel;

    private Runnable pendingAction;
    private CameraController poiAdapter;
    public PoiPanel missionLayer;
    private IntervalPhotoPanel cameraController;
    public MissionController flightController;
    /**
     * Static, so every instance of the activity shares one map. saveMissionPreview and
     * addWaypointMarker return or skip when it is null; the other drawing methods call it
     * directly.
     */
    private static GoogleMap map;
    private Marker selectedMarker, dragMarker;
    public int currentIndex;

    /**
     * Set by setCurrentPoi; only logged when the add-POI UI is shown.
     */
    private int currentPoiIndex;

    LocationRequest locationRequest;
    /**
     * Passed to GeoMath.validateInsertPoint when a waypoint is added, and multiplied by 20 to set
     * the heading line's length.
     */
    private double maxDistance;

    RelativeLayout photoLayout;
    RelativeLayout infoLayout;

    private TextView statusText, poiIndexLabel, statusText2;
    TextView addPoiLabel;
    String missionName;
    ArrayList<PointOfInterest> pois;
    ArrayList<TrackNode> waypoints;          //array contenente tutti i waypoint
    MissionSettings mission;
    private boolean isMissionLoaded;
    private boolean byFlightMode;
    public ElevationLoader altitudeCalculator;
    View mapContainerView;
    private int counter = 0;
    /**
     * normalizePoiList sets this to the list position just after the last non-empty POI, or 0 when
     * every slot is empty.
     */
    private int selectedIndex;
    /**
     * True when at least one POI slot is non-empty after normalizePoiList.
     */
    boolean editing;
    boolean configuratorVisible;
    public Map<String, Double> altitudesByLocation;
    public Boolean liveEditing;
    public Boolean pendingRefresh;
    /**
     * Created on the first drawHeadingLine call and reused after that; later calls change only its
     * points.
     */
    private Polyline headingLine;

    private TextToSpeech textToSpeech;
    private ExecutorService executor;
    private boolean busy;
    private boolean isPaused;
    /**
     * Created on the first drawRoutePolyline call and reused after that.
     */
    private Polyline orbitLine;
    PatternItem dashPattern2;

    /**
     * removeWaypointsOfPoi calls this for extended waypoints so that their defaults and panel
     * values are applied again.
     */
    void refreshWaypoint(TrackNode waypoint) {
        applyWaypointDefaults(waypoint);
        updateWaypointPanel(waypoint);
    }
    public void updateGimbalTarget(TrackNode waypoint) {}
    /**
     * getNextIndex is the waypoint's 1-based number, so the previous waypoint sits at list
     * position index-2 and the next at position index. For example, number 3 is at position 2, its
     * previous waypoint at 1 and its next at 3. The two guards skip the sides that do not exist at
     * either end of the list.
     */
    public void refreshNeighbors(TrackNode waypoint) {
        int index = waypoint.getNextIndex();
        if (index > 1) {
            refreshMarker(waypoints.get(index - 2));
        }
        refreshMarker(waypoint);
        if (index < waypoints.size()) {
            refreshMarker(waypoints.get(index));
        }
    }

    /**
     * poiIndex is 1-based. Afterwards the POI's set holds only the waypoints whose getZoom equals
     * poiIndex. Matching waypoints stay in the set, and extended ones are refreshed; every other
     * waypoint is removed. An index out of range does nothing.
     */
    public void removeWaypointsOfPoi(int poiIndex) {
        int realIndex = poiIndex - 1;
        if (realIndex  < 0 || realIndex  >= pois.size()) return;

        PointOfInterest poi = pois.get(realIndex);
        Set<TrackNode> assoc = poi.getWaypoints();

        // Removals are gathered here and applied after the loop, so the set is never changed while
        // it is being iterated.
        List<TrackNode> keep = new ArrayList<>();
        for (TrackNode w : assoc) {
            if (w.getZoom() == poiIndex) {
                if (w.isExtended()) {
                    refreshWaypoint(w);
                }
                continue;
            }
            keep.add(w);
        }

        for (TrackNode w : keep) poi.removeWaypoint(w);
    }

    /**
     * index is a 0-based list position; an out-of-range value returns before anything changes. The
     * altitude gain is zeroed first, so the recomputed geometry of the previous waypoint, this one
     * and the next one starts from zero.
     */
    public void resetWaypointAndNeighbors(int index) {
        int prevIndex = index - 1;
        int nextIndex = index + 1;
        if (index < 0) return;
        if (index >= waypoints.size()) return;
        waypoints.get(index).setAltitudeGain(0.0);
        if(index > 0) updateWaypointAt(prevIndex);
        updateWaypointAt(index);
        if (index < waypoints.size() - 1) updateWaypointAt(nextIndex);
    }

    /**
     * Keeps the POI list at three slots or more and trims trailing empty slots, never going below
     * three. It also points selectedIndex just past the last filled slot and makes sure the list
     * ends in one empty slot. Example: [A, empty, empty, empty, empty] counts four trailing
     * empties and is trimmed to [A, empty, empty], giving selectedIndex 1 and editing true.
     * Example: [A, B, C] is not trimmed; selectedIndex becomes 3 and an empty slot is appended,
     * giving four slots.
     */
    public void normalizePoiList() {
        // lascia almeno 3 POI — aggiungi fantasmi
        while (pois.size() < 3) {
            // Padding slots are built from the same constructor string as the trailing empty slot
            // added below.
            PointOfInterest p = new PointOfInterest("0,0,0,false,,");
            pois.add(p);
        }
        if (pois.size() > 3) {
            pois.iterator();
            int trailingEmptyCount = 0;
            // prova a rimuovere gli empty partendo dalla coda, mantenendo almeno 3
            int i = pois.size() - 1;
            // conta fantasmi in coda
            while (i >= 0 && pois.get(i).isEmpty()) { trailingEmptyCount++; i--; }
            // rimuovi finché restano più di 3 e ci sono tailing empty
            while (pois.size() > 3 && trailingEmptyCount > 0 && pois.get(pois.size() - 1).isEmpty()) {
                pois.remove(pois.size() - 1);
                trailingEmptyCount--;
            }
        }
        // posizione dopo l'ultimo POI valorizzato
        selectedIndex = 0;
        editing = false;
        // Scans from the end, so the first non-empty slot found is the last one, and the loop
        // stops there.
        for (int i = pois.size() - 1; i >= 0; i--) {
            if (!pois.get(i).isEmpty()) { selectedIndex  = i + 1; editing = true; break; }
        }

        // assicurati che ci sia sempre 1 slot "+"
        if (!pois.get(pois.size() - 1).isEmpty()) {
            PointOfInterest p = new PointOfInterest("0,0,0,false,,");
            pois.add(p);
        }
    }

    /**
     * Clears the POI list panel and resets the waypoint controller panel; clearMission calls this
     * after emptying the data.
     */
    void resetPanels() {
        poiAdapter.resetList();
        flightController.reset();
    }

    /**
     * Takes the map snapshot asynchronously; the file is written later in the callback, not before
     * this method returns. Returns at once when no map exists.
     */
    public void saveMissionPreview() {

        if (map == null) return;

        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {
                    // Fixed 2:1 size of 540 by 270 pixels, whatever the snapshot's own size.
                    int targetWidth = 540;
                    int targetHeight = (targetWidth / 2);
                    Bitmap resized = Bitmap.createScaledBitmap(snapshot, targetWidth, targetHeight, true);

                    // Writes to WPmissions/<missionName>/missionPreview.jpg in the app's external
                    // files directory. The folder is not created here, so it must already exist;
                    // otherwise opening the stream throws, and the exception is only printed.
                    File baseDir = getExternalFilesDir(null);
                    String subDir = "WPmissions/" + missionName;
                    File folder = new File(baseDir, subDir);
                    File file = new File(folder, "missionPreview.jpg");

                    // An existing preview is deleted before the new one is written, so each
                    // mission keeps only its latest preview.
                    if (file.exists()) {
                        boolean deleted = file.delete();
                    }

                    FileOutputStream out = new FileOutputStream(file);
                    resized.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        map.snapshot(callback);
    }


    /**
     * Assumes the label marker exists. Corner and tip markers are updated only when present.
     * refreshNeighbors then refreshes this waypoint and the waypoints on either side of it in the
     * list.
     */
    void updateWaypointIcon(TrackNode waypoint) {
        waypoint.getLabelMarker().setIcon(BitmapDescriptorFactory.fromResource(getWaypointIconRes(waypoint)));
        if (waypoint.getCornerMarker() != null)
            waypoint.getCornerMarker().setIcon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)));
        if (waypoint.getTipMarker() != null)
            waypoint.getTipMarker().setIcon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)));
        refreshNeighbors(waypoint);
    }

    /**
     * Checks every waypoint first, then every POI, and returns true at the first active one; empty
     * lists give false.
     */
    public boolean hasSelectedItem() {
            // Controlla Waypoint
            for (TrackNode wp : waypoints) {
                if (wp.isActive()) return true;
            }
            // Controlla POI
            for (PointOfInterest poi : pois) {
                if (poi.isActive()) return true;
            }
        return false;
    }

    /**
     * Like updateWaypointIcon, but accepts a null waypoint or a missing label marker, takes the
     * primary icon from getWaypointDrawable, and ends with updateWaypointMarkers instead of
     * refreshing the neighbours.
     */
    void refreshWaypointIcons(TrackNode waypoint) {
        if (waypoint == null) return;
        // icona “primaria”
        if (waypoint.getLabelMarker() != null) {
            waypoint.getLabelMarker().setIcon(
                    BitmapDescriptorFactory.fromResource(getWaypointDrawable(waypoint))
            );
        }
        // marker “centrali”
        if (waypoint.getCornerMarker() != null) {
            waypoint.getCornerMarker().setIcon(
                    BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint))
            );
        }
        if (waypoint.getTipMarker() != null) {
            waypoint.getTipMarker().setIcon(
                    BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint))
            );
        }
        updateWaypointMarkers(waypoint);
    }


    /**
     * Recomputes geometry in list order, so each waypoint is computed with its current neighbours.
     * An empty list does nothing.
     */
    public void refreshAllWaypoints() {
        if (waypoints.size() > 0) {
            for (int i = 0; i < waypoints.size(); i++) {
                updateWaypointAt(i);
            }
        }
    }

    /**
     * i is a 0-based POI position; selectMarker converts the POI's 1-based index before calling
     * selectPoi.
     */
    void scrollToItem(int i) {
        poiAdapter.selectPoi(i);
    }

    void redrawAllWaypoints() {
            for (TrackNode waypoint : waypoints) {
                updateMarkerAsync(waypoint);
            }
    }
    /**
     * Lays out the interpolated children of an extended waypoint. mission's first and last
     * waypoint numbers are 1-based and converted to list positions; a first number of zero or less
     * means the whole list. At least one child is required, because the first child is read
     * without a check.
     */
    public void updateSegmentLinks(TrackNode waypoint) {
        int startIndex,endIndex;
        if (mission.getFirstWaypointNumber() <= 0) {
            startIndex = 0;
            endIndex = waypoints.size()- 1;
        } else {
            startIndex = mission.getFirstWaypointNumber() - 1;
            endIndex = mission.getLastWaypointNumber() - 1;
        }
        // The following list waypoint is used only when this waypoint lies before the end of the
        // mission range; otherwise the last child has no next link.
        TrackNode nextWaypoint = (waypoint.getFirstIndex() < endIndex) ? waypoints.get(waypoint.getFirstIndex() + 1) : null;

        // When rank is below getExtendedId the children are computed from last to first; otherwise
        // from first to last. In both orders a child's previous link is the child before it, or
        // the parent for the first child, and its next link is the child after it, or nextWaypoint
        // for the last child.
        if (waypoint.getRank() < waypoint.getExtendedId()) {
            // calcola dall’ultimo al primo
            for (int j = waypoint.getChildren().size() - 1; j >= 0; j--) {
                TrackNode prev = (j > 0) ? (TrackNode) waypoint.getChildren().get(j - 1) : waypoint;
                TrackNode next = (j < waypoint.getChildren().size() - 1) ? (TrackNode) waypoint.getChildren().get(j + 1) : nextWaypoint;
                computeWaypointGeometry((TrackNode) waypoint.getChildren().get(j), prev, next);
            }
        } else {
            // calcolo “forward” (dal primo all’ultimo)
            for (int j = 0; j < waypoint.getChildren().size(); j++) {
                TrackNode prev = (j > 0) ? (TrackNode) waypoint.getChildren().get(j - 1) : waypoint;
                TrackNode next = (j < waypoint.getChildren().size() - 1) ? (TrackNode) waypoint.getChildren().get(j + 1) : nextWaypoint;
                computeWaypointGeometry((TrackNode) waypoint.getChildren().get(j), prev, next);
            }
        }
        // Every child except the last gets a direction marker here; createInterpolatedWaypoint
        // gives the last child its own end marker.
        for (int j = 0; j < waypoint.getChildren().size() - 1; j++) {
            addWaypointMarker((TrackNode) waypoint.getChildren().get(j));
        }
        // The parent links back to the list waypoint before it only inside the mission range, and
        // forward to its first child, not to the next list waypoint.
        TrackNode prev = (waypoint.getFirstIndex() > startIndex) ? waypoints.get(waypoint.getFirstIndex() - 1) : null;
        TrackNode next = (TrackNode) waypoint.getChildren().get(0);
        computeWaypointGeometry(waypoint, prev, next);
        // Recomputes the following waypoint so that its previous link is the last child rather
        // than the parent. Example: range 0..5 with the parent at position 2 means nextWaypoint is
        // at 3; since 3 < 4 it is relinked with position 4 as its next. A parent at position 3
        // gives nextWaypoint at 4, and 4 < 4 is false, so it is skipped.
        if (nextWaypoint != null && nextWaypoint.getFirstIndex() < endIndex - 1) {
            Log.d("extraNextWP","extraNextWP " + "getWaypointIndexNumber " + nextWaypoint.getFirstIndex());
            Log.d("extraNextWP","extraNextWP " + "ultimoWPindex " + endIndex);
            prev = (TrackNode) waypoint.getChildren().get(waypoint.getChildren().size() - 1);
            next = waypoints.get(nextWaypoint.getFirstIndex() + 1);
            computeWaypointGeometry(nextWaypoint, prev, next);
        }
    }

    /**
     * Hides the waypoint, info, map-container and photo panels, shows the add-POI label, and
     * clears any marker selection, all on the handler's thread.
     */
    public void showAddPoiUi() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // UI operations go here
                Log.d("YourActivity", "inizio add poi, " + currentPoiIndex);
                addPoiLabel.setVisibility(View.VISIBLE);
                setPoiControlsVisible(false);
                infoPanel.setVisibility(View.GONE);
                hideWaypointOptions();
                mapContainerView.setVisibility(View.GONE);
                photoLayout.setVisibility(View.GONE);
                if (selectedMarker != null) {
                    hideMarkerInfo();
                    selectedMarker.hideInfoWindow();
                    selectedMarker = null;
                }
            }
        });
    }

    /**
     * Redraws the marker at list position index, then updates its track visibility.
     */
    void refreshWaypointAt(int index) {
        updateMarkerAsync(waypoints.get(index));
        updateTrackVisibility(waypoints.get(index));
    }

    /**
     * insertIndex null means append. An altGain of -9999 keeps the altitude copied from the
     * neighbours or set by the defaults. Returns the existing index when validateInsertPoint
     * reports a value above zero; that waypoint is selected and nothing is added. Every successful
     * add returns 0.
     */
    public int addWaypoint(LatLng latLng, Integer insertIndex, float altGain) {
        int existingIndex = GeoMath.validateInsertPoint(latLng, waypoints, insertIndex != null ? insertIndex : waypoints.size(), true, maxDistance,altGain);
        if (existingIndex > 0) {
            // Seleziona il marker già esistente
            selectWaypointAt(existingIndex);
            return existingIndex;
        }

        final TrackNode mwpWaypoint = new TrackNode(latLng);

        onHapticTap();
        TrackNode lastWP =  null;
        TrackNode firstWP =  null;

        // Waypoints after the insertion point are renumbered to position+1, keeping number and
        // position one apart. The new waypoint then copies its settings from the waypoints on
        // either side of it.
        if (insertIndex != null) {
            waypoints.add(insertIndex, mwpWaypoint);
            for (int i = insertIndex + 1; i < waypoints.size(); i++) {
                TrackNode tempWp = waypoints.get(i);
                tempWp.setNextIndex(i + 1);
            }
            mwpWaypoint.setNextIndex(insertIndex + 1);
            lastWP = waypoints.get(mwpWaypoint.getFirstIndex() - 1);
            firstWP =  waypoints.get(mwpWaypoint.getFirstIndex() + 1);
            mwpWaypoint.copyFrom(lastWP, firstWP);
        }
        else {
            waypoints.add(mwpWaypoint);
            mwpWaypoint.setNextIndex(waypoints.size());
            // The first waypoint has no predecessor, so it takes default settings; later appended
            // waypoints copy from the previous one.
            if (mwpWaypoint.getNextIndex() == 1) {
                    mwpWaypoint.resetDefaults();
                Log.d("RACCORDO", "RadiusINIT " + mwpWaypoint.getTimer());
            } else {
                lastWP = waypoints.get(mwpWaypoint.getFirstIndex() - 1);
                mwpWaypoint.copyFrom(lastWP, null);
            }
        }
        if (altGain != -9999) {
            mwpWaypoint.setRawValue(altGain);
        }
        // When getZoom is at most 999 it is used as a 1-based POI number, and the waypoint joins
        // that POI's set.
        if(mwpWaypoint.getZoom() <= 999) {
            PointOfInterest poi = pois.get(mwpWaypoint.getZoom() - 1);
            poi.addWaypoint(mwpWaypoint);
            updateWaypointInfo(mwpWaypoint);
        }

        MarkerOptions waypointMarker = new MarkerOptions()
                .position(mwpWaypoint.getPosition())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointevoselezionato))
                .anchor(0.5f, 0.93f)
                .infoWindowAnchor(0.5f, 0.5f)
                .zIndex(20)
                .draggable(true);



        // The tag links the map marker back to the waypoint; selectMarker reads it to decide which
        // icon and panel to show.
        Marker wpMarker = map.addMarker(waypointMarker);
        mwpWaypoint.setStartMarker(wpMarker);
        wpMarker.setTag(mwpWaypoint);

        MarkerOptions cornerOption = new MarkerOptions()
                .position(mwpWaypoint.getPosition())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointdirectionevo))
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.5f)
                .flat(true)
                .zIndex(2)
                .draggable(false);
        // The flat corner marker is shown only while the mission has direction display turned on.
        Marker cornerMarker = map.addMarker(cornerOption);
        cornerMarker.setVisible(mission.isDirectionVisible());
        mwpWaypoint.setLabelMarker(cornerMarker);

        selectMarker(wpMarker,false);

        // The geometry of the new waypoint and its neighbours must be reset before the path is
        // redrawn, so the path uses updated positions.
        resetWaypointAndNeighbors(mwpWaypoint.getFirstIndex());
        redrawMissionPath();

        Log.d("insertWaypoint",  "wp " + insertIndex + " tot " + waypoints.size());
        if (waypoints.size() > 1) {
            drawWaypointSegment(mwpWaypoint);
            // The marker image is built asynchronously. A separate thread waits on both latches
            // and then refreshes the new waypoint, so the UI thread does not block.
            CountDownLatch imageReadyLatch = new CountDownLatch(1);
            CountDownLatch drawLatch = new CountDownLatch(1);
            createMarkerAsync(mwpWaypoint, imageReadyLatch, drawLatch);
            new Thread(() -> awaitThenRefresh(imageReadyLatch, drawLatch, mwpWaypoint)).start();
        }
        if (mwpWaypoint.isActive()) {
            altitudeCalculator.requestPriority(mwpWaypoint);
        }

        // After a mid-list insert, every later waypoint is refreshed, because each one's number
        // has shifted by one.
        if (insertIndex != null)  refreshFromIndex(insertIndex + 1);
        // The altitude button replaces the add button once there are at least two waypoints.
        if (waypoints.size() > 1) {
            altitudeButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            altitudeButton.setVisibility(View.GONE);
        }

        return 0;
    }


    /**
     * Asks SecureDeviceId whether the given key is verified for this context.
     */
    public boolean isWaypointPurchased(Context context) {
        return SecureDeviceId.isIdVerified(context, "waypointAcquistato_KEY");
    }

    /**
     * Any marker tag must be a Target or null; other tag types fail the cast. The icon is chosen
     * by tag type, and the anchor is reset to the same value used when the marker was created. The
     * camera moves only when center is true.
     */
    void selectMarker(Marker marker, Boolean center) {
            if (selectedMarker != null) {
                hideMarkerInfo();
            }

            Target tag = (Target) marker.getTag();
            if (tag != null) {
                if (tag instanceof TrackNode) {
                    TrackNode waypoint = (TrackNode) tag;
                    marker.setIcon(createWaypointMarkerIcon(waypoint));
                    if (waypoint.getLabelMarker() != null)
                        waypoint.getLabelMarker().setIcon(BitmapDescriptorFactory.fromResource(getWaypointIconRes(waypoint)));
                    showWaypointInfo(waypoint);

                } else if (tag instanceof PointOfInterest) {
                    PointOfInterest poi = (PointOfInterest) tag;
                    marker.setIcon(createSelectedPoiIcon(poi));
                    poiAdapter.selectPoi(poi.getIndex() - 1);
                    updateSelectionInfo();

                } else if (tag instanceof TargetStub) {
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointevoselezionato));
                    updateSelectionInfo();

                }
            }
            marker.setAnchor(0.5f, 0.93f);
            selectedMarker = marker;
            if (center)
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            // In flight mode, with the configuration panel closed, the selected waypoint or POI is
            // also bound to its panel. The labels show the 1-based number or index.
            if (byFlightMode && !configPanelOpen) {
                Target target = (Target) selectedMarker.getTag();
                if (target != null) {
                    if (target instanceof TrackNode) {
                        setWaypointInfoVisible(true);
                        TrackNode waypoint = (TrackNode) target;
                        indexLabel.setText(String.valueOf(waypoint.getNextIndex()));
                        flightController.bindWaypoint(waypoint);
                    } else if (target instanceof PointOfInterest) {
                        PointOfInterest poi = (PointOfInterest) target;
                        setPoiInfoVisible(true);
                        poiIndexLabel.setText(String.valueOf(poi.getIndex()));
                        missionLayer.setWaypoint(poi);
                    }
                }

            }
        }

    int getContentWidth() {
        View content = findViewById(android.R.id.content);
        return content.getWidth();
    }


    /**
     * Builds a balanced-power request with one-second updates that does not wait for an accurate
     * fix; it is only stored here, not started.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 1000)
                .setMinUpdateIntervalMillis(1000)
                .setWaitForAccurateLocation(false)
                .build();

    }

    /**
     * Waypoints are removed from the list, but POI slots are emptied in place. normalizePoiList
     * then trims them, so five emptied slots become three, with selectedIndex 0 and editing false.
     */
    void clearMission() {
        selectedMarker = null;
        setWaypointInfoVisible(false);
        setPoiInfoVisible(false);
        for (int i = 0; i < waypoints.size(); i++) {
            TrackNode waypoint2 = waypoints.get(i);
            waypoint2.removeMarkers();
        }
        waypoints.clear();
        for (int i = 0; i < pois.size(); i++) {
            PointOfInterest poi = pois.get(i);
            if (!poi.isEmpty()) {
                poi.getMarker().remove();
                poi.setEmpty(true);
                poi.setName("");
                poi.setHeight(0);
                poi.setPosition(new LatLng(0, 0));
            }
        }
        normalizePoiList();
        resetPanels();
        clearFlightPath();
    }
    /**
     * Adds a temporary labelled marker at zoom 16 and removes it after 3000 ms. The Handler is
     * created on the calling thread, so this must run on a thread that has a Looper, such as the
     * main thread.
     */
    public void showLocationMarker(LatLng coords, String label) {
        Marker marker = map.addMarker(new MarkerOptions()
                .position(coords)
                .title(label));

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 16f));

        // Rimuove il marker dopo 3 secondi
        new Handler().postDelayed(() -> removeMarker(marker), 3000);
    }


    void reloadPanel() {
        deleteSelectedWaypoint();
    }

    /**
     * Dragging is turned off before the add-POI UI appears, so existing markers cannot move while
     * a POI is being placed.
     */
    void setCurrentPoi(int index) {

        currentPoiIndex = index;
        setMarkersDraggable(false);
        showAddPoiUi();
    }

    /**
     * The result is truncated, not rounded: 3 dp at density 2.75 gives 8.25, which becomes 8.
     */
    int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    /**
     * busy follows poiMode, and markers can be dragged only while POI mode is off.
     */
    public void setPoiMode(Boolean poiMode) {
        busy = poiMode;
        setMarkersDraggable(!poiMode);
    }

    /**
     * getRefDistance holds a bearing in radians, which is multiplied by 180/π to rotate the marker
     * in degrees; π/2 becomes 90. With no map, no marker is made and the waypoint's start marker
     * is left unchanged.
     */
    public void addWaypointMarker(TrackNode waypoint) {
        LatLng position = waypoint.getCornerPosition();
        Double bearing = waypoint.getRefDistance();
        MarkerOptions cornerOption = new MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromResource(getMidDirectionDrawable(waypoint)))
                .anchor(0.5f, 0.5f)
                .infoWindowAnchor(0.5f, 0.5f)
                .flat(true)
                .zIndex(2)
                .draggable(false);
        if (map != null) {
            Marker cornerMarker = map.addMarker(cornerOption);
            cornerMarker.setRotation((float) (bearing * 57.29577951308232));
            waypoint.setStartMarker(cornerMarker);
        }
    }
    /**
     * When closed is true, the first point is appended to close the loop, so an empty array then
     * fails. Width and colour are set only when the line is first created; later calls replace
     * only the points and the pattern.
     */
    void drawRoutePolyline(LatLng[] points, boolean closed) {
        List<LatLng> latLngList = new ArrayList<>(Arrays.asList(points));
        if (closed) latLngList.add(latLngList.get(0)); // Chiudi il percorso
        List<PatternItem> pattern = Arrays.asList(new Dash(20), new Gap(10));
        if (orbitLine == null) {
            orbitLine = map.addPolyline(new PolylineOptions()
                    .addAll(latLngList)
                    .width(dpToPx(3))
                    .color(Color.BLACK)
                    .pattern(pattern));  // crea la polyline se non esiste
        } else {
            orbitLine.setPoints(latLngList);
            orbitLine.setPattern(pattern);
        }
    }

    /**
     * Assumes calls come in order with instanceIndex equal to the parent's current child count.
     * The child is appended before previousChild is read, so index instanceIndex-1 is the child
     * made just before this one, or the parent for the first child. Its reference direction is the
     * given bearing plus π, normalised.
     */
    public void createInterpolatedWaypoint(LatLng position, double bearing, double height, double speed, TrackNode parent, int instanceIndex, int totalInstances) {
        TrackNode child = new TrackNode(position);
        child.setReversed(true);
        child.setTimer(speed);
        child.setRefDistance(GeoMath.normalizeRadians(bearing + 3.141592653589793 ));
        child.setReversed(true);
        child.setRawValue((float) height);
        child.setTimer(speed);
        child.setParent(parent);
        child.setClipped(true);
        parent.getChildren().add(child);
        TrackNode previousChild = (instanceIndex == 0) ? parent : (TrackNode) parent.getChildren().get(instanceIndex - 1);

        // Only the final instance is muted. It gets fresh copies of the parent's C and D index
        // lists as its A and B lists.
        if (instanceIndex == totalInstances) {
            child.setMuted(true);
            child.setIndexesA(new ArrayList<>(parent.getIndexesC()));
            child.setIndexesB(new ArrayList<>(parent.getIndexesD()));
        }
        TrackNode nextWaypoint = null;
        if (instanceIndex == totalInstances && parent.getFirstIndex() < waypoints.size() - 1) {
            nextWaypoint = waypoints.get(parent.getFirstIndex() + 1);
        }
        // Speed limit and thickness come from the previous child, and zoom and line width from the
        // parent. sumDistance is the distance to the previous child, and the altitude, slope, rank
        // and type fields start from zero.
        child.setLoaded(false);
        child.setSpeedLimit(previousChild.getSpeedLimit());
        child.setThickness(previousChild.getThickness());
        child.setZoom(parent.getZoom());
        child.setWidth(2);
        child.setLineWidth(parent.getLineWidth());
        child.setPaused(true);
        child.setConnected(true);
        child.setBaseline(child.getTimer());
        child.setSumDistance(child.distanceToTrack(previousChild));
        child.setAltitudeGain(0.0);
        child.setSlope(0.0);
        child.setMaxLevel(0.0);
        child.setExtended(false);
        child.setFlipped(false);
        child.setRank(0);
        child.setRoundedN(0);
        child.setPointType(0);
        // The end-of-orbit marker is added only for the final instance of a loaded mission. It
        // serves as both the child's start marker and the parent's point marker.
        if (isMissionLoaded &&  instanceIndex == totalInstances) {
            MarkerOptions cornerOption = new MarkerOptions()
                    .position(child.getPosition())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.endorbitwaypoint))
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f)
                    .flat(true)
                    .zIndex(2)
                    .draggable(false);
            Marker cornerMarker = map.addMarker(cornerOption);
            child.setStartMarker(cornerMarker);
            parent.setPointMarker(cornerMarker);

        }

    }
    /**
     * The info layout is refreshed only while it is visible; otherwise the call does nothing.
     */
    public void showWaypointInfo(TrackNode waypoint) {
        if (infoLayout.getVisibility() == View.VISIBLE) {
            updateInfoLayout(waypoint);
        }
    }
    /**
     * Draws a two-point green line from the drone along headingDeg, 20 times maxDistance long.
     * With maxDistance 50, the end point is 1000 units away as measured by GeoMath.destination.
     */
    void drawHeadingLine(LatLng droneLatLng, double headingDeg) {
        List<LatLng> trackPoints = new ArrayList<>();
        trackPoints.add(droneLatLng);
        double lineDistance = maxDistance * 20;
        LatLng futurePoint = GeoMath.destination(droneLatLng, lineDistance, headingDeg);
        trackPoints.add(futurePoint);
        if (trackPoints.isEmpty()) return;
        StyleSpan styleSpan = new StyleSpan(
                StrokeStyle.colorBuilder(Color.GREEN).build()
        );
        if (headingLine == null) {
            headingLine = map.addPolyline(new PolylineOptions()
                    .addAll(trackPoints)
                    .width(dpToPx(3))
                    .addSpan(styleSpan));
        } else {
            headingLine.setPoints(trackPoints);
        }
    }


    void showWaypointPanel(TrackNode waypoint) {
        actionConfiguratorContainer.setVisibility(View.VISIBLE);
        actionConfigurator.setMission(waypoint);
    }

    /**
     * Moving the first waypoint, at position 0, refreshes the home altitude. processDraggedItem is
     * always called; isActive is checked only when it returns true. liveEditing must be non-null,
     * since it is unboxed here.
     */
    public  void onWaypointChanged(Target target) {
        boolean isWaypoint = target instanceof TrackNode;
        if (isWaypoint && ((TrackNode) target).getFirstIndex() == 0) {
            altitudeCalculator.refreshHome();
        }
        if (processDraggedItem(target) && target.isActive()) {
            altitudeCalculator.refreshPriority();
        }
        if (liveEditing) {
            if (isWaypoint) {
                TrackNode waypoint = (TrackNode) target;
            } else if (target instanceof PointOfInterest) {
                PointOfInterest poi = (PointOfInterest) target;
            }
            if (isMissionLoaded) {
                refreshMissionInfo();
            }
        }
    }
    /**
     * index is a 0-based list position. Extended waypoints are passed on to updateSegmentLinks.
     * Otherwise a previous link is set only after the mission's first number, and a next link only
     * before its last number and before the end of the list. Example: with first 2 and last 4,
     * index 1 gets no previous link but does get waypoint 2 as its next.
     */
    public void updateWaypointAt(int index) {
        TrackNode waypoint = waypoints.get(index);

        if (waypoint.isExtended()) {
            // Solo segmenti estesi
            updateSegmentLinks(waypoint);
            return;
        }


            TrackNode prev = null, next = null;

            if ((mission.getFirstWaypointNumber() > 0 && index > mission.getFirstWaypointNumber() - 1 && index > 0) || (mission.getFirstWaypointNumber() <= 0 && index > 0)) {
                prev = getWaypointAt(index);
            }
            if ((mission.getLastWaypointNumber() > 0 && index < mission.getLastWaypointNumber() - 1 && index < waypoints.size() - 1) || (mission.getLastWaypointNumber() <= 0 && index < waypoints.size() - 1)) {
                next = waypoints.get(index + 1);
            }
            computeWaypointGeometry(waypoint, prev, next);


    }

    /**
     * Appends with the -9999 altitude value, so the new waypoint keeps the altitude it copied from
     * its predecessor or took from the defaults.
     */
    public int addWaypointAtEnd(LatLng latLng) {
        return addWaypoint(latLng, null, -9999f);
    }

}
