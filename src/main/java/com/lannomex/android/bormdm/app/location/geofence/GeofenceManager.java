/*
 * Registers or removes Play services geofences built from location restrictions, and records the
 * outcome in preferences. Callers chain setRestrictions and setMode, then call apply, which builds
 * geofences for the add and remove-all modes and connects a fresh GoogleApiClient. When the client
 * connects, onConnected acts on the mode, and each geofencing result returns to handleStatus
 * through onResult. Remove-all clears the saved state, switches the mode to add and re-adds the
 * current geofences over the same connection; after any other result the client is disconnected.
 * All requests share one broadcast PendingIntent aimed at GeofenceReceiver.
 */
package com.lannomex.android.bormdm.app.location.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.policy.LocationRestriction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback {

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient googleApiClient;

    /**
     * a list of Geofence objects to add.
     * geofences are selected according to some location restrictions.
     */
    private List<Geofence> geofences;
    private List<LocationRestriction> restrictions;

    private Context context;
    /**
     * Holds MODE_ADD, MODE_REMOVE or MODE_REMOVE_ALL; any other value only makes onConnected log
     * an error, and handleStatus rewrites remove-all to add after a successful removal.
     */
    private int transitionMode;

    private PrefManager prefs;
    private final static String TAG = GeofenceManager.class.getSimpleName();

    public static final int MODE_ADD = 1;
    public static final int MODE_REMOVE = 2;
    public static final int MODE_REMOVE_ALL = 4;

    public GeofenceManager(Context context) {
        this.context = context;
        this.prefs = new PrefManager(this.context);
    }

    public GeofenceManager setRestrictions(List<LocationRestriction> restrictions) {
        this.restrictions = restrictions;

        return this;
    }

    public GeofenceManager setMode(int transitionMode) {
        this.transitionMode = transitionMode;

        return this;
    }

    public void apply() {
        // Remove-all needs the geofences too, because a successful removal is followed by adding
        // them back, while plain remove works from the PendingIntent alone. For these two modes
        // restrictions must already be set, since the loop below iterates them.
        if (transitionMode == MODE_ADD || transitionMode == MODE_REMOVE_ALL) {
            buildGeofences();
        }
        connect();
    }

    private void buildGeofences() {
        geofences = new ArrayList<>();

        for (LocationRestriction restriction: restrictions) {
            // Each restriction becomes a never-expiring circle keyed by its name that reports
            // enter, exit and dwell. The loitering delay is 1000*60*5 = 300000 ms, so dwell fires
            // after five minutes inside.
            geofences.add(new Geofence.Builder()
                    .setRequestId(restriction.getName())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setLoiteringDelay(1000 * 60 * 5)
                    .setCircularRegion(restriction.getLatitude(), restriction.getLongitude(), restriction.getDistance())
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .build());
        }
    }

    /**
     * A new client is built on every call and replaces the field, once the old one is disconnected.
     */
    private synchronized void connect() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    private void addGeofences() {
        LocationServices.GeofencingApi.addGeofences(
                googleApiClient,
                buildRequest(),
                createPendingIntent()
        ).setResultCallback(this);
    }

    private void removeGeofences() {
        LocationServices.GeofencingApi.removeGeofences(
                googleApiClient,
                createPendingIntent()
        ).setResultCallback(this);
    }

    private void removeAllGeofences() {
        LocationServices.GeofencingApi.removeGeofences(
                googleApiClient,
                createPendingIntent()
        ).setResultCallback(this);
    }

    private GeofencingRequest buildRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With these initial triggers, a device already inside a circle when the geofences are
        // added reports enter at once, and dwell once the loitering delay has passed.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(geofences);

        return builder.build();
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, GeofenceReceiver.class);

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // removal by this intent drops every geofence that was added with it.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnected(Bundle bundle) {
        switch (this.transitionMode) {
            case MODE_ADD: addGeofences();break;
            case MODE_REMOVE: removeGeofences();break;
            case MODE_REMOVE_ALL: removeAllGeofences();break;
            default: AppLogger.error(TAG, "Undefined flag to use geofence services.");break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is simply reconnected, and onConnected then repeats the request
        // for the current mode.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.error(TAG, "Google API Client connection failed. Error: " + connectionResult.toString());
    }

    @Override
    public void onResult(Result result) {
        // The geofencing calls above return Status results, which is what this cast relies on.
        handleStatus((Status) result);
    }

    public void handleStatus(Status status) {
        if (status.isSuccess()) {

            if (this.transitionMode == MODE_ADD) {
                saveRestrictions();
            } else if (this.transitionMode == MODE_REMOVE_ALL) {
                clearSaved();
                // Switching to add before re-adding makes the next result save the restrictions
                // and then disconnect. The early return keeps the client connected for that second
                // request.
                transitionMode = MODE_ADD;
                addGeofences();
                return;
            } else if (transitionMode == MODE_REMOVE) {
                clearSaved();
            }

        } else {
            // On failure the preferences are left as they were, and the client is still
            // disconnected below.
            AppLogger.warn(TAG, "Error in adding geofences (Maybe Location Services is disabled): " + status.getStatusMessage());
        }
        googleApiClient.disconnect();
    }

    private void saveRestrictions() {
        // The saved restriction list and the running flag change together: both are set after an
        // add, and both are cleared after a removal.
        this.prefs.saveGeofences(this.restrictions);
        this.prefs.setGeofenceServicesRunning(true);
    }

    private void clearSaved() {
        this.prefs.setGeofenceServicesRunning(false);
        this.prefs.saveGeofences(null);
    }
}
