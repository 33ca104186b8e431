package com.lannomex.android.bormdm.app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides when to poll for a fix and which fixes replace the saved best location.
 */
public class LocationController {
    /**
     * The accuracy difference in metres beyond which one fix counts as much more or much less
     * accurate than another.
     */
    private final static float ACCURACY = 250.0f;
    /**
     * This is static, so it is shared by all instances. updateInterval keeps it in step with the
     * poll period, and it is the time threshold in both comparisons.
     */
    private static long lastIntervalMs = 5 * 60 * 1000; //5 minutes
    private static int lastIntervalMinutes = 0;
    private PrefManager prefs;
    private LocationManager locationManager;
    private DeviceStateReporter locationLog;
    private PolicyManager policy;
    private LocationPollScheduler poller;
    private AndroidHelper locationState;

    public LocationController(Context context) {
        prefs = new PrefManager(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationLog = ManagementFactory.getInstance().getLogManager(context);
        policy = new PolicyManager(context);
        poller = new LocationPollScheduler(context);
        locationState = new AndroidHelper(context);
    }

    public void pollIfDue() {
        int min = getPollIntervalMinutes();
        updateInterval(min);
        boolean lastKnown = useLastKnownLocation();
        long last = prefs.getLastLocationCheckTime();
        long now = currentTimeMillis();
        // An active poll happens only when no last-known fix was stored, the period is above 0,
        // and a full period has passed. For example, a 15 minute period needs now > last + 900000.
        if (!lastKnown && min > 0 && (last + (min * 60 * 1000)) < now) {
            prefs.setLastLocationCheckTime(now);
            poller.schedulePoll(null, GenericLocationReceiver.class);
        }
    }

    /**
     * Unlike pollIfDue, this ignores the last check time and cached fixes. It polls whenever the
     * period is above 0.
     */
    public void pollWithExtras(Bundle extras) {
        int min = getPollIntervalMinutes();
        updateInterval(min);
        long now = currentTimeMillis();
        if (min > 0) {
            prefs.setLastLocationCheckTime(now);
            poller.schedulePoll(extras, GenericLocationReceiver.class);
        }
    }

    public long currentTimeMillis() {
        return new Date().getTime();
    }

    public void onLocationUpdate(Location l) {
        if (l != null) {
            locationLog.logLocation(l);
            Location savedWithTime = locationState.getLastKnownLocation();
            // Every non-null fix is logged, but it is saved and policies are reloaded only for the
            // first fix or a significantly different one. A null fix clears the log.
            if (savedWithTime == null || isSignificantlyDifferent(l)) {
                saveLocationJson(l);
                policy.reloadPolicies();
            }
        } else
            locationLog.clearLocationLog();
    }

    /**
     * This stores the fix without any comparison with the saved location.
     */
    public void storeLocation(Location location) {
        if (location != null) {
            saveLocationJson(location);
            locationLog.logLocation(location);
            policy.reloadPolicies();
        }
    }

    private void updateInterval(int min) {
        // The cast applies to lastIntervalMs before the division, e.g. 300000 gives 5. A period of
        // 0 makes the threshold 0 ms.
        int lastMin = (int) lastIntervalMs / (60 * 1000);
        if (min != lastMin)
            lastIntervalMs = min * 60 * 1000;
    }

    private int getPollIntervalMinutes() {
        int defaultMin = prefs.getPeriodicLocationPeriod();
        int profileMin = prefs.getProfileLocationPeriod();
        // The profile period wins only while a policy apply is pending, it is non-zero, and it is
        // shorter. For example, default 30 and profile 10 gives 10.
        if (PolicyManager.isPendingApply() && profileMin != 0 && profileMin < defaultMin)
            return profileMin;
        else
            return defaultMin;
    }

    /**
     * Returns true only when a cached fix was stored, which lets pollIfDue skip the active poll.
     * Missing permission counts as false.
     */
    public boolean useLastKnownLocation() {
        Location last;
        try {
            last = getBestLastKnownLocation();
        } catch (SecurityException e) {
            return false;
        }
        if (last != null) {
            Location savedWithTime = locationState.getLastKnownLocation();
            if (savedWithTime == null) {
                storeLocation(last);
                return true;
            } else if (isSignificantlyDifferent(last)) {
                storeLocation(last);
                return true;
            }
        }
        return false;
    }

    private Location getBestLastKnownLocation() throws SecurityException {
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gpsLocation == null)
            return netLocation;
        if (netLocation == null)
            return gpsLocation;
        if (isBetterLocation(gpsLocation, netLocation))
            return gpsLocation;
        else
            return netLocation;
    }

    /**
     * Equal times favour the new fix, and a gap larger than lastIntervalMs decides by age. Inside
     * that window, a 250 m accuracy gap decides. For example, 20 m against 400 m favours the 20 m
     * fix even if it is older.
     */
    public boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
        long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        if (timeDelta == 0)
            return true;
        boolean isSignificantlyNewer = timeDelta > lastIntervalMs;
        boolean isSignificantlyOlder = timeDelta < -lastIntervalMs;
        if (isSignificantlyNewer)
            return true;
        else if (isSignificantlyOlder)
            return false;
        boolean isNewerOrEqual = timeDelta >= 0;
        float accuracyDelta = newLocation.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isMuchLessAccurate = accuracyDelta > ACCURACY;
        boolean isMuchMoreAccurate = accuracyDelta < -ACCURACY;
        if (isMuchMoreAccurate)
            return true;
        else if (isMuchLessAccurate)
            return false;
        if (isNewerOrEqual)
            return true;
        return false;
    }

    /**
     * The saved location must be non-null, so callers check it first. A fix 100 m away with
     * accuracies 30 and 50 counts as different because 100 > 80.
     */
    public boolean isSignificantlyDifferent(Location currentLocation) {
        Location savedWithTime = locationState.getLastKnownLocation();
        if ((currentLocation.getTime() - savedWithTime.getTime()) > lastIntervalMs)
            return true;
        float accuracyDelta = currentLocation.getAccuracy() - savedWithTime.getAccuracy();
        float accuracySum = currentLocation.getAccuracy() + savedWithTime.getAccuracy();
        float dist = currentLocation.distanceTo(savedWithTime);
        boolean isMuchMoreAccurate = accuracyDelta < -ACCURACY;
        if (isMuchMoreAccurate)
            return true;
        else if (dist > accuracySum)
            return true;
        return false;
    }

    /**
     * Only latitude, longitude, time and accuracy are kept. These are the fields the comparisons
     * above read back.
     */
    private void saveLocationJson(Location location) {
        JSONObject locationBestReceivedJson = new JSONObject();
        try {
            locationBestReceivedJson.put("latitude", location.getLatitude());
            locationBestReceivedJson.put("longitude", location.getLongitude());
            locationBestReceivedJson.put("time", location.getTime());
            locationBestReceivedJson.put("accuracy", location.getAccuracy());
            prefs.setLastKnownBestLocation(locationBestReceivedJson.toString());
        } catch (JSONException e) {
            AppLogger.error("LocationController", "JSONException: " + e.getMessage());
        }
    }


}
