/*
 * Holds one node of a track shown on a Google Map. The node has a position that is copied into an
 * Android Location for distances in metres, a set of numeric and flag settings, lists of index
 * pairs, child nodes, and the map markers drawn for it. A node is built either from a bare LatLng
 * or by parsing one comma-separated line. toString writes the fields back in the same order, so
 * the parsing constructor and toString must change together. copyFrom and resetDefaults overwrite
 * the per-node settings, taking them from another node or from fixed values. The clear methods
 * remove markers from the map and recurse through the child nodes.
 */
package mission;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Most members are plain accessors over the fields below. The Target overrides map as follows:
 * getPosition returns position, getAltitude and setAltitude use altitude, isActive reports
 * aboveGround, and setSpeed stores into rotation.
 */
public class TrackNode implements Target {
    private int state;
    private LatLng origin;
    private LatLng target;
    private LatLng endpoint;
    private boolean enabled;
    private boolean selected;
    private boolean dragging;
    private boolean locked;
    private double totalDistance;
    private double currentSpeed;
    private double pathLength;
    private double averageSpeed;
    private double duration;
    private boolean hidden;
    private double altitudeGain;
    private double slope;
    private double distanceToNext;
    private double sumDistance;
    private double lastDistance;
    private double offset;
    private double maxValue;
    private double threshold;
    private double minimum;
    private LatLng snapPoint;
    private double rangeStart;
    private boolean reversed;
    private double windowSize;
    private boolean muted;
    private double variance;
    private TrackNode parent;
    private double rise;
    private double scale;
    private double weight;
    private double smoothing;
    private double coefficient;
    private float radius;
    /**
     * A marker stored here is removed from the map by setStartMarker when it is replaced, and by
     * clearMarkers.
     */
    private Marker startMarker;
    private double lastTime;
    private double markerOffset;
    private Marker pointMarker;
    private double elevation;
    private double timeOffset;
    private Marker labelMarker;
    private double heightAboveGround;
    private double velocity;
    /**
     * distanceFromMarker measures from this marker's position, so it must be set before that call.
     * setRightMarker overwrites it without removing the old marker from the map.
     */
    private Marker rightMarker;
    private boolean active;
    double gradient;
    private Marker secondaryMarker;
    private double lowerBound;
    double midpoint;
    private Marker cornerMarker;
    private double baseline;
    double cumulative;
    private Marker tipMarker;
    double deltaValue;
    private int firstIndex;
    private double minValue;
    double zoomLevel;
    private int lastIndex;
    private double upperBound;
    double normalized;
    private int nextIndex;
    private double windowStart;
    private double scaleFactor;
    private boolean looping;
    private double mean;
    private boolean closed;
    private double curvature;
    private double altitude;
    private TrackNode nextTrack;
    boolean finished;
    private double rotation;
    private TrackNode previousTrack;
    private TrackNode mainTrack;
    double progress;
    private double startOffset;
    private boolean paused;
    private double endOffset;
    private boolean connected;
    private double maxLevel;
    private boolean clipped;
    private int index;
    private int segmentCount;
    private List<LatLng> points = new ArrayList<>();
    private List<Double> segmentLengths = new ArrayList<>();
    private List<Double> headings = new ArrayList<>();
    private List<Polyline> polylines = new ArrayList<>();
    private List<Double> speeds = new ArrayList<>();
    private List<Double> velocities = new ArrayList<>();
    /**
     * Altitude of each sampled curve point, in step with points.
     */
    private List<Double> altitudes = new ArrayList<>();
    private int midSegmentIndex;
    private boolean iconOutdated;
    /**
     * Stays -1 until setHeadingTarget is called with a value of 999 or less.
     */
    private int selectedIndex = -1;
    /**
     * indexesA and indexesB are read and written as parallel lists. Element i of each forms one
     * pair in the CSV line.
     */
    private List<Integer> indexesA = new ArrayList<>();
    private List<Integer> indexesB = new ArrayList<>();
    /**
     * Child nodes. Each child is detached and has its markers cleared by clearChildTracks.
     * copyFrom treats the last child of an extended node as the node to copy from.
     */
    private List<TrackNode> children = new ArrayList<>();
    /**
     * indexesC and indexesD form a second set of parallel pairs. They are written only when
     * indexesC is non-empty.
     */
    private List<Integer> indexesC = new ArrayList<>();
    private List<Integer> indexesD = new ArrayList<>();
    /**
     * Always kept in step with location3 by the constructors and setPosition.
     */
    private LatLng position;
    /**
     * Copy of position as a Location, so that distanceTo can give distances in metres to other
     * nodes and points.
     */
    private Location location3;
    private double progress2;
    /**
     * When aboveGround is false, toString writes this value in the third CSV field.
     */
    private float rawValue;
    /**
     * Chooses which of roughness and rawValue toString writes. isActive also returns it.
     */
    private boolean aboveGround;
    private float speedLimit;
    private double curveRadius;
    private double heading;
    private int headingMode;
    private int headingTarget;
    private int rotationDirection;
    private float gimbalPitch;
    private int gimbalMode;
    private int gimbalTarget;
    private double intervalPhotoTime;
    private double intervalPhotoDistance;
    private boolean performActions;
    /**
     * The CSV constructor, resetDefaults and copyFrom all set this to 4. Only the extended block
     * of a CSV line replaces that value.
     */
    private int pointType;
    /**
     * When true, toString writes kind "1" and the five extended fields. setRawValue then also
     * updates roundedN unless flipped is set.
     */
    private boolean extended;
    private int extendedId;
    private boolean flipped;
    private int rank;
    /**
     * Overwritten by setRawValue with the rounded raw value while extended is true and flipped is
     * false.
     */
    private int roundedN;
    /**
     * Written as kind "2", but only when extended is false.
     */
    private boolean outlined;
    /**
     * Starts equal to rawValue in the CSV constructor. It replaces rawValue in toString when
     * aboveGround is true.
     */
    private float roughness;

