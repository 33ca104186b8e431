/*
 * Runs a sync on a new background thread in a fixed order: the tracker's checkAndSetDate, a
 * connection test, an enrollment settings fetch, then the time-based log send. Manual runs also
 * show a toast first and report the device state. The class itself listens for the connection test
 * result. Depending on the static last status code from ConnectionStatus, it opens the Wi-Fi or
 * date settings screen.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.enrollment.SettingsManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;

import de.iotiq.android.gbs.R;

public class SyncManager implements ConnectionHealthCheckManager.ConnectionListener {

    private final Context context;
    private final SettingsManager enrollmentSync;
    private final AndroidHelper syncTracker;
    private final ConnectionHealthCheckManager connectionCheck;
    private DeviceStateReporter eventLog;

    public SyncManager(Context context) {
        this.context = context;
        this.enrollmentSync = new SettingsManager(context);
        this.syncTracker = new AndroidHelper(context);
        this.connectionCheck = new ConnectionHealthCheckManager(context, this);
    }

    // Background sync
    public void startSync() {
        // Any exception skips the remaining steps of this run and is logged and passed to
        // AppUtils.handleException; nothing reaches the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    flushPending();
                    runConnectionCheck();
                    syncEnrollment(false);
                    updateLastSync(false);
                } catch (Exception e) {
                    AppLogger.error("SyncManager", "Exception", e);
                    AppUtils.handleException(e, context);
                }
            }
        }).start();
    }

    // Manual sync, announced with a toast
    public void startManualSync() {
        // The toast is shown on the calling thread, before the worker thread starts.
        showSyncToast();
        // Same steps as startSync, but with the manual flag set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    flushPending();
                    runConnectionCheck();
                    syncEnrollment(true);
                    updateLastSync(true);
                } catch (Exception e) {
                    AppLogger.error("SyncManager", "Exception", e);
                    AppUtils.handleException(e, context);
                }
            }
        }).start();
    }

    private void flushPending() {
        syncTracker.checkAndSetDate();
    }

    // Test network connection
    private void runConnectionCheck() {
        // Always passes true, so the listener sees isUserAction as true for background and manual
        // runs alike.
        connectionCheck.checkConnection(true);
    }

    private void syncEnrollment(boolean isManual) {
        enrollmentSync.fetchSettings(isManual);
    }

    private void updateLastSync(boolean isManual) {
        if (isManual) {
            // The log manager is fetched on the first manual run and kept for later ones.
            if (this.eventLog == null) {
                this.eventLog = ManagementFactory.getInstance().getLogManager(context);
            }
            this.eventLog.report();
        }
        // Runs on every sync, manual or not, with the current wall-clock time.
        this.syncTracker.checkLogSendTimeBased(context, System.currentTimeMillis());
    }

    private void showSyncToast() {
        Toast.makeText(context, R.string.synchronizing, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionChecked(ConnectionStatus connectionStatus, boolean isUserAction) {
        // Reads the static code of the most recently built ConnectionStatus instead of the passed
        // object, and ignores isUserAction. Codes 2 and 3 open nothing.
        int lastStatus = ConnectionStatus.getLastStatus();
        if (lastStatus == 1) {
            // No connection - open WiFi settings
            Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // The context need not be an Activity, and starting an activity from such a context
            // requires the new-task flag.
            wifiSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(wifiSettings);
        } else if (lastStatus == 4) {
            // Date is wrong - open date settings
            Intent dateSettings = new Intent(Settings.ACTION_DATE_SETTINGS);
            dateSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dateSettings);
        }
    }
}
