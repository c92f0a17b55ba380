/*
 * Shows the stored waypoint missions in a swipeable list with sorting and tag and place filters.
 * It also imports new missions three ways: a sectioned CSV copied as is, a column-based CSV
 * converted by convertToMavenCsv, or a file downloaded by sharing code on a worker thread. Each
 * import writes WPmission.csv into a new Mission_<millis> folder under WPmissions, prepends a
 * Mission to both lists and opens WaypointMissionPlannerActivity. refreshMissions reloads
 * missions, then updateFilter and sortMissions rebuild filteredMissions, which the adapter shows.
 * Sort and filter state persist in SharedPreferences, and onStatus enforces the wrong-code lockout
 * that downloadMission maintains.
 */
package com.nortevo.maven.AWM;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Dialogs;

import com.nortevo.maven.R;
import com.nortevo.maven.manualiActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mission.StatusListener;

public class WaypointMissionListActivity extends AppCompatActivity implements View.OnClickListener, SensorEventListener, SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, StatusListener {
    /**
     * Full mission list as loaded by MissionLoader.loadMissions in refreshMissions. It is never
     * filtered itself; applyFilters and updateFilter draw the displayed subset from it.
     */
    List<Mission> missions;
    MissionAdapter adapter;
    /**
     * Adapter position of the row whose swipe was last evaluated in getMovementFlags. onChildDraw
     * compares it with the adapter's selected position to decide whether another open row must be
     * animated shut.
     */
    public int swipedPosition = -1;
    /**
     * Set in getMovementFlags to 1 when the allowed swipe is LEFT (opening a row) and to 2 when it
     * is RIGHT (closing the open row). onChildDraw picks its drawing branch from it. It stays -1
     * until the first swipe is evaluated.
     */
    public int swipeDirection  = -1;
    /**
     * Launcher for the system document picker. It is registered in onCreate and started by
     * openFilePicker, and the chosen Uri is delivered to onFileSelected.
     */
    private ActivityResultLauncher<String[]> filePicker;

    ImageButton sortButton;
    TextView sortButtonLabel;
    /**
     * Always one of "Date", "Name" or "Place". These strings are the keys of sortLabels and also
     * the switch cases in cycleSortOrder and sortMissions, so a new order needs all three updated.
     */
    private String sortOrder = "Date"; // Default sort order
    Map<String, String> sortLabels = new HashMap<>();

    ImageButton filterButton;
    /**
     * Sorted, de-duplicated tag values found in every WPmission.csv by scanMissionTags. It is
     * written from the executor thread and read by showFilterPanel.
     */
    private volatile String[] tags;
    View filterContainer;
    /**
     * Whether the filter panel is open and its selection applied; when false, updateFilter shows
     * every mission. Persisted under "filtroAttivo".
     */
    boolean isFilterActive;
    /**
     * Selected tags; an empty array means no tag restriction. It is loaded from a comma-joined
     * preference string and replaced by updateFilter only while the filter is active.
     */
    private String[] currentTagsFilter;
    private String[] currentLocationsFilter;
    /**
     * When true, a mission matches if it has any selected tag; when false, it must have all of
     * them.
     */
    boolean isFiltroTagsInOR;
    private TextView filteredMissionCountLabel;
    private TextView filteredMissionCountLabel2;
    private MissionFilterConfigurator missionFilterPanel;
    /**
     * Sorted, de-duplicated place values, collected alongside the tags by scanMissionTags.
     */
    private volatile String[] luoghi;
    /**
     * Subset of missions that the adapter displays, in the current sort order. It is created
     * lazily as a copy of missions by updateFilter or sortMissions and then refilled in place.
     */
    private List<Mission> filteredMissions;

    /**
     * Wrong-code budget for sharing-code downloads. downloadMission decrements it on each failed
     * lookup and resets it to 3 on success or on a 410 reply. After a lockout it is set to 1, so
     * the very next wrong code locks out again.
     */
    private int attemptsLeft = 3;
    /**
     * Count of consecutive lockouts. Each one raises the next delay by 10 s from a 30 s start,
     * capped at 120 s.
     */
    private int lockoutLevel = 0;
    /**
     * Epoch millis before which onStatus refuses new download requests; 0 means no lockout. It is
     * written on the download thread and read on the UI thread.
     */
    private long lockoutUntil = 0L;

    /**
     * Result of detectCsvFormat, used by onFileSelected to route the picked file.
     */
    private enum CSVFormat {
        MAVEN,
        LITCHI,
        INVALID
    }

