// Stand-in for Google Play services' LocationCallback (the real client needs the Play services app): receives location updates from FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult result);
}
