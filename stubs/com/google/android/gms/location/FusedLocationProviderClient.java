// Stand-in for Google Play services' fused location (the real client needs the Play services app): hands on to LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Platform listeners by the caller's listener or callback, shared by all clients so any of them can remove. */
    private static final Map<Object, android.location.LocationListener> RELAYS = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The real client gets a fused fix from Play services and completes the Task later; this one
     * reads the newest last known fix of the enabled platform providers at once, so the result can
     * be null.
     */
    public Task<Location> getLastLocation() {
        return new Task<>(lastLocation());
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        start(callback, request, looper, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each platform fix becomes a LocationResult of its own with one location, where
                // the real client can batch several locations into one result.
                callback.onLocationResult(new LocationResult(location));
            }
        });
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        stop(callback);
        return new Task<>(null);
    }

    /** The newest last known fix of all enabled providers, or null. */
    Location lastLocation() {
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Replaces earlier updates for the same key; high accuracy asks GPS and network, others network only. */
    void start(final Object key, LocationRequest request, Looper looper, final LocationListener sink) {
        stop(key);
        final android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sink.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        synchronized (RELAYS) {
            RELAYS.put(key, relay);
        }
        List<String> providers = new ArrayList<>();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.retainAll(manager.getAllProviders());
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, relay, looper);
        }
        if (request.expirationDuration != Long.MAX_VALUE) {
            new Handler(looper).postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (RELAYS) {
                        if (RELAYS.get(key) != relay) {
                            return;
                        }
                    }
                    stop(key);
                }
            }, request.expirationDuration);
        }
    }

    void stop(Object key) {
        android.location.LocationListener relay;
        synchronized (RELAYS) {
            relay = RELAYS.remove(key);
        }
        if (relay != null) {
            manager.removeUpdates(relay);
        }
    }
}
