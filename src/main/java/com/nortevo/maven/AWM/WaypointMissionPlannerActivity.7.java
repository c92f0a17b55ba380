/*
 * Drives the waypoint mission planning screen around a Google map and a WebView that shows the 3D
 * preview. The preview serializes the waypoint and POI lists to JSON through KmlGenerator and
 * loads a local Cesium page with that JSON in the query string. Marker helpers read each
 * TrackNode's heading mode and POI link and turn its radian headings into degree rotations.
 * buildCameraPath fills a node's sample lists for a curved turn, and updateGimbalTarget and
 * drawFrustum project the camera footprint from altitude, pitch and field of view onto the ground.
 * The helpers share the static map, the 1-based-indexed waypoints and pois lists, selectedMarker
 * and gimbalTargetMarker, and post marker changes to the main looper so they can be called from
 * other threads.
 */
package com.nortevo.maven.AWM;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.nortevo.maven.R;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import app.util.Dialogs;
import app.util.GeoMath;
import app.util.MapCenterDistance;
import mission.PlaceSearchView;
import mission.PointOfInterest;
import mission.MissionSettings;
import mission.Target;
import mission.TargetStub;
import mission.TrackNode;

/** Mission planner screen: 3D preview, marker icons and rotations, curved camera paths and the
 *  gimbal target footprint on the map. */
public class WaypointMissionPlannerActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, GoogleMap.OnCameraIdleListener {

    /**
     * Static, so every instance of the activity shares one map; updateGimbalTarget adds its marker
     * to it.
     */
    private static GoogleMap map;
    private boolean isKmlExportAvailable;
    private TextView infoLabel;
    View actionConfiguratorContainer;
    View intervalPhotoConfiguratorContainer;
    private boolean configPanelOpen;
    View listPanel;
    View byFlightPanel;
    String animationJson;
    private TextView statusText;
    String poisJson;
    private JsBridge animationController;
    private CameraController poiAdapter;
    public MissionController flightController;
    private TextToSpeech tts;
    private ImageButton flightOptionButton;
    private PlaceSearchView missionController;
    private ImageButton addButton;
    private ImageButton plannerToolButton;
    private WebView cesiumView;
    private ImageButton plannerOptionButton;
    private ConstraintLayout panelLayout;
    private TextView infoLabel2;
    private TextView countLabel;
    private ImageButton altitudeButton;
    private ImageButton backButton;
    SharedPreferences preferences;
    private TextView counterLabel;
    private ImageButton previewControlButton;
    private ImageButton deleteButton;
    private FusedLocationProviderClient locationClient;
    private boolean busy;
    private ExecutorService executor;
    MissionSettings mission;
    private IntervalPhotoPanel cameraController;
    /**
     * Scaled by 4.3 in updateTrackVisibility to give the cumulative distance a node must exceed
     * before its distance marker is shown.
     */
    private double maxDistance;
    /**
     * Read by POI number minus one, so a node's POI index 1 means element 0; an index above 999 is
     * treated throughout as "no POI".
     */
    ArrayList<PointOfInterest> pois;
    private TagsConfigurator tagsConfigurator;
    /**
     * rotateMarkers reads the heading of the entry just before a node through getNumber() - 1.
     */
    ArrayList<TrackNode> waypoints;
    private ImageButton mainActionButton;
    private ImageButton flightToolButton;
    public ElevationLoader altitudeCalculator;
    private Polyline headingLine;
    private Polyline orbitLine;
    /**
     * Closed by both the confirm and the dismiss handler before anything else runs.
     */
    private AlertDialog activeDialog;
    private Runnable pendingAction;
    LinearLayout bottomLayout;
    private int selectedIndex;
    private MapCenterDistance mapCircleDistance;
    private int counter = 0;
    private final boolean enabled;
    PatternItem dashPattern;
    private boolean byFlightMode;
    private Marker selectedMarker;
    private int colorIndex;
    boolean kmlImported;
    boolean bottomPanelOpen;
    /**
     * Passed unchanged to KmlGenerator when the preview JSON is built.
     */
    public Map<String, Double> altitudesByLocation;
    /**
     * Converted to radians and halved, this sets how far the footprint corners sit to the left and
     * right of the centre line.
     */
    double fovVertical;
    /**
     * Converted to radians and halved, this sets the angular span above and below the pitch that
     * gives the near and far footprint edges.
     */
    double fovHorizontal;
    /**
     * Created lazily on the first ground hit, then moved in place; removed and reset to null when
     * the gimbal ray no longer reaches the ground.
     */
    private Marker gimbalTargetMarker;

