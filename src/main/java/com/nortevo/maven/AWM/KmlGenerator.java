/*
 * Turns a user mission into camera-path outputs: a KML file of step placemarks, an animated KML
 * tour, or JSON for Cesium, plus a separate POI JSON list. Each builder first passes the track
 * nodes through a MissionProcessor to get display-ordered waypoints. It then reads the ground
 * elevation at the first waypoint from the shared groundMap, asking the ElevationLoader and
 * polling for up to five seconds when the entry is missing. KML altitudes are written as a node's
 * raw value plus that single elevation, with altitudeMode absolute. Both KML exporters write the
 * same file name in the given directory and replace any existing file, so the later call wins.
 * appendF and appendPoiPlacemark append XML fragments to the caller's StringBuilder.
 */
package com.nortevo.maven.AWM;

import android.util.Log;

import app.util.AppContext;

import com.nortevo.maven.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mission.MissionProcessor;
import mission.MissionSettings;
import mission.PointOfInterest;
import mission.TrackNode;

/**
 * This class handles KML export.<br>
 * Contains the logic to generate KML files given a series of waypoints, the
 * ground elevation, an optional flight path and optionally a set of POIs.
 * It also builds JSON data for Cesium rendering.
 */
public class KmlGenerator {

    /**
     * Appends a gx:FlyTo camera entry for the given track node.
     *
     * @param sb The StringBuilder to append to.
     * @param tn The track node giving position, heading and tilt.
     * @param groundElevation Ground elevation added to the node's altitude.
     * @param durationSec Duration of the fly-to in seconds.
     */
    private static void appendF(StringBuilder sb, TrackNode tn, double groundElevation, double durationSec) {
        // Heading is the getHeading value converted from radians to degrees. Tilt is offset
        // from 90, the horizontal camera in KML, so a gimbalPitch of -30 gives a tilt of 60.
        double lat    = tn.getPosition().latitude;
        double lon    = tn.getPosition().longitude;
        // Altitude is absolute: for example, a raw value of 50 over a ground elevation of 230 is
        // written as 280.
        double alt    = tn.getRawValue() + groundElevation;
        double head   = Math.toDegrees(tn.getHeading());
        double tilt   = 90 + tn.getGimbalPitch();
        // A gimbalPitch of 45 would give a tilt of 135, which is cut down to 120; negative
        // gimbalPitch is never raised.
        if (tilt > 120) tilt = 120;                            // clamp the camera tilt

        // Locale.US forces a dot as the decimal separator, so the numbers parse in KML whatever
        // the device locale is. Duration is rounded to two decimals and coordinates to six.
        sb.append("      <gx:FlyTo>\n")
                .append(String.format(Locale.US, "        <gx:duration>%.2f</gx:duration>\n", durationSec))
                .append("        <gx:flyToMode>smooth</gx:flyToMode>\n")
                .append("        <Camera>\n")
                .append(String.format(Locale.US, "          <longitude>%.6f</longitude>\n", lon))
                .append(String.format(Locale.US, "          <latitude>%.6f</latitude>\n",  lat))
                .append(String.format(Locale.US, "          <altitude>%.2f</altitude>\n",   alt))
                .append(String.format(Locale.US, "          <heading>%.2f</heading>\n",    head))
                .append(String.format(Locale.US, "          <tilt>%.2f</tilt>\n",          tilt))
                .append("          <roll>0</roll>\n")
                .append("          <altitudeMode>absolute</altitudeMode>\n")
                .append("        </Camera>\n")
                .append("      </gx:FlyTo>\n");

        // Debug trace of the exact camera values written, after clamping.
        Log.d("KmlGenerator", String.format(Locale.US,
                "FlyTo -> lat: %.6f, lon: %.6f, alt: %.2f, heading: %.2f, tilt: %.2f, time: %.2f sec",
                lat, lon, alt, head, tilt, durationSec));
    }
    /**
     * Appends a POI placemark to the provided StringBuilder.
     *
     * @param builder The StringBuilder to append to.
     * @param poi The POI object containing name and position.
     * @param groundElevation The elevation at the mission start point, added to the POI height.
     */
    private static void appendPoiPlacemark(StringBuilder builder, PointOfInterest poi, double groundElevation) {
        // 1. Determine base label
        String label = poi.getName();

        // 2. Replace default name
        if (label.equalsIgnoreCase("No Name")) {
            // The default name is replaced by the localized R.string.poi text followed by the POI
            // index, so POIs without a name still get distinct labels.
            label = AppContext.getString(R.string.poi) + " " + poi.getIndex();
        }

        // 3. Escape quotes and XML special characters
        label = label.replace("\"", "\\\"");
        label = label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Coordinates are appended by plain double concatenation, not String.format, so they keep
        // full precision. The order is longitude, latitude, altitude, as KML requires. The POI
        // height is lifted by the same start-point ground elevation used for the waypoints.
        builder
                .append("  <Placemark>\n")
                .append("    <name>").append(label).append("</name>\n")
                .append("    <Style>\n")
                .append("      <IconStyle>\n")
                .append("        <Icon>\n")
                .append("          <href>http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png</href>\n")
                .append("        </Icon>\n")
                .append("      </IconStyle>\n")
                .append("    </Style>\n")
                .append("    <Point>\n")
                .append("      <coordinates>")
                .append(poi.getPosition().longitude).append(",")
                .append(poi.getPosition().latitude).append(",")
                .append(poi.getHeight()+groundElevation)
                .append("</coordinates>\n")
                .append("          <altitudeMode>absolute</altitudeMode>\n")
                .append("    </Point>\n")
                .append("  </Placemark>\n");
    }
    /**
     * Constructs a JSON string suitable for Cesium rendering based on simulated mission waypoints.
     *
     * @param trackNodes The original waypoint list (not yet simulated).
     * @param settings The mission settings.
     * @param pois List of POIs used for the flight simulation.
     * @param ground The elevation loader used to fetch ground data.
     * @param groundMap A map of previously retrieved elevation values.
     * @return A JSON string with simulated camera movements for Cesium.
     */
    public static String buildCesiumJson(List<TrackNode> trackNodes, MissionSettings settings, List<PointOfInterest> pois,
                                     ElevationLoader ground, Map<String, Double> groundMap) {

        // builds a mission processor object to handle simulated waypoints
        MissionProcessor mp = new MissionProcessor(trackNodes, pois, settings);
        // retrieves the list of prepared waypoints in display order
        List<TrackNode> missionDisp = mp.prepareMission(true, false);
        // checks if the mission display has valid data, otherwise return empty string
        if (missionDisp == null || missionDisp.isEmpty()) {
            // An empty mission yields an empty string, not an empty JSON object, so callers must
            // check for it before parsing.
            Log.d("KmlGenerator", "No waypoints provided."); return "";
        }

        // Only the first display waypoint's position is used for the elevation lookup; every other
        // node shares that one value.
        double lat0 = missionDisp.get(0).getPosition().latitude,
                lon0 = missionDisp.get(0).getPosition().longitude;
        // generates a unique key for elevation lookup
        String key = ground.formatKey(lat0, lon0);
        // attempts to get the elevation of the starting point
        Double groundElevation = groundMap.get(key);

        // The loop only re-reads groundMap, so the entry must be stored by the loader under the
        // same key that formatKey produced. The calling thread stays in this loop for up to 5000
        // ms when no value arrives.
        if (groundElevation == null) {
            ground.requestAt(lat0, lon0);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 5000) {
                groundElevation = groundMap.get(key);
                // wait until data is retrieved, or timeout
                if (groundElevation != null) break;
            }
        }

