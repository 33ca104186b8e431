package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.text.TextUtils;

import com.lannomex.android.bormdm.app.enrollment.SettingsManager;

/**
 * The work of one periodic alarm tick, run on a worker thread before the queues are processed.
 */
public class AvailabilityChecker {

    private static final String TAG = "AvailabilityChecker";
    private static final long MINUTE = 60 * 1000L;

    private final Context context;
    private final PrefManager prefs;
    private final AndroidHelper appState;

    public AvailabilityChecker(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
        this.appState = new AndroidHelper(context);
    }

    /**
     * Returns true when background work was started that outlives this call (log upload, id
     * updates).
     */
    public boolean runPeriodicChecks() {
        if (!prefs.hasCredentials()) {
            return false;
        }
        long now = System.currentTimeMillis();
        boolean started = false;

        try {
            ManagementFactory.getInstance().getNetworkDataManager(context).collectUsage();
        } catch (Exception e) {
            AppLogger.error(TAG, "Cannot collect network usage", e);
        }

        // Also initialises the helper's prefs, which sendNewGooglePlayDeviceId uses.
        appState.startLocationTracking();

        if (prefs.isSendGcmRegId() && !TextUtils.isEmpty(prefs.getRegistrationId())) {
            appState.sendNewGcmRegistrationId(prefs.getRegistrationId());
            started = true;
        }
        if (prefs.isSendGooglePlayDeviceId()) {
            String googlePlayDeviceId = appState.getAndroidId();
            if (googlePlayDeviceId != null) {
                appState.sendNewGooglePlayDeviceId(googlePlayDeviceId);
                started = true;
            }
        }

        if (now - prefs.getLastUpdateSettingsCheckTime() >= prefs.getUpdateSettingsPeriod() * MINUTE) {
            prefs.setLastUpdateSettingsCheckTime(now);
            new SettingsManager(context).fetchSettings(false);
        }

        // A package was added or removed since the last tick (AppReceiver).
        if (prefs.isLogAllAppsAtTick()) {
            ManagementFactory.getInstance().getLogManager(context).report(true);
            prefs.setLogAllAppsAtTick(false);
        }

        if (now - prefs.getLastLogFileSendTime() >= prefs.getLogFileSendPeriod() * MINUTE) {
            appState.checkLogSendTimeBased(context, now);
            started = true;
        }

        checkOfflineTime(now);
        return started;
    }

    /**
     * Reminds the user when the server has not been reached for longer than allowed, at most once
     * per alert period.
     */
    private void checkOfflineTime(long now) {
        long offline = now - prefs.getLastConnectionTime();
        if (offline > prefs.getLastConnectionAllowedOfflineTime() * 1000L
                && now - prefs.getLastConnectionAlertTime() >= prefs.getLastConnectionAlertPeriod() * MINUTE) {
            appState.showConnectionTimeNotification();
            prefs.setLastConnectionAlertTime(now);
        }
    }
}
