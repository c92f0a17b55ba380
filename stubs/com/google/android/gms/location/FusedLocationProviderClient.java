/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient of
 * play-services-location 21.0.1, whose real implementation asks the Google Play services app.
 * LocationServices hands out one that asks Android's LocationManager instead.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {

    Task<Location> getLastLocation();

    Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper);

    Task<Void> removeLocationUpdates(LocationCallback callback);
}
