package com.lannomex.android.bormdm.app.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Wraps the extras of a poll result broadcast.
 */
public class LocationResult2 {
	private final Bundle extras;

	public LocationResult2(Bundle extras) {
		this.extras = extras;
	}

    public Location getLocation() {
        return (Location) extras.get("com.commonsware.cwac.locpoll.EXTRA_LOCATION");
    }

    /**
     * Unlike getLocation and getData, this tolerates null extras. Missing extras, data or flag all
     * give false.
     */
    public boolean isInitial() {
        if (extras != null) {
            Bundle data = extras.getBundle("EXTRA_DATA");
            if (data != null)
                return data.getBoolean("EXTRA_IS_INITIAL", false);
        }
        return false;
    }

    public Bundle getData() {
        return extras.getBundle("EXTRA_DATA");
    }
}
