/*
 * Plans a drone flight over a list of TrackNode objects and produces an expanded list of nodes
 * with per-node speeds and segment times. prepareMission first flattens the input, adding each
 * node's children, into processedWaypoints. It then fills expandedWaypoints either with the input
 * nodes unchanged or, when photos are set, with sampled curve points. Five passes then run in a
 * fixed order over that shared list, handing results to each other through node fields:
 * smoothHeadings, correctReturnSpeeds, correctOutboundSpeeds, limitSpeedByAltitude and
 * finalizeSpeedAndTimes. simulateFlight and computeFlyTime use the same acceleration model, one to
 * sample intermediate poses between two nodes and one to time a segment.
 */
package mission;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import app.util.GeoMath;

public class MissionProcessor {
    // Costanti comuni utilizzate in più metodi
    private static final double MAX_SPEED_MPS = 10.0;
    private static final double MAX_DECEL_MPS2 = -1.9;
    private static final float MIN_ALTITUDE_DIFFERENCE = 0.1f;
    private static final double MIN_SPEED_MPS = 3.0;

    /**
     * Gimbal mode written on generated curve nodes whose next source node is in POI gimbal mode;
     * configureWaypoint and copyWaypointState both compare gimbal mode against the value 2.
     */
    private static final int CURVE_LINE_WIDTH = 2;

    private static final String TAG = "missionExecutor";
    /**
     * Held by reference as passed in; prepareMission reads it by index and writes lastIndex and
     * speed fields onto its nodes, so the caller sees those changes.
     */
    private List<TrackNode> inputWaypoints; // Lista di TrackNode forniti in input
    /**
     * Rebuilt on every prepareMission call; a node's position in it must match the lastIndex
     * stored on that node, because getNextWaypoint and getPreviousWaypoint look up neighbours by
     * that index.
     */
    private List<TrackNode> processedWaypoints; // Lista di TrackNode "piatti" da costruire
    /**
     * Recreated in prepareMission and handed back to the caller; every pass reads and writes this
     * one list in place.
     */
    private List<TrackNode> expandedWaypoints; // Lista finale di TrackNode espansi
    private MissionSettings settings;
    private List<PointOfInterest> pointsOfInterest;
    private double maxSpeed; // Velocità massima del drone in metri al secondo (m/s)
    private double minSpeed; // Velocità verticale massima in salita (m/s)
    private double maxDeceleration; // Velocità verticale massima in discesa (m/s, negativa)

/**
 * Inizializza il pianificatore di waypoint con i parametri di base necessari per la navigazione
 * @param waypoints Lista dei waypoint in input
 * @param pointsOfInterest Lista dei punti di interesse della missione
 * @param missionSettings Impostazioni e parametri della missione corrente
 */
public MissionProcessor(List<TrackNode> waypoints, List<PointOfInterest> pointsOfInterest, MissionSettings missionSettings) {

        // The three references are kept without copying, so the lists must not be resized between
        // construction and prepareMission, or the index ranges used there can go out of bounds.
        this.inputWaypoints = waypoints;
    this.settings = missionSettings;
    this.pointsOfInterest = pointsOfInterest;
        // Configura le capacità di velocità
    this.maxSpeed = MAX_SPEED_MPS;
    // limitSpeedByAltitude uses minSpeed as the climb-rate ceiling (3 m/s) and maxDeceleration as
    // the descent-rate floor (-1.9 m/s).
    this.minSpeed = MIN_SPEED_MPS;
    this.maxDeceleration = MAX_DECEL_MPS2;
}


/**
 * Scorre l'elenco espanso e calcola per ogni nodo gli angoli di svolta verso i nodi
 * successivi e le relative distanze, quindi assegna al nodo precedente la velocità
 * in curva in base all'angolo di svolta.
 */
private void smoothHeadings() {
    // Node i is processed while node i-1 is held as prev, so every speed written here lands on the
    // node before the current one, and the last node never gets one.
    final int n = expandedWaypoints.size();
    if (n <= 1) return;

    // Usiamo il primo nodo come "precedente" per la prima iterazione
    TrackNode prev = expandedWaypoints.get(0);
    // π is the same "maximal turn" value given to any node with no following node; if nothing
    // closer applies, prev falls back to this scale factor and the cosine speed becomes
    // cos(π/2)·10 = 0.
    prev.setScaleFactor(Math.PI);

    for (int i = 1; i < n; i++) {
        TrackNode current = expandedWaypoints.get(i);

        // recupera nodo corrente e successivi
        TrackNode next = (i < n - 1) ? expandedWaypoints.get(i + 1) : null;
        TrackNode nextNext = (i < n - 2) ? expandedWaypoints.get(i + 2) : null;

        // heading dal precedente -> corrente
        double headingPrevToCurrent = GeoMath.bearing(prev.getPosition(), current.getPosition());
        // The incoming bearing is stored so that, once this node becomes prev in the next
        // iteration, the target turn can be measured against the direction the drone arrived from.
        current.setMarkerOffset(headingPrevToCurrent);

        // heading dal corrente -> successivo (se disponibile)
        double headingCurrentToNext = 0.0;
        // Defaults hold when current is the last node: a turn of π and zero distance, so the last
        // node is treated like a full turn.
        double turnCurrent = Math.PI;
        double distCurrentToNext = 0.0;
        if (next != null) {
            headingCurrentToNext = GeoMath.bearing(current.getPosition(), next.getPosition());
            turnCurrent = GeoMath.normalizeRadians(headingCurrentToNext - headingPrevToCurrent);
            distCurrentToNext = GeoMath.haversineDistance(current.getPosition(), next.getPosition());
        }

        // heading dal successivo -> successivo+1 (se disponibile)
        double headingNextToNextNext = 0.0;
        double turnNext = Math.PI;
        double distNextToNextNext = 0.0;
        if (nextNext != null && next != null) {
            headingNextToNextNext = GeoMath.bearing(next.getPosition(), nextNext.getPosition());
            // headingPrevToCurrent + turnCurrent equals headingCurrentToNext up to a whole turn,
            // so turnNext is the turn taken at the next node, not at the current one.
            turnNext = GeoMath.normalizeRadians(headingNextToNextNext - (headingPrevToCurrent + turnCurrent));
            distNextToNextNext = GeoMath.haversineDistance(next.getPosition(), nextNext.getPosition());
        }

        // scrivi sul nodo corrente
        current.setScaleFactor(turnCurrent);
        current.setMean(turnNext);
        current.setGradient(distNextToNextNext);
        current.setNormalized(distCurrentToNext);

        // Aggiorna la curvatura sul prev usando il turnNext calcolato
        if (distCurrentToNext < 20.0) {
            prev.setCurvature(turnNext);
        } else {
            prev.setCurvature(0.0);
        }

        // distanze dal precedente verso i nodi successivi (100 m se non esistono)
        double distPrevToNextNext = nextNext != null ? GeoMath.haversineDistance(prev.getPosition(), nextNext.getPosition()) : 100.0;
        double distPrevToNext = next != null ? GeoMath.haversineDistance(prev.getPosition(), next.getPosition()) : 100.0;

        // svolta target in radianti
        double deltaTimeLatLng;
        // The furthest node within reach wins: if nextNext is within 30 m the turn is measured
        // toward it, else next within 20 m, else prev's own turn is used. This lets a tight
        // cluster of points be taken as one combined turn.
        if (distPrevToNextNext < 30.0) {
            // prendi heading tra prev -> nextNext
            deltaTimeLatLng = GeoMath.normalizeRadians(GeoMath.bearing(prev.getPosition(), nextNext.getPosition()) - prev.getMarkerOffset());
        } else if (distPrevToNext < 20.0) {
            // prendi heading tra prev -> next
            deltaTimeLatLng = GeoMath.normalizeRadians(GeoMath.bearing(prev.getPosition(), next.getPosition()) - prev.getMarkerOffset());
        } else {
            deltaTimeLatLng = prev.getScaleFactor();
        }
        prev.setTimeOffset(deltaTimeLatLng);

        // Clamping to π/2 keeps the cosine at or above zero; for example a 60° turn (1.047 rad)
        // gives cos 0.5 and init_speed 5 m/s, while any turn of 90° or more gives 0.
        double clampedTurnInternal = Math.min(Math.abs(deltaTimeLatLng), Math.PI / 2); // Range 0.00 to 1.57

        double curvatureFactor = Math.cos(clampedTurnInternal);
        double init_speed = Math.max(curvatureFactor * 10.0, 0.0);
        double computed_speed = init_speed;

        // Curva molto stretta: velocità ridotta in base alla svolta maggiore del nodo
        if (clampedTurnInternal > 1.413716694115407) {
            double maxTurn = Math.max(Math.max(Math.abs(prev.getScaleFactor()), Math.abs(prev.getMean())), Math.abs(prev.getCurvature()));
            if (maxTurn < 1.413716694115407) {
                computed_speed = Math.max(Math.cos(maxTurn) * 10.0, 1.5);
            }
        }

        // Velocità stimata dalla media tra svolta e velocità del nodo (calcolata ma non utilizzata)
        double BuggerMaxErrorNormalized = Math.abs(prev.getCurrentSpeed()) / 1.9;
        double averageError = (BuggerMaxErrorNormalized + Math.min(Math.abs(prev.getScaleFactor()), Math.PI / 2) ) / 2;
        double speedFactor = 1.2;
        double averageMinimum = 10;
        double robtargetSpeed = Math.max(averageMinimum * Math.cos(Math.min( averageError * speedFactor, Math.PI / 2)),1.6);

        // For isActiveState nodes the second argument to computeSpeed is 0, so the radius and the
        // returned speed are 0. Other nodes use their curve radius plus 0.001 so that the radius is
        // not exactly zero.
        if (prev.isActiveState()) {
            computed_speed = computeSpeed(Math.abs(prev.getCurrentSpeed()), 0, 5);
        } else {
            computed_speed = computeSpeed(Math.abs(prev.getCurrentSpeed()), prev.getCurveRadius() + 0.001f, 5);
        }

        // The checks run in this order, so a node that is both locked and enabled or selected ends
        // with computed_speed. Locked nodes (after a curve centre) get the cosine speed; enabled
        // and selected nodes get the computeSpeed result. correctReturnSpeeds later reads this
        // through getVelocity.
        if (prev.isLocked()) {
            prev.setVelocity(init_speed);
        }
        if (prev.isEnabled()) {
            prev.setVelocity(computed_speed);
        }
        if (prev.isSelected()) {
            prev.setVelocity(computed_speed);
        }

// shift for next iteration
        prev = current;

    }
}

