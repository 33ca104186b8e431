// Stand-in for Google Play services' LocationResult (the real client needs the Play services app): the location handed to a LocationCallback.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