    /**
     * These listener callbacks have empty bodies, so any event delivered to them has no effect.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {

    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Returns LITCHI when the first line passes isLitchiHeader, otherwise MAVEN when all eight
     * section marker lines are found, otherwise INVALID. The stream is opened twice because the
     * first reader consumes a line and a reader cannot be rewound. A read error in either pass
     * gives INVALID.
     */
    private CSVFormat detectCsvFormat(Uri uri) {
        try (
                BufferedReader firstLineReader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)))
        ) {
            // Legge la prima riga per verificare se è nel formato Litchi
            String firstLine = firstLineReader.readLine();
            // The line is trimmed first, so spaces around the header don't change how its columns
            // split.
            if (firstLine != null && isLitchiHeader(firstLine.trim())) {
                return CSVFormat.LITCHI; // File in formato Litchi
            }
        } catch (IOException e) {
            e.printStackTrace();
            return CSVFormat.INVALID; // Errore nella lettura del file
        }

        // Verifica il formato Maven se la prima riga non è Litchi
        try (
                BufferedReader mavenReader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)))
        ) {
            boolean hasMissionDataStart = false;
            boolean hasMissionDataEnd = false;
            boolean hasWaypointsStart = false;
            boolean hasWaypointsEnd = false;
            boolean hasPOIStart = false;
            boolean hasPOIEnd = false;
            boolean hasGroundElevationStart = false;
            boolean hasGroundElevationEnd = false;

            String line;
            // The markers may appear in any order and anywhere in the file. Only exact matches
            // after trimming count, so a line such as "Waypoints,," sets no flag.
            while ((line = mavenReader.readLine()) != null) {
                line = line.trim(); // Rimuove spazi extra all'inizio e alla fine

                if (line.equals("Mission Data")) hasMissionDataStart = true;
                if (line.equals("/Mission Data")) hasMissionDataEnd = true;
                if (line.equals("Waypoints")) hasWaypointsStart = true;
                if (line.equals("/Waypoints")) hasWaypointsEnd = true;
                if (line.equals("POI")) hasPOIStart = true;
                if (line.equals("/POI")) hasPOIEnd = true;
                if (line.equals("Ground Elevation")) hasGroundElevationStart = true;
                if (line.equals("/Ground Elevation")) hasGroundElevationEnd = true;
            }

            // Se tutte le sezioni previste sono presenti, il file è considerato Maven
            if (hasMissionDataStart && hasMissionDataEnd
                    && hasWaypointsStart && hasWaypointsEnd
                    && hasPOIStart && hasPOIEnd
                    && hasGroundElevationStart && hasGroundElevationEnd) {
                return CSVFormat.MAVEN;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return CSVFormat.INVALID; // Errore nella lettura del file
        }

        // Se non soddisfa nessuno dei criteri, ritorna INVALID
        return CSVFormat.INVALID;
    }


    // Funzione per estrarre i tag
    private static void extractTags(File file, Set<String> allTags, Set<String> allLocations) {
        // Reads one WPmission.csv and adds the place (column 12) and tag values (columns 13 to 22)
        // from every data row of each Mission Data section into the shared sets, where duplicates
        // collapse. In the header that convertToMavenCsv writes, those columns are Zone and Tag1
        // to Tag10. An I/O error is only logged, and whatever was added before it stays.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            boolean inMissionData = false;
            // The first line after a "Mission Data" marker is the column header row, so it is
            // skipped.
            boolean isFirstDataLine = true;

            while ((line = reader.readLine()) != null) {
                // Controlla l'inizio della sezione "Mission Data"
                if (line.trim().equals("Mission Data")) {
                    inMissionData = true;
                    isFirstDataLine = true; // Reset per la nuova sezione
                    continue;
                }

                // Controlla la fine della sezione "Mission Data"
                if (line.trim().equals("/Mission Data")) {
                    inMissionData = false;
                    continue;
                }


                // Se siamo nella sezione "Mission Data" e non nella prima riga dei dati
                if (inMissionData) {
                    if (isFirstDataLine) {
                        isFirstDataLine = false; // Salta la prima riga dei dati
                        continue;
                    }

                    // Spezza la riga per valore, usando la virgola come separatore
                    String[] values = line.split(",");
                    if (12 < values.length) {
                        String location = values[12].trim(); // Assumendo che la posizione sia alla posizione 12
                        if (!location.isEmpty()) {
                            allLocations.add(location);
                        }
                    }

                    // Estrai i tag dalle colonne da 13 a 22 (tag 1-10)
                    for (int i = 13; i <= 22 && i < values.length; i++) {
                        String value = values[i].trim();
                        if (!value.isEmpty()) {
                            allTags.add(value); // Aggiungi al set
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e("ExtractTags", "Error reading CSV file", e);
        }
    }

    /**
     * Rebuilds filteredMissions in place from missions, keeping the order of missions, and keeps a
     * mission only when both predicates pass. Because the list object stays the same, an adapter
     * already holding it sees the new contents after a notify.
     */
    private void applyFilters() {
        filteredMissions.clear(); // Clear the filteredMissions list

        // Iterate through all missions and apply both tag and location filters
        for (Mission mission : missions) {
            // Check if the mission matches the tag filter
            boolean matchesTags = matchesTags(mission);

            // Check if the mission matches the location filter
            boolean matchesLocation = matchesLocation(mission);

            // If both tag and location filters match, add the mission to the filtered list
            if (matchesTags && matchesLocation) {
                filteredMissions.add(mission);
            }
        }
    }

    /**
     * Example with filter [a, b] against mission tags [a]: OR mode stops at a and returns true,
     * while AND mode sees a (true), then misses b and returns false. An empty or null filter
     * accepts every mission.
     */
    private boolean matchesTags(Mission mission) {
        // Check for valid tag filter
        if (currentTagsFilter == null || currentTagsFilter.length == 0) {
            // No tag filter applied, allow everything
            return true;
        }

        boolean matchesTag = false;
        // The mission's tags are copied into a HashSet so that each contains check is constant
        // time.
        Set<String> missionTags = new HashSet<>(mission.tags); // Get mission tags as a set

        // Check if any or all tags match based on the selected filter mode
        for (String tag : currentTagsFilter) {
            if (isFiltroTagsInOR) {
                // OR mode: At least one tag must match
                if (missionTags.contains(tag)) {
                    matchesTag = true;
                    break;
                }
            } else {
                // AND mode: All tags must match
                if (!missionTags.contains(tag)) {
                    matchesTag = false;
                    break;
                } else {
                    matchesTag = true; // Mark as matching if all are found
                }
            }
        }

        // OR mode: true if at least one tag matched; AND mode: true if all tags matched
        return matchesTag;
    }

    /**
     * Case-insensitive whole-string match against any selected place: "Rome" matches "rome" but
     * not "Rome Centre". With no selection, every mission is accepted.
     */
    private boolean matchesLocation(Mission mission) {
        // Check for valid location filter
        if (currentLocationsFilter == null || currentLocationsFilter.length == 0) {
            // No location filter applied, allow everything
            return true;
        }

        String missionLocation = mission.place;

        // Check if the mission location matches any of the selected locations
        for (String location : currentLocationsFilter) {
            if (missionLocation.equalsIgnoreCase(location)) {
                return true; // Match found
            }
        }

        return false; // No match found in location filter
    }

      /**
       * Turns a column-based CSV into the app's sectioned format and returns the full text, or
       * null when the file is empty or unreadable. Step 1 maps header names to column indexes,
       * step 2 numbers the distinct POIs, and step 3 writes the Mission Data, Waypoints, POI and
       * empty Ground Elevation sections that detectCsvFormat later recognises as MAVEN.
       */
      private String convertToMavenCsv(Uri uri) {
        /* ------------------------------------------------------------------
           STEP 1 – leggi tutte le righe -> array di String[]
        ------------------------------------------------------------------ */
        List<String[]> dataRows = new ArrayList<>();
        String[] headers;

        try (BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)))) {

            String headerLine = br.readLine();
            if (headerLine == null) {
                Log.e("generateMavenCSV", "File vuoto");
                return null;
            }

            // The delimiter is chosen from the header alone, comma if one is present and otherwise
            // semicolon, and the same delimiter splits every data row.
            String delimiter = headerLine.contains(",") ? "," : ";";
            headers = headerLine.split(delimiter);

            /* ------- identifica colonne ------- */
            int latIndex = -1, lonIndex = -1, altIndex = -1, headingIndex = -1, curveIndex = -1, speedIndex = -1;
            int photoTimeIndex = -1, photoDistIndex = -1;
            int poiLatIndex = -1, poiLonIndex = -1, poiAltIndex = -1, poiAltModeIndex = -1;
            int pitchIndex = -1, gimbalModeIndex = -1;

            Map<Integer, Integer> actionTypeMap = new HashMap<>();
            Map<Integer, Integer> actionParamMap = new HashMap<>();
            int maxActionIndex = 0;

            boolean altInMeters = false;

            // Headers are matched by lowercase substring. The index<0 guards keep the first
            // matching column, and the else-if chain gives each column at most one role, so a
            // header fitting several tests takes the earliest in this chain. The "poi" exclusions
            // stop POI coordinates from being taken as waypoint coordinates.
            for (int i = 0; i < headers.length; i++) {
                String h = headers[i].trim().toLowerCase();

                if (latIndex < 0 && h.contains("lat") && !h.contains("poi")) latIndex = i;
                else if (lonIndex < 0 && h.contains("lon") && !h.contains("poi")) lonIndex = i;
                else if (altIndex < 0 && h.contains("alt") && !h.contains("poi") && !h.contains("altitudemode")) {
                    // The unit is decided once, from this header: "(m)" means metres and anything
                    // else is treated as feet. The same flag later converts waypoint altitudes,
                    // POI altitudes and curve radii.
                    altInMeters = h.contains("(m)");
                    altIndex = i;
                } else if (headingIndex < 0 && h.contains("head") && !h.contains("pitch"))
                    headingIndex = i;
                else if (pitchIndex < 0 && h.contains("pitch"))
                    pitchIndex = i;
                else if (curveIndex < 0 && h.contains("curve")) curveIndex = i;
                else if (speedIndex < 0 && h.contains("speed")) speedIndex = i;
                else if (photoTimeIndex < 0 && h.contains("photo_time")) photoTimeIndex = i;
                else if (photoDistIndex < 0 && h.contains("photo_dist")) photoDistIndex = i;
                else if (poiLatIndex < 0 && h.contains("poi_lat")) poiLatIndex = i;
                else if (poiLonIndex < 0 && h.contains("poi_lon")) poiLonIndex = i;
                else if (poiAltIndex < 0 && h.contains("poi_alt") && !h.contains("mode")) poiAltIndex = i;
                else if (poiAltModeIndex < 0 && h.contains("poi_alt") && h.contains("mode"))
                    poiAltModeIndex = i;
                else if (gimbalModeIndex < 0 && h.contains("gimbal") && h.contains("mode") && !h.contains("pitch"))
                    gimbalModeIndex = i;
                else if (h.startsWith("actiontype")) {
                    try {
                        // "actiontype" has 10 characters, so "actiontype3" gives action index 3. A
                        // header with no number after it fails parseInt and is ignored.
                        int idx = Integer.parseInt(h.substring(10));
                        actionTypeMap.put(idx, i);
                        if (idx > maxActionIndex) maxActionIndex = idx;
                    } catch (NumberFormatException ignored) {
                    }
                } else if (h.startsWith("actionparam")) {
                    try {
                        // "actionparam" has 11 characters, so "actionparam3" gives 3.
                        // maxActionIndex is the highest index seen in either map, and it sets how
                        // many action column pairs the output header gets.
                        int idx = Integer.parseInt(h.substring(11));
                        actionParamMap.put(idx, i);
                        if (idx > maxActionIndex) maxActionIndex = idx;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Column read later as the above-ground flag, at 8 plus two per action index; for
            // example, it is 16 when maxActionIndex is 4.
            int performActionsIndex = 8 + maxActionIndex * 2;


            /* ---- leggi dati ---- */
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are dropped, so dataRows.size() is the waypoint count, which is also
                // printed into the Mission Data summary.
                if (!line.trim().isEmpty()) dataRows.add(line.split(delimiter));
            }

            /* ------------------------------------------------------------------
               STEP 2 – assegna poiId
            ------------------------------------------------------------------ */
            Map<String,Integer> poiMap = new LinkedHashMap<>();
            int currentPOIId = 0;
            // poiIds[j] stays 0 for a row that lacks any of the three POI columns.
            int[] poiIds = new int[dataRows.size()];
            Arrays.fill(poiIds, 0);

            for(int j=0; j<dataRows.size(); j++)
            {
                String[] val = dataRows.get(j);
                if (poiLatIndex>=0 && poiLonIndex>=0 && poiAltIndex>=0 && val.length > poiLatIndex && val.length > poiLonIndex && val.length > poiAltIndex) {
                    double lat = Double.parseDouble(val[poiLatIndex].trim());
                    double lon = Double.parseDouble(val[poiLonIndex].trim());
                    double alt = Double.parseDouble(val[poiAltIndex].trim());
                    if (!altInMeters) {  // Se l'altitudine è in piedi, convertiamo in metri
                        // 3.28084 is feet per metre, so 328.084 ft becomes 100 m. The converted
                        // value goes into the key, so the POI section prints metres.
                        alt /= 3.28084;
                    }
                    // A "1" in the POI altitude-mode column sets the flag; any other value, or no
                    // such column, gives false. The flag is the fourth key field and ends up in
                    // the POI "Above the ground" column.
                    boolean altAbs = (poiAltModeIndex >= 0 && val.length>poiAltModeIndex) ? (val[poiAltModeIndex].trim().equals("1")) : false;
                    // Two rows share a POI id only when latitude, longitude, converted altitude
                    // and flag print identically. The key is split back on commas when the POI
                    // section is written.
                    String poiKey = lat+","+lon+","+alt+","+(altAbs?"true":"false");
                    if (!poiMap.containsKey(poiKey)) {
                        currentPOIId++;
                        poiMap.put(poiKey, currentPOIId);
                        poiIds[j] = currentPOIId;
                    }
                    else {
                        poiIds[j] = poiMap.get(poiKey);
                    }
                }
            }
            /* ------------------------------------------------------------------
               STEP 3 – scrivi CSV
            ------------------------------------------------------------------ */
            StringBuilder csv = new StringBuilder();
            // Package info supplies the version for the file header; if the lookup fails, the
            // version is written as "Unknown".
            PackageManager packageManager = getPackageManager();
            String appName = getString(R.string.app_name_maven);
            PackageInfo packageInfo = null;

            try {
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("PackageInfo", "Package name not found", e);
            }

            String appVer = (packageInfo != null) ? packageInfo.versionName : "Unknown";
            LocalDate currentDate = LocalDate.now();
            String today = currentDate.toString();

            // The single Mission Data row uses fixed defaults, an empty zone and empty tags. Its
            // summary fills in the waypoint count and leaves distance and time as XX placeholders.
            csv.append("Application,Version,Date,\n")
               .append(appName+","+appVer+","+today+"\n\n")
               .append("Mission Data\n")
               .append("Mission Name,Speed,Speed Mission defined,Manual Heading,Manual Gimbal,Action After Finish,Curved Path,Disconnection Behaviour,First Waypoint,Last Waypoint,Mission Repetition,Map type,Zone,Tag1,Tag2,Tag3,Tag4,Tag5,Tag6,Tag7,Tag8,Tag9,Tag10,Allow 500m Altitude,Allow Negative Altitude,Summary\n")
               .append(String.format("Imported Mission,3.0,true,false,false,1,1,true,-1,-1,0,1,,,,,,,,,,,,true,true,Waypoint:%d - Distance:XXXm - Time:XX:XX\n", dataRows.size()))
               .append("/Mission Data\n\n")
               .append("Waypoints\n");

            /* header waypoints */
            csv.append("Latitude,Longitude,Altitude,Above the ground,Speed,Curve Radius,Heading,Heading Mode,Heading Target,Rotation dir,Gimbal,Gimbal Mode,Gimbal Target,Interval Photo Time,Interval Photo Distance,Perform Actions,Actions Quantity");
            // One "Action Type n,Action Param n" pair is written for each index from 1 to
            // maxActionIndex; with no action columns, none are added.
            for (int a=1;a<=maxActionIndex;a++)
                csv.append(String.format(",Action Type %d,Action Param %d",a,a));
            csv.append(",Waypoint Transform Type,Waypoint Transform Params\n");

            /* ---- waypoints ---- */
            for (int idx=0; idx<dataRows.size(); idx++) {
                String[] val = dataRows.get(idx);

                // A missing cell defaults latitude, longitude and altitude to 0.0, speed to 3.0,
                // curve radius to 0.0 and heading to -1.0.
                double lat = (latIndex >= 0 && val.length>latIndex) ? Double.parseDouble(val[latIndex].trim()) : 0.0;
                double lon = (lonIndex >= 0 && val.length>lonIndex) ? Double.parseDouble(val[lonIndex].trim()) : 0.0;
                double alt = (altIndex >= 0 && val.length>altIndex) ? Double.parseDouble(val[altIndex].trim()) : 0.0;
                if (!altInMeters) {
                    alt /= 3.28084;  // Se l'altitudine è in piedi, convertiamo in metri
                }
                boolean aboveGround = false;
                if (val.length > performActionsIndex) {
                    aboveGround = val[performActionsIndex].trim().equals("1");  // 'true' se 1, altrimenti 'false'
                }
                double speed = (speedIndex >= 0 && val.length>speedIndex) ? Double.parseDouble(val[speedIndex].trim()) : 3.0;

                double curveRadius = (curveIndex >= 0 && val.length>curveIndex) ? Double.parseDouble(val[curveIndex].trim()) : 0.0;
                // The curve radius follows the altitude unit flag, so a nonzero radius in feet
                // becomes metres; zero stays zero either way.
                if (!altInMeters && curveRadius!=0.0) {
                    curveRadius /= 3.28084;  // Se le misure sono in piedi, convertiamo in metri
                }

                double heading = (headingIndex >= 0 && val.length > headingIndex) ? Double.parseDouble(val[headingIndex].trim()) : -1.0;
                // Normalises the heading to [-180, 180) degrees and converts it to radians. For
                // example, 270 becomes 90 after the double modulo, then -90 after the subtraction,
                // about -1.5708 rad; the -1 default becomes about -0.0175 rad.
                heading = Math.toRadians(((heading + 180) % 360 + 360) % 360 - 180);

                double gimbalPitch = (pitchIndex != -1 && val.length > pitchIndex) ? Double.parseDouble(val[pitchIndex].trim()) : 0.0;

                int headingTarget;
                int headingMode;
                int gimbalTarget;
                int gimbalPitchMode;

                boolean actionTaken_at_waypoint_only = false;

                // A POI at exactly 0,0 marks a waypoint without a target. A row without POI
                // columns leaves the flag false.
                if (poiLatIndex >= 0 && poiLonIndex >= 0 && val.length > poiLatIndex && val.length > poiLonIndex) {
                    double poiLat = Double.parseDouble(val[poiLatIndex].trim());
                    double poiLon = Double.parseDouble(val[poiLonIndex].trim());
                    actionTaken_at_waypoint_only = (poiLat == 0 && poiLon == 0);
                }

                // Rows without a POI target get fixed heading and gimbal values. Otherwise the
                // heading target is the POI id from step 2 and the heading mode is 2.
                if (actionTaken_at_waypoint_only) {
                    headingTarget=2000;
                    headingMode=1;
                    gimbalTarget=1;
                    gimbalPitchMode=1;
                } else {
                    headingTarget = (idx<poiIds.length) ? poiIds[idx] : 0;
                    if (gimbalModeIndex != -1 && val.length > gimbalModeIndex) {
                        int gimbalModeVal = Integer.parseInt(val[gimbalModeIndex].trim());
                        // A gimbal mode value of 1 gives gimbal target 0 with pitch mode 2; any
                        // other integer gives target 1 with pitch mode 1.
                        if ( gimbalModeVal == 1) {  // Valore 1: modalità gimbal 2
                            gimbalTarget = 0;
                            gimbalPitchMode = 2;
                        } else {  // Altrimenti modalità gimbal 1
                            gimbalTarget = 1;
                            gimbalPitchMode = 1;
                        }
                        headingMode = 2;
                    } else {
                        // With no gimbal mode column, the same values as mode 1 are used.
                        headingMode = 2;  // Default se non trovato
                        gimbalTarget = 0;  // Default se non trovato
                        gimbalPitchMode = 2;  // Default se non trovato
                    }
                }

                double intervalTime = (photoTimeIndex >= 0 && val.length > photoTimeIndex) ? Double.parseDouble(val[photoTimeIndex].trim()) : 0.0;
                double intervalDistance = (photoDistIndex >= 0 && val.length > photoDistIndex) ? Double.parseDouble(val[photoDistIndex].trim()) : 0.0;

                StringBuilder actStr = new StringBuilder();
                int actCount = 0;

                // Action slots are read in index order. A slot counts only when both its type and
                // param columns exist and parse as integers; otherwise it keeps type -1 and is
                // left out. So actCount and the appended pairs cover only valid actions.
                for (int a = 1; a <= maxActionIndex; a++) {
                    Integer tIdx = actionTypeMap.get(a);
                    Integer pIdx = actionParamMap.get(a);
                    int type = -1;
                    int param = -200;

                    if (tIdx != null && pIdx != null && val.length > tIdx && val.length > pIdx) {
                        try {
                            type = Integer.parseInt(val[tIdx].trim());
                            param = Integer.parseInt(val[pIdx].trim());
                        } catch (NumberFormatException e) {
                            type = -1;
                            param = -200;
                        }
                    }

                    if (type >= 0) {
                        if (type == 0) {
                            // The type 0 param is divided by 1000 with integer division and
                            // reduced by 1, so 3000 becomes 2 and 2500 becomes 1.
                            int seconds = param / 1000 - 1;
                            param = seconds;
                        }
                        if (type == 4) {
                            // The net effect is (param + 180) mod 360, in [0, 360): -90 becomes
                            // 90, 0 becomes 180 and 270 becomes 90.
                            int degrees = param;
                            degrees += 180;
                            degrees = ((degrees % 360) + 360) % 360 - 180;
                            degrees +=180;
                            param = degrees;
                        }
                        if (type == 5) {
                            // The type 5 param is negated and shifted by 60, so -90 becomes 150
                            // and 0 becomes 60.
                            param = param*-1+60;
                        }

                        actCount++;
                        // Locale.US keeps digits ASCII and the decimal separator a dot, so no
                        // locale can put a comma inside a value.
                        actStr.append(String.format(Locale.US, ",%d,%d", type, param));
                    }
                }

                String hasActions = (actCount > 0) ? "true" : "false";

                // Each waypoint row holds the fixed fields with a literal 0 for rotation
                // direction, then the valid action pairs, then ",0,0" for transform type and
                // params.
                csv.append(String.format(Locale.US,
                        "%.7f,%.7f,%.1f,%s,%.7f,%.1f,%.7f,%d,%d,0,%.7f,%d,%d,%.1f,%.1f,%s,%d",
                        lat, lon, alt, aboveGround, speed, curveRadius, heading,
                        headingMode, headingTarget, gimbalPitch, gimbalPitchMode, gimbalTarget, intervalTime, intervalDistance, hasActions, actCount));
                csv.append(actStr.toString());
                csv.append(",0,0\n");
            }
            csv.append("/Waypoints\n\n");

            /* ---- POI ---- */
            csv.append("POI\n")
               .append("Latitude,Longitude,Altitude,Above the ground,Name\n");
            // POIs are rebuilt from their keys in id order, and the trailing comma leaves the Name
            // column empty.
            for (Map.Entry<String,Integer> e: poiMap.entrySet()) {
                String[] poiVal = e.getKey().split(",");

                // Assicurati che poiVal abbia almeno 4 elementi (lat, lon, alt, isAbsolute)
                if (poiVal.length >= 4) {
                    double lat = Double.parseDouble(poiVal[0]);
                    double lon = Double.parseDouble(poiVal[1]);
                    double alt = Double.parseDouble(poiVal[2]);
                    String aboveGround = poiVal[3];

                    // Formato del POI per il CSV
                    csv.append(String.format(Locale.US, "%.7f,%.7f,%.1f,%s,\n",
                            lat, lon, alt, aboveGround));
                }
            }
            // Ground Elevation is written with only its header, so the output carries all four
            // section pairs that detectCsvFormat requires.
            csv.append("/POI\n\n")
               .append("Ground Elevation\n")
               .append("Latitude,Longitude,Elevation\n")
               .append("/Ground Elevation\n");

            return csv.toString();

        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the list, filter panel, sort and back buttons, swipe handling and file picker. The
        // mission data are loaded in onResume through refreshMissions, which always runs after
        // onCreate.
        super.onCreate(savedInstanceState);
        Log.v("oncreate","mission list");
        setContentView(R.layout.activity_waypoint_mission_list);

        // 1. Setup Labels for Sorting
        sortLabels.put("Date", getString(R.string.date_));
        sortLabels.put("Name", getString(R.string.name_));
        sortLabels.put("Place", getString(R.string.place_));

        // 2. Setup RecyclerView
        RecyclerView missionRecyclerView = findViewById(R.id.waypointMissionList);
        missionRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter receives its displayed list later, through setMissions in onResume.
        adapter = new MissionAdapter(missions, missionRecyclerView, this);
        missionRecyclerView.setAdapter(adapter);

        // 3. Setup Filter UI Elements
        filteredMissionCountLabel = findViewById(R.id.filteredMissionCountLabel);
        filteredMissionCountLabel2 = findViewById(R.id.filteredMissionCountLabel2);
        filterContainer = findViewById(R.id.waypointMissionFilterContainer);
        View rootView = findViewById(android.R.id.content);
        missionFilterPanel = new MissionFilterConfigurator(this, rootView, this);

        // 4. Load User Preferences (Sort & Filter)
        SharedPreferences sharedPreferences = getSharedPreferences("WaypointMissionPrefs", MODE_PRIVATE);
        // The sort order persists in "WaypointMissionPrefs" and is written by onSortClicked.
        sortOrder = sharedPreferences.getString("sortOrder", "Date"); // Default sort order

        // 5. Setup Click Listeners for Filter and Manual Buttons
        filterButton = findViewById(R.id.filterListButton);
        filterButton.setOnClickListener(this::onFilterClicked);

        findViewById(R.id.missionListManualButton).setOnClickListener(this::onManualClicked);

        // This call must follow the filterButton lookup, because loadFilterPreferences sets that
        // button's background.
        loadFilterPreferences(); // Load filter settings from shared preferences


        // 6. Setup Sorting Button
        sortButtonLabel = findViewById(R.id.sortButtonLabel);
        sortButton = findViewById(R.id.sortButton);
        sortButtonLabel.setText(sortLabels.get(sortOrder)); // Set the button text for the current sort order
        adapter.setSortOrder(sortOrder); // Apply sort order to the adapter
        // The same preferences object is passed along so the click handler can save the new order.
        sortButton.setOnClickListener(v -> onSortClicked(sharedPreferences, v));

        // 7. Setup Back Button
        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this::onBackClicked);

        // Swipe da destra a sinistra

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            // Decides per row which swipe is allowed. Rows 0 and 1 never swipe. If no row is open,
            // or a different row is open, only LEFT (open) is allowed; on the open row, only RIGHT
            // (close). It also records the row and the direction for onChildDraw.
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                swipedPosition = position;
                int swipeAction = 0;
                Log.d("swipe","swiped getMovementFlags "+((MissionAdapter)recyclerView.getAdapter()).getSelectedPosition());
                if (position >=2 ){
                    if (((MissionAdapter)recyclerView.getAdapter()).getSelectedPosition()==-1) {
                        swipeAction = ItemTouchHelper.LEFT;
                        swipeDirection=1;
                    }
                    else if (((MissionAdapter)recyclerView.getAdapter()).getSelectedPosition()==position) {
                        swipeAction = ItemTouchHelper.RIGHT;
                        swipeDirection=2;
                    }
                    else {
                        swipeAction = ItemTouchHelper.LEFT;
                        swipeDirection=1;
                    }
                }
                // The drag flags are 0, so rows cannot be reordered, which matches onMove
                // returning false.
                return makeMovementFlags(0, swipeAction);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
            {
                super.clearView(recyclerView, viewHolder);
                Log.d("swipe","swiped completed second stage "+((MissionAdapter)recyclerView.getAdapter()).getSelectedPosition());
            }
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // A swipe completes once the row has moved a quarter of its width.
                return 0.25f; // Soglia di 25%
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();


                // When opening, the previously open row, if any, is redrawn before the selection
                // moves to this row, so at most one row stays open.
                if (direction==ItemTouchHelper.LEFT)
                {
                    // Azione quando si scorre da destra a sinistra (aprire)
                    if (((MissionAdapter)missionRecyclerView.getAdapter()).getSelectedPosition()!=-1) {
                        adapter.notifyItemChanged(((MissionAdapter) missionRecyclerView.getAdapter()).getSelectedPosition());
                    }
                    ((MissionAdapter) missionRecyclerView.getAdapter()).setSelectedPosition(position);
                    adapter.notifyItemChanged(position);
                    Log.d("swipe","swiped completed "+position);
                }
                // Closing redraws the row and resets the selection to -1, which lets
                // getMovementFlags allow LEFT swipes again.
                if (direction==ItemTouchHelper.RIGHT)
                {
                    // Azione quando si scorre da sinistra a destra (chiudere)
                    adapter.notifyItemChanged(position);
                    ((MissionAdapter)missionRecyclerView.getAdapter()).setSelectedPosition(-1);
                    Log.d("swipe","swiped closed "+position);
                }

            }

            // super.onChildDraw is not called, so the row itself is never translated. Only the
            // inner foreground view moves and the background view is resized, both measured
            // against a width of 310 dp.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View foregroundView = viewHolder.itemView.findViewById(R.id.foreground_view);
                View backgroundView = viewHolder.itemView.findViewById(R.id.background_view);

                // Calcola la larghezza della vista in pixel a partire da un valore in dp
                int viewWidthInDp = 310; // Larghezza del foreground view in dp
                Resources resources = recyclerView.getResources(); // Ottieni le risorse dal RecyclerView
                DisplayMetrics metrics = resources.getDisplayMetrics(); // Ottieni le metriche per la conversione
                // Converts 310 dp to pixels using the screen density; at density 2 this gives 620
                // px.
                float viewWidthInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidthInDp, metrics);

                // Imposta la traslazione della view in base alla larghezza in pixel

                if (swipeDirection == 1) {
                    // While opening, the foreground follows the finger but stops at -width, and
                    // the background width is |dX| clamped to 1..width. At 620 px, dX = -700 gives
                    // translation -620 and background 620.
                    if (dX < 0) {  // Swipe a sinistra
                        foregroundView.setTranslationX(Math.max(dX, (int)-viewWidthInPx));
                        float translationX = Math.abs(dX);
                        ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                        layoutParams.width = Math.min(Math.max(1, (int) -dX), (int)viewWidthInPx);  // Regola la larghezza del background
                        backgroundView.requestLayout();
                    }
                } else {  // Swipe a destra
                    // Limita la traslazione del foreground view per non superare il background view
                    foregroundView.setTranslationX(Math.min(-viewWidthInPx + dX, 0f));
                    // While closing, the foreground starts fully open at -width and moves right
                    // with dX, never past 0, and the background shrinks to width - dX. The floor
                    // of 1 px keeps the width from going negative, where -1 and -2 would be read
                    // as MATCH_PARENT and WRAP_CONTENT.
                    ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
                    layoutParams.width = Math.max((int)((viewWidthInPx - dX)), 1);  // Regola la larghezza del background
                    backgroundView.requestLayout();
                }

                // When a different row is open, it is closed in step with this swipe. dX is
                // negative while opening, so its translation of -width - dX rises toward 0 and its
                // background of width + dX shrinks. At 620 px, dX = -200 gives -420 and 420.
                if (((MissionAdapter) recyclerView.getAdapter()).getSelectedPosition() != swipedPosition) {

                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(
                            ((MissionAdapter) recyclerView.getAdapter()).getSelectedPosition()
                    );
                    if (holder!=null) {

                        View foregroundViewH = holder.itemView.findViewById(R.id.foreground_view);
                        View backgroundViewH = holder.itemView.findViewById(R.id.background_view);

                        foregroundViewH.setTranslationX(Math.min(-viewWidthInPx - dX, 0f) );
                        ViewGroup.LayoutParams layoutParams = backgroundViewH.getLayoutParams();
                        layoutParams.width = Math.max((int) ((viewWidthInPx + dX)), 1);  // Regola la larghezza del background
                        backgroundViewH.requestLayout();
                    }
                }

                Log.d("swipe","swiped accendo back "+isCurrentlyActive+" - "+dX+" - "+Math.min(-viewWidthInPx + dX, 0f)+" - "+((MissionAdapter) recyclerView.getAdapter()).getSelectedPosition());
            }
        });


        itemTouchHelper.attachToRecyclerView(missionRecyclerView);

        // Hides the status bar and the navigation bar for this screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // registerForActivityResult must be called before the activity reaches STARTED, so it is
        // done here in onCreate rather than when the picker is opened.
        filePicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> onFileSelected(uri)
        );
    }

    /**
     * Routes a picked file by its detected format; a null Uri means the picker returned nothing.
     */
    private void onFileSelected(Uri uri) {
        if (uri != null) {
            CSVFormat formatRes = detectCsvFormat(uri);

            if (formatRes == CSVFormat.MAVEN) {
                importMavenMission(uri);
            } else if (formatRes == CSVFormat.LITCHI) {
                importLitchiMission(uri);
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.the_selected_csv_file_is_not_coherent),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.no_file_selected),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }


    private void importLitchiMission(Uri uri) {
        // The conversion runs before any folder is created, so a null result leaves storage
        // untouched.
        String csvContent = convertToMavenCsv(uri);

        if (csvContent == null) {
            Toast.makeText(this, getString(R.string.error_importing_mission), Toast.LENGTH_SHORT).show();
            return;
        }

        // Crea la cartella principale per le missioni
        File baseDir = new File(getExternalFilesDir(null), "WPmissions");
        if (!baseDir.exists()) {
            baseDir.mkdirs(); // Crea la directory se non esiste
        }

        // Crea una sottocartella per la missione
        String missionFolderName = "Mission_" + System.currentTimeMillis();
        File missionDir = new File(baseDir, missionFolderName);

        // Crea la sottocartella se non esiste
        if (!missionDir.exists()) {
            missionDir.mkdirs();
        }

        // Salva il file CSV nella sottocartella
        File csvFile = new File(missionDir, "WPmission.csv");
        try (FileOutputStream fos = new FileOutputStream(csvFile)) {
            // The converted text is written with the platform default charset.
            fos.write(csvContent.getBytes());
            fos.flush();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_importing_mission) + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            return;
        }

        // Recupera la data di modifica della cartella di missione
        long lastModified = missionDir.lastModified();  // Data di modifica della cartella

        // Crea un oggetto Mission
        String missionName = getString(R.string.imported_mission);
        List<String> tags = new ArrayList<>();
        String place = "";
        String unknownText = getString(R.string.unknown);

        // The folder's modification time serves as the creation date, which the Date sort places
        // newest first.
        Mission newMission = new Mission(
                missionFolderName,  // Cartella della missione
                missionName,       // Nome della missione
                tags,               // Tags iniziali vuoti
                lastModified,       // Data di modifica della cartella usata come dateCreated
                place,
                unknownText
        );

        // Aggiungi la missione alla lista
        missions.add(0, newMission);
        // The mission is prepended to both lists, so it shows at the top without re-running the
        // filter.
        filteredMissions.add(0, newMission);
        adapter.notifyDataSetChanged();

        Toast.makeText(this, getString(R.string.mission_imported_successfully), Toast.LENGTH_SHORT).show();

        // Aprire la finestra di WaypointMissionPlannerActivity
        Intent intent = new Intent(WaypointMissionListActivity.this, WaypointMissionPlannerActivity.class);
        // The planner is opened on the new folder, with both its absolute path and its bare name
        // passed as extras.
        intent.putExtra("mission_folder_path", missionDir.getAbsolutePath()); // Usa getAbsolutePath per ottenere il percorso
        intent.putExtra("mission_folder", missionFolderName);
        intent.putExtra("create_preview", true);
        startActivity(intent);
    }

    /**
     * Copies the picked file byte for byte without parsing it. The Mission is added and the
     * planner opened only after the copy has succeeded inside the try block.
     */
    private void importMavenMission(Uri uri){
        // Crea la cartella principale per le missioni
        File baseDir = new File(getExternalFilesDir(null), "WPmissions");
        if (!baseDir.exists()) {
            baseDir.mkdirs(); // Crea la directory se non esiste
        }

        // Crea una sottocartella per la missione
        String missionFolderName = "Mission_" + System.currentTimeMillis(); // Usa il timestamp come nome di cartella
        File missionDir = new File(baseDir, missionFolderName);

        // Crea la sottocartella se non esiste
        if (!missionDir.exists()) {
            missionDir.mkdirs();
        }

        // Salva il file CSV nella sottocartella con il nome WPmission.csv
        File csvFile = new File(missionDir, "WPmission.csv");

        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(csvFile)) {

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024]; // Buffer di lettura
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length); // Scrivi sul file
            }
            outputStream.flush();

            // Recupera la data di modifica della cartella di missione
            long lastModified = missionDir.lastModified();  // Data di modifica della cartella

            // Crea un oggetto Mission
            String missionName = getString(R.string.imported_mission);
            List<String> tags = new ArrayList<>();
            String place = "";
            String unknownText = getString(R.string.unknown);

            Mission newMission = new Mission(
                    missionFolderName,  // Cartella della missione
                    missionName,       // Nome della missione
                    tags,               // Tags iniziali vuoti
                    lastModified,       // Data di modifica della cartella usata come dateCreated
                    place,
                    unknownText
            );

            // Aggiungi la missione alla lista
            missions.add(0, newMission);
            filteredMissions.add(0, newMission);
            adapter.notifyDataSetChanged();

            Toast.makeText(this,  getString(R.string.mission_imported_successfully), Toast.LENGTH_SHORT).show();

            // Aprire la finestra di WaypointMissionPlannerActivity
            Intent intent = new Intent(WaypointMissionListActivity.this, WaypointMissionPlannerActivity.class);
            intent.putExtra("mission_folder_path", missionDir.getAbsolutePath()); // Usa getAbsolutePath per ottenere il percorso
            intent.putExtra("mission_folder", missionFolderName);
            intent.putExtra("create_preview", true);
            startActivity(intent);

        } catch (IOException e) {
            Toast.makeText(this,  getString(R.string.error_importing_mission) + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    // Funzione per scansionare le cartelle e raccogliere i tag
    private void scanMissionTags() {
        // Runs on the executor thread started by refreshMissionsAsync and replaces tags and luoghi
        // with sorted arrays built from every mission folder.
        long startTime1 = System.currentTimeMillis();

        File parentFolder = new File(getExternalFilesDir(null), "WPmissions");
        Set<String> allTags = new HashSet<>();
        Set<String> allLocations = new HashSet<>();

        // Scansiona le cartelle delle missioni
        scanMissionFolder(parentFolder, allTags, allLocations);

        // toArray(new String[0]) sizes the array to the set, so an empty or missing folder gives
        // empty arrays, not null.
        String[] sortedTags = allTags.toArray(new String[0]); // Converte il set in un array
        String[] sortedLuoghi = allLocations.toArray(new String[0]); // Converte il set delle location in un array

        // Ordinamento dei tag e delle locations
        Arrays.sort(sortedTags);
        Arrays.sort(sortedLuoghi);
        tags = sortedTags;
        luoghi = sortedLuoghi;

        // Elenco di tutti i tag
        for (String tag : tags) {
            System.out.println(tag);
        }

        // Print all locations
        for (String location : luoghi) {
            System.out.println(location);
        }

        long endTime1 = System.currentTimeMillis();
    }

    // Funzione per scansionare ogni sottocartella per trovare WPmission.csv
    private static void scanMissionFolder(File folder, Set<String> allTags, Set<String> allLocations) {
        // Only direct subfolders are checked, one level deep. If the folder is missing, it is
        // skipped; if listFiles returns null, nothing is scanned.
        if (folder.isDirectory()) {
            File[] subFolders = folder.listFiles();
            if (subFolders != null) {
                for (File subFolder : subFolders) {
                    if (subFolder.isDirectory()) {
                        File csvFile = new File(subFolder, "WPmission.csv");
                        if (csvFile.exists() && csvFile.isFile()) {
                            extractTags(csvFile, allTags, allLocations);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires at least 16 columns, with "lat", "lon" and "alt" in columns 0 to 2 and "cur" in
     * column 4, all as lowercase substrings. For example,
     * "latitude,longitude,altitude(m),heading(deg),curvesize(m),..." with 16 or more columns
     * passes.
     */
    private boolean isLitchiHeader(String header) {
        // Determina il delimitatore
        String delimiter;
        if (header.contains(","))
            delimiter = ",";
        else
            delimiter = ";";
        // The delimiter is chosen the same way as in convertToMavenCsv, so a header that both
        // methods accept is split identically.
        String[] columns = header.split(delimiter);

        // Verifica se ci sono almeno 16 colonne
        if (columns.length < 16)
            return false;

        // Controlla le prime tre colonne
        String col0 = columns[0].toLowerCase();
        String col1 = columns[1].toLowerCase();
        String col2 = columns[2].toLowerCase();

        // Ignoriamo la colonna 3
        String col3 = columns[3].toLowerCase();

        // Controllo per la colonna 4
        String col4 = columns[4].toLowerCase();

        return col0.contains("lat") && // Verifica diretta per "lat"
                col1.contains("lon") && // Verifica diretta per "lon"
                col2.contains("alt") && // Verifica diretta per "alt"
                col4.contains("cur");   // Controllo della colonna 4
    }

    // Unified progress dialog (used everywhere)
    private void showProgressDialog(AlertDialog[] progressDialogHolder) {
        // The dialog is non-cancelable, so back presses or outside taps cannot dismiss it. It is
        // stored in the holder for dismissProgressDialog.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.maven_dialog_progress, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(false);

        progressDialogHolder[0] = builder.create();
        progressDialogHolder[0].show();
    }

    // Error dialog (runs on main thread)
    private void showShareError(String message) {
        // The error and info dialogs share the same title resource and differ only in message.
        Dialogs.showMessageDialog(
                this,
                getString(R.string.mavenshare),
                message,
                null
        );
    }


    // Info/warning dialog (runs on main thread)
    private void showShareInfo(String message) {
        Dialogs.showMessageDialog(
                this,
                getString(R.string.mavenshare),
                message,
                null
        );
    }

    // Timeout error dialog (runs on main thread)
    private void showTimeoutError() {
        Dialogs.showMessageDialog(
                this,
                getString(R.string.timeout),
                getString(R.string.slow_network_or_unreachable_server_please_try_again),
                null
        );
    }

    // Generic import error
    private void showImportError(Exception e) {
        // The exception message is appended directly after the localized prefix.
        Dialogs.showMessageDialog(
                this,
                getString(R.string.error),
                getString(R.string.unable_to_import) + e.getMessage(),
                null
        );
    }

    private void addImportedMission(String missionFolderName, File missionDir) {
        // Runs on the UI thread after downloadMission has saved the file, with the same list and
        // planner steps as the file imports.
        Mission newMission = new Mission(
                missionFolderName,
                getString(R.string.imported_mission),
                new ArrayList<>(),
                missionDir.lastModified(),
                "",
                getString(R.string.unknown)
        );

        missions.add(0, newMission);
        filteredMissions.add(0, newMission);
        adapter.notifyDataSetChanged();

        Toast.makeText(this, getString(R.string.mission_successfully_imported_from_mavenshare), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, WaypointMissionPlannerActivity.class);
        intent.putExtra("mission_folder_path", missionDir.getAbsolutePath());
        intent.putExtra("mission_folder", missionFolderName);
        intent.putExtra("create_preview", true);
        startActivity(intent);
    }

    // Progress dialog dismissal
    private static void dismissProgressDialog(AlertDialog[] progressDialogHolder) {
        // The guard makes a dismiss do nothing when the dialog was never created or is no longer
        // showing.
        if (progressDialogHolder[0] != null && progressDialogHolder[0].isShowing()) {
            progressDialogHolder[0].dismiss();
        }
    }

    // Runs on a background thread
    private void downloadMission(String sharingCodeInput) {
        // The Handler posts to the main looper in order, so the show posted here always runs
        // before the dismiss posted in finally.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // A one-element array lets the main-thread lambda store the dialog where the later dismiss
        // lambda can read it.
        final AlertDialog[] progressDialogHolder = new AlertDialog[1];

        mainHandler.post(() -> showProgressDialog(progressDialogHolder));

        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            // The code is URL-encoded so that spaces or reserved characters stay inside a single
            // query value.
            String downloadUrl =
                    System.getProperty("maven.share.download.url", "https://www.missionshare.example") + "/share/getMission.php?code=" +
                            URLEncoder.encode(sharingCodeInput, "UTF-8");
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Allows 10 s to connect and 10 s per read; exceeding either throws
            // SocketTimeoutException, which is handled below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            Log.d("ImportDebug", "HTTP status = " + responseCode);

            /* =================================================
             * ERROR HANDLING + COUNTER LOGIC + LOCKOUT
             * ================================================= */

            if (responseCode != HttpURLConnection.HTTP_OK) {

                // 410 valid but expired code
                if (responseCode == 410) {

                    // Reset counters
                    attemptsLeft   = 3;
                    // A 410 reply means a correct code whose mission is gone, so all lockout state
                    // returns to its start instead of spending an attempt.
                    lockoutLevel   = 0;
                    lockoutUntil   = 0L;

                    Log.d("ImportLockout",
                            "Valid code but expired mission → counters reset");

                    // The error stream is held only so that finally closes it; its body is not
                    // read.
                    inputStream = connection.getErrorStream();
                    String msg = getString(R.string.this_mission_is_no_longer_available);

                    runOnUiThread(() -> showShareError(msg));
                    return;
                }

                // Invalid or missing mission OR invalid format
                inputStream = connection.getErrorStream();

                String baseMsg = getString(R.string.invalid_sharing_code);

                // Decrement attempts
                if (--attemptsLeft <= 0) {

                    // Example from a fresh start: three wrong codes take attemptsLeft from 3 to 0,
                    // giving lockout level 1 and 30 s. attemptsLeft then becomes 1, so the next
                    // wrong code after the wait gives level 2 and 40 s, then 50 s, up to the 120 s
                    // cap at level 10.
                    lockoutLevel++;
                    int delay = (lockoutLevel == 1)
                            ? 30_000
                            : 30_000 + (lockoutLevel - 1) * 10_000;

                    delay = Math.min(delay, 120_000);
                    lockoutUntil = System.currentTimeMillis() + delay;
                    attemptsLeft = 1;

                    baseMsg = getString(R.string.invalid_code_try_again_in)
                            + (delay / 1000)
                            + getString(R.string.seconds);
                } else {
                    // Otherwise the message shows the attempts still left, for example 2 after the
                    // first wrong code.
                    baseMsg += "  ("
                            + getString(R.string.attempts_remaining)
                            + " "
                            + attemptsLeft
                            + ")";                    }

                String finalBaseMsg = baseMsg;
                runOnUiThread(() -> showShareInfo(finalBaseMsg));
                return;
            }
            // CODE and MISSION are valid
            // RESET COUNTERS ON SUCCESS
            attemptsLeft   = 3;
            // Any 200 reply resets the whole lockout state, the same as a 410.
            lockoutLevel   = 0;
            lockoutUntil   = 0L;

            inputStream = connection.getInputStream();

            Log.d("ImportLockout", "Valid code → counters reset");

            /* =================================================
             * SUCCESS: SAVE MISSION
             * ================================================= */

            File baseDir = new File(getExternalFilesDir(null), "WPmissions");
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            // Uses the same folder layout as the file imports, so the downloaded mission is found
            // by scanMissionFolder and MissionLoader alike.
            String missionFolderName = "Mission_" + System.currentTimeMillis();
            File missionDir = new File(baseDir, missionFolderName);
            if (!missionDir.exists()) {
                missionDir.mkdirs();
            }

            File csvFile = new File(missionDir, "WPmission.csv");

            try (FileOutputStream fos = new FileOutputStream(csvFile)) {
                byte[] buffer = new byte[4096];
                int length;
                // The body is streamed to disk in 4 KB chunks. Try-with-resources closes the file,
                // and the network stream is closed in finally.
                while ((length = inputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }

            // List changes and starting the planner have to happen on the UI thread.
            runOnUiThread(() -> addImportedMission(missionFolderName, missionDir));

        } catch (SocketTimeoutException ste) {
            // This catch must come before the general Exception catch, or timeouts would show the
            // generic import error instead.
            Log.e("ImportDebug", "Timeout", ste);
            runOnUiThread(this::showTimeoutError);

        } catch (Exception e) {
            Log.e("ImportDebug", "Generic error", e);
            runOnUiThread(() -> showImportError(e));

        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {}

            if (connection != null) connection.disconnect();

            // The dismiss is posted rather than called, because this method runs off the main
            // thread.
            mainHandler.post(() -> dismissProgressDialog(progressDialogHolder));
        }
    }


    private void importFromMavenShare(String sharingCodeInput) {

        Log.d("ImportDebug",
                "importMissionFromMavenShare() code=" + sharingCodeInput +
                        "  attemptsLeft=" + attemptsLeft +
                        "  lockoutLevel=" + lockoutLevel);

        // Check internet
        if (!Dialogs.isNetworkConnected(this)) {
            // Connectivity is checked on the UI thread before any thread starts, so an offline
            // device gets a dialog and no attempt is counted.
            Dialogs.showMessageDialog(this,
                    getString(R.string.no_internet_connection),
                    getString(R.string.an_active_internet_connection_is_required_to_use_mavenshare), null);
            return;
        }

        // Start download
        new Thread(() -> downloadMission(sharingCodeInput)).start();
    }

    public void openFilePicker() {
        filePicker.launch(new String[]{"*/*"});
    }

    @Override
    public void onStatus(String importCode) {
        // Entry point for a typed sharing code. During a lockout it shows the remaining seconds
        // and sends nothing; the +999 rounds up, so 1500 ms left shows as 2 s.
        long now = System.currentTimeMillis();
        if (now < lockoutUntil) {
            long remaining = (lockoutUntil - now + 999) / 1000;
            Log.d("ImportLockout", "Request blocked, " + remaining + "s remaining");
            Dialogs.showMessageDialog(this,
                    getString(R.string.please_wait),
                    getString(R.string.too_many_wrong_attempts_try_again_in) + remaining + getString(R.string.seconds),
                    null);
            return;
        }
        // Trimming removes surrounding spaces before the code is encoded and sent.
        importFromMavenShare(importCode.trim());
    }

    @Override
    public void onImportFromFileRequested() {
        openFilePicker();
    }


    @Override
    public void onMissionsChanged() {
        // Any change reported by the filter panel triggers a full reload, filter and sort.
        refreshMissions();
    }

    void refreshMissions() {
        // Tag and place scanning starts in the background while the mission list reloads
        // synchronously. The filter is then reapplied and sorted, in that order, since
        // sortMissions sorts filteredMissions in place. No adapter notification happens here;
        // callers such as onResume do that.
        refreshMissionsAsync();
        // Load missions from storage
        missions = MissionLoader.loadMissions(this);
        updateFilter(Arrays.asList(currentTagsFilter), Arrays.asList(currentLocationsFilter));  // Update filter with the current selection
        sortMissions();


    }

    public void refreshMissionsAsync() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs scanMissionTags off the UI thread, because it reads every mission CSV.
                scanMissionTags();
            }
        });
    }


    /**
     * When the filter is inactive, filteredMissions is refilled with all missions, the label shows
     * only the total, and the stored selections are kept for the next opening. When it is active,
     * the given selections become the current filter and the label reads like "4 of 12".
     */
    public void updateFilter(List<String> selectedTags, List<String> selectedLocations) {

        Log.d("WaypointMissionListActivity", "Updating filter with selected tags: " + selectedTags);
        Log.d("WaypointMissionListActivity", "Updating filter with selected locations: " + selectedLocations);

        // Initialize filteredMissions if it's null (filtered list for displaying missions)
        if (filteredMissions == null) {
            // The first call creates the list; later calls reuse the same instance, so the adapter
            // keeps pointing at it.
            filteredMissions = new ArrayList<>(missions); // Initially, display all missions
            Log.d("WaypointMissionListActivity", "Filtered missions list initialized with all missions");
        }

        // If no filter is active, show all missions
        if (!isFilterActive) {
            filteredMissions.clear();
            filteredMissions.addAll(missions);  // Add all missions back
            Log.d("WaypointMissionListActivity", "Filter is not active, displaying all missions");

            // Update the label to show the total number of missions
            filteredMissionCountLabel.setText(String.valueOf(missions.size()));
            filteredMissionCountLabel2.setText(String.valueOf(missions.size()));
        } else {
            // Update the current tag and location filter with the selections
            currentTagsFilter = selectedTags.toArray(new String[0]); // Convert List to array
            currentLocationsFilter = selectedLocations.toArray(new String[0]); // Convert List to array

            Log.d("WaypointMissionListActivity", "Current tags filter: " + Arrays.toString(currentTagsFilter));
            Log.d("WaypointMissionListActivity", "Current locations filter: " + Arrays.toString(currentLocationsFilter));

            // Apply the filters to the missions
            applyFilters();

            // Update labels with the filtered and total mission counts
            filteredMissionCountLabel.setText(filteredMissions.size() + " of " + missions.size());
            filteredMissionCountLabel2.setText(filteredMissions.size() + " of " + missions.size());

            Log.d("WaypointMissionListActivity", "Filtered mission count: " + filteredMissions.size());
        }
    }

    public void applyFilterSelection(List<String> selectedTags, List<String> selectedLocations) {
        // Full refresh after a selection change: filter first, then sort, then redraw.
        updateFilter(selectedTags, selectedLocations);  // Update the filter with the new selection
        sortMissions();
        adapter.notifyDataSetChanged();  // Refresh the RecyclerView with the filtered missions
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are reloaded before refreshMissions, so filtering uses the saved state.
        loadFilterPreferences(); // Load filter settings

        refreshMissions();

        // Ensure the adapter is set and updated only during onResume
        if (adapter != null) {
            // The sort order is set before setMissions hands the adapter the filtered list.
            adapter.setSortOrder(sortOrder);  // Set the sort order
            adapter.setMissions(filteredMissions);  // Set the filtered missions
            adapter.notifyDataSetChanged();  // Notify the adapter that the data set has changed
        }

        // Update any UI components that depend on the state being resumed
        sortButtonLabel.setText(sortLabels.get(sortOrder));
    }

    // ========================= Sorting Logic =========================

    private void cycleSortOrder() {
        // Cycles Date → Name → Place → Date; an unexpected value is left unchanged.
        switch (sortOrder) {
            case "Date":
                sortOrder = "Name";
                break;
            case "Name":
                sortOrder = "Place";
                break;
            case "Place":
                sortOrder = "Date";
                break;
        }
        adapter.setSortOrder(sortOrder); // Set the sort order in the adapter

    }

    private void sortMissions() {
        // Sorts filteredMissions in place while missions keeps its loading order; an unknown
        // sortOrder leaves the list unsorted.
        if (filteredMissions == null) {
            filteredMissions = new ArrayList<>(missions);
        }

        switch (sortOrder) {
            case "Date":
                filteredMissions.sort(new Comparator<Mission>() {
                    @Override
                    public int compare(Mission m1, Mission m2) {
                        // Newest first, because the arguments are swapped: a dateCreated of 200
                        // sorts before 100.
                        return Long.compare(m2.dateCreated, m1.dateCreated);
                    }
                });
                break;
            case "Name":
                filteredMissions.sort(new Comparator<Mission>() {
                    @Override
                    public int compare(Mission m1, Mission m2) {
                        // Named missions are ordered alphabetically ignoring case, with empty
                        // names last: "", "beta", "Alpha" becomes "Alpha", "beta", "".
                        if (m1.name.isEmpty() && m2.name.isEmpty()) return 0;
                        if (m1.name.isEmpty()) return 1;  // Place missions with empty title at the end
                        if (m2.name.isEmpty()) return -1;  // Place missions with non-empty title before those with empty titles
                        return m1.name.compareToIgnoreCase(m2.name);
                    }
                });
                break;
            case "Place":
                filteredMissions.sort(new Comparator<Mission>() {
                    @Override
                    public int compare(Mission m1, Mission m2) {
                        // Ascending by place, ignoring case; an empty place compares lowest, so
                        // those missions come first.
                        return m1.place.compareToIgnoreCase(m2.place);
                    }
                });
                break;
        }


    }

    private void performHapticTap() {
        // The haptic tap is always issued through filterButton, whichever button was pressed.
        filterButton.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

    }

    private void onSortClicked(SharedPreferences sharedPreferences, View v) {
        // The steps run in this order: haptic, next order, label, re-sort, redraw, then persist.
        performHapticTap();
        cycleSortOrder(); // Cycle to the next sort order
        sortButtonLabel.setText(sortLabels.get(sortOrder)); // Update the label on the button
        sortMissions(); // Sort the missions
        adapter.notifyDataSetChanged();
        // apply() saves asynchronously; the value is read back in onCreate.
        sharedPreferences.edit().putString("sortOrder", sortOrder).apply(); // Save sort order to preferences
    }

    private void onBackClicked(View v) {
        finish(); // Close current activity
    }

    // ========================= Filtering Logic =========================

    private void onFilterClicked(View v) {
        toggleFilter(); // Toggle the filter (open/close filter panel)
    }

    private void onManualClicked(View v) {
        filterButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Open the manual screen
        Intent intent = new Intent(this, manualiActivity.class);
        startActivity(intent);
    }

    private void toggleFilter() {
        // Flipping the flag first lets applyFilterSelection below see the new state.
        isFilterActive = !isFilterActive; // Toggle state of filter

        performHapticTap();

        // Update UI and filter state based on the current filter status
        if (isFilterActive) {
            // Filter is active, show filter panel and change button background
            filterButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
            showFilterPanel(); // Show the filter panel


        } else {
            // Filter is inactive, hide filter panel and change button background back
            filterButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
            hideFilterPanel(); // Hide the filter panel

        }
        // Reapplies the current selection, so closing shows every mission and reopening shows the
        // previously chosen subset.
        applyFilterSelection(Arrays.asList(currentTagsFilter), Arrays.asList(currentLocationsFilter));  // Update the filter with the current selection
    }


    void hideFilterPanel() {
        // Closing the panel is the point where the filter state is persisted.
        filterContainer.setVisibility(View.GONE); // Hide the filter panel
        adapter.setMissions(filteredMissions); // Update mission list in the adapter
        adapter.notifyDataSetChanged(); // Notify adapter to refresh UI
        saveFilterPreferences(); // Save the filter preferences
    }

    private void showFilterPanel() {
        filterContainer.setVisibility(View.VISIBLE); // Show the filter panel
        // The panel first gets every available tag and place from the last scan, then the current
        // selection and the match mode.
        String[] scannedTags = tags;
        String[] scannedLuoghi = luoghi;
        missionFilterPanel.restoreFilters(scannedTags != null ? Arrays.asList(scannedTags) : new ArrayList<String>(),
                scannedLuoghi != null ? Arrays.asList(scannedLuoghi) : new ArrayList<String>()); // Restore filters
        missionFilterPanel.setFilters(Arrays.asList(currentTagsFilter), Arrays.asList(currentLocationsFilter)); // Set current filters
        missionFilterPanel.setMatchMode(isFiltroTagsInOR); // Set filter match mode
    }

    private void loadFilterPreferences() {
        // Get user preferences for filtering
        SharedPreferences sharedPreferences = getSharedPreferences("FilterPreferences", MODE_PRIVATE);
        // Filter state lives in "FilterPreferences", separate from the sort order in
        // "WaypointMissionPrefs".
        isFilterActive = sharedPreferences.getBoolean("filtroAttivo", false); // Is filter active?
        isFiltroTagsInOR = sharedPreferences.getBoolean("isFiltroTagsInOR", false); // Filter mode for tags (AND/OR)

        // Load the current filters for tags and locations
        String currentTagsFilterStr = sharedPreferences.getString("currentTagsFilter", "");
        // An empty string must become an empty array, because "".split(",") gives one empty tag,
        // which matchesTags would treat as a real filter.
        String currentLocationsFilterStr = sharedPreferences.getString("currentLocationsFilter", "");

        // Convert saved strings to arrays
        currentTagsFilter = !currentTagsFilterStr.isEmpty() ? currentTagsFilterStr.split(",") : new String[0];
        currentLocationsFilter = !currentLocationsFilterStr.isEmpty() ? currentLocationsFilterStr.split(",") : new String[0];

        // Set button appearance based on filter state
        if (isFilterActive) {
            filterButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background_active));
        } else {
            filterButton.setBackground(ContextCompat.getDrawable(this, R.drawable.button_background));
        }

        // Logging for verification of loaded preferences
        Log.d("SharedPreferences", "filtroAttivo: " + isFilterActive);
        Log.d("SharedPreferences", "isFiltroTagsInOR: " + isFiltroTagsInOR);
        Log.d("SharedPreferences", "currentTagsFilter: " + Arrays.toString(currentTagsFilter));
        Log.d("SharedPreferences", "currentLocationsFilter: " + Arrays.toString(currentLocationsFilter));
    }

    private void saveFilterPreferences() {
        // The arrays are stored comma-joined, the form that loadFilterPreferences splits; a null
        // array is stored as an empty string.
        SharedPreferences sharedPreferences = getSharedPreferences("FilterPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("filtroAttivo", isFilterActive);
        editor.putBoolean("isFiltroTagsInOR", isFiltroTagsInOR);

        // Join the arrays into strings separated by commas
        String currentTagsFilterStr = currentTagsFilter != null ? TextUtils.join(",", currentTagsFilter) : "";
        String currentLocationsFilterStr = currentLocationsFilter != null ? TextUtils.join(",", currentLocationsFilter) : "";

        editor.putString("currentTagsFilter", currentTagsFilterStr);
        editor.putString("currentLocationsFilter", currentLocationsFilterStr);

        editor.apply(); // Apply changes
    }
}
