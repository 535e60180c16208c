// Stand-in for Play services' FusedLocationProviderApi: reports Android's last known fix, if any, once.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sends the last known fix once, or nothing; the real API keeps sending updates.
 */
public class FusedLocationProviderApi {
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final Location location = LocationServices.lastKnownLocation(client.getContext());
        if (location != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onLocationChanged(location));
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        return new PendingResult<>(new Status(0));
    }
}
