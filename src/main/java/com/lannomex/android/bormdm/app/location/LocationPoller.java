/*
 * Answers each valid location poll broadcast with one reply broadcast. onReceive checks the
 * request and hands it to a Poll. The Poll holds a partial wake lock and answers from the last
 * known location when caching is allowed. Otherwise it starts a looper thread that asks each
 * enabled provider in turn, posting itself as that provider's timeout. The first fix, or running
 * out of providers, calls finish, which sends the reply, stops the thread and releases the wake
 * lock. The shared done flag keeps a late callback from doing more work after the answer.
 */
package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * One-shot location poll (cwac-locpoll pattern). LocationPollScheduler broadcasts a
 * LocationPollRequest here; the providers are asked in order, each for up to its timeout, and the
 * first fix is broadcast to the request's intent with extras
 * "com.commonsware.cwac.locpoll.EXTRA_LOCATION" (absent when every provider timed out) and
 * "EXTRA_DATA" (the request's data), as LocationResult2 reads them. With the use-cache flag the
 * last known location is answered at once when there is one.
 */
public class LocationPoller extends BroadcastReceiver {

    private static final String TAG = "LocationPoller";
    private static final String EXTRA_USE_CACHE = "com.commonsware.cwac.locpoll.EXTRA_USE_CACHE";
    private static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A request with no extras cannot be rebuilt into a LocationPollRequest, so it is logged
        // and dropped without any reply.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            AppLogger.error(TAG, "No poll request");
            return;
        }
        LocationPollRequest request = new LocationPollRequest(extras);
        String[] providers = request.getProviders();
        // Without providers there is nothing to ask, and without the reply intent there is nowhere
        // to answer, so such a request also gets no reply.
        if (providers == null || providers.length == 0 || request.getIntent() == null) {
            AppLogger.error(TAG, "Invalid poll request: providers or intent missing");
            return;
        }
        // The application context is kept because the Poll outlives this onReceive call; the cache
        // flag defaults to true when the extra is missing.
        new Poll(context.getApplicationContext(), request, providers,
                extras.getBoolean(EXTRA_USE_CACHE, true)).start();
    }

    /**
     * Runs on its own looper thread under a wake lock, and ends after the answer is sent.
     */
    private static class Poll implements LocationListener, Runnable {
        private final Context context;
        private final LocationPollRequest request;
        private final String[] providers;
        private final boolean useCache;
        private final LocationManager locationManager;
        private PowerManager.WakeLock wakeLock;
        private HandlerThread thread;
        private Handler handler;
        /**
         * Position in providers of the provider being asked; it starts at -1 so the first
         * pre-increment in nextProvider reaches 0.
         */
        private int index = -1;
        /**
         * Set by finish; run and onLocationChanged check it so a late timeout or fix after the
         * answer does nothing more.
         */
        private boolean done = false;

        Poll(Context context, LocationPollRequest request, String[] providers, boolean useCache) {
            this.context = context;
            this.request = request;
            this.providers = providers;
            this.useCache = useCache;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            // The wake lock lasts for the sum of all provider timeouts plus 5000 ms, so it lapses
            // on its own even if finish is never reached. For example, timeouts of 30000 and 60000
            // give a lock of at most 95000 ms.
            long maxDuration = 0;
            for (String provider : providers) {
                maxDuration += request.getTimeout(provider);
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bormdm:LocationPoller");
            wakeLock.acquire(maxDuration + 5000);

            // Cached locations are checked in provider order and the first non-null one answers at
            // once. That happens on the calling thread before any looper thread exists, which is
            // why finish accepts a null thread.
            if (useCache) {
                for (String provider : providers) {
                    Location cached = lastKnown(provider);
                    if (cached != null) {
                        finish(cached);
                        return;
                    }
                }
            }
            // Location callbacks and the timeout both run on this one looper, so they never
            // interleave.
            thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    nextProvider();
                }
            });
        }

        /**
         * A missing permission or an unknown provider name counts as no cached location.
         */
        private Location lastKnown(String provider) {
            try {
                return locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * Asks the next enabled provider; after the last one the poll ends without a fix.
         */
        private void nextProvider() {
            // Disabled providers and providers that throw are skipped; the loop moves on until one
            // accepts a request.
            while (++index < providers.length) {
                String provider = providers[index];
                try {
                    if (!locationManager.isProviderEnabled(provider)) {
                        continue;
                    }
                    // Zero minimum time and distance mean the first fix arrives as soon as the
                    // provider has one.
                    locationManager.requestLocationUpdates(provider, 0, 0, this, thread.getLooper());
                    // This Poll is posted as the provider's timeout; onLocationChanged cancels it
                    // with removeCallbacks.
                    handler.postDelayed(this, request.getTimeout(provider));
                    return;
                } catch (SecurityException | IllegalArgumentException e) {
                    AppLogger.warn(TAG, "Cannot poll " + provider + ": " + e.getMessage());
                }
            }
            AppLogger.warn(TAG, "No fix from any provider");
            // Reached when the list runs out, whether the providers were disabled, threw or timed
            // out; the reply then carries no location.
            finish(null);
        }

        /**
         * Timeout of the current provider.
         */
        @Override
        public void run() {
            // The timed-out provider stops delivering before the next one is asked.
            locationManager.removeUpdates(this);
            if (!done) {
                nextProvider();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (done) {
                return;
            }
            // Updates and the pending timeout are both cancelled first, so neither can call back
            // after the answer.
            locationManager.removeUpdates(this);
            handler.removeCallbacks(this);
            finish(location);
        }

        private void finish(Location location) {
            done = true;
            // The reply is a copy of the request's intent, so the added extras do not change the
            // stored request intent.
            Intent answer = new Intent(request.getIntent());
            if (location != null) {
                answer.putExtra(EXTRA_LOCATION, location);
            }
            answer.putExtra("EXTRA_DATA", request.getData());
            context.sendBroadcast(answer);
            // thread is null when the answer came from the cache; quitSafely lets messages already
            // due run before the looper stops.
            if (thread != null) {
                thread.quitSafely();
            }
            // The lock may already have lapsed through its timeout, and releasing a lock that is
            // not held would throw.
            if (wakeLock.isHeld()) {
                wakeLock.release();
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
    }
}