    /**
     * Sets only the position and its Location. Everything else keeps the Java defaults, so
     * altitude and pointType are 0 here, while the CSV constructor sets them to -9999 and 4.
     */
    public TrackNode(LatLng lng) {
        try {
            // Builds a new LatLng from the coordinates instead of keeping the caller's object.
            this.position = new LatLng(lng.latitude, lng.longitude);
            this.location3 = new Location("");
            this.location3.setLatitude(this.position.latitude);
            this.location3.setLongitude(this.position.longitude);
            this.progress2 = 0;
        } catch (NumberFormatException e) {
            System.out.println("Error parsing numbers from CSV: " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("CSV data is incomplete or in an unexpected format: " + e.getMessage());
        }
    }

    /**
     * Parses one line in the order that toString writes. The order is: lat, lng, rawValue,
     * aboveGround, speedLimit, curveRadius, heading, headingMode, headingTarget, rotationDirection,
     * gimbalPitch, gimbalMode, gimbalTarget, intervalPhotoTime, intervalPhotoDistance,
     * performActions, then a pair count with its A/B pairs, a kind token, and an optional count
     * with its C/D pairs.
     */
    public TrackNode(String csvLine) {
        int currentIndex = 0;
        // String.split drops trailing empty tokens, so the comma that toString leaves at the end
        // never produces a final empty element. This is why the optional block below checks the
        // array length.
        String[] data = csvLine.split(",");
        try {
            // Java evaluates arguments left to right, so the first token becomes latitude and the
            // second longitude.
            this.position = new LatLng(Double.parseDouble(data[currentIndex++]), Double.parseDouble(data[currentIndex++]));
            this.location3 = new Location("");
            this.location3.setLatitude(this.position.latitude);
            this.location3.setLongitude(this.position.longitude);
            this.rawValue = Float.parseFloat(data[currentIndex++]);
            this.aboveGround = Boolean.parseBoolean(data[currentIndex++]);
            this.speedLimit = Float.parseFloat(data[currentIndex++]);
            this.curveRadius = Double.parseDouble(data[currentIndex++]);
            this.heading = Double.parseDouble(data[currentIndex++]);
            // headingMode, headingTarget and rotationDirection are assigned directly here. Because
            // of this, headingTarget does not go through setHeadingTarget, and selectedIndex stays
            // -1 after parsing.
            this.headingMode = Integer.parseInt(data[currentIndex++]);
            this.headingTarget = Integer.parseInt(data[currentIndex++]);
            this.rotationDirection = Integer.parseInt(data[currentIndex++]);
            this.gimbalPitch = Float.parseFloat(data[currentIndex++]);
            this.gimbalMode = Integer.parseInt(data[currentIndex++]);
            this.gimbalTarget = Integer.parseInt(data[currentIndex++]);
            // intervalPhotoTime and intervalPhotoDistance are parsed as float and then widened to
            // double. Digits beyond float precision are lost, for example a written 0.1 comes back
            // as about 0.10000000149.
            this.intervalPhotoTime = Float.parseFloat(data[currentIndex++]);
            this.intervalPhotoDistance = Float.parseFloat(data[currentIndex++]);
            this.performActions = Boolean.parseBoolean(data[currentIndex++]);
            // The count is followed by that many interleaved pairs. For example, the tokens
            // "2,5,6,7,8" give indexesA [5,7] and indexesB [6,8].
            int n = Integer.parseInt(data[currentIndex++]);
            this.indexesA = new ArrayList<>();
            this.indexesB = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                this.indexesA.add(Integer.parseInt(data[currentIndex++]));
                this.indexesB.add(Integer.parseInt(data[currentIndex++]));
            }
            // "1" is followed by the extended block, "2" marks an outlined node
            String kind = data[currentIndex++];
            // Set before the switch so that 4 remains for every kind except "1", which reads its
            // own pointType.
            this.pointType = 4;
            // Any other kind token, such as "0", leaves both extended and outlined false and reads
            // no extra fields.
            switch (kind) {
                case "2":
                    this.outlined = true;
                    break;
                case "1":
                    this.extended = true;
                    this.extendedId = Integer.parseInt(data[currentIndex++]);
                    this.pointType = Integer.parseInt(data[currentIndex++]);
                    this.flipped = Boolean.parseBoolean(data[currentIndex++]);
                    this.rank = Integer.parseInt(data[currentIndex++]);
                    this.roundedN = Integer.parseInt(data[currentIndex++]);
                    break;
            }
            // The C/D block is optional. It is read only when a non-empty token remains, and
            // otherwise both lists end up empty. For example, a line ending "...,0," has no token
            // after the kind, so the else branch runs.
            if (currentIndex < data.length && !data[currentIndex].isEmpty()) {
                int nn = Integer.parseInt(data[currentIndex++]);
                this.indexesC = new ArrayList<>();
                this.indexesD = new ArrayList<>();
                for (int i = 0; i < nn; i++) {
                    this.indexesC.add(Integer.parseInt(data[currentIndex++]));
                    this.indexesD.add(Integer.parseInt(data[currentIndex++]));
                }
            } else {
                this.indexesC = new ArrayList<>();
                this.indexesD = new ArrayList<>();
            }

            // Altitude and roughness are set last, so they are reached only when every earlier
            // token parsed.
            setAltitude(-9999);
            // roughness starts equal to rawValue, so toString writes the same third field whether
            // or not aboveGround is true.
            this.roughness = this.rawValue;
            this.progress2 = 0;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Error parsing numbers from CSV: " + e.getMessage() + " - index " + currentIndex, e);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("CSV data is incomplete or in an unexpected format: " + e.getMessage(), e);
        }
    }