    private void showPreview() {

        // Both guards return before any view changes, so a refused preview leaves the panels
        // exactly as they were.
        if (!isKmlExportAvailable) {
            poiAdapter.showMessageDialog(getString(R.string.mission_preview), getString(R.string.to_preview_your_flight_mission_in_3d_please_unlock_the_waypoint_mission_feature), null);
            return;
        } else if (!Dialogs.isNetworkConnected(this)) {
            poiAdapter.showMessageDialog(getString(R.string.internet_required), getString(R.string.an_active_internet_connection_is_required_to_preview_the_mission), null);
            return;
        }


        panelLayout.setVisibility(View.VISIBLE);
        restorePanelHeight();
        if (byFlightMode) {
            setMarkersDraggable(false);
        }

        configPanelOpen = true;
        animationController.prepare();
        counterLabel.setVisibility(View.VISIBLE);
        mainActionButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        previewControlButton.setVisibility(View.VISIBLE);

        // The two modes hide different toolbars; in the by-flight branch the selection and all
        // side configurators are also closed, so none stays open behind the preview.
        if (!byFlightMode) {
            plannerToolButton.setVisibility(View.INVISIBLE);
            plannerOptionButton.setVisibility(View.INVISIBLE);
            infoLabel2.setVisibility(View.INVISIBLE);
            byFlightPanel.setVisibility(View.GONE);
            infoLabel.setVisibility(View.GONE);
            backButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        } else {
            flightToolButton.setVisibility(View.INVISIBLE);
            flightOptionButton.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
            setWaypointPanelVisible(false);
            setWaypointInfoVisible(false);
            setPoiInfoVisible(false);
            if (selectedMarker != null) {
                clearSelectedMarker();
                selectedMarker = null;
            }
            hideIntervalPhotoConfigurator();
            hideActionConfigurator();
            hideListPanel();

            altitudeButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        }

        // The JSON is rebuilt from the current lists on every call, so edits made since the last
        // preview are always included.
        animationJson = KmlGenerator.buildCesiumJson(waypoints, mission, pois, altitudeCalculator, altitudesByLocation);
        poisJson = KmlGenerator.buildPoisJson(pois);
        Log.d("FlyActivity", "Loading URL: poi " + poisJson);
        Log.d("FlyActivity", "Loading URL: animationJson " + animationJson);
        String url;
        // Both payloads are URL-encoded so that characters in the JSON do not break the query
        // string; the catch branch appends them as they are.
        try {
            url = "file:///android_asset/cesium_ani.html?animation=" +
                    URLEncoder.encode(animationJson, "UTF-8") +
                    "&poi=" +
                    URLEncoder.encode(poisJson, "UTF-8");
            Log.d("FlyActivity", "Loading URL: no error");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d("FlyActivity", "Loading URL: error");
            url = "file:///android_asset/cesium_ani.html?animation=" + animationJson + "&poi=" + poisJson;
        }

        Log.d("FlyActivity", "Loading URL: " + url);

        // JavaScript must be on for the visibility call made in onPageFinished to run in the
        // loaded page.
        cesiumView.getSettings().setJavaScriptEnabled(true);
        cesiumView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Both flags default to true when the preference has never been stored.
        SharedPreferences prefs = getSharedPreferences("MissionPrevPrefs", MODE_PRIVATE);
        boolean showPath = prefs.getBoolean("showMissionPath", true);
        boolean showPOI = prefs.getBoolean("showPOI", true);

        final boolean finalShowPath = showPath;
        final boolean finalShowPOI = showPOI;
        // The client is installed before loadUrl so the callback is already in place for this page
        // load.
        cesiumView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);

                // With showMissionPath true and showPOI false this yields
                // "javascript:updateMissionVisibility(true, false);".
                String jsCommand = String.format("javascript:updateMissionVisibility(%s, %s);", finalShowPath ? "true" : "false", finalShowPOI ? "true" : "false");