        // A missing elevation only produces a log entry here; unlike the two KML exporters, this
        // method keeps going.
        if (groundElevation == null) {
            Log.d("KmlGenerator", "Failed to retrieve ground elevation, using 0.0 as fallback.");
        }

        // positions are generated with a zero altitude offset
        Double baseAltitude = 0.0;

        // sim collects the simulateFlight output for each pair of consecutive display waypoints,
        // so n waypoints give n-1 segments. Each segment is called with baseAltitude 0 and a final
        // argument of 1.0.
        List<TrackNode> sim = new ArrayList<>();

        // With a single waypoint there is no pair to simulate, so that waypoint is used as the
        // whole path.
        if (missionDisp.size() == 1) {
            sim.add(missionDisp.get(0));
        } else {
            for (int i = 0; i < missionDisp.size() - 1; i++) {
                List<TrackNode> seg = mp.simulateFlight(missionDisp.get(i), missionDisp.get(i + 1), baseAltitude, pois, i, 1.0);
                // appends non-empty segments to the final simulated waypoint list
                if (seg != null && !seg.isEmpty()) sim.addAll(seg);
                Log.d("SimulateFlight", String.format("Segment %d, added %d waypoints, total: %d", i, seg.size(), sim.size()));
            }
        }

        // If every segment came back null or empty, the first display waypoint keeps the JSON
        // non-empty, with one entry to start and one to end.
        if (sim.isEmpty()) {
            Log.w("KmlGenerator", "No simulated waypoints – falling back to first mission waypoint.");
            sim.add(missionDisp.get(0));
        }

