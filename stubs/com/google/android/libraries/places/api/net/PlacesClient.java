/*
 * Stand-in for com.google.android.libraries.places.api.net.PlacesClient of places 6.1.0, whose
 * real implementation asks Google's Places server. Places.createClient gives one that answers from
 * a small place list (ListPlacesClient).
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