                cesiumView.evaluateJavascript(jsCommand, null);
                Log.d("FlyActivity", "Visibility settings applied: showMissionPath=" + finalShowPath + ", showPOI=" + finalShowPOI);
            }
        });

        cesiumView.loadUrl(url);

    }

    /**
     * Cycles through six icons by POI id modulo 6: id 7 gives 1 and so poi2annotation, while id 6
     * gives 0 and falls to the default poi1annotation. Negative ids also reach the default.
     */
    private int getPoiAnnotationIcon(int poiId) {
        switch (poiId % 6) {
            case 1:
                return R.drawable.poi2annotation;
            case 2:
                return R.drawable.poi3annotation;
            case 3:
                return R.drawable.poi4annotation;
            case 4:
                return R.drawable.poi5annotation;
            case 5:
                return R.drawable.poi6annotation;
            default:
                return R.drawable.poi1annotation;
        }
    }

    /**
     * Headings are in radians and are turned into degrees for Marker.setRotation. Mode 0 holds the
     * previous node's heading. Mode 1 spreads the turn by the node's offsets: previous 0, heading
     * 1.0, offsets 0.25 and 0.75 give 0.25 and 0.75 rad, about 14.3° and 43.0°. Mode 2 aims each
     * marker at its POI. Any other mode leaves both rotations at 0.
     */
    private void rotateMarkers(TrackNode k, Marker startMarker, Marker endMarker) {
        k.getNextIndex();
        int number = k.getNumber();
        // Callers skip number 0, so this index is never -1.
        double previousHeading = waypoints.get(number - 1).getHeading();
        double startRotation = k.getHeading();
        int headingMode = k.getHeadingMode();
        double interpolatedStart = 0.0;
        if (headingMode == 0) {
            interpolatedStart = previousHeading;
        }
        double endRotation = interpolatedStart;
        if (k.getHeadingMode() == 1) {
            // Normalizing first makes the offsets interpolate along the shorter way round, not
            // through a wrap past a full turn.
            double turn = GeoMath.normalizeRadians(startRotation - previousHeading);
            interpolatedStart = k.getStartOffset() * turn + previousHeading;
            endRotation = previousHeading + turn * k.getEndOffset();
        }
        // POI indexes are 1-based, hence the minus one; when the POI is empty, only the end
        // rotation is copied from the node's own heading.
        if (k.getHeadingMode() == 2 && k.getPoiIndex() <= 999) {
            PointOfInterest poi = pois.get(k.getPoiIndex() - 1);
            if (!poi.isEmpty()) {
                if (startMarker != null) {
                    startRotation = GeoMath.bearing(startMarker.getPosition(), poi.getPosition());
                } else {
                    startRotation = interpolatedStart;
                }
                if (endMarker != null) {
                    endRotation = GeoMath.bearing(endMarker.getPosition(), poi.getPosition());
                }
            } else {
                endRotation = startRotation;
            }
        } else {
            startRotation = interpolatedStart;
        }

        if (startMarker != null) {
            startMarker.setRotation((float) (startRotation * 57.29577951308232));
        }
        if (endMarker != null) {
            endMarker.setRotation((float) (endRotation * 57.29577951308232));
        }
    }

    /**
     * With no start waypoint set, every node from index 0 to the last qualifies; with start 3 and
     * end 7, first is 2 and last is 6, so node numbers 3 to 6 can show. A node also needs
     * by-flight mode and a cumulative distance above maxDistance * 4.3, for example 430 when
     * maxDistance is 100.
     */
    private void updateTrackVisibility(TrackNode k) {
        int startWaypoint = mission.getStartWaypoint();
        boolean visible = false;
        int last;
        int first;
        if (startWaypoint <= 0) {
            last = waypoints.size() - 1;
            first = 0;
        } else {
            first = mission.getStartWaypoint() - 1;
            last = mission.getEndWaypoint() - 1;
        }
        if (k.getSumDistance() > maxDistance * 4.3 && byFlightMode && k.getNumber() > first && k.getNumber() <= last) {
            visible = true;
        }
        if (k.getDistanceMarker() != null) {
            k.getDistanceMarker().setVisible(visible);
        }
    }

    /**
     * Uses the same modulo-6 cycle as getPoiAnnotationIcon, so a POI's selected and plain icons
     * always come from the same slot.
     */
    private int getSelectedPoiIcon(int i) {
        switch (i % 6) {
            case 1:
                return R.drawable.poi2seleziona_evo;
            case 2:
                return R.drawable.poi3seleziona_evo;
            case 3:
                return R.drawable.poi4seleziona_evo;
            case 4:
                return R.drawable.poi5seleziona_evo;
            case 5:
                return R.drawable.poi6seleziona_evo;
            default:
                return R.drawable.poi1seleziona_evo;
        }
    }

    /**
     * The dialog is closed first, so export work runs with no modal left on screen.
     */
    private void onConfirmClicked(String fileName, View view) {
        activeDialog.dismiss();
        exportKmlFile(fileName);
    }

    private void onDismissClicked(View view) {
        activeDialog.dismiss();
    }

    /**
     * The POI distance is rounded with Math.round and recalculated only when the node points at a
     * real POI. Speed and rounded altitude are reset to defaults only for nodes without a custom
     * speed.
     */
    public void applyWaypointDefaults(TrackNode k) {
        if (k != null) {
            if (k.getPoiIndex() <= 999) {
                k.setPoiDistance(Math.round(k.distanceTo(pois.get(k.getPoiIndex() - 1).getPosition())));
            }

            if (!k.hasCustomSpeed()) {
                k.setSpeed(k.getDefaultSpeed());
                k.setRoundedAltitude(Math.round(k.getAltitude()));
            }
        }
    }

    void hideActionConfigurator() {
        actionConfiguratorContainer.setVisibility(View.GONE);
    }

    /**
     * Nulling the reference makes repeated calls harmless.
     */
    void clearTrackLine() {
        if (headingLine != null) {
            headingLine.remove();
            headingLine = null;
        }
    }

    /**
     * Only asks the flight panel to reload its interval-photo values.
     */
    void resetFlight() {
        flightController.refreshIntervalPhotoValues();
    }

    /**
     * With a radius of at least 0.5 and curves enabled, this samples the turn into segmentCount +
     * 1 points, each with an altitude, a distance, a turn angle and a speed list. The distance
     * list starts with the start-to-end chord and the turn list ends with the exit correction.
     * Otherwise the node gets only its own position and altitude.
     */
    public void buildCameraPath(TrackNode k) {
        double heading = GeoMath.bearing(k.getCurveStart(), k.getPosition());
        LatLng entrySide = k.getCurveStart();
        LatLng exitSide = k.getPosition();
        LatLng previousPoint = k.getCurveStart();
        // The longer of the two legs decides how many samples the curve gets.
        double legLength = Math.max(k.getEntryLength(), k.getExitLength());
        // Fresh lists replace any from an earlier build, so calling again never piles up samples.
        k.setPoints(new ArrayList<>());
        k.setAltitudes(new ArrayList<>());
        k.setTurnAngles(new ArrayList<>());
        k.setDistances(new ArrayList<>());
        k.setSpeeds(new ArrayList<>());
        if (!(k.getCurveRadius() < 0.5) && !k.isCurveDisabled()) {
            k.getPoints().add(new LatLng(k.getCurveStart().latitude, k.getCurveStart().longitude));
            k.getAltitudes().add(Double.valueOf(k.getStartAltitude()));
            double startToEnd = GeoMath.haversineDistance(k.getCurveStart(), k.getCurveEnd());
            k.getDistances().add(Double.valueOf(startToEnd));
            // Counts are always multiples of 4 between 4 and 80: a leg of 8 gives 4, 20 gives 8,
            // 45 gives max(3 * 4, 12) = 12, 100 gives 6 * 4 = 24, and 400 would give 104 and is
            // capped at 80.
            if (legLength <= 8.0) {
                k.setSegmentCount(4);
            } else {
                k.setSegmentCount(legLength <= 30.0 ? 8 : Math.min(Math.max((int) (legLength / 30.0 * 2.0) * 4, 12), 80));
            }
            int segmentCount = k.getSegmentCount();
            k.setMidSegmentIndex(k.getSegmentCount() / 2);
            double entryLength = k.getEntryLength();
            double segments = segmentCount;
            // Each leg is walked in equal steps, so after i steps both sliding points have covered
            // i/segmentCount of their legs.
            double entryStep = entryLength / segments;
            double exitStep = k.getExitLength() / segments;
            double entryBearing = GeoMath.bearing(k.getCurveStart(), k.getPosition());
            double exitBearing = GeoMath.bearing(k.getPosition(), k.getCurveEnd());
            double entryTan = Math.tan(k.getEntryClimbAngle());
            double exitTan = Math.tan(k.getExitClimbAngle());
            double halfLength = 0.0;
            int i = 1;
            int step = 0;
            // Sample the curve by sliding along both legs and interpolating between them
            while (i < segmentCount) {
                entrySide = GeoMath.destination(entrySide, entryStep, entryBearing);
                exitSide = GeoMath.destination(exitSide, exitStep, exitBearing);
                LatLng point = GeoMath.destination(entrySide, i * (GeoMath.haversineDistance(entrySide, exitSide) / segments), GeoMath.bearing(entrySide, exitSide));
                step++;
                // Altitude blends a climb line that ends at the waypoint on the entry side with
                // one that starts there on the exit side. With 4 segments, step 2, altitude 50,
                // both distances 40 and both tangents 0.1, entry gives 48 and exit 52, and the
                // blend is 48 + (52 - 48) / 4 * 2 = 50.
                double entryRemaining = k.getEntryDistance() / k.getSegmentCount() * (k.getSegmentCount() - step);
                double exitPerSegment = k.getExitDistance() / k.getSegmentCount();
                double stepValue = step;
                double entryAltitude = k.getAltitude() - entryRemaining * entryTan;
                double altitude = entryAltitude + (k.getAltitude() + exitPerSegment * stepValue * exitTan - entryAltitude) / k.getSegmentCount() * stepValue;
                k.getAltitudes().add(Double.valueOf(altitude));
                double segmentDistance = GeoMath.haversineDistance(previousPoint, point);
                k.getDistances().add(Double.valueOf(segmentDistance));
                k.getPoints().add(point);
                double segmentBearing = GeoMath.bearing(previousPoint, point);
                // The first sample measures its turn against the entry bearing, since heading was
                // set from curve start to the waypoint; later samples compare with the previous
                // segment.
                double turn = GeoMath.normalizeRadians(heading - segmentBearing);
                k.getTurnAngles().add(Double.valueOf(turn));
                halfLength += segmentDistance;
                // At the middle sample the running length is stored as the first half and reset,
                // so what remains after the loop, plus the closing segment, is the second half.
                if (i == segmentCount / 2) {
                    k.setFirstHalfLength(halfLength);
                    halfLength = 0.0;
                }
                i++;
                previousPoint = point;
                heading = segmentBearing;
            }
            k.getAltitudes().add(Double.valueOf(k.getEndAltitude()));
            double lastDistance = GeoMath.haversineDistance(previousPoint, k.getCurveEnd());
            k.getDistances().add(Double.valueOf(lastDistance));
            k.getPoints().add(k.getCurveEnd());
            double lastBearing = GeoMath.bearing(previousPoint, k.getCurveEnd());
            double lastTurn = GeoMath.normalizeRadians(heading - lastBearing);
            k.getTurnAngles().add(Double.valueOf(lastTurn));
            // This extra angle lines the last sampled segment up with the exit leg's bearing,
            // which is why the turn list is one longer than the loop produced.
            double exitTurn = GeoMath.normalizeRadians(lastBearing - exitBearing);
            k.getTurnAngles().add(Double.valueOf(exitTurn));
            k.setSecondHalfLength(halfLength + lastDistance);
            k.getCurveEnd();
            int size = k.getPoints().size();
            // Both halves are measured by chords over every second point, both sharing the middle
            // point. With 8 segments there are 9 points and middle is 4, so the first pass uses
            // points 0, 2, 4 and the second 4, 6, 8.
            int middle = (size + 1) / 2 - 1;
            LatLng firstHalfPoint = (LatLng) k.getPoints().get(0);
            LatLng secondHalfPoint = (LatLng) k.getPoints().get(middle);
            double firstHalfSampled = 0.0;
            for (int j = 0; j <= middle; j += 2) {
                firstHalfSampled += GeoMath.haversineDistance(firstHalfPoint, (LatLng) k.getPoints().get(j));
                firstHalfPoint = (LatLng) k.getPoints().get(j);
            }
            double secondHalfSampled = 0.0;
            for (; middle < size; middle += 2) {
                secondHalfSampled += GeoMath.haversineDistance(secondHalfPoint, (LatLng) k.getPoints().get(middle));
                secondHalfPoint = (LatLng) k.getPoints().get(middle);
            }
            k.setFirstHalfSampledLength(firstHalfSampled);
            k.setSecondHalfSampledLength(secondHalfSampled);
            // Returning here keeps the single-point fallback below from being appended to a built
            // curve.
            return;
        }
        k.getPoints().add(k.getPosition());
        k.getAltitudes().add(Double.valueOf(k.getAltitude()));
    }

    void hideIntervalPhotoConfigurator() {
        intervalPhotoConfiguratorContainer.setVisibility(View.GONE);
    }

    /**
     * The argument is a 1-based POI number and anything out of range does nothing. Nodes aiming at
     * this POI stay linked but lose their extended flag and are redrawn; nodes in the set that
     * point elsewhere are unlinked.
     */
    public void removeOrbit(int i) {
        System.out.println("## remove orbit");
        int i2 = i - 1;
        if (i2 >= 0 && i2 < pois.size()) {
            PointOfInterest poi = pois.get(i2);
            Set<TrackNode> x = poi.getWaypoints();
            List<TrackNode> list = new ArrayList<>();
            for (TrackNode k : x) {
                if (k.getPoiIndex() == i) {
                    if (k.isExtended()) {
                        k.setExtended(false);
                        refreshWaypoint(k);
                    }
                } else {
                    list.add(k);
                }
            }
            // Now loop over the list and remove each waypoint
            for (TrackNode k : list) {
                poi.removeWaypoint(k);
            }
        }
    }

    /**
     * The pitch is in degrees with negative meaning down, and the heading is in radians. At
     * altitude 100, pitch -45° and fovHorizontal 60°, the edge angles are -75° and -15°, so the
     * near edge lies about 26.8 ahead, the far edge about 373.2 ahead and the centre 100 ahead.
     */
    void updateGimbalTarget(TrackNode k) {
        if (k == null) {
            return;
        }

        LatLng target;
        if (k.getOrigin() != null) {
            target = k.getOrigin();
        } else {
            target = k.getPosition();
        }

        double altitude = k.getAltitude();
        double gimbalAngle = Math.toRadians(k.getGimbalPitch());
        double azimuth = k.getHeading();

        double hFov = Math.toRadians(fovVertical);
        double vFovRad = Math.toRadians(fovHorizontal) / 2.0;
        double actualVFov = hFov / 2.0;

        double minAngle = gimbalAngle - vFovRad;
        double maxAngle = vFovRad + gimbalAngle;

        double nearDist;
        boolean nearHitsGround;
        // An edge angle at or above the horizon never meets the ground, so the near edge takes the
        // 100000 sentinel and the far edge is placed 1000 beyond the near one.
        if (minAngle >= 0.0) {
            nearDist = 100000.0;
            nearHitsGround = false;
        } else {
            nearDist = altitude / Math.tan(-minAngle);
            nearHitsGround = true;
        }

        double farDist;
        boolean farHitsGround;
        if (maxAngle >= 0.0) {
            farDist = 1000.0 + nearDist;
            farHitsGround = false;
        } else {
            farDist = altitude / Math.tan(-maxAngle);
            farHitsGround = true;
        }

        // Half-widths grow with slant range: with fovVertical 80 the near slant of about 103.5
        // gives tan(40°) * 103.5, about 86.9, on each side.
        double farSlant = Math.sqrt(Math.pow(farDist, 2.0) + Math.pow(altitude, 2.0));
        double nearSlant = Math.sqrt(Math.pow(nearDist, 2.0) + Math.pow(altitude, 2.0));

        double gimbalDist = gimbalAngle >= 0.0 ? 100000.0 : altitude / Math.tan(-gimbalAngle);

        LatLng nearPoint = GeoMath.destination(target, nearDist, azimuth);
        double nearOffset = Math.tan(actualVFov) * nearSlant;
        // Adding and subtracting a quarter turn in radians gives the bearings to the left and
        // right corners.
        double leftBearing = azimuth + 1.5707963267948966;
        LatLng nearLeft = GeoMath.destination(nearPoint, nearOffset, leftBearing);
        double rightBearing = azimuth - 1.5707963267948966;
        LatLng nearRight = GeoMath.destination(nearPoint, nearOffset, rightBearing);

        LatLng farPoint = GeoMath.destination(target, farDist, azimuth);
        double farOffset = Math.tan(actualVFov) * farSlant;
        LatLng farLeft = GeoMath.destination(farPoint, farOffset, leftBearing);
        LatLng farRight = GeoMath.destination(farPoint, farOffset, rightBearing);

        LatLng centerPoint = GeoMath.destination(target, gimbalDist, azimuth);

        // The target marker is shown only where the gimbal ray reaches the ground
        if (gimbalDist < 100000.0) {
            Marker marker;
            if (gimbalTargetMarker != null) {
                gimbalTargetMarker.setPosition(centerPoint);
                marker = gimbalTargetMarker;
            } else {
                MarkerOptions markerOpts = new MarkerOptions();
                markerOpts.position(centerPoint);
                markerOpts.anchor(0.5f, 0.5f);
                markerOpts.flat(true);
                markerOpts.draggable(false);
                markerOpts.zIndex(1.0f);
                markerOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.gimbaltarget));

                marker = map.addMarker(markerOpts);
                gimbalTargetMarker = marker;
            }
            // The radian heading is turned into degrees for the marker.
            marker.setRotation((float) (azimuth * 57.29577951308232));
        } else {
            if (gimbalTargetMarker != null) {
                gimbalTargetMarker.remove();
                gimbalTargetMarker = null;
            }
        }

        // Corners are passed far-left, near-left, near-right, far-right so they trace the
        // footprint outline in order; if the near edge misses the ground, neither edge can reach
        // it and the footprint is cleared.
        if (nearHitsGround) {
            drawRoutePolyline(new LatLng[]{farLeft, nearLeft, nearRight, farRight}, farHitsGround);
        } else {
            clearGimbalTarget();
        }
    }

    /**
     * Assumes the node already has a main marker.
     */
    public void syncMarkerPosition(TrackNode k) {
        k.getMainMarker().setPosition(k.getPosition());
    }

    /**
     * Recreates the icon of the marker currently selected on the map.
     */
    void refreshMarkerIcon() {
        // The tag must be a Target or null; stubs and other target kinds keep their current icon.
        if (selectedMarker == null) return;
        Target tag = (Target) selectedMarker.getTag();
        if (tag == null) return;

        BitmapDescriptor bd;

        if (tag instanceof TrackNode) {
            bd = createWaypointMarkerIcon((TrackNode) tag);
        } else if (tag instanceof PointOfInterest) {
            bd = createSelectedPoiIcon((PointOfInterest) tag);
        } else {
            boolean isStub = tag instanceof TargetStub;
            return;
        }

        selectedMarker.setIcon(bd);
    }

    /**
     * Uses the same ground projection as updateGimbalTarget, but takes the position and a degree
     * heading directly and places no centre marker.
     */
    void drawFrustum(double latitude, double longitude, double altitude, double headingDegrees, double pitchDegrees, double distance) {
        LatLng origin = new LatLng(latitude, longitude);
        double pitchRad = Math.toRadians(pitchDegrees);
        double headingRad = Math.toRadians(headingDegrees);
        double hFovRad = Math.toRadians(fovVertical);
        double vFovRad = Math.toRadians(fovHorizontal) / 2.0;
        double actualVFov = hFovRad / 2.0;

        double minAngle = pitchRad - vFovRad;
        double maxAngle = vFovRad + pitchRad;

        double nearDist, farDist;
        boolean showNear, showFar;

        if (minAngle >= 0.0) {
            showNear = false;
            nearDist = 100000.0;
        } else {
            nearDist = altitude / Math.tan(-minAngle);
            showNear = true;
        }

        if (maxAngle >= 0.0) {
            showFar = false;
            farDist = 1000.0 + nearDist;
        } else {
            farDist = altitude / Math.tan(-maxAngle);
            showFar = true;
        }

        double farSlant = Math.sqrt(Math.pow(farDist, 2.0) + Math.pow(altitude, 2.0));
        double nearSlant = Math.sqrt(Math.pow(nearDist, 2.0) + Math.pow(altitude, 2.0));

        double centerDist;
        if (pitchRad >= 0.0) {
            centerDist = 100000.0;
        } else {
            centerDist = altitude / Math.tan(-pitchRad);
        }

        LatLng nearPoint = GeoMath.destination(origin, nearDist, headingRad);
        double nearOffset = Math.tan(actualVFov) * nearSlant;
        LatLng nearLeft = GeoMath.destination(nearPoint, nearOffset, headingRad + 1.5707963267948966); // +90 deg
        LatLng nearRight = GeoMath.destination(nearPoint, nearOffset, headingRad - 1.5707963267948966); // -90 deg

        LatLng farPoint = GeoMath.destination(origin, farDist, headingRad);
        double farOffset = Math.tan(actualVFov) * farSlant;
        LatLng farLeft = GeoMath.destination(farPoint, farOffset, headingRad + 1.5707963267948966);
        LatLng farRight = GeoMath.destination(farPoint, farOffset, headingRad - 1.5707963267948966);

        GeoMath.destination(origin, centerDist, headingRad);
        // Drawing is posted with runOnUiThread, so this can be called from a worker thread; the
        // clear path runs on the calling thread.
        if (showNear) {
            boolean finalShowFar = showFar;
            runOnUiThread(() -> drawPathSegment(farLeft, nearLeft, nearRight, farRight, finalShowFar));
        } else {
            Log.d("CameraUpdate", "REMOVE");
            clearGimbalTarget();
        }
    }

    /**
     * Hides the keyboard and the bottom layout, restores the add button's normal background and
     * clears the open flag.
     */
    public void closePreview() {
        missionController.hideKeyboard();

        addButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
        bottomLayout.setVisibility(View.GONE);
        bottomPanelOpen = false;
    }

    /**
     * The marker is read now and updated later on the main looper, so this is safe to call off the
     * UI thread while the marker exists.
     */
    public void refreshMarker(TrackNode k) {
        if (k == null) {
            return;
        }
        Marker marker = k.getWaypointMarker();
        if (marker == null) return;
        new Handler(Looper.getMainLooper()).post(() -> updateWaypointMarker(k, marker));
    }

    /**
     * The floor is twice the mission minimum, never below 1: a minimum of 0.3 gives 1.0 and a
     * minimum of 5 gives 10. Radius 0 is left as it is and only positive radii under the floor are
     * raised; the printed number is 1-based.
     */
    void correctWaypointRadii() {
        if (mission.isCorrectionDisabled()) {
            return;
        }
        double baseRadius = mission.getMinimumRadius();
        double minimum = (baseRadius < 0.5 ? 0.5 : baseRadius) * 2.0;
        for (int i = 0; i < waypoints.size(); i++) {
            TrackNode waypoint = waypoints.get(i);
            if (waypoint.getTurnRadius() > 0.0 && waypoint.getTurnRadius() < minimum) {
                waypoint.setTurnRadius(minimum);
                System.out.println("Corrected waypoint " + (i + 1));
            }
        }
    }

    /**
     * Tag labels are resynced after the panel closes.
     */
    void hideListPanel() {
        listPanel.setVisibility(View.GONE);
        poiAdapter.syncTagLabels();
    }

    /**
     * Skips nodes with no heading markers, and node number 0, whose previous-node lookup in
     * rotateMarkers would fall outside the list, then posts the rotation to the main looper.
     */
    public void updateWaypointMarkers(final TrackNode k) {
        if (k == null) {
            return;
        }
        final Marker marker = k.getStartHeadingMarker();
        final Marker marker2 = k.getEndHeadingMarker();
        if (marker == null && marker2 == null) {
            return;
        }
        if (k.getNumber() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> rotateMarkers(k, marker, marker2));

    }
}
