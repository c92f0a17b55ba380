/*
 * Stand-in for com.google.android.gms.location.LocationServices of play-services-location 21.0.1,
 * whose real client asks the Google Play services app. Here the fused provider hands on to
 * Android's LocationManager: the last location is the newest one any provider knows, and updates
 * come from every enabled provider but the passive one, so a location set on the LocationManager
 * (as a Robolectric run can) reaches the LocationCallback.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new ManagerClient(activity.getSystemService(LocationManager.class));
    }

    private static final class ManagerClient implements FusedLocationProviderClient {

        private final LocationManager manager;
        private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

        ManagerClient(LocationManager manager) {
            this.manager = manager;
        }

        @Override
        public Task<Location> getLastLocation() {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
            }
            return Tasks.forResult(newest);
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            // a second request with the same callback replaces the first, as with the real client
            removeLocationUpdates(callback);
            List<LocationListener> added = new ArrayList<>();
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                LocationListener listener = location ->
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                manager.requestLocationUpdates(provider, request.getIntervalMillis(),
                        request.getMinUpdateDistanceMeters(), listener, looper);
                added.add(listener);
            }
            listeners.put(callback, added);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            List<LocationListener> removed = listeners.remove(callback);
            if (removed != null) {
                for (LocationListener listener : removed) manager.removeUpdates(listener);
            }
            return Tasks.forResult(null);
        }
    }
}