    // Velocità in curva da angolo di svolta, distanza e accelerazione
    private static double computeSpeed(double overshootPenalty, double danggerChange, double robtargetBASE) {
        // The angle is halved, then a radius is derived from the chord d/(2·sin(a/2)), and the
        // speed is sqrt(radius·base)·cos(a/2). Example: a = π/2, d = 10, base = 5 gives radius
        // 7.07, sqrt(35.4) = 5.95, times 0.707 ≈ 4.2 m/s.
        overshootPenalty = overshootPenalty / 2.0 ;
        double radius = danggerChange / (2.0 * Math.sin(overshootPenalty));
        double factor = Math.cos(overshootPenalty) ;
        return  Math.sqrt(radius * robtargetBASE) * factor;

    }

/**
 * Analizza la differenza di quota tra nodi successivi e limita la velocità
 * di crociera in modo che la velocità verticale resti entro i limiti di salita
 * e discesa; aggiorna anche velocità verticale e tempo del tratto.
 */
private void limitSpeedByAltitude() {
    Log.v(TAG, " calcolo velocita per differenza altezze ");
    final int n = expandedWaypoints.size();

    // Each node looks only at the leg to its successor, using the cruise speed (cumulative)
    // already set by the speed passes; a zero cruise speed makes segmentTime infinite.
    for (int i = 0; i < n - 1; i++) {
        TrackNode current = expandedWaypoints.get(i);
        TrackNode next = expandedWaypoints.get(i + 1);

        double currentAltitude = current.getRawValue();
        double nextAltitude = next.getRawValue();
        double cruiseSpeed = current.getCumulative();
        double distance = current.distanceToTrack(next);
        double segmentTime = distance / cruiseSpeed;
        double altitudeDifference = nextAltitude - currentAltitude;

        double speedFactor = 0.9;
        double verticalSpeed;
        double newTime;
        double newCruiseSpeed;

        // Salita
        if (altitudeDifference > MIN_ALTITUDE_DIFFERENCE) {
            // Example: a 30 m leg at 10 m/s lasts 3 s; a 15 m climb then needs 5 m/s, which is
            // above the 3 m/s limit. The leg is stretched to 15/3 = 5 s, and cruise becomes
            // 30/5·0.9 = 5.4 m/s.
            double requiredVerticalSpeed = altitudeDifference / segmentTime;
            verticalSpeed = minSpeed;
            if (requiredVerticalSpeed > verticalSpeed) {
                // tieni la salita al limite massimo, ricalcola la crociera necessaria
                newTime = altitudeDifference / verticalSpeed;
                newCruiseSpeed = distance / newTime * 0.9;
            } else {
                // When the required rate plus 10% still fits under the limit, cruise is kept and
                // that padded rate is stored. Otherwise cruise is trimmed slightly; for a required
                // 2.8 m/s the factor is 1-(0.1-0.2/2.8) ≈ 0.971.
                double increasedVerticalSpeed = requiredVerticalSpeed * 1.1;
                if (!(increasedVerticalSpeed > verticalSpeed)) {
                    newTime = segmentTime;
                    verticalSpeed = increasedVerticalSpeed;
                    newCruiseSpeed = cruiseSpeed;
                } else {
                    speedFactor = 1.0 - (0.1 - (verticalSpeed - requiredVerticalSpeed) / requiredVerticalSpeed);
                    newCruiseSpeed = cruiseSpeed * speedFactor;
                    newTime = segmentTime;
                }
            }
        } else {
            // Level or descending legs start from the unchanged cruise and time; the descent block
            // below may then override them.
            verticalSpeed = 0.0;
            newCruiseSpeed = cruiseSpeed;
            newTime = segmentTime;
        }

        // Discesa
        if (altitudeDifference < -MIN_ALTITUDE_DIFFERENCE) {
            // Both values are negative here, so "less than" means a steeper descent than the -1.9
            // m/s limit. speedFactor is still 0.9 at this point, because the climb branch cannot
            // have run for the same leg.
            double requiredVerticalSpeed = altitudeDifference / segmentTime;
            verticalSpeed = maxDeceleration;
            if (requiredVerticalSpeed < verticalSpeed) {
                // rallenta alla velocità di discesa massima, ricalcola la crociera necessaria
                newTime = altitudeDifference / verticalSpeed;
                newCruiseSpeed = distance / newTime * speedFactor;
            } else {
                double increasedVerticalSpeed = requiredVerticalSpeed * 1.1;
                if (increasedVerticalSpeed < verticalSpeed) {
                    // newCruiseSpeed still holds the unchanged cruise from the level branch, so
                    // this scales it using the same formula as the climb trim.
                    newCruiseSpeed *= 1.0 - (0.1 - (verticalSpeed - requiredVerticalSpeed) / requiredVerticalSpeed);
                } else {
                    verticalSpeed = increasedVerticalSpeed;
                }
            }
        }

        current.setDeltaValue(verticalSpeed);
        // Cruise is only ever lowered here, never raised, so an earlier cap from the speed passes
        // survives.
        if (newCruiseSpeed < cruiseSpeed) {
            current.setCumulative(newCruiseSpeed); // riduce la crociera solo se serve
        }
        // This leg time is later replaced when finalizeSpeedAndTimes writes the computeFlyTime
        // result into the same field.
        current.setZoomLevel(newTime);
    }
}

