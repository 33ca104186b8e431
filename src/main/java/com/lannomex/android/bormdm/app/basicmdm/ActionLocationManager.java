/*
 * Fetches the device location through the fused location provider, either as the cached last fix
 * or as a burst of high-accuracy updates. Each fix more accurate than the best seen so far is
 * broadcast to BasicMdmLocationReceiver, together with the caller's extras Bundle. Updates stop
 * once a fix reaches the desired accuracy or the request expires. startUpdates and stopUpdates
 * share the client and callback fields, so stopUpdates only takes effect on an instance that has
 * started.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Utility class for managing one-shot location updates.
 */
public class ActionLocationManager {

    private final Context appContext;
    private final Bundle extras;
    private FusedLocationProviderClient locationClient;
    /**
     * Starts at Float.MAX_VALUE so the first fix always counts as an improvement and is broadcast.
     */
    private float bestAccuracy = Float.MAX_VALUE;
    /**
     * Threshold in meters: a broadcast fix at or below this value ends the updates.
     */
    private final float desiredAccuracy;

    public ActionLocationManager(Context context, Bundle extras, float desiredAccuracy) {
        this.appContext = context;
        this.extras = extras;
        this.desiredAccuracy = desiredAccuracy;
    }

    /**
     * Does nothing while locationClient is null, which is the case before any request or after the
     * permission check returned early.
     */
    public void stopUpdates() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Just asks for the last location, does not trigger any active location polling
     */
    public void requestLastLocation(OnSuccessListener<Location> successListener) {
        // checkSelfPermission returns 0 for a granted permission, so this returns only when both
        // fine and coarse location are denied; in that case the listener is never called.
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            return; // No permission
        }

        locationClient = LocationServices.getFusedLocationProviderClient(appContext);
        // The fused client may report a null Location when no fix is cached, so the listener has
        // to accept null.
        locationClient.getLastLocation().addOnSuccessListener(successListener);
    }


    public void startUpdates() {
        Log.d("ActionLocationManager", "start: starting");

        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            return; // No permission
        }

        locationClient = LocationServices.getFusedLocationProviderClient(appContext);

        // Asks for fixes about every 6 s, no faster than every 3 s, only after at least 2 m of
        // movement, and the request ends by itself after 60 s even if the desired accuracy is
        // never reached.
        LocationRequest request = new LocationRequest();
        request.setInterval(6000);
        request.setFastestInterval(3000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(2f);
        request.setExpirationDuration(60000);

        Log.d("ActionLocationManager", "start: do request");

        // Callbacks are delivered on the looper of the calling thread.
        locationClient.requestLocationUpdates(request, locationCallback, Looper.myLooper());
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            Location location = locationResult.getLastLocation();

            float accuracy = location.getAccuracy();
            Log.d("ActionLocationManager", "onLocationResult: " + accuracy + " - " + location.getProvider() + " - last acc: " + bestAccuracy);


            // Only strictly better fixes are broadcast; for example, with a threshold of 20 and
            // fixes of 50, 30, 40 and 15 m, the 50, 30 and 15 m fixes are sent, the 40 m fix is
            // dropped, and the 15 m fix stops the updates.
            if (accuracy < bestAccuracy) {

                bestAccuracy = accuracy;

                Intent i = new Intent(appContext, BasicMdmLocationReceiver.class);
                i.putExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION", location);

                // Attaches the caller's Bundle, which may be null, so the receiver can link the
                // fix to its request.
                i.putExtra("EXTRA_DATA", extras);

                appContext.sendBroadcast(i);

                // Checked only inside the improvement branch, so each stop follows the broadcast
                // of the fix that met the threshold.
                if (accuracy <= desiredAccuracy) {
                    Log.i("ActionLocationManager", "onLocationResult: FOUND DESIRED LOCATION");
                    stopUpdates();
                }

            }


        }
    };
}
