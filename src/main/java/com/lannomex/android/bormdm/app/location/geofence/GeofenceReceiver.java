/*
 * Receives the geofence transition broadcasts sent through the PendingIntent that GeofenceManager
 * registers. An intent that yields no geofencing event is ignored, and an event that carries an
 * error is logged by its code. Otherwise the location that triggered the transition is handed to
 * PolicyManager.setLastLocation.
 */
package com.lannomex.android.bormdm.app.location.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceReceiver extends BroadcastReceiver {

    private Context context;
    private PrefManager prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.prefs = new PrefManager(this.context);

        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);
        if (geofenceEvent == null) {
            return;
        }

        if (geofenceEvent.hasError()) {
            logGeofenceError(geofenceEvent.getErrorCode());
            return;
        }

        // Neither the transition type nor the triggering geofences are examined; only the
        // triggering location is passed on, whether the event was an enter, an exit or a dwell.
        PolicyManager.setLastLocation(geofenceEvent.getTriggeringLocation());

    }

    public void logGeofenceError(int errorCode) {
        // Three known status codes get their own messages. Any other code falls to the default
        // branch, which logs the number itself so it can be looked up.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                AppLogger.warn("GeofenceReceiver", "Geofence service is not available now");
                break;

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                AppLogger.warn("GeofenceReceiver", "Too many geofences! Max 100");
                break;

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                AppLogger.warn("GeofenceReceiver", "You hace provided too many PendingIntents to the addGeofences()");
                break;
            default:
                AppLogger.warn("GeofenceReceiver", "Unknown Geofence Error. Geofence services is not available. Error Code: " + errorCode);
                break;
        }

    }
}
