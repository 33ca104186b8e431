// Stand-in for Google Play services' GeofencingEvent (the real one is sent by the Play services app): reads the error code and triggering location a geofence intent carries.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public final class GeofencingEvent {

    static final String EXTRA_ERROR_CODE = "gms_error_code";
    static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int errorCode;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.triggeringLocation = triggeringLocation;
    }

    /** Null for an intent that carries neither an error code nor a triggering location. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_ERROR_CODE) || intent.hasExtra(EXTRA_TRIGGERING_LOCATION))) {
            return null;
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1),
                (Location) intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