        // Each entry is one JSON object string; they are joined with commas at the end.
        List<String> lines = new ArrayList<>();
        double time = 0.0;
        // adds first position at the start of the animation
        TrackNode start = sim.get(0);
        // The first keyframe sits at time 0. Tilt here is min(gimbalPitch + 90, 90), so it is
        // capped at 90 rather than the 120 used by appendF. For example, -20 gives 70, and 10 gives
        // 90.
        lines.add(String.format(Locale.US,
                "{\"time\": %.2f, \"longitude\": %.6f, \"latitude\": %.6f, \"altitude\": %.2f, \"heading\": %.2f, \"tilt\": %.2f}",
                time,
                start.getPosition().longitude,
                start.getPosition().latitude,
                start.getRawValue() + baseAltitude,
                Math.toDegrees(start.getHeading()),
                Math.min(start.getGimbalPitch() + 90f, 90f))
        );

        // Starting the running clock at 2.0 holds the first keyframe for two seconds, like the
        // 2-second gx:Wait in the animation KML.
        time = 2.0;
        for (TrackNode tn : sim) {
            // The getZoomLevel value is read as the seconds needed to reach this node. Nodes with
            // zero or negative values are left out. Example: durations 1.5, 0 and 2.0 give times
            // 3.5 and 5.5, and the middle node is dropped.
            double duration = tn.getZoomLevel(); // time to fly to this position
            if (duration <= 0.0) continue;

            time += duration; // advance time
            double lon = tn.getPosition().longitude;
            double lat = tn.getPosition().latitude;
            double alt = tn.getRawValue() + baseAltitude;
            double head = Math.toDegrees(tn.getHeading());
            double tilt = Math.min(tn.getGimbalPitch()+90, 90);

            lines.add(String.format(Locale.US,
                    "{\"time\": %.2f, \"longitude\": %.6f, \"latitude\": %.6f, \"altitude\": %.2f, \"heading\": %.2f, \"tilt\": %.2f}",
                    time, lon, lat, alt, head, tilt));
        }
        // ends the path with the last node (same position to stay there)
        TrackNode last = sim.get(sim.size() - 1);
        // The last node is repeated three seconds after the final time, so the camera holds its
        // last pose. With a final time of 5.5 this entry sits at 8.5.
        lines.add(String.format(Locale.US,
                "{\"time\": %.2f, \"longitude\": %.6f, \"latitude\": %.6f, \"altitude\": %.2f, \"heading\": %.2f, \"tilt\": %.2f}",
                time+3.0,
                last.getPosition().longitude,
                last.getPosition().latitude,
                last.getRawValue() + baseAltitude,
                Math.toDegrees(last.getHeading()),
                Math.min(last.getGimbalPitch() + 90f, 90f))
        );


        // The result is an object with showPath set to true and a positions array, one keyframe
        // per line.
        String json = "{\n" +
                "\"showPath\": true,\n" +
                "\"positions\": [\n" +
                String.join(",\n", lines) +
                "\n]\n}\n";