    /**
     * Called only from setHeadingTarget.
     */
    private void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public LatLng getEndpoint() {
        return this.endpoint;
    }

    public Marker getTipMarker() {
        return this.tipMarker;
    }

    public void setIndexesA(List<Integer> indexesA) {
        this.indexesA = indexesA;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public LatLng getSnapPoint() {
        return this.snapPoint;
    }

    public double getProgress() {
        return this.progress;
    }

    public void setThreshold(double value) {
        this.threshold = value;
    }

    /**
     * The previous marker is removed from the map before the new one is stored. Passing null
     * therefore removes the current marker and leaves none.
     */
    public void setStartMarker(Marker marker) {
        if (this.startMarker != null) {
            this.startMarker.remove();
            this.startMarker = null;
        }
        this.startMarker = marker;
    }

    public LatLng getTarget() {
        return this.target;
    }

    public double getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Restores the settings that the CSV line carries to fixed values. It leaves position,
     * extended, outlined, roughness, the index lists, intervalPhotoTime, intervalPhotoDistance,
     * rotationDirection, performActions and all markers untouched. setRawValue runs while flipped
     * may still be false and can update roundedN, but setRoundedN(0) later sets it to 0 either way.
     */
    public void resetDefaults() {
        setRawValue(25);
        setSpeedLimit(3);
        setCurveRadius(10);
        setHeadingMode(1);
        setGimbalMode(1);
        setGimbalPitch(0);
        setHeading(0);
        // 1000 is above the limit in setHeadingTarget, so this call leaves selectedIndex at
        // whatever value it had before.
        setHeadingTarget(1000);
        setGimbalTarget(1);
        setLastDistance(0);
        setSumDistance(0);
        setMaxLevel(10);
        setSlope(0);
        setAltitudeGain(0);
        setMuted(false);
        setFlipped(false);
        setRank(0);
        setRoundedN(0);
        setPointType(4);
        setAltitude(-9999);
        setAboveGround(false);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public double getCurrentSpeed() {
        return this.currentSpeed;
    }

    public double getMarkerOffset() {
        return this.markerOffset;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getAverageSpeed() {
        return this.averageSpeed;
    }

    public double getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * position must not be null. Keeping location3 in step here means distanceToTrack and
     * distanceFromHolder measure from the new position.
     */
    public void setPosition(LatLng position) {
        this.position = position;
        this.location3.setLatitude(this.position.latitude);
        this.location3.setLongitude(this.position.longitude);
    }

    public void setStartOffset(double value) {
        this.startOffset = value;
    }

    public double getDuration() {
        return this.duration;
    }

    public double getMean() {
        return this.mean;
    }

    public void setOrigin(LatLng ldg) {
        this.origin = ldg;
    }

    public void setEndOffset(double value) {
        this.endOffset = value;
    }

    public double getCumulative() {
        return this.cumulative;
    }

    public double getCurvature() {
        return this.curvature;
    }

    public void setEndpoint(LatLng endpoint) {
        this.endpoint = endpoint;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public double getDeltaValue() {
        return this.deltaValue;
    }

    public float getSpeedLimit() {
        return this.speedLimit;
    }

    public void setSnapPoint(LatLng point) {
        this.snapPoint = point;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getOffset() {
        return this.offset;
    }

    public TrackNode getMainTrack() {
        return this.mainTrack;
    }

    public void setTarget(LatLng target) {
        this.target = target;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public double getPathLength() {
        return this.pathLength;
    }

    public int getFirstIndex() {
        return this.firstIndex;
    }

    public void setCurrentSpeed(double speed) {
        this.currentSpeed = speed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public double getSumDistance() {
        return this.sumDistance;
    }

    public int getLastIndex() {
        return this.lastIndex;
    }

    public void setAverageSpeed(double value) {
        this.averageSpeed = value;
    }

    public void setExtendedId(int id) {
        this.extendedId = id;
    }

    public double getSmoothing() {
        return this.smoothing;
    }

    public int getNextIndex() {
        return this.nextIndex;
    }

    public void setDuration(double value) {
        this.duration = value;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public double getLastDistance() {
        return this.lastDistance;
    }

    public TrackNode getNextTrack() {
        return this.nextTrack;
    }

    public void setCumulative(double value) {
        this.cumulative = value;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public double getCoefficient() {
        return this.coefficient;
    }

    public TrackNode getPreviousTrack() {
        return this.previousTrack;
    }

    public void setDeltaValue(double value) {
        this.deltaValue = value;
    }

    public double getDistanceToNext() {
        return this.distanceToNext;
    }

    public List<TrackNode> getChildren() {
        return this.children;
    }

    public void setNormalized(double normalized) {
        this.normalized = normalized;
    }

    public void setIndexesB(List<Integer> indexesB) {
        this.indexesB = indexesB;
    }

    public double getAltitudeGain() {
        return this.altitudeGain;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setGradient(double value) {
        this.gradient = value;
    }

    public void setPerformActions(boolean performActions) {
        this.performActions = performActions;
    }

    public List<Double> getVelocities() {
        return this.velocities;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public void setSegmentCount(int value) {
        this.segmentCount = value;
    }

    public List<Double> getSpeeds() {
        return this.speeds;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setPathLength(double value) {
        this.pathLength = value;
    }

    public void setPolylines(List<Polyline> polylines) {
        this.polylines = polylines;
    }

    public int getRank() {
        return this.rank;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setSlope(double slope) {
        this.slope = slope;
    }

    public void setRightMarker(Marker marker) {
        this.rightMarker = marker;
    }

    public double getMidpoint() {
        return this.midpoint;
    }

    public boolean isClipped() {
        return this.clipped;
    }

    public void setTotalDistance(double value) {
        this.totalDistance = value;
    }

    public void setPointType(int type) {
        this.pointType = type;
    }

    public double getVelocity() {
        return this.velocity;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setSumDistance(double value) {
        this.sumDistance = value;
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getGimbalMode() {
        return this.gimbalMode;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setSmoothing(double value) {
        this.smoothing = value;
    }

    public void setCurveRadius(double curveRadius) {
        this.curveRadius = curveRadius;
    }

    public float getGimbalPitch() {
        return this.gimbalPitch;
    }

    public boolean isActiveState() {
        return this.active;
    }

    public void setUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setLastDistance(double d) {
        this.lastDistance = d;
    }

    public void setBaseline(double baseline) {
        this.baseline = baseline;
    }

    public int getGimbalTarget() {
        return this.gimbalTarget;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public void setCoefficient(double value) {
        this.coefficient = value;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public double getHeading() {
        return this.heading;
    }

    public boolean isFlipped() {
        return this.flipped;
    }

    public void setWindowStart(double windowStart) {
        this.windowStart = windowStart;
    }

    public void setLabelMarker(Marker marker) {
        this.labelMarker = marker;
    }

    /**
     * Part of Target. Both constructors' callers and the reset paths use -9999 as the starting
     * value.
     */
    @Override
    public void setAltitude(double value) {
        this.altitude = value;
    }

    public int getHeadingMode() {
        return this.headingMode;
    }

    public boolean isExtended() {
        return this.extended;
    }

    public void setDistanceToNext(double d) {
        this.distanceToNext = d;
    }

    public void setCornerMarker(Marker marker) {
        this.cornerMarker = marker;
    }

    /**
     * Part of Target. It reports the aboveGround flag; the separate active field is read through
     * isActiveState.
     */
    @Override
    public boolean isActive() {
        return this.aboveGround;
    }

    public int getHeadingTarget() {
        return this.headingTarget;
    }

    public boolean isPerformActions() {
        return this.performActions;
    }

    public void setAltitudeGain(double value) {
        this.altitudeGain = value;
    }

    public void setTipMarker(Marker marker) {
        this.tipMarker = marker;
    }

    @Override
    public double getAltitude() {
        return this.altitude;
    }

    public double getIntervalPhotoDistance() {
        return this.intervalPhotoDistance;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setVelocities(List<Double> velocities) {
        this.velocities = velocities;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    public double getMaxLevel() {
        return this.maxLevel;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void setSpeeds(List<Double> speeds) {
        this.speeds = speeds;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    /**
     * Part of Target. The value is stored in rotation and read back through getRotation, not
     * through any speed getter.
     */
    @Override
    public void setSpeed(double value) {
        this.rotation = value;
    }

    public double getIntervalPhotoTime() {
        return this.intervalPhotoTime;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public void setPointMarker(Marker marker) {
        this.pointMarker = marker;
    }

    public void setZoomLevel(double zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Returns the straight-line distance in metres from rightMarker's current map position to
     * latLng. rightMarker must be non-null.
     */
    public float distanceFromMarker(LatLng latLng) {
        LatLng markerPosition = this.rightMarker.getPosition();
        Location location = new Location("");
        location.setLatitude(markerPosition.latitude);
        location.setLongitude(markerPosition.longitude);
        Location location2 = new Location("");
        location2.setLatitude(latLng.latitude);
        location2.setLongitude(latLng.longitude);
        return location.distanceTo(location2);
    }

    /**
     * Returns the node's own Location object, not a copy. A caller that moves it changes later
     * results of distanceToTrack and distanceFromHolder, but not distanceFromPosition, which reads
     * position.
     */
    public Location getLocation() {
        return this.location3;
    }

    public void clearPointMarker() {
        if (this.pointMarker != null) {
            this.pointMarker.remove();
            this.pointMarker = null;
        }
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setMarkerOffset(double markerOffset) {
        this.markerOffset = markerOffset;
    }

    /**
     * Builds a fresh Location from position each call. It gives the same result as measuring from
     * location3 as long as both are changed only through setPosition.
     */
    public float distanceFromPosition(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(this.position.latitude);
        location.setLongitude(this.position.longitude);
        Location location2 = new Location("");
        location2.setLatitude(latLng.latitude);
        location2.setLongitude(latLng.longitude);
        return location.distanceTo(location2);
    }

    public List<LatLng> getPoints() {
        return this.points;
    }

    /**
     * Removes every marker this node owns from the map and nulls its reference. It then recurses
     * into the children through clearChildTracks, so a whole subtree is cleared by one call.
     */
    public void clearMarkers() {
        if (this.startMarker != null) {
            this.startMarker.remove();
            this.startMarker = null;
        }
        clearSideMarkers();
        clearLabelMarker();
        clearCornerMarker();
        clearTipMarker();
        clearPointMarker();
        clearChildTracks();
    }

    public void setMidpoint(double midpoint) {
        this.midpoint = midpoint;
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /**
     * Distance in metres from this node's location3 to the Location reported by the point of
     * interest.
     */
    public float distanceFromHolder(PointOfInterest pointOfInterest) {
        return this.location3.distanceTo(pointOfInterest.getLocation());
    }

    public double getMinimum() {
        return this.minimum;
    }

    public void clearCornerMarker() {
        if (this.cornerMarker != null) {
            this.cornerMarker.remove();
            this.cornerMarker = null;
        }
    }

    public void setVelocity(double v) {
        this.velocity = v;
    }

    public void setTimeOffset(double timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Distance in metres between the location3 objects of the two nodes. copyFrom uses it to fill
     * lastDistance and sumDistance.
     */
    public float distanceToTrack(TrackNode trackNode) {
        return this.location3.distanceTo(trackNode.getLocation());
    }

    public double getRangeStart() {
        return this.rangeStart;
    }

    public void clearTipMarker() {
        if (this.tipMarker != null) {
            this.tipMarker.remove();
            this.tipMarker = null;
        }
    }

    public void setGimbalMode(int gimbalMode) {
        this.gimbalMode = gimbalMode;
    }

    public void setMean(double d) {
        this.mean = d;
    }

    /**
     * Copies the settings of node nd into this node and resets the rest as resetDefaults does. The
     * raw value and sumDistance come from main, which is nd itself unless nd is extended and has
     * children. trackLast may be null.
     */
    public void copyFrom(TrackNode nd, TrackNode trackLast) {
        TrackNode main;
        // For an extended node with children, the last child stands in for nd. For example, with
        // children [c0, c1], rawValue and sumDistance come from c1 while the other settings still
        // come from nd.
        if (nd.isExtended() && !nd.getChildren().isEmpty()) {
            main = nd.getChildren().get(nd.getChildren().size() - 1);
        } else {
            main = nd;
        }
        setRawValue(main.getRawValue());
        // aboveGround comes from nd, not main. Because of this, the roughness step below follows
        // nd's flag.
        setAboveGround(nd.aboveGround);
        // When aboveGround is false, this node keeps its own roughness, which toString then
        // ignores.
        if (this.aboveGround) {
            setRoughness(nd.getRoughness());
        }
        setSpeedLimit(nd.getSpeedLimit());
        setCurveRadius(nd.getCurveRadius());
        setHeadingMode(nd.getHeadingMode());
        setGimbalMode(nd.getGimbalMode());
        setGimbalPitch(nd.getGimbalPitch());
        setHeading(nd.getHeading());
        setHeadingTarget(nd.getHeadingTarget());
        setGimbalTarget(nd.getGimbalTarget());
        // lastDistance is the metres from this node to trackLast. It is 0 when there is no
        // previous node.
        if (trackLast != null) {
            setLastDistance(distanceToTrack(trackLast));
        } else {
            setLastDistance(0);
        }
        // Measured from this node to main, so for an extended nd it is the distance to its last
        // child rather than to nd.
        setSumDistance(distanceToTrack(main));
        setMaxLevel(nd.getMaxLevel());
        // intervalPhotoTime, intervalPhotoDistance, rotationDirection, performActions, extended,
        // the index lists and markers are not copied or reset here.
        setSlope(0);
        setAltitudeGain(0);
        setMuted(false);
        setFlipped(false);
        setRank(0);
        setRoundedN(0);
        setPointType(4);
        setAltitude(-9999);
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    public void clearSideMarkers() {
        if (this.rightMarker != null) {
            this.rightMarker.remove();
            this.rightMarker = null;
        }
        if (this.secondaryMarker != null) {
            this.secondaryMarker.remove();
            this.secondaryMarker = null;
        }
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setCurvature(double curvature) {
        this.curvature = curvature;
    }

    /**
     * Subtracts only while the curveRadius is positive, so it can step below zero once and then
     * stops. For example, curveRadius 3 minus 5 gives -2, and later calls leave -2 unchanged.
     */
    public void decreaseCurveRadius(double curveRadius) {
        if (this.curveRadius > 0) {
            this.curveRadius -= curveRadius;
        }
    }

    public double getWindowSize() {
        return this.windowSize;
    }

    public void clearLabelMarker() {
        if (this.labelMarker != null) {
            this.labelMarker.remove();
            this.labelMarker = null;
        }
    }

    public void setGimbalPitch(float gimbalPitch) {
        this.gimbalPitch = gimbalPitch;
    }

    public void setRotationDirection(int rotationDirection) {
        this.rotationDirection = rotationDirection;
    }

    /**
     * Each child first clears its own markers, which recurses through its subtree, and is then
     * detached from this parent.
     */
    public void clearChildTracks() {
        int size = getChildren().size();
        for (int i = 0; i < size; i++) {
            TrackNode nd = getChildren().get(i);
            nd.clearMarkers();
            nd.setParent(null);
        }
        // Installs a new empty list instead of clearing the old one. A list obtained earlier
        // through getChildren still holds the detached children.
        setChildren(new ArrayList<>());
    }

    public Marker getStartMarker() {
        return this.startMarker;
    }

    public void setAboveGround(boolean aboveGround) {
        this.aboveGround = aboveGround;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setSpeedLimit(float speedLimit) {
        this.speedLimit = speedLimit;
    }

    public float getRawValue() {
        return this.rawValue;
    }

    public double getStartOffset() {
        return this.startOffset;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setGimbalTarget(int gimbalTarget) {
        this.gimbalTarget = gimbalTarget;
    }

    public void setMainTrack(TrackNode mainTrack) {
        this.mainTrack = mainTrack;
    }

    public float getRoughness() {
        return this.roughness;
    }

    public double getEndOffset() {
        return this.endOffset;
    }

    /**
     * While extended is true and flipped is false, roundedN follows the raw value through
     * Math.round. For example, 2.5f gives 3 and 2.4f gives 2. Otherwise roundedN is left
     * unchanged.
     */
    public void setRawValue(float rawValue) {
        this.rawValue = rawValue;
        if (this.extended && !this.flipped) {
            this.roundedN = Math.round(rawValue);
        }
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    /**
     * Keeps nextIndex equal to firstIndex + 1. For example, setFirstIndex(4) makes nextIndex 5.
     */
    public void setFirstIndex(int firstIndex) {
        this.firstIndex = firstIndex;
        this.nextIndex = firstIndex + 1;
    }

    public double getHeightAboveGround() {
        return this.heightAboveGround;
    }

    public int getExtendedId() {
        return this.extendedId;
    }

    public void setRoughness(float roughness) {
        this.roughness = roughness;
    }

    public void setHeadingMode(int headingMode) {
        this.headingMode = headingMode;
    }

    public void setLastIndex(int lastIndex) {
        this.lastIndex = lastIndex;
    }

    public int getRoundedN() {
        return this.roundedN;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setLastTime(double lastTime) {
        this.lastTime = lastTime;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Keeps the same pairing from the other side. For example, setNextIndex(5) makes firstIndex 4.
     */
    public void setNextIndex(int nextIndex) {
        this.nextIndex = nextIndex;
        this.firstIndex = nextIndex - 1;
    }

    public double getElevation() {
        return this.elevation;
    }

    public List<Integer> getIndexesB() {
        return this.indexesB;
    }

    public void setHeightAboveGround(double heightAboveGround) {
        this.heightAboveGround = heightAboveGround;
    }

    /**
     * Any headingTarget of 999 or less, including negative values, is also copied into
     * selectedIndex. For example, setHeadingTarget(3) sets selectedIndex to 3, while
     * setHeadingTarget(1000) leaves it unchanged.
     */
    public void setHeadingTarget(int headingTarget) {
        this.headingTarget = headingTarget;
        if (headingTarget <= 999) {
            setSelectedIndex(headingTarget);
        }
    }

    public void setParent(TrackNode parent) {
        this.parent = parent;
    }

    public List<Double> getSegmentLengths() {
        return this.segmentLengths;
    }

    public List<Integer> getIndexesD() {
        return this.indexesD;
    }

    public void setRoundedN(int roundedN) {
        this.roundedN = roundedN;
    }

    public void setIntervalPhotoDistance(double intervalPhotoDistance) {
        this.intervalPhotoDistance = intervalPhotoDistance;
    }

    public void setNextTrack(TrackNode nextTrack) {
        this.nextTrack = nextTrack;
    }

    public double getRotation() {
        return this.rotation;
    }

    public int getSegmentCount() {
        return this.segmentCount;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setMaxLevel(double maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setPreviousTrack(TrackNode previousTrack) {
        this.previousTrack = previousTrack;
    }

    public List<Double> getHeadings() {
        return this.headings;
    }

    public Marker getRightMarker() {
        return this.rightMarker;
    }

    public void setSegmentLengths(List<Double> segmentLengths) {
        this.segmentLengths = segmentLengths;
    }

    public void setClipped(boolean clipped) {
        this.clipped = clipped;
    }

    public void setChildren(List<TrackNode> children) {
        this.children = children;
    }

    /**
     * Writes the fields in the order the CSV constructor reads them. Locale.US fixes the decimal
     * separator as a dot, so the commas stay the only separators.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A null position writes two empty fields in place of the coordinates. Coordinates
        // otherwise use seven decimals.
        builder.append(this.position != null ?
                String.format(Locale.US, "%.7f,%.7f,", this.position.latitude, this.position.longitude)
                : ",,");
        // aboveGround chooses roughness over rawValue. Either value is rounded to one decimal, so
        // 2.46 is written as "2.5".
        builder.append(aboveGround ? String.format(Locale.US, "%.1f,", roughness) : String.format(Locale.US, "%.1f,", rawValue));
        builder.append(aboveGround).append(",");
        builder.append(String.format(Locale.US, "%.1f,", speedLimit));
        // The curveRadius, speedLimit, gimbalPitch, intervalPhotoTime and intervalPhotoDistance
        // values are also cut to one decimal. A value read back from this line can therefore differ
        // from the one held before.
        builder.append(String.format(Locale.US, "%.1f,", curveRadius));
        builder.append(String.format(Locale.US, "%.7f,", heading));
        builder.append(headingMode).append(",");
        builder.append(headingTarget).append(",");
        builder.append(rotationDirection).append(",");
        builder.append(String.format(Locale.US, "%.1f,", gimbalPitch));
        builder.append(gimbalMode).append(",");
        builder.append(gimbalTarget).append(",");
        builder.append(String.format(Locale.US, "%.1f,", intervalPhotoTime));
        builder.append(String.format(Locale.US, "%.1f,", intervalPhotoDistance));
        builder.append(performActions).append(",");
        // Writes the pair count from indexesA, then each A value followed by its B value. When
        // indexesB is shorter, that B slot is left as an empty field.
        builder.append(indexesA.size()).append(",");
        for (int i = 0; i < indexesA.size(); i++) {
            builder.append(indexesA.get(i)).append(",");
            if (i < indexesB.size()) {
                builder.append(indexesB.get(i));
            }
            builder.append(",");
        }

        // extended takes precedence, so a node that is both extended and outlined is written as
        // kind "1". The outlined flag is then lost on reading back.
        if (this.extended) {
            builder.append("1,");
            builder.append(extendedId).append(",");
            builder.append(pointType).append(",");
            builder.append(flipped).append(",");
            builder.append(rank).append(",");
            builder.append(roundedN).append(",");
        } else {
            builder.append(outlined ? "2," : "0,");
        }
        // The C/D block is left out entirely when indexesC is empty. The constructor relies on
        // this when it finds no token after the kind and leaves both lists empty.
        if (!this.indexesC.isEmpty()) {
            builder.append(this.indexesC.size()).append(",");
            for (int i = 0; i < this.indexesC.size(); i++) {
                builder.append(this.indexesC.get(i)).append(",");
                if (i < this.indexesD.size()) {
                    builder.append(this.indexesD.get(i));
                }
                builder.append(",");
            }
        }
        // The string keeps its trailing comma. split in the constructor discards it.
        return builder.toString();
    }

    public double getVariance() {
        return this.variance;
    }

    public int getPointType() {
        return this.pointType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIntervalPhotoTime(double intervalPhotoTime) {
        this.intervalPhotoTime = intervalPhotoTime;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public double getRise() {
        return this.rise;
    }

    public double getLowerBound() {
        return this.lowerBound;
    }

    public void setHeadings(List<Double> headings) {
        this.headings = headings;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public List<Integer> getIndexesA() {
        return this.indexesA;
    }

    public double getCurveRadius() {
        return this.curveRadius;
    }

    public void setScale(double d) {
        this.scale = d;
    }

    public void setMinimum(double d) {
        this.minimum = d;
    }

    public List<Integer> getIndexesC() {
        return this.indexesC;
    }

    public double getMinValue() {
        return this.minValue;
    }

    public void setVariance(double d) {
        this.variance = d;
    }

    public void setRangeStart(double d) {
        this.rangeStart = d;
    }

    public double getThreshold() {
        return this.threshold;
    }

    public Marker getLabelMarker() {
        return this.labelMarker;
    }

    public void setWeight(double d) {
        this.weight = d;
    }

    public void setMaxValue(double d) {
        this.maxValue = d;
    }

    public LatLng getOrigin() {
        return this.origin;
    }

    public Marker getCornerMarker() {
        return this.cornerMarker;
    }

    public void setRise(double d) {
        this.rise = d;
    }

    public void setWindowSize(double d) {
        this.windowSize = d;
    }

    public double getTimeOffset() {
        return this.timeOffset;
    }

    public List<Double> getAltitudes() {
        return this.altitudes;
    }

    public void setAltitudes(List<Double> altitudes) {
        this.altitudes = altitudes;
    }

    public void setMidSegmentIndex(int midSegmentIndex) {
        this.midSegmentIndex = midSegmentIndex;
    }

    public boolean needsIconRefresh() {
        return this.iconOutdated;
    }
}
