/*
 * Stand-in for com.google.android.libraries.places.api.Places: the served places 6.1.0 client asks
 * Google's Places server, and has no initialize(Context, String) any more. The client made here
 * answers from the small place list in ListPlacesClient; no key is needed, so the one given is not
 * kept.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) throw new IllegalStateException("Places must be initialized first.");
        return new ListPlacesClient();
    }
}