        // The whole JSON is logged, so a long mission produces a long log entry.
        Log.d("KmlGenerator", "Generated mission animation JSON for Cesium: " + json);
        return json;
    }
    /**
     * Generates a JSON string representing all POIs for Cesium rendering.
     * Each POI includes longitude, latitude, altitude, name and color.
     *
     * @param pois List of POIs to include in the JSON.
     * @return A JSON string with all POI information.
     */
    public static String buildPoisJson(List<PointOfInterest> pois) {
        // Generate JSON for Cesium with POI information [long, lat, height, name, color]
        StringBuilder builder = new StringBuilder();
        // The first flag puts commas only between objects that are actually written, so skipped
        // empty POIs never leave a stray comma.
        boolean first = true;
        builder.append("{\"pois\": [");
        for (PointOfInterest poi : pois) {
            // Empty POIs are skipped here, just as they are skipped for KML placemarks.
            if (poi.isEmpty()) continue;
            if (!first) {
                builder.append(",");
            }
            double lat = poi.getPosition().latitude;
            double lng = poi.getPosition().longitude;
            // Height is written as stored, without adding ground elevation, unlike the KML
            // placemarks.
            double height = poi.getHeight();
            // 1. Determine base label
            String name = poi.getName();

            // 2. Replace default name
            if (name.equalsIgnoreCase("No Name")) {
                // Same default-name rule as appendPoiPlacemark: the localized POI word plus the
                // index.
                name = AppContext.getString(R.string.poi) + " " + poi.getIndex();
            }
            // Double quotes are prefixed with a backslash so the name cannot end the JSON string
            // early.
            name = name.replace("\"", "\\\"");
            // 3. Color value as string
            String hexColor = String.valueOf(poi.getSequenceNumber());

            // The color field holds getSequenceNumber rendered by String.valueOf, which is a
            // decimal string.
            builder.append(String.format(Locale.US,
                    "{\"longitude\": %.6f, \"latitude\": %.6f, \"altitude\": %.2f, \"name\": \"%s\", \"color\": \"%s\"}",
                    lng, lat, height, name, hexColor));
            first = false;
        }
        // An empty or all-empty POI list still yields a valid object, {"pois": []}.
        builder.append("]}");
        return builder.toString();


    }
    /**
     * Normalizes an angle to the range [-180, 180].
     *
     * @param angle Angle in degrees.
     * @return Normalized angle in degrees.
     */
    private static double normalizeAngle(double angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        // The loops step by whole turns until the value falls in range. Example: 530 becomes 170
        // after two subtractions, and -190 becomes 170. Exactly 180 and -180 are returned
        // unchanged.
        return angle;
    }


    /**
     * Exports a static KML showing mission waypoints and optional flight path.
     *
     * @param trackNodes Mission waypoints.
     * @param settings Mission settings.
     * @param pois Points of interest to include.
     * @param ground Elevation loader used to fetch ground data.
     * @param groundMap Precomputed elevation data.
     * @param dir Output directory.
     * @param drawingPath Whether to include the flight path as a line.
     * @param includePois Whether to include POIs in the file.
     * @return True if the file was successfully created.
     */
    public static boolean exportPathKml(List<TrackNode> trackNodes,MissionSettings settings, List<PointOfInterest> pois,
                                        ElevationLoader ground, Map<String, Double> groundMap, File dir,
                                        boolean drawingPath, boolean includePois) {

        // builds a mission processor object to handle simulated waypoints
        MissionProcessor mp = new MissionProcessor(trackNodes, pois, settings);
        // retrieves the list of prepared waypoints in display order
        List<TrackNode> missionDisp = mp.prepareMission(true, false);
        // checks if the mission display has valid data, otherwise return false
        if (missionDisp == null || missionDisp.isEmpty()) {
            // Returns false before any file is touched.
            Log.d("KmlGenerator", "No waypoints provided."); return false;
        }

        double lat0 = missionDisp.get(0).getPosition().latitude,
                lon0 = missionDisp.get(0).getPosition().longitude;
        // generates a unique key for elevation lookup
        String key = ground.formatKey(lat0, lon0);
        // attempts to get the elevation of the starting point
        Double groundElevation = groundMap.get(key);

        // Same polling as in buildCesiumJson: request once, then re-read groundMap for up to 5000
        // ms.
        if (groundElevation == null) {
            ground.requestAt(lat0, lon0);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 5000) {
                groundElevation = groundMap.get(key);
                // wait until data is retrieved, or timeout
                if (groundElevation != null) break;
            }
        }

        // give up if the elevation could not be retrieved
        if (groundElevation == null) {
            // Without an elevation nothing is written and any existing file is left in place.
            return false;
        }

        // The step list starts with the first waypoint. After that, each enabled waypoint adds an
        // optional transition node and then itself. On a curved path a disabled node (a curve
        // point) is left out, but it is still used as prev for the waypoint after it; a straight
        // path holds only the waypoints, which prepareMission never enables, so all are steps.
        List<TrackNode> simulatedWaypoints = new ArrayList<>();
        simulatedWaypoints.add(missionDisp.get(0));
        for (int i = 1; i < missionDisp.size(); i++) {
            TrackNode prev = missionDisp.get(i-1);
            TrackNode wp = missionDisp.get(i);
            if (!wp.isEnabled() && settings.isCurvedPath()) continue;
            // Both angles are normalized before they are compared. Example: a previous 170° and a
            // current -170° differ by 340, which divided by 40 gives 8.5.
            double startAngle = normalizeAngle(Math.toDegrees(prev.getHeading()));
            double endAngle = normalizeAngle(Math.toDegrees(wp.getHeading()));
            double startGimbalPitch = prev.getGimbalPitch();
            double endGimbalPitch = wp.getGimbalPitch();
            // a transition step is inserted when either value is not set on the waypoint
            boolean needsTransition = (wp.getHeadingMode() == 0 || wp.getGimbalMode() == 0);
            if (needsTransition) {
                // The transition node copies the waypoint's position and raw value. When heading
                // mode is 0 it keeps the previous heading; when gimbal mode is 0 it keeps the
                // previous gimbalPitch. Otherwise it takes the waypoint's own value.
                TrackNode anim = new TrackNode(wp.getPosition());
                anim.setRawValue(wp.getRawValue());
                double angleStart = 0;
                double gimbalPitchStart = 0;
                if (wp.getHeadingMode() == 0) {
                    anim.setHeading(prev.getHeading());
                    angleStart = Math.abs(endAngle - startAngle) / 40.0;
                    // The copied node gets heading mode 1, so it does not itself count as unset.
                    anim.setHeadingMode(1);
                } else {
                    anim.setHeading(wp.getHeading());
                }
                if (wp.getGimbalMode() == 0) {
                    anim.setGimbalPitch(prev.getGimbalPitch());
                    gimbalPitchStart = Math.abs(endGimbalPitch - startGimbalPitch) / 40.0;
                    anim.setGimbalMode(1);
                } else {
                    anim.setGimbalPitch(wp.getGimbalPitch());
                }
                // The zoom level becomes the larger of the two values. Example: an 80° heading
                // change gives 2.0 and a gimbalPitch change of 30 gives 0.75, so the value is 2.0.
                double capTime = Math.max(angleStart, gimbalPitchStart);
                anim.setZoomLevel(capTime);
                simulatedWaypoints.add(anim);
            }
            simulatedWaypoints.add(wp);
        }
        // Prints each step's position to standard output, numbered from 1.
        for(int i = 0; i < simulatedWaypoints.size(); i++){
            System.out.println("Waypoint " + (i + 1) + " - Lat: " + simulatedWaypoints.get(i).getPosition().latitude +" Lon: " + simulatedWaypoints.get(i).getPosition().longitude);
        }
        // DEFINE THE KML FILE
        File kmlFile = new File(dir, "mission_animation.kml");

        // Delete existing file first if it already exists
        if (kmlFile.exists()) {
            // An old file is removed first, and a failed delete aborts with false. The same file
            // name is used by exportAnimationKml.
            boolean deleted = kmlFile.delete();
            if (!deleted) {
                return false;
            }
        }

        // The document name comes from a localized resource.
        String name = AppContext.getString(R.string.mission_step_by_step);
        StringBuilder kml = new StringBuilder();
        // Declares KML 2.2 with the gx extension namespace.
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" ")
                .append("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n")
                .append("<Document>\n")
                .append("  <name>").append(name).append("</name>\n");

        // Line style for flight path
        if (drawingPath) {
            // The style id is what the path placemark's styleUrl refers to.
            kml.append("  <Style id=\"missionPathStyle\">\n")
                    .append("    <LineStyle>\n")
                    .append("      <color>ff0000ff</color>\n")
                    .append("      <width>3</width>\n")
                    .append("    </LineStyle>\n")
                    .append("  </Style>\n");
        }

        // Localized word used as a prefix for the step names.
        String stepName = AppContext.getString(R.string.step);

        // Step placemarks with LookAt
        for (int i = 0; i < simulatedWaypoints.size(); i++) {
            // One placemark per step, transition nodes included, named with the step word and a
            // 1-based index. Range 0 puts the view at the point itself. Tilt is gimbalPitch + 90
            // with no clamp, and values use default double formatting.
            TrackNode wp = simulatedWaypoints.get(i);
            double heading = Math.toDegrees(wp.getHeading());
            kml.append("  <Placemark>\n")
                    .append("    <name>").append(stepName).append(" ").append(i + 1).append("</name>\n")
                    .append("    <LookAt>\n")
                    .append("      <longitude>").append(wp.getPosition().longitude).append("</longitude>\n")
                    .append("      <latitude>").append(wp.getPosition().latitude).append("</latitude>\n")
                    .append("      <altitude>").append(wp.getRawValue() + groundElevation).append("</altitude>\n")
                    .append("      <heading>").append(heading).append("</heading>\n")
                    .append("      <tilt>").append(wp.getGimbalPitch() + 90).append("</tilt>\n")
                    .append("      <range>0</range>\n")
                    .append("      <altitudeMode>absolute</altitudeMode>\n")
                    .append("    </LookAt>\n")
                    .append("  </Placemark>\n");
        }

        // Path as LineString
        if (drawingPath) {
            // The path line uses missionDisp, not the step list, so it includes disabled waypoints
            // and no transition nodes.
            String pathName = AppContext.getString(R.string.mission_path);
            kml.append("  <Placemark>\n")
                    .append("    <name>").append(pathName).append("</name>\n")
                    .append("    <styleUrl>#missionPathStyle</styleUrl>\n")
                    .append("    <LineString>\n")
                    .append("      <extrude>0</extrude>\n")
                    .append("      <tessellate>1</tessellate>\n")
                    .append("      <altitudeMode>absolute</altitudeMode>\n")
                    .append("      <coordinates>\n");

            for (TrackNode wp : missionDisp) {
                // Locale.US with six decimals for the position and two for the altitude.
                kml.append(String.format(Locale.US,
                        "        %.6f,%.6f,%.2f\n",
                        wp.getPosition().longitude,
                        wp.getPosition().latitude,
                        wp.getRawValue() + groundElevation));
            }

            kml.append("      </coordinates>\n")
                    .append("    </LineString>\n")
                    .append("  </Placemark>\n");
        }

        // Add POIs
        if (includePois) {
            // Only non-empty POIs become placemarks, each lifted by the start-point elevation.
            for (PointOfInterest poi : pois) {
                if (!poi.isEmpty())
                    appendPoiPlacemark(kml, poi, groundElevation);
            }
        }


        // Closes the Document and kml elements opened in the header.
        kml.append("</Document>\n")
                .append("</kml>");

        // Save to file
        try (FileOutputStream fos = new FileOutputStream(kmlFile)) {
            // String.getBytes uses the default charset, which is UTF-8 on Android and matches the
            // XML declaration.
            fos.write(kml.toString().getBytes());
        } catch (IOException e) {
            // A write error prints the stack trace and reports failure with false.
            e.printStackTrace();
            return false;
        }

        // True only after the whole content was written and the stream closed.
        return true;
    }
    /**
     * Exports a KML file with simulated drone flight animation.
     * This includes:
     * - Simulated waypoints between the mission waypoints
     * - gx:Tour animation using gx:FlyTo elements
     * - Optional flight path as LineString
     * - Optional POIs as real Placemarks
     *
     * @param trackNodes Original list of TrackNodes from the user defined mission
     * @param settings Mission settings
     * @param pois List of POIs to include
     * @param ground Elevation loader for altitude corrections
     * @param groundMap Cached elevation data
     * @param dir Output directory
     * @param drawingPath Whether the mission path should be rendered as a LineString
     * @param includePois Whether POIs should be added to the KML
     * @return true if the animation KML was successfully generated
     */
    public static boolean exportAnimationKml(List<TrackNode> trackNodes,MissionSettings settings, List<PointOfInterest> pois,
                                             ElevationLoader ground, Map<String, Double> groundMap, File dir, boolean drawingPath, boolean includePois) {

        // This method generates a KML file that simulates drone movement between waypoints.
        // It includes flyTo elements to animate movement, POIs, and an optional mission path.
        MissionProcessor mp = new MissionProcessor(trackNodes, pois, settings);
        //get the ordered list of mission waypoints ready for use
        List<TrackNode> missionDisp = mp.prepareMission(true, false);

        if (missionDisp == null || missionDisp.isEmpty()) {
            // An empty mission returns false before any file is touched.
            Log.d("KmlGenerator", "No waypoints provided."); return false;
        }

        double lat0 = missionDisp.get(0).getPosition().latitude,
                lon0 = missionDisp.get(0).getPosition().longitude;
        // The key must match the one under which the loader stores results in groundMap.
        String key = ground.formatKey(lat0, lon0);

        //Reuse mechanism to get the altitude of the first waypoint
        Double groundElevation = groundMap.get(key);
        // Same polling as in the other builders, for up to five seconds.
        if (groundElevation == null) {
            ground.requestAt(lat0, lon0);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < 5000) {
                groundElevation = groundMap.get(key);
                if (groundElevation != null) break;
            }
        }

        // As in exportPathKml, a missing elevation aborts without writing or deleting anything.
        if (groundElevation == null) {
            Log.d("KmlGenerator", "Failed to retrieve ground elevation.");
            return false;
        }

        // Each consecutive pair is simulated with the ground elevation and a final argument of
        // 2.0. The ground elevation is also added separately to every node's raw value when the
        // tour is written.
        List<TrackNode> sim = new ArrayList<>();
        for (int i = 0; i < missionDisp.size() - 1; i++) {
            sim.addAll(mp.simulateFlight(missionDisp.get(i), missionDisp.get(i + 1), groundElevation, pois, i, 2.0));
            Log.d("SimulateFlight", String.format("wp %d, simulatedWaypoints: %d ", i, sim.size()));
        }
        // With no simulated nodes, the first display waypoint is used as the whole path.
        if (sim.isEmpty()) {
            sim.add(missionDisp.get(0));
        }

        // Same file name as exportPathKml, so the two exports overwrite each other.
        File kmlFile = new File(dir, "mission_animation.kml");

        // Delete existing file first if it already exists
        if (kmlFile.exists()) {
            boolean deleted = kmlFile.delete();
            if (!deleted) {
                Log.d("KmlGenerator", "Failed to delete existing file.");
                return false;
            }
        }

        // Localized document name for the animation.
        String name = AppContext.getString(R.string.mission_animation);

        StringBuilder kml = new StringBuilder();
        kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" ")
                .append("xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n")
                .append("<Document>\n")
                .append("  <name>").append(name).append("</name>\n");

        // Add path style
        if (drawingPath) {
            // Same style id as the static export, but with a width of 5 instead of 3.
            kml.append("  <Style id=\"missionPathStyle\">\n")
                    .append("    <LineStyle>\n")
                    .append("      <color>ff0000ff</color>\n")  // Red
                    .append("      <width>5</width>\n")
                    .append("    </LineStyle>\n")
                    .append("  </Style>\n");
        }

        // Start Tour
        String tourName = AppContext.getString(R.string.drone_flight);

        // The playlist runs as follows: appendF flies to the first simulated node in 1 second, a
        // 2-second wait follows, then one FlyTo per node with a positive duration, and a 3-second
        // wait at the end.
        kml.append("  <gx:Tour>\n")
                .append("    <name>").append(tourName).append("</name>\n")
                .append("    <gx:Playlist>\n");

        //Initial position of the drone (default)
        appendF(kml, sim.get(0), groundElevation, 1.0);
        //Initial wait before the flying starts
        kml.append("      <gx:Wait>\n")
                .append("        <gx:duration>2.00</gx:duration>\n")
                .append("      </gx:Wait>\n");

        // z is a 1-based counter used only in the log line.
        int z=0;
        for(var i : sim){
            // The zoom level is the FlyTo duration; nodes without a positive one produce no tour
            // step.
            double duration = i.getZoomLevel();
            z++;
            Log.d("SimulateFlight", String.format("wp %d, simulatedWaypoints: %d, duration: %.2f", z, sim.size(), duration));
            if (duration <= 0.0) {
                continue; // Skip if duration is zero or negative
            }
            // Written inline rather than through appendF, so tilt is 90 + gimbalPitch with no
            // clamp: a gimbalPitch of 40 gives 130 here, where appendF would give 120.
            kml.append("      <gx:FlyTo>\n")
                    .append(String.format(Locale.US, "        <gx:duration>%.2f</gx:duration>\n", duration))
                    .append("        <gx:flyToMode>smooth</gx:flyToMode>\n")
                    .append("        <Camera>\n")
                    .append(String.format(Locale.US, "          <longitude>%.6f</longitude>\n", i.getPosition().longitude))
                    .append(String.format(Locale.US, "          <latitude>%.6f</latitude>\n", i.getPosition().latitude))
                    .append(String.format(Locale.US, "          <altitude>%.2f</altitude>\n", i.getRawValue() + groundElevation))
                    .append(String.format(Locale.US, "          <heading>%.2f</heading>\n", Math.toDegrees(i.getHeading())))
                    .append(String.format(Locale.US, "          <tilt>%.2f</tilt>\n", 90+i.getGimbalPitch()))
                    .append("          <roll>0</roll>\n")
                    .append("          <altitudeMode>absolute</altitudeMode>\n")
                    .append("        </Camera>\n")
                    .append("      </gx:FlyTo>\n");

        }
        //Final wait before the end of the animation
        kml.append("      <gx:Wait>\n")
                .append("        <gx:duration>3.00</gx:duration>\n")
                .append("      </gx:Wait>\n");

        // Closes the playlist and tour before the path and POI placemarks are added.
        kml.append("    </gx:Playlist>\n")
                .append("  </gx:Tour>\n");

        // Add path LineString as Placemark
        if (drawingPath) {
            // The path uses the display waypoints, not the simulated nodes, so the line follows
            // the mission corners only.
            String pathName = AppContext.getString(R.string.mission_path);
            kml.append("  <Placemark>\n")
                    .append("    <name>").append(pathName).append("</name>\n")
                    .append("    <styleUrl>#missionPathStyle</styleUrl>\n")
                    .append("    <LineString>\n")
                    .append("      <extrude>0</extrude>\n")
                    .append("      <tessellate>1</tessellate>\n")
                    .append("      <altitudeMode>absolute</altitudeMode>\n")
                    .append("      <coordinates>\n");

            // Each corner is lifted by the same start-point elevation as the tour.
            for (TrackNode wp : missionDisp) {
                kml.append(String.format(Locale.US, "        %.6f,%.6f,%.2f\n",
                        wp.getPosition().longitude,
                        wp.getPosition().latitude,
                        wp.getRawValue() + groundElevation));
            }

            kml.append("      </coordinates>\n")
                    .append("    </LineString>\n")
                    .append("  </Placemark>\n");
        }

        // Add POIs
        if (includePois) {
            // Empty POIs are skipped; the rest share the start-point elevation.
            for (PointOfInterest poi : pois) {
                if (!poi.isEmpty())
                    appendPoiPlacemark(kml, poi, groundElevation);
            }
        }


        // Closes the document so the file is well-formed XML.
        kml.append("</Document>\n")
                .append("</kml>");

        // Save to file
        try (FileOutputStream fos = new FileOutputStream(kmlFile)) {
            // Default charset bytes, which are UTF-8 on Android.
            fos.write(kml.toString().getBytes());
        } catch (IOException e) {
            // A write error is logged and reported with false.
            Log.e("KmlGenerator", "Error writing KML file: " + e.getMessage());
            return false;
        }
        // Logs the absolute path so the output location can be found.
        Log.d("KmlGenerator", "KML file saved successfully: " + kmlFile.getAbsolutePath());
        return true;
    }
}
