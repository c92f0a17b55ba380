/*
 * Keeps activity.altitudesByLocation, a cache of ground elevations keyed by latitude and longitude
 * rounded to five decimals, filled for the mission's waypoints and points of interest.
 * countMissing lists the uncached points, and requestNext asks for them one at a time when there
 * are ten or fewer, or up to 500 in one Google batch otherwise. Each parsed reply calls
 * requestNext again until nothing is missing, and then the first waypoint's elevation is
 * refreshed. Single requests start on the NASADEM endpoint and move to the Google endpoint after a
 * failure. The flags waitingPoint, awaitingFirst and pendingLocationQuery choose who is told about
 * a single result: each is told once its own point is cached, and any other result continues the
 * scan. Fetches run on new threads, so the parse methods call the activity from those threads.
 */
package com.nortevo.maven.AWM;

import com.google.android.gms.maps.model.LatLng;
import com.nortevo.maven.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mission.PointOfInterest;
import mission.Target;
import mission.TrackNode;

public class ElevationLoader {

    /**
     * Rebuilt by every countMissing call as "lat,lng" keys of uncached points, waypoints first and
     * then POIs; requestNext takes its first 500 entries for a batch.
     */
    List<String> pendingPoints;

    /**
     * First waypoint's elevation, with -9999 meaning unknown; restartScan and requestPriority
     * check this sentinel to choose between a full scan and a single request.
     */
    double elevation = -9999;
    // Stato interno
    private int failCount = 0; // numero di errori consecutivi
    private boolean pendingFlag = false; // non usato
    private int providerIndex = 0; // 0 = NASADEM, 1 = Google
    /**
     * The retry paths re-request these values, so requestElevation stores them before every single
     * fetch.
     */
    private double lastLat, lastLng; // ultima coordinata richiesta con fetchSingleUrl
    /**
     * Only ever set to true here, so once a fallback happens every later single request goes to
     * Google, even after providerIndex is reset to 0.
     */
    private boolean usingFallback = false; // se true usiamo già Google
    /**
     * When set and its elevation is cached, the next successful single result is passed to
     * onMissionItemUpdated and the field is cleared.
     */
    private volatile Target waitingPoint = null; // Punto in attesa di ricevere altitudine
    private WaypointMissionPlannerActivity activity;
    /**
     * Set by awaitFirstPoint; the first successful single result once the first waypoint's
     * elevation is cached (or no waypoint is left) clears it and calls refreshAfterFetch instead
     * of continuing the scan.
     */
    private volatile boolean awaitingFirst = false;
    /**
     * Set by requestAt together with locationKey, the key of its point; the reply for that point
     * clears it and calls notifyActivity.
     */
    private volatile boolean pendingLocationQuery = false;
    private volatile String locationKey;
    public ElevationLoader(WaypointMissionPlannerActivity activity) {
        this.activity = activity;
    }

