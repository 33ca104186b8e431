// Stand-in for Google Play services' fused LocationListener (the real client needs the Play services app): receives fused location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
