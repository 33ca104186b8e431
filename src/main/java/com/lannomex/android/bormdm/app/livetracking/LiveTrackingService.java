/*
 * Location updates from the GPS and network providers arrive on the main looper and replace
 * lastLocation only when they are newer. A self-repeating sendTask on a main-thread handler takes
 * a snapshot of that fix every period and passes the network call to one background thread. A
 * delayed stopTask ends the service at the timeout. Each start or update first clears the old
 * listener and tasks, so only one schedule runs at a time, and onDestroy cancels everything.
 */
package com.lannomex.android.bormdm.app.livetracking;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.basicmdm.InstantLocationClient;
import com.lannomex.android.bormdm.app.basicmdm.InstantLocationRequest;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Live tracking: while running, sends the newest location every period ms to the server as an
 * instant location (POST /devicescommands/manual, type "Live Tracking"), and stops itself after
 * the timeout (minutes). Actions START_/UPDATE_LIVE_TRACKING (re)start the session with the params
 * extra; STOP_LIVE_TRACKING ends it at once.
 */
public class LiveTrackingService extends Service implements LocationListener {

    private static final String TAG = "LiveTrackingService";
    private static final String ACTION_START = "com.lannomex.android.bormdm.app.START_LIVE_TRACKING";
    private static final String ACTION_UPDATE = "com.lannomex.android.bormdm.app.UPDATE_LIVE_TRACKING";
    private static final String ACTION_STOP = "com.lannomex.android.bormdm.app.STOP_LIVE_TRACKING";
    private static final String EXTRA_PARAMS = "com.lannomex.android.bormdm.app.live_tracking_service_params";
    private static final String TYPE = "Live Tracking";

    /**
     * Bound to the main looper, so the send and stop tasks and the location callbacks all run on
     * one thread, and lastLocation and period need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uses a single thread, so sends run in order and a slow request delays later ones instead of
     * overlapping with them.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private Location lastLocation;
    private int period;

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            sendLocation();
            // Reschedules itself, so one post keeps it running until removeCallbacks cancels it.
            handler.postDelayed(this, period);
        }
    };

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.info(TAG, "Live tracking timed out");
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action) || ACTION_UPDATE.equals(action)) {
            // A missing extra ends the service instead of tracking with no settings.
            LiveTrackingParams params = (LiveTrackingParams) intent.getSerializableExtra(EXTRA_PARAMS);
            if (params == null) {
                AppLogger.error(TAG, "No live tracking params");
                stopSelf();
                return START_NOT_STICKY;
            }
            startTracking(params);
        } else {
            // STOP, or a restart without an intent.
            stopSelf();
        }
        // Not sticky, so a killed process does not resume tracking, and a restart with a null
        // intent would stop anyway.
        return START_NOT_STICKY;
    }

    private void startTracking(LiveTrackingParams params) {
        AppLogger.info(TAG, "Live tracking for " + params.getTimeout() + " min, every " + params.getPeriod() + " ms");
        period = params.getPeriod();
        // Drops any listener from an earlier session before registering again, so an update does
        // not double the callbacks.
        locationManager.removeUpdates(this);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Asks for updates with the send period as the minimum interval and no
                    // distance filter.
                    locationManager.requestLocationUpdates(provider, period, 0, this, Looper.getMainLooper());
                    // Seeds lastLocation from the cached fix, so the first send need not wait for
                    // a fresh update.
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (isNewer(known)) {
                        lastLocation = known;
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing or refused provider is only logged. If both fail, each send just logs
                // that there is no location yet.
                AppLogger.warn(TAG, "Cannot request updates from " + provider + ": " + e.getMessage());
            }
        }
        handler.removeCallbacks(sendTask);
        handler.removeCallbacks(stopTask);
        handler.post(sendTask);
        // The timeout counts from this call; for example, 15 minutes gives 900000 ms. Multiplying
        // by 60000L makes the product a long, so large minute values do not overflow an int.
        handler.postDelayed(stopTask, params.getTimeout() * 60000L);
    }

    private boolean isNewer(Location location) {
        // Only a strictly later fix time wins; null, or an equal or older time, keeps the current
        // fix.
        return location != null && (lastLocation == null || location.getTime() > lastLocation.getTime());
    }

    private void sendLocation() {
        // Copied on the main thread, so the background task sends this fix even if lastLocation
        // changes meanwhile.
        final Location location = lastLocation;
        if (location == null) {
            AppLogger.debugOnly(TAG, "No location yet");
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                BasicMdmHelper helper = new BasicMdmHelper(LiveTrackingService.this);
                InstantLocationRequest request = new InstantLocationRequest(UUID.randomUUID().toString(),
                        helper.createLocationItem(location), TYPE, helper.buildMeta(TYPE, location));
                new InstantLocationClient(LiveTrackingService.this).sendInstantLocation(request, false);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isNewer(location)) {
            lastLocation = location;
        }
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

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendTask);
        handler.removeCallbacks(stopTask);
        locationManager.removeUpdates(this);
        // Callbacks are removed first so that sendTask cannot submit after shutdown. A send
        // already queued may still finish.
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