    /** Helper clamp */
    private double clamp(double v, double lo, double hi) {
        // If lo is above hi, lo is returned. simulateFlight and computeFlyTime rely on this: when
        // the speed gap is under 0.03, the upper bound min(0.09, gap) drops below 0.03, yet each
        // step still changes the speed by 0.03.
        return Math.max(lo, Math.min(hi, v));
    }

/**
 * Inizializza un TrackNode appena creato con i dati del punto i-esimo
 * del nodo sorgente e ne resetta liste e flag.
 */
private void initFromPoint(TrackNode newNode, TrackNode sourceNode, int index) {
    // The source's altitude, distance and velocity lists are read at the same point index and cast
    // to Double. Elements of another type throw ClassCastException, and an index past the end of
    // any list throws.
    newNode.setRawValue(sourceNode.getAltitudes().get(index).floatValue());

    newNode.setIndexesA(new ArrayList<>());
    newNode.setIndexesB(new ArrayList<>());
    newNode.setHidden(false);
    newNode.setLooping(false);
    newNode.setClosed(false);

    // Prendi da source
    newNode.setSumDistance(sourceNode.getSegmentLengths().get(index));
    double totalDistance;
    // For curve sources the velocities list holds each point's distance from the curve centre
    // (filled by buildCurvedMission), so this is that distance, not a speed.
    totalDistance = Math.abs(sourceNode.getVelocities().get(index).doubleValue());
    newNode.setTotalDistance(totalDistance);
    newNode.setNextIndex(sourceNode.getNextIndex());

    newNode.setStartMarker(sourceNode.getStartMarker());
    newNode.setCurveRadius(sourceNode.getCurveRadius());

    newNode.setAltitudeGain(0.0);

    newNode.setSlope(0.0);

    newNode.setReversed(sourceNode.isReversed());
    newNode.setMuted(sourceNode.isMuted());
}

/**
 * Configura heading e gimbal di un nodo generato in curva in base alle
 * modalità del nodo sorgente successivo (0 = dal precedente, 1 = interpolata, 2 = verso il POI).
 */
private void configureWaypoint(TrackNode targetNode, TrackNode sourceNode,
                                      TrackNode prevSourceNode, TrackNode nextSourceNode,
                                      boolean usePrevSegment, double pathLength) {
    // Applica default
    targetNode.setHeadingMode(1);
    targetNode.setPaused(true);
    targetNode.setHeadingTarget(nextSourceNode.getHeadingTarget());

    // Heading mode 0 holds the heading: the generated node copies the previous source's heading
    // and POI index.
    if (nextSourceNode.getHeadingMode() == 0) {
        targetNode.setHeading(prevSourceNode.getHeading());
        targetNode.setHeadingTarget(prevSourceNode.getHeadingTarget());

        targetNode.setLooping(false);
        targetNode.setHeadingMode(0);
    }
    if (nextSourceNode.getHeadingMode() == 1) {
        targetNode.setLooping(true);
        targetNode.setPreviousTrack(nextSourceNode);
        targetNode.setHeading(nextSourceNode.getHeading());

        // B is the reference length of the whole curve: the previous source's range start, the
        // next source's minimum, and the gap between their endpoint and target. The fraction of it
        // already covered from the previous origin weights the heading change.
        double B = 0;
        B += prevSourceNode.getRangeStart();

        B += nextSourceNode.getMinimum();
B += GeoMath.haversineDistance(prevSourceNode.getEndpoint(), nextSourceNode.getTarget());

            double prevHeading = prevSourceNode.getHeading();
            double nextHeading = nextSourceNode.getHeading();
            double diff = GeoMath.normalizeRadians(nextHeading - prevHeading);
// Example: previous heading 0, next heading π/2, B = 40 m, node 10 m from the previous origin
// gives 0 + (π/2)·0.25 = π/8. The difference is normalized first, so the turn takes the shorter
// way round.
targetNode.setHeading(prevHeading + diff*(GeoMath.haversineDistance(prevSourceNode.getOrigin(), targetNode.getPosition())/B));
    }
    if (nextSourceNode.getHeadingMode() == 2) {
        targetNode.setHeadingMode(2);
        targetNode.setLooping(false);
        // heading verso il POI
        PointOfInterest poi = pointsOfInterest.get(targetNode.getHeadingTarget() - 1);
        targetNode.setHeading(GeoMath.bearing(targetNode.getPosition(), poi.getPosition()));
    }

    targetNode.setGimbalMode(1);
    targetNode.setConnected(true);
    targetNode.setGimbalTarget(nextSourceNode.getGimbalTarget());
    // Gimbal mode 0 keeps the previous source's pitch and gimbal target.
    if (nextSourceNode.getGimbalMode() == 0) {
        targetNode.setGimbalPitch(prevSourceNode.getGimbalPitch());
        targetNode.setGimbalTarget(prevSourceNode.getGimbalTarget());

        targetNode.setClosed(false);
        targetNode.setGimbalMode(0);
    }

    if (nextSourceNode.getGimbalMode() == 1) {
        // Esegui INTERPOLAZIONE lineare
        targetNode.setClosed(true);
        targetNode.setMainTrack(nextSourceNode);
        targetNode.setGimbalPitch(nextSourceNode.getGimbalPitch());

        double B = 0;
        B += prevSourceNode.getRangeStart();
        B += nextSourceNode.getMinimum();
        B += GeoMath.haversineDistance(prevSourceNode.getEndpoint(), nextSourceNode.getTarget());

        double prevGimbalPitch = prevSourceNode.getGimbalPitch();
// Same weighting over B as the heading case, applied to the pitch stored in gimbalPitch, with the
// difference normalized by normalizeLongitude.
targetNode.setGimbalPitch((float) (prevGimbalPitch + GeoMath.normalizeLongitude(nextSourceNode.getGimbalPitch() - prevGimbalPitch)*(GeoMath.haversineDistance(prevSourceNode.getOrigin(), targetNode.getPosition())/B)));
    }
    if (nextSourceNode.getGimbalMode() == 2) {
        // Modalità POI: gimbal puntato al POI
        targetNode.setGimbalMode(CURVE_LINE_WIDTH);
        targetNode.setClosed(false);
        targetNode.setGimbalTarget(nextSourceNode.getGimbalTarget());
        // Zoom was set by the heading blocks above, so they must run before this one. A zero or
        // out-of-range index is logged and the pitch is left as it was.
        int poiIndex = targetNode.getHeadingTarget() - 1;
        if (poiIndex >= 0 && poiIndex < pointsOfInterest.size()) {
            PointOfInterest poi = pointsOfInterest.get(poiIndex);
            float poiHeight = poi.getHeight();
            float startHeight = targetNode.getRawValue();
            // The pitch is the negated angle of the height above the POI over the horizontal
            // distance; for example 30 m above at 30 m gives atan(1) = 45°, so -45°.
            double radians = Math.atan((double) (startHeight - poiHeight) / targetNode.getLocation().distanceTo(poi.getLocation()));
            double pitch = -Math.toDegrees(radians);
            targetNode.setGimbalPitch((float) pitch);
        } else {
            Log.e("gimbal pitch setting", "Invalid POI index " + poiIndex + " for waypoint ");
        }
    }
}

/**
 * Configura un nodo generato prima o dopo il centro di una curva.
 */
private void configureCurvedWaypoint(TrackNode targetNode, TrackNode sourceNode,
                                     TrackNode prevSourceNode, TrackNode nextSourceNode,
                                     int pointIndex, boolean usePrevSegment) {
    // Points before the centre (usePrevSegment true) come out selected; points after it come out
    // locked. The speed passes tell the two sides of a curve apart by these flags.
    targetNode.setIndex(0);
    targetNode.setSpeedLimit(prevSourceNode.getSpeedLimit());
    double pathLength;
    // pathLength is the point's distance from the curve centre, which correctOutboundSpeeds and
    // correctReturnSpeeds use to ramp speed toward the centre's speed.
    pathLength = Math.abs(sourceNode.getVelocities().get(pointIndex).doubleValue());
    configureWaypoint(targetNode, sourceNode, prevSourceNode, nextSourceNode, usePrevSegment, pathLength);
    targetNode.setAverageSpeed(sourceNode.getAverageSpeed());
    targetNode.setDuration(sourceNode.getDuration());
    targetNode.setCurrentSpeed(Math.abs(sourceNode.getCurrentSpeed()));
    targetNode.setPathLength(pathLength);
    targetNode.setEnabled(false);
    targetNode.setSelected(usePrevSegment);
    targetNode.setLocked(!usePrevSegment);
    // nextTrack links back to the source so that finalizeSpeedAndTimes can copy the accumulated
    // time onto it.
    targetNode.setNextTrack(sourceNode);

    // Dragging is allowed on points before the centre, except the first point of the curve.
    boolean dragAllowed = usePrevSegment && pointIndex > 0;
    targetNode.setDragging(dragAllowed);
    targetNode.setClipped(true);
}

/**
 * Copia i parametri del nodo sorgente nel nodo generato al centro della curva.
 */
private void copyWaypointState(TrackNode targetNode, TrackNode sourceNode) {
    // The centre point stands in for the source waypoint: it takes the source's heading, gimbal
    // and settings, has zero distance to the centre, and is the enabled anchor from which the
    // speed passes propagate.
    targetNode.setSpeedLimit(sourceNode.getSpeedLimit());
    targetNode.setHeading(sourceNode.getHeading());
    targetNode.setPaused(sourceNode.isPaused());
    targetNode.setGimbalPitch(sourceNode.getGimbalPitch());
    targetNode.setConnected(sourceNode.isConnected());
    targetNode.setAverageSpeed(sourceNode.getAverageSpeed());
    targetNode.setDuration(sourceNode.getDuration());
    targetNode.setCurrentSpeed(Math.abs(sourceNode.getCurrentSpeed()));
    targetNode.setPathLength(0);
    targetNode.setHeadingMode(sourceNode.getHeadingMode());
    targetNode.setGimbalMode(sourceNode.getGimbalMode());
    targetNode.setHeadingTarget(sourceNode.getHeadingTarget());
    targetNode.setGimbalTarget(sourceNode.getGimbalTarget());
    targetNode.setClipped(sourceNode.isClipped());
    targetNode.setIntervalPhotoTime(sourceNode.getIntervalPhotoTime());
    targetNode.setIntervalPhotoDistance(sourceNode.getIntervalPhotoDistance());
    targetNode.setDragging(true);
    targetNode.setIndexesA(sourceNode.getIndexesA());
    targetNode.setIndexesB(sourceNode.getIndexesB());
    targetNode.setPerformActions(sourceNode.isPerformActions());
    targetNode.setHidden(sourceNode.isHidden());
    targetNode.setSelected(false);
    targetNode.setLocked(false);
    targetNode.setEnabled(true);
    targetNode.setNextTrack(sourceNode);

    // In modalità 2 il gimbal punta al POI
    if (targetNode.getGimbalMode() == 2) {
        PointOfInterest poi = pointsOfInterest.get(targetNode.getHeadingTarget()-1) ;
        float poiHeight = poi.getHeight();
        float startHeight = targetNode.getRawValue();
        double radians = Math.atan((double) (startHeight - poiHeight) / targetNode.getLocation().distanceTo(poi.getLocation()));
        double pitch = -Math.toDegrees(radians);
        targetNode.setGimbalPitch((float) pitch);
    }
}

/**
 * Passata all'indietro: dal nodo finale verso l'inizio limita la velocità
 * nei nodi selezionati in base alla distanza e alla velocità del nodo abilitato.
 */
private void correctOutboundSpeeds() {
    Log.v(TAG, " correggo andate ");
    int n = expandedWaypoints.size();
    if (n <= 1) return;

    // Walking backward, nextVc carries the end speed of the last enabled node passed, which is the
    // nearest curve centre after the current node.
    double nextVc = 0.0;
    TrackNode secondLast = expandedWaypoints.get(n - 2);

    // Scorrimento inverso (da nodo n-1 a 0)
    for (int i = n - 1; i >= 0; i--) {
        TrackNode waypoint = expandedWaypoints.get(i);

        TrackNode nextNode;
        // The cap comes from the node one position earlier in the list; for node 0, node 0 itself
        // is used.
        if (i > 0) nextNode = expandedWaypoints.get(i-1);
        else        nextNode = expandedWaypoints.get(i); // primo nodo come riferimento

        double currentVc = settings.isWaypointSpeed() ? nextNode.getSpeedLimit() : settings.getSpeed();

        if(waypoint.isEnabled()) nextVc = waypoint.getMidpoint();
        double distance = waypoint.getPathLength();

        if(waypoint.isSelected()) {
            // Before-centre nodes ramp down toward the centre speed as they get closer: within 1 m
            // they take it exactly; up to 30 m they take min(sqrt(v²+d), cap); further out they
            // keep the cap. Example: centre 4 m/s, 9 m away gives sqrt(16+9) = 5 m/s.
            if(distance < 1) { // se molto vicini si usa la velocità del nodo abilitato
                currentVc = nextVc;
            }else if(!(distance > 30)){
                currentVc = Math.min(Math.sqrt(nextVc*nextVc + 1.0 * distance), currentVc);
            }

            // Reversed or muted nodes skip the ramp and take the centre speed directly.
            if(!waypoint.isReversed() && !waypoint.isMuted()) {
                waypoint.setMidpoint(currentVc);
                waypoint.setCumulative(currentVc);
            }
            else{
                waypoint.setMidpoint(nextVc);
                waypoint.setCumulative(nextVc);
            }
        }
    }
}
/**
 * Passata in avanti: imposta la crociera di ogni nodo al limite di velocità
 * e propaga la velocità finale dai nodi abilitati ai nodi bloccati successivi.
 */
private void correctReturnSpeeds() {
    Log.v(TAG, " correggo ritorni ");

    final int n = expandedWaypoints.size();
    if (n <= 1) return;

    TrackNode current = expandedWaypoints.get(0);
    boolean picked = false;
    double nextNotPassedSpeed = 0.0;

    // inizializza tutte le velocità di crociera con il limite di velocità
    for (int j = 0; j <= n - 1; j++) {
        current = expandedWaypoints.get(j);
        double speedLimit = settings.isWaypointSpeed()
                ? current.getSpeedLimit()
                :  settings.getSpeed();
        current.setCumulative(speedLimit);
    }

    // Passata 2: al primo giro "current" è ancora l'ultimo nodo della lista
    for (int j = 0; j <= n - 1; j++) {
        TrackNode nextWaypoint = expandedWaypoints.get(j);

        double currentVmcLocal;
        if (settings.isWaypointSpeed()) {
            currentVmcLocal = current.getSpeedLimit();
        }
        else currentVmcLocal = settings.getSpeed();

        double vTarget;

        // Each iteration writes the cruise of the node before nextWaypoint, which is the leg
        // leading into it; reversed nodes keep the value from the first loop.
        if (!current.isReversed()) {
            current.setCumulative(currentVmcLocal);
        }

        // At an enabled node the end speed becomes the turn speed from smoothHeadings, capped by
        // the limit, and picked is cleared so the next locked node ramps up from it.
        if(nextWaypoint.isEnabled()) {
            vTarget = nextWaypoint.getVelocity();
            nextNotPassedSpeed = Math.min(vTarget, currentVmcLocal);
            nextWaypoint.setMidpoint(nextNotPassedSpeed);
            picked = false;
        }

        double distance = nextWaypoint.getPathLength();

        // Just the first locked node after an enabled one is ramped: it sets picked, so later
        // locked nodes take the cap, unless they are reversed or muted.
        if(nextWaypoint.isLocked()) {
            if(picked && !nextWaypoint.isReversed() && !nextWaypoint.isMuted()) {
                nextWaypoint.setMidpoint(currentVmcLocal);
            }
            else {
                if(distance < 1.0){ // se molto vicini si mantiene la velocità del nodo abilitato
                    vTarget = nextNotPassedSpeed;
                }else if( distance > 30){
                    vTarget = currentVmcLocal;
                }
                else{
                    // The ramp uses 2.5·d here against 1.0·d on the way in. Example: centre 4 m/s,
                    // 6 m away gives sqrt(16+15) ≈ 5.57 m/s, capped by the limit.
                    vTarget = Math.min(Math.sqrt(nextNotPassedSpeed*nextNotPassedSpeed + 2.5 * distance), currentVmcLocal);
                }

                if(!nextWaypoint.isReversed() && !nextWaypoint.isMuted()) {
                    current.setCumulative(vTarget);
                    nextWaypoint.setMidpoint(vTarget);
                }
                else{
                    current.setCumulative(nextNotPassedSpeed);
                    nextWaypoint.setMidpoint(nextNotPassedSpeed);
                    if (!nextWaypoint.isMuted()) {
                        nextWaypoint.setCumulative(nextNotPassedSpeed);
                    } else {
                        nextWaypoint.setCumulative(currentVmcLocal);
                    }
                }

                picked = true;
            }
        }

        // shift
        current = nextWaypoint;
    }

}

// Posizione del punto rispetto al centro della curva: 1 prima, 2 centro, 3 dopo
private int getCurvePosition(int i, TrackNode segment) {
    // Integer division puts the centre at index 2 for both 5 and 6 points; buildCurvedMission's
    // (n+1)/2-1 gives the same index for every n.
    int midIndex = (segment.getPoints().size() - 1) / 2;

    if (i < midIndex) {
        return 1;
    }
    else if (i > midIndex) {
        return 3;
    }
    else {
        return 2;
    }
}


/**
 * Passaggio finale: limita le velocità finali alle crociere, calcola i tempi
 * di volo dei tratti e li accumula sui nodi abilitati.
 */
private void finalizeSpeedAndTimes() {
    Log.v(TAG, " finalizeSpeedAndTimes ");
    int n = expandedWaypoints.size();
    if (n <= 1) return;
    TrackNode previous = expandedWaypoints.get(0);

    for (int i = 0; i < n - 1; i++) {
        TrackNode current = expandedWaypoints.get(i);
        double currentNotPassedSpeed = current.getMidpoint();
        double previousNotPassedSpeed = previous.getCumulative();
        double currentVmcLocal = current.getCumulative();

        // Each end speed is capped first by the previous node's cruise and then by its own; the
        // first node is forced to 0 so the flight starts from rest. The last node is not capped
        // here.
        if(currentNotPassedSpeed > previousNotPassedSpeed)
            current.setMidpoint(previousNotPassedSpeed);

        if(current.getMidpoint() > currentVmcLocal){
            currentNotPassedSpeed = current.getMidpoint();
            current.setMidpoint(currentVmcLocal);

        }
        if(i == 0) {
            current.setMidpoint(0);
        }

        previous = current;

    }

    // tempo di volo e lunghezza di ogni tratto
    double startSpeed = 0;
    // startSpeed chains the legs: each leg starts at the end speed of the one before, and the
    // first starts at 0.
    for (int i = 0; i < n - 1; i++) {
        TrackNode current = expandedWaypoints.get(i);
        TrackNode next = expandedWaypoints.get(i + 1);

        double segmentDistance = current.distanceToTrack(next);
        double cruiseSpeed = current.getCumulative();
        double endSpeed = next.getMidpoint();
        current.setZoomLevel(computeFlyTime(segmentDistance, startSpeed, cruiseSpeed, endSpeed));
        current.setOffset(segmentDistance);
        startSpeed = endSpeed;
    }
    double totalDuration = 0;
    // Leg times accumulate until an enabled node (a waypoint or curve centre). The sum is stored
    // as progress on that node and on its source node, then the count restarts, so progress is the
    // time since the previous enabled node.
    for (int i = 1; i < n; i++) {
        TrackNode current = expandedWaypoints.get(i);
        TrackNode prev = expandedWaypoints.get(i - 1) ;
        totalDuration += prev.getZoomLevel();
        current.distanceToTrack(prev);
        if(current.isEnabled()) {
            current.setProgress(totalDuration);
            if (current.getNextTrack() != null) {
                current.getNextTrack().setProgress(totalDuration);
            }
            totalDuration = 0;
        }
    }

    for (int i = 0; i < n; i++) {
        TrackNode current = expandedWaypoints.get(i);
        if(current.isLooping()) current.getPreviousTrack();
    }
}

/**
 * Uses the lastIndex written by addWaypointsToExpanded; at either end of processedWaypoints the
 * node itself is returned, so callers always get a non-null neighbour.
 */
private TrackNode getNextWaypoint(TrackNode node) {
    int index = node.getLastIndex() + 1;
    return processedWaypoints.size() > index ? processedWaypoints.get(index) : node;
}

private TrackNode getPreviousWaypoint(TrackNode node) {
    int index = node.getLastIndex() - 1;
    return index >= 0 ? processedWaypoints.get(index) : node;
}

/**
 * The point's position in the curve picks its role: before the centre it blends from the previous
 * waypoint, after it toward the next one, and at the centre it copies the source.
 */
private TrackNode createCurvePoint(int i, TrackNode origin) {
    TrackNode nextWaypoint = getNextWaypoint(origin);
    TrackNode previous = getPreviousWaypoint(origin);

    int position = getCurvePosition(i, origin);
    TrackNode newNode = new TrackNode(origin.getPoints().get(i));

    // Inizializza campi di base
    initFromPoint(newNode, origin, i);

    switch (position) {
        case 1:
            configureCurvedWaypoint(newNode, origin, previous, origin, i, true);
            break;
        case 3:
            configureCurvedWaypoint(newNode, origin, origin, nextWaypoint, i, false);
            break;
        case 2:
            copyWaypointState(newNode, origin);
            break;
    }
    return newNode;
}

/**
 * Works in degrees and returns the signed shortest turn in (-180, 180]; for example a = 350, b =
 * 10 gives 20.
 */
private static double angleDifference(double a, double b) {
    double diff = b - a;
    while (diff > 180) diff -= 360;
    while (diff <= -180) diff += 360;
    return diff;
}

private void buildCurvedMission() {
    // Espande i waypoint includendo i punti curva
    int n = processedWaypoints.size();

    TrackNode ultima=null;
    for (int i = 0; i < n; i++) {
        TrackNode current = processedWaypoints.get(i);

        current.setVelocities(new ArrayList<>());
        int currentNodePoints = current.getPoints().size();
        // The first and last nodes, isActiveState nodes and nodes with at most one point are added
        // unchanged and marked enabled, so they become speed anchors.
        if (!current.isActiveState() && i!=0 && i!=n-1 && currentNodePoints > 1) {
            int midIndex = (currentNodePoints + 1)/2 - 1;
            current.setVelocities(new ArrayList<>());
            // distanza di ogni punto dal centro della curva
            for (int j = 0; j < currentNodePoints   ; j++) {
                double distance = GeoMath.haversineDistance(
                        current.getPoints().get(j),
                        current.getPoints().get(midIndex)
                );
                current.getVelocities().add(Double.valueOf(distance));
            }
            // Every second point of the curve is emitted. A curve's first point is dropped when it
            // lies within 1 m of the last node added, so adjoining curves do not produce duplicate
            // nodes.
            for (int j = 0; j < currentNodePoints; j+=2) {
                TrackNode curvePoint = createCurvePoint(j, current);

                double distTotale = 0;
                if(ultima != null) {
                    distTotale = GeoMath.haversineDistance(curvePoint.getPosition(), ultima.getPosition());
                }
                if(j>0 || distTotale>1) {
                    expandedWaypoints.add(curvePoint);
                    ultima = curvePoint;
                }
            }
        } else {
            // Nessun arrotondamento: inserisci il nodo così com'è.
            expandedWaypoints.add(current);
            current.setEnabled(true);
            ultima = current;
        }
        current.getHeading();
        current.getGimbalPitch();
    }
}

private void addWaypointsToExpanded(boolean first, boolean second) {
    int start =0;
    int end =inputWaypoints.size()-1;
    // A positive firstWaypoint selects a 1-based inclusive range from firstWaypoint to
    // getLastWaypoint(). With neither flag set, exactly two nodes (start and start+1) are taken.
    if(settings.getFirstWaypoint() > 0) {
        start = settings.getFirstWaypoint() - 1;
        end = settings.getLastWaypoint() - 1;
    }
    if(!first && !second) end = start + 1;

    for (int i = start; i <= end; i++) {
        processedWaypoints.add(inputWaypoints.get(i));
        // lastIndex records the node's slot in processedWaypoints. Children of extended nodes
        // follow their parent directly and get their own indices.
        inputWaypoints.get(i).setLastIndex(processedWaypoints.size() - 1);
        Log.v(TAG, "Aggiunto i " + i + " totali "+processedWaypoints.size());
        if(inputWaypoints.get(i).isExtended()){
            for(int j = 0; j < inputWaypoints.get(i).getChildren().size(); j++) {
                processedWaypoints.add(inputWaypoints.get(i).getChildren().get(j));
                inputWaypoints.get(i).getChildren().get(j).setLastIndex(processedWaypoints.size() - 1);
            }
        }
    }
}

/**
 * Stampa a log i waypoint finali con distanze, velocità, heading, gimbal, tempi e flag.
 */
private void logFinalOutput() {
    Log.v(TAG, " output finale");
    int n = expandedWaypoints.size();
    for (int i = 0; i < n; i++) {
        TrackNode waypoint = expandedWaypoints.get(i);
        double distance = waypoint.getPathLength();
        Log.v(TAG, String.format(
   "WP %3d dist %6.2f endSpeed %6.2f cruiseSpeed %6.2f heading %6.2f\u00b0 headingType %s gimbal %6.2f gimbaltype %s tempo %6.2f isA %s isC %s isR %s ",
   i, distance, waypoint.getMidpoint(), waypoint.getCumulative() ,  Math.toDegrees(waypoint.getHeading()), waypoint.getHeadingMode(), waypoint.getGimbalPitch(), waypoint.getGimbalMode(),waypoint.getZoomLevel(),
   waypoint.isSelected(), waypoint.isEnabled(), waypoint.isLocked())
        );

    }
}

/**
 * Prepara la missione: costruisce l'elenco dei waypoint (con o senza curve)
 * e calcola svolte, velocità e tempi.
 * @return L'elenco espanso dei waypoint della missione
 */
public List<TrackNode> prepareMission(boolean first,boolean second) {
    Log.v("WMVSMissionProcessor", "preparaWMVSmissionV2");
    processedWaypoints = new ArrayList<>();
    addWaypointsToExpanded( first,  second);


    expandedWaypoints = new ArrayList<>(); // lista espansa con punti curva
    // Without photos the input nodes themselves form the expanded list, using the same range rules
    // as addWaypointsToExpanded but leaving out children; no curve points are made.
    if(!settings.isCurvedPath()){
        int start =0;
        int end =inputWaypoints.size();
        if(settings.getFirstWaypoint() > 0) {
            start = settings.getFirstWaypoint() - 1;
            end = settings.getLastWaypoint();
        }
        end-=1;
        if(!first && !second) end = start + 1;
        Log.v("WMVSMissionProcessor", "preparaWMVSmissionV2 not curved");
        for (int i = start; i <= end; i++) {
            expandedWaypoints.add(inputWaypoints.get(i));
        }
    } else buildCurvedMission();

    // Calcola svolte e velocità in curva, poi corregge le velocità
    smoothHeadings();
    correctReturnSpeeds();
    correctOutboundSpeeds();
    limitSpeedByAltitude();
    finalizeSpeedAndTimes();

    // output finale
    logFinalOutput();

    // The returned list is the field itself; a later prepareMission call replaces the field with a
    // new list but rewrites fields on shared input nodes.
    return expandedWaypoints;

}

public List<TrackNode> simulateFlight( TrackNode currentWP,     TrackNode nextWP, double AGL, List<PointOfInterest> pointsOfInterest, int width, double WPF) {

    List<TrackNode> intermediateWPs = new ArrayList<>();
    double distance = currentWP.distanceToTrack(nextWP);

    double v = currentWP.getMidpoint();      // velocità attuale
    double vc = currentWP.getCumulative();   // velocità di crociera
    double vn = nextWP.getMidpoint();        // velocità al prossimo waypoint

// WPF is the number of samples per second while manoeuvring; REFRESH_TIME is its reciprocal, so
// the default gives 1/3 s. Physics always advances in 0.1 s steps.
if(WPF  <= 0) {
    WPF = 3.0;
    Log.d("SimulateFlight", "Invalid waypointsPerSecond value, defaulting to 3.0");
}
    double REFRESH_TIME = 1/WPF;
    double SIM_STEP = 0.1; // passo di simulazione in secondi

    double bearing = GeoMath.bearing(currentWP.getPosition(), nextWP.getPosition()) ;
    Log.d("SimulateFlight", String.format("Bearing from currentWP to nextWP: %.2f degrees (%.2f radians)", Math.toDegrees(bearing), bearing));

    double startAzimuth = Math.toDegrees(currentWP.getHeading());
    double nextHeading = Math.toDegrees(nextWP.getHeading());

    // Gimbal pitch is shifted by +90 for the simulation and shifted back by -90 when nodes are
    // written.
    float currentGimbalD = currentWP.getGimbalPitch() + 90.0f;
    float gimbalStart = currentWP.getGimbalPitch() + 90.0f;
    double startGimbal = currentGimbalD;
    float gimbalEnd = nextWP.getGimbalPitch() + 90.0f;
    double lastGimbalPitch = gimbalStart;

    double totalRotationToNext  = angleDifference(startAzimuth, nextHeading);
    LatLng position = currentWP.getPosition();
    double endGimbal = gimbalEnd;
    Log.d("SimulateFlight", String.format("Start coordinates: lat=%.6f, lon=%.6f", position.latitude, position.longitude));

    double maxAzimuthChange = 2.0; // variazione massima di heading per passo
    double maxTiltChange = 2.0;    // variazione massima di tilt per passo
    double maxRotationSpeed = 20.0;

    double currentHeading = startAzimuth;
    double traveledDistance = 0;
    double elapsedTime = 0;
    double flyToTimeAccumulator = 0;
    double lastHeading = 0;
    double gimbal = 0;

    while (traveledDistance < distance) {
        // velocità target in base allo spazio rimanente
        double brakingTerm = (distance - traveledDistance) / 5.8;
        double targetSpeed = Math.min(vc, Math.max(brakingTerm + Math.sqrt(brakingTerm), vn));
        double speedDiff = targetSpeed - v;
        int direction;
        if (speedDiff > 0.0) {
            direction = 1;
        } else {
            direction = -1;
        }
        double absSpeedDiff = Math.abs(speedDiff);
        // Each 0.1 s step changes speed by 0.03 to 0.09 m/s, never more, so speed ramps gradually.
        v += clamp(absSpeedDiff / 2.0, 0.03, Math.min(0.09, absSpeedDiff)) * direction;
        traveledDistance += v * SIM_STEP;
        if (traveledDistance > distance) {
            traveledDistance = distance;
        }
        LatLng newPosition = GeoMath.destination(position, traveledDistance, bearing);
        Log.d("SimulateFlight", String.format("Position: %.2f m, New coordinates: lat=%.6f, lon=%.6f",
                traveledDistance, newPosition.latitude, newPosition.longitude));

        double fraction = traveledDistance / distance;
        double altitude = currentWP.getRawValue() + (nextWP.getRawValue() - currentWP.getRawValue()) * fraction + AGL;

        // heading target
        double targetHeading;
        // Heading mode of the target node: 2 faces the POI from the current position, 1 blends
        // from start to end heading by distance fraction, and 0 holds the current heading.
        if (nextWP.getHeadingMode() == 2) {
            PointOfInterest poi = pointsOfInterest.get(nextWP.getHeadingTarget() - 1);
            Location location = new Location("");
            location.setLatitude(newPosition.latitude);
            location.setLongitude(newPosition.longitude);
            targetHeading = Math.toDegrees(GeoMath.bearing(newPosition, poi.getPosition()));
        } else if (nextWP.getHeadingMode() == 1) {
            targetHeading = startAzimuth + totalRotationToNext * fraction;
            while (targetHeading >= 360.0) targetHeading -= 360.0;
            while (targetHeading < 0.0) targetHeading += 360.0;
        } else {
            targetHeading = currentHeading;
        }
        double headingStep = angleDifference(currentHeading, targetHeading);
        boolean headingWithinLimit = Math.abs(headingStep) <= maxAzimuthChange;
        // A step larger than 2° is replaced by a 20°/s·0.1 s = 2° move toward the target, so yaw
        // changes at most 2° per step.
        if (!headingWithinLimit) {
            Log.d("SimulateFlight", "rallento");
            targetHeading = currentHeading + Math.signum(headingStep) * maxRotationSpeed * SIM_STEP;
            while (targetHeading >= 360.0) targetHeading -= 360.0;
            while (targetHeading < 0.0) targetHeading += 360.0;
        }
        currentHeading = targetHeading;

        // tilt del gimbal
        if (nextWP.getGimbalMode() == 2) {
            PointOfInterest poi = pointsOfInterest.get(nextWP.getHeadingTarget() - 1);
            float startAltitude = currentWP.getRawValue();
            double heightAbovePoi = startAltitude + (nextWP.getRawValue() - currentWP.getRawValue()) * fraction - poi.getHeight();
            Location location = new Location("");
            location.setLatitude(newPosition.latitude);
            location.setLongitude(newPosition.longitude);
            gimbal = 90.0 - Math.toDegrees(Math.atan(heightAbovePoi / location.distanceTo(poi.getLocation())));
        } else if (nextWP.getGimbalMode() == 1) {
            // Mode 1 blends the pitch linearly with distance; mode 0 holds the last pitch. The
            // same 2° per step cap then applies.
            gimbal = startGimbal + (endGimbal - startGimbal) * fraction;
        } else {
            gimbal = lastGimbalPitch;
        }
        double tiltStep = gimbal - lastGimbalPitch;
        boolean tiltWithinLimit = Math.abs(tiltStep) <= maxTiltChange;
        if (!tiltWithinLimit) {
            Log.d("SimulateFlight", String.format("Limiting tilt rotation: tiltDiffStep=%.2f, maxAllowed=%.2f", tiltStep, maxTiltChange));
            gimbal = lastGimbalPitch + Math.signum(tiltStep) * maxRotationSpeed * SIM_STEP;
        }

        // a velocità di crociera e senza rotazioni si campiona meno spesso
        boolean atCruiseSpeed = Math.abs(v - vc) < 0.01 && Math.abs(targetSpeed - vc) < 0.01;
        // Samples are written every REFRESH_TIME while accelerating or turning, but only every 10
        // s at steady cruise. The final step is always written so the segment ends on the target.
        double sampleInterval = headingWithinLimit && tiltWithinLimit && atCruiseSpeed ? 10.0 : REFRESH_TIME;
        elapsedTime += SIM_STEP;
        flyToTimeAccumulator += SIM_STEP;
        Log.d("SimulateFlight", String.format("time: %.2f m, New coordinates: lat=%.6f, flyToTimeAccumulator=%.6f",
                elapsedTime, SIM_STEP, flyToTimeAccumulator));

        if (flyToTimeAccumulator >= sampleInterval || traveledDistance >= distance) {
            TrackNode intermediate = new TrackNode(newPosition);
            intermediate.setRawValue((float) (altitude - AGL));
            intermediate.setHeading(Math.toRadians(currentHeading));
            intermediate.setGimbalPitch((float) (gimbal - 90.0));
            intermediate.setZoomLevel(flyToTimeAccumulator);
            intermediateWPs.add(intermediate);
            Log.d("SimulateFlight", String.format("Intermediate WP: lat=%.6f, lon=%.6f, alt=%.2f, heading=%.2f, tilt=%.2f, time=%.2f",
                    newPosition.latitude, newPosition.longitude, altitude, currentHeading, gimbal, elapsedTime));
            flyToTimeAccumulator = 0.0;
        }

        // && binds tighter than ||, so the loop continues unless the target is reached and the
        // heading mode or the gimbal mode of nextWP is 0. In that case an in-place rotation
        // follows and the loop ends.
        if (!(traveledDistance >= distance) || nextWP.getHeadingMode() != 0 && nextWP.getGimbalMode() != 0) {
            lastHeading = currentHeading;
            lastGimbalPitch = gimbal;
            continue;
        }

        // Arrivati al waypoint: rotazione sul posto verso heading e tilt finali
        double headingRemaining = angleDifference(currentHeading, nextHeading);
        double tiltRemaining = endGimbal - gimbal;
        // Example: 90° of heading left with REFRESH_TIME 1/3 s gives ceil(6/0.333) = 18 steps; 6
        // steps is the least used.
        int steps = (int) Math.ceil(Math.max(Math.abs(headingRemaining) / 15.0, Math.abs(tiltRemaining) / 15.0) / REFRESH_TIME);
        if (steps < 6) {
            steps = 6;
        }
        double absHeadingRemaining = Math.abs(headingRemaining);
        lastHeading = currentHeading;
        double rotationGimbal = gimbal;
        double rotated = 0.0;
        for (int step = 1; step <= steps; step++) {
            elapsedTime += REFRESH_TIME;
            double progress = (double) step / steps;
            // profilo di velocità di rotazione: rampa, costante, rampa
            double rotationSpeed;
            // Rotation speed ramps up over the first third, holds at 25°/s, then ramps down over
            // the last third.
            if (!(progress < 0.33)) {
                if (progress < 0.67) {
                    rotationSpeed = 25.0;
                } else {
                    progress = 1.0 - progress;
                    rotationSpeed = progress / 0.33 * 25.0;
                }
            } else {
                rotationSpeed = progress / 0.33 * 25.0;
            }
            rotated += rotationSpeed * REFRESH_TIME;
            // Progress follows the heading angle even for tilt; with no heading left the division
            // gives infinity, which clamps to 1, so tilt jumps to its end value.
            double rotationFraction = rotated / absHeadingRemaining;
            if (rotationFraction > 1.0) {
                rotationFraction = 1.0;
            }
            if (nextWP.getHeadingMode() == 0) {
                lastHeading = currentHeading + headingRemaining * rotationFraction;
                while (lastHeading >= 360.0) lastHeading -= 360.0;
                while (lastHeading < 0.0) lastHeading += 360.0;
            }
            if (nextWP.getGimbalMode() == 0) {
                rotationGimbal = gimbal + tiltRemaining * rotationFraction;
            }
            TrackNode rotationWP = new TrackNode(newPosition);
            rotationWP.setRawValue((float) (altitude - AGL));
            rotationWP.setHeading(Math.toRadians(lastHeading));
            rotationWP.setGimbalPitch((float) (rotationGimbal - 90.0));
            rotationWP.setZoomLevel(REFRESH_TIME);
            intermediateWPs.add(rotationWP);
            Log.d("SimulateFlight", String.format("Rotation WP: lat=%.6f, lon=%.6f, alt=%.2f, heading=%.2f, tilt=%.2f, stepTime=%.2f, totalTime=%.2f, speed=%.2f, progress=%.2f",
                    newPosition.latitude, newPosition.longitude, altitude, lastHeading, rotationGimbal,
                    REFRESH_TIME, elapsedTime, rotationSpeed, rotationFraction));
        }
        gimbal = rotationGimbal;
        break;
    }
    // The final heading and pitch are written back into nextWP, so a simulation of the following
    // segment starts from the pose this one ended in.
    nextWP.setHeading(Math.toRadians(lastHeading));
    nextWP.setGimbalPitch((float) (gimbal - 90.0));

    return intermediateWPs;
}


// Simula il volo di un tratto a passi di 1/15 s e restituisce il tempo impiegato
public double computeFlyTime(double distance, double v, double maxClient, double nextTime_maxClient) {
    // Steps are finer than simulateFlight's 0.1 s, and position is not tracked, so the two can
    // return slightly different times for the same leg.
    double REFRESH_TIME = 0.06666666666666667;

    double traveledDistance = 0;
    double flyTime = 0;

    while (traveledDistance < distance) {
        double brakingTerm = (distance - traveledDistance) / 5.8;
        double speedDiff = Math.min(maxClient, Math.max(brakingTerm + Math.sqrt(brakingTerm), nextTime_maxClient)) - v;
        int direction = speedDiff > 0.0 ? 1 : -1;
        double absSpeedDiff = Math.abs(speedDiff);
        v += clamp(absSpeedDiff / 2.0, 0.03, Math.min(0.09, absSpeedDiff)) * direction;
        traveledDistance += v * REFRESH_TIME;
        flyTime += REFRESH_TIME;
        if (traveledDistance > distance) {
            traveledDistance = distance;
        }
        // Speed is floored at zero after the distance update; a distance of 0 or less returns 0
        // without a step.
        if (v < 0) v = 0;
    }

    return flyTime;
}
}
