// Stand-in for Play services' FusedLocationProviderClient: the last location is Android's last known fix.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getLastLocation() {
        return new Task<>(LocationServices.lastKnownLocation(context));
    }
}
