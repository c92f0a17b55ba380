/*
 * Part of the stand-in for the Places SDK (see Places): the PlacesClient that answers from a small
 * list of places kept here (name, address, coordinates) instead of Google's Places server. A place
 * matches when every word of the query occurs in its name or address, case aside; at most five
 * predictions come back, like the real autocomplete. Its id is "place-" and its row in the list.
 */
package com.google.android.libraries.places.api;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.PlacesStatusCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ListPlacesClient implements PlacesClient {

    private static final int MAX_PREDICTIONS = 5;
    private static final String ID_PREFIX = "place-";

    /** Name, address, latitude, longitude. */
    private static final Object[][] PLACES = {
            {"Colosseo", "Piazza del Colosseo, Roma, Italia", 41.89021, 12.49223},
            {"Duomo di Milano", "Piazza del Duomo, Milano, Italia", 45.46416, 9.19199},
            {"Torre di Pisa", "Piazza del Duomo, Pisa, Italia", 43.72297, 10.39659},
            {"Piazza San Marco", "San Marco, Venezia, Italia", 45.43416, 12.33880},
            {"Castello Sforzesco", "Piazza Castello, Milano, Italia", 45.47046, 9.17932},
            {"Parco del Valentino", "Corso Massimo d'Azeglio, Torino, Italia", 45.05469, 7.68558},
            {"Rocca di San Marino", "Salita alla Rocca, San Marino", 43.93585, 12.44750},
            {"Tour Eiffel", "Champ de Mars, Paris, France", 48.85837, 2.29448},
            {"Big Ben", "Westminster, London, United Kingdom", 51.50073, -0.12463},
            {"Golden Gate Bridge", "San Francisco, CA, USA", 37.81993, -122.47825},
            {"Sydney Opera House", "Bennelong Point, Sydney NSW, Australia", -33.85678, 151.21530},
    };

    /**
     * Unlike the real client, which asks Google's Places server, this one matches the query
     * against the fixed PLACES rows and returns an already completed Task. A query of "piazza
     * milano" gives place-1 and place-4, since every word must occur in the lowercased "name,
     * address".
     */
    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().toLowerCase(Locale.ROOT).trim();
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (int i = 0; i < PLACES.length && predictions.size() < MAX_PREDICTIONS && !query.isEmpty(); i++) {
            String name = (String) PLACES[i][0];
            String address = (String) PLACES[i][1];
            String text = (name + ", " + address).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : query.split("\\s+")) {
                if (!text.contains(word)) matches = false;
            }
            if (matches) {
                predictions.add(AutocompletePrediction.builder(ID_PREFIX + i)
                        .setPrimaryText(name)
                        .setSecondaryText(address)
                        .setFullText(name + ", " + address)
                        .build());
            }
        }
        return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(predictions));
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        int row = -1;
        String id = request.getPlaceId();
        if (id != null && id.startsWith(ID_PREFIX)) {
            try {
                row = Integer.parseInt(id.substring(ID_PREFIX.length()));
            } catch (NumberFormatException e) {
                row = -1;
            }
        }
        if (row < 0 || row >= PLACES.length) {
            return Tasks.forException(new ApiException(new Status(PlacesStatusCodes.NOT_FOUND, "NOT_FOUND: " + id)));
        }
        // Only the location is filled, and only when LAT_LNG is requested; the returned Place
        // carries no other field.
        LatLng latLng = request.getPlaceFields().contains(Place.Field.LAT_LNG)
                ? new LatLng((double) PLACES[row][2], (double) PLACES[row][3]) : null;
        return Tasks.forResult(FetchPlaceResponse.newInstance(new Place(latLng)));
    }
}