    /**
     * Goes through formatKey so lookups use the same five-decimal form as the entries stored from
     * replies.
     */
    private String pointKey(Target point) {
        LatLng pos = point.getPosition();
        return formatKey(pos.latitude, pos.longitude);
    }
    private void startBatchFetch(String url) {
        new Thread(() -> fetchBatchUrl(url)).start();
    }
    /**
     * Builds a one-point URL for the provider chosen by usingFallback or providerIndex and fetches
     * it on a new thread; the result arrives later through parseSingleResponse.
     */
    private void requestElevation(double lat, double lng) {
        lastLat = lat;
        lastLng = lng;

        String key = activity.getString(R.string.google_maps_key);
        String url;
        boolean useGoogle = usingFallback || providerIndex == 1;
        if (useGoogle) {
            url = System.getProperty("maven.elevation.google.url", "https://maps.googleapis.com") + "/maps/api/elevation/json?locations="
                    + lat + "," + lng + "&key=" + key;
        } else {
            url = System.getProperty("maven.elevation.nasadem.url", "https://api.elevationapi.com") + "/api/Elevation?lat=" + lat
                    + "&lon=" + lng + "&dataSet=NASADEM";
        }
        startSingleFetch(url);
    }
    private void startSingleFetch(String url) {
        new Thread(() -> fetchSingleUrl(url)).start();
    }
    /**
     * Tells the two reply shapes apart by their fields: statusCode plus message for the NASADEM
     * service, status for Google; a missing or failed value moves to the other provider or gives
     * up.
     */
    private void parseSingleResponse(String jsonResponse) {
        try {
            JSONObject obj = new JSONObject(jsonResponse);

            if (obj.has("statusCode") && obj.has("message")) {
                int code = obj.getInt("statusCode");
                String msg = obj.getString("message");
                if (code == 200 && msg.equals("OK")) {
                    JSONArray geoPoints = obj.getJSONArray("geoPoints");
                    if (geoPoints.length() > 0) {
                        JSONObject point = geoPoints.getJSONObject(0);
                        double elev = point.getDouble("elevation");
                        double latValue = point.getDouble("latitude");
                        double lngValue = point.getDouble("longitude");

                        // The key comes from the coordinates echoed in the reply, so isCached
                        // finds it only if they round to the same five decimals as the requested
                        // point.
                        String key = formatKey(latValue, lngValue);  // usa sempre la 5 decimali
                        activity.altitudesByLocation.put(key, elev);

                        // A waiting first-point refresh, location query or mission item is
                        // told once its own point is cached; any other reply belongs to the scan,
                        // which continues after a 500 ms delay on a new scheduler.
                        if (awaitingFirst && (activity.waypoints.isEmpty() || isCached(activity.waypoints.get(0)))) {
                            awaitingFirst = false;
                            refreshAfterFetch();
                        } else if (pendingLocationQuery && key.equals(locationKey)) {
                            pendingLocationQuery = false;
                            notifyActivity();
                        } else if (waitingPoint != null && isCached(waitingPoint)) {
                            activity.onMissionItemUpdated(waitingPoint);
                            waitingPoint = null;
                        } else {
                            // stavamo scansionando cache → continuiamo
                            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                            scheduler.schedule(new Runnable() {
                                public void run() {
                                    requestNext();
                                }
                            }, 500, TimeUnit.MILLISECONDS);
                            scheduler.shutdown();
                        }
                    } else {
                        // A valid reply with no points switches to Google for good and asks for
                        // the same coordinate again.
                        usingFallback = true;
                        providerIndex = 1;
                        requestElevation(lastLat, lastLng);
                    }
                } else {
                    usingFallback = true;
                    providerIndex = 1;
                    requestElevation(lastLat, lastLng);
                }
                // Returning here keeps a NASADEM reply from also being tested as a Google reply
                // below.
                return;
            }

            if (obj.has("status") && obj.getString("status").equals("OK")) {
                JSONArray results = obj.getJSONArray("results");
                if (results.length() > 0) {
                    JSONObject result = results.getJSONObject(0);
                    double elev = result.getDouble("elevation");
                    JSONObject loc = result.getJSONObject("location");
                    double latValue = loc.getDouble("lat");
                    double lngValue = loc.getDouble("lng");
                    String key = formatKey(latValue, lngValue);
                    activity.altitudesByLocation.put(key, elev);

                    // In the Google branch the scan continues at once, with no 500 ms delay.
                    if (awaitingFirst && (activity.waypoints.isEmpty() || isCached(activity.waypoints.get(0)))) {
                        awaitingFirst = false;
                        refreshAfterFetch();
                    } else if (pendingLocationQuery && key.equals(locationKey)) {
                        pendingLocationQuery = false;
                        notifyActivity();
                    } else if (waitingPoint != null && isCached(waitingPoint)) {
                        activity.onMissionItemUpdated(waitingPoint);
                        waitingPoint = null;
                    } else {
                        // stavamo scansionando cache → continuiamo
                        requestNext(); // continua cache scanning
                    }
                    return;
                }
            }

            // Se arriviamo qui, la risposta non conteneva quota/elevation valida
            if (!usingFallback && providerIndex < 1) {
                providerIndex += 1;
                requestElevation(lastLat, lastLng);
            } else {
                // fallback già usato → si rinuncia
                onGiveUp();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Once already on the fallback, a parse error triggers no retry, so the pending chain
            // ends here.
            if (!usingFallback) {
                usingFallback = true;
                providerIndex = 1;
                requestElevation(lastLat, lastLng);
            }
        }
    }
    /**
     * Stores every returned point and schedules requestNext after 500 ms; a non-OK status or a
     * parse error schedules nothing, so the scan stops until restartScan.
     */
    private void parseBatchResponse(String jsonResponse) {
        try {
            JSONObject obj = new JSONObject(jsonResponse);
            if (obj.has("status") && obj.getString("status").equals("OK")) {
                JSONArray results = obj.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    double elev = result.getDouble("elevation");
                    JSONObject loc = result.getJSONObject("location");
                    double latValue = loc.getDouble("lat");
                    double lngValue = loc.getDouble("lng");
                    String key = formatKey(latValue, lngValue);
                    activity.altitudesByLocation.put(key, elev);
                }
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
                    public void run() {
                        requestNext();
                    }
                }, 500, TimeUnit.MILLISECONDS);
                scheduler.shutdown();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A non-200 code is thrown so it shares the catch with network errors; batch failures are only
     * logged, with no retry.
     */
    private void fetchBatchUrl(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            int res = conn.getResponseCode();
            if (res == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                parseBatchResponse(sb.toString());
            } else {
                throw new FileNotFoundException("Error response code: " + res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    /**
     * Any exception, including a non-200 code, counts as a failure and retries the last coordinate
     * on Google through a new thread; this thread's finally still closes its own reader and
     * connection.
     */
    private void fetchSingleUrl(String urlString) {
        HttpURLConnection conn = null;
        BufferedReader in = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            int res = conn.getResponseCode();
            if (res == 200) {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                parseSingleResponse(sb.toString());
            } else {
                throw new FileNotFoundException("Error response code: " + res);
            }
        } catch (Exception e) {
            e.printStackTrace();
            failCount++;

            // Starting from 0, the first five failures each retry and the sixth gives up, since
            // failCount is then 6.
            if (failCount > 5) {
                onGiveUp();
            } else {
                usingFallback = true;
                providerIndex = 1;
                requestElevation(lastLat, lastLng);
            }
        } finally {
            try {
                if (in != null) in.close();
                if (conn != null) conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    private void onGiveUp() {
        // Nessuna azione quando nessun provider fornisce l'altitudine
    }
    /**
     * Marks the target as unknown at -9999 and starts a single lookup from provider 0; the result
     * goes to the cache, not to wp.
     */
    private void requestPoint(Target wp) {
        wp.setAltitude(-9999);

        // richiesta singola partendo dal provider 0 (NASADEM, se il fallback non è già attivo)
        providerIndex = 0;
        double lat = wp.getPosition().latitude;
        double lng = wp.getPosition().longitude;
        requestElevation(lat, lng);
    }
    /**
     * Joins keys with "|", e.g. "45.12345,9.12345|45.20000,9.30000", into one Google request,
     * whatever the current provider.
     */
    private void requestBatch(List<String> missingPoints) {
        String locations = String.join("|", missingPoints);
        String apiKey = activity.getString(R.string.google_maps_key);
        String baseUrl = System.getProperty("maven.elevation.google.url", "https://maps.googleapis.com") + "/maps/api/elevation/json?locations=";
        String fullUrl = baseUrl + locations + "&key=";
        startBatchFetch(fullUrl + apiKey);
    }
    /**
     * Needs countMissing first because the batch path reads the pendingPoints it rebuilds.
     */
    private void requestNext() {
        int missing = countMissing();
        if (missing == 0) {
            refreshAfterFetch();
            activity.updateGeoBounds();
            return;
        }

        // Se pochi punti -> richieste singole tramite requestPoint(wp)
        if (missing <= 10) {
            for (TrackNode item : activity.waypoints) {
                // Reversed waypoints and empty POIs are skipped here as in countMissing, so both
                // count the same set.
                if (item.isReversed()) continue;

                if (!isCached(item)) {
                    requestPoint(item);
                    return;
                }
            }
            for (PointOfInterest item : activity.pois) {
                if (item.isEmpty()) continue;

                if (!isCached(item)) {
                    requestPoint(item);
                    return;
                }
            }
        } else {
            // Molti punti mancanti -> batch
            int idx=Math.min(500,pendingPoints.size());
            List<String> batch = pendingPoints.subList(0, idx);
            requestBatch(batch);
        }
    }
    /**
     * Side effect: replaces pendingPoints with the keys counted here.
     */
    public int countMissing() {
        pendingPoints = new ArrayList<>();
        int counter = 0;

        for (TrackNode item : activity.waypoints) {
            if (item.isReversed()) continue;

            if (!isCached(item)) {
                counter++;
                pendingPoints.add(pointKey(item));
            }
        }
        // Ricerca altitudini per i POI
        for (PointOfInterest item : activity.pois) {
            if (item.isEmpty()) continue;

            if (!isCached(item)) {
                counter++;
                pendingPoints.add(pointKey(item));
            }
        }
        return counter;
    }
    /**
     * Locale.US keeps a dot as decimal separator, e.g. (45.123456, 9.1) becomes
     * "45.12346,9.10000".
     */
    public String formatKey(double lat, double lng) {
        return String.format(java.util.Locale.US, "%.5f,%.5f", lat, lng);
    }
    public boolean isCached(Target wp) {
        String key = pointKey(wp);
        return activity.altitudesByLocation.containsKey(key);
    }
    /**
     * Copies the cached elevation of the first waypoint into it and into this.elevation; if none
     * is cached it starts awaitFirstPoint. When b is true and the value changed while geo bounds
     * are off, it sets followMode2.
     */
    public void refreshElevation(Boolean b) {
        if (activity.waypoints.size() == 0) {
            (this.elevation) = -9999;
            return;
        }
        //elevation non -9999, se c'era un valore in cache
        double oldDouble = this.elevation;

        //leggo elevation del primo punto
        TrackNode firstWp = (activity.waypoints.get(0));
        Double elev = lookupElevation(firstWp);
        // lookupElevation never returns null, so this unboxing comparison only tests the -9999
        // sentinel.
        if (elev == -9999) {
            firstWp.setAltitude(-9999);
            (this.elevation) = -9999; //non visualizzo elevazione
            // refresh elevation scaricala in maniera asincrona
            awaitFirstPoint();
        } else {
            firstWp.setAltitude(Double.valueOf(elev));
            (this.elevation) = (firstWp).getAltitude();
            //geo bounds cambia se ho ricevuto l elevation photo
            if (activity.geoBoundsEnabled) {
                activity.updateGeoBounds(); //devo aggiornatre la vista che mi contiene tutti i punti
            }
        }
        //se ce stata variazione di elevazione e ho richiesto una variazione grafica
        if ((this.elevation != oldDouble) && b && (!activity.geoBoundsEnabled)) {
            activity.followMode2 = true;
        }
    }

    /**
     * The reply is reported through notifyActivity rather than stored on a mission item.
     */
    void requestAt(double lat, double lng) {
        locationKey = formatKey(lat, lng);
        pendingLocationQuery = true;
        providerIndex = 0; // parte da NASADEM, se il fallback non è già attivo
        requestElevation(lat, lng);
    }

    /* HELPER METOD */
    public void awaitFirstPoint() {
        failCount = 0;
        awaitingFirst = true;

        if ((this.elevation) == -9999) {
            TrackNode firstwp = (activity.waypoints.get(0));
            requestPoint(firstwp);
        }
    }

    public void notifyActivity() {
        activity.resetNavigationFlag();
    }

    /* LOCAL HELPER METHODS */
    public double lookupElevation(Target wp) {
        String key = pointKey(wp);
        Double val = activity.altitudesByLocation.get(key);
        return (val == null) ? -9999 : val.doubleValue();
    }
    // Richieta Altitudini
    public void restartScan() {
        failCount = 0; // azzero fallimenti
        if((this.elevation) == -9999) {
            activity.followMode2=true; //devo returare elevation quindi mostro i punti
        }
        requestNext();
    }
    /**
     * Without the first point's elevation the request turns into a full scan and the waiting point
     * is dropped; otherwise only wp is fetched and onMissionItemUpdated reports it.
     */
    public void requestPriority(Target wp) {
        failCount = 0; // azzero fallimenti
        waitingPoint = wp;
        if ((this.elevation) == -9999) {
            // se altitude -9999 non ho neanche il primo punto disponibile, faccio una normale elevationLoad
            waitingPoint = null;
            restartScan();
        } else {
            // ho l altitudine del primo punto, faccio una singola richiesta sul punto
            requestPoint(wp);
        }
    }
// post data fetch
    public void refreshAfterFetch() {
        refreshElevation(true);
    }
}
