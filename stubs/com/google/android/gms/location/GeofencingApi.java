// Stand-in for Google Play services' GeofencingApi (the real one monitors through the Play services app): keeps the added geofences per PendingIntent and removes them; reports success.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private final Map<PendingIntent, List<Geofence>> geofences = new HashMap<>();

    /** A geofence with the request id of one already kept replaces it. */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        List<Geofence> kept = geofences.get(pendingIntent);
        if (kept == null) {
            kept = new ArrayList<>();
            geofences.put(pendingIntent, kept);
        }
        for (Geofence added : request.geofences) {
            for (Iterator<Geofence> it = kept.iterator(); it.hasNext(); ) {
                if (it.next().requestId.equals(added.requestId)) {
                    it.remove();
                }
            }
            kept.add(added);
        }
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.remove(pendingIntent);
        return new PendingResult<>(new Status(0));
    }
}
