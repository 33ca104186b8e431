/*
 * A foreground service, driven by action strings in its start intents, that keeps an ongoing
 * notification posted under id 5151 and can add a sync button to it. start_service posts the
 * notification and on Android N and above registers the package and shutdown receivers, and
 * stop_service unregisters them and stops the service. show_sync and stop_showing_sync rebuild the
 * notification with or without the button, and run_sync starts a sync and then hides the button.
 * The static running and syncVisible flags are read by other code through the getters, and every
 * buildNotification call writes syncVisible.
 */
package com.lannomex.android.bormdm.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.app.AppReceiver;
import com.lannomex.android.bormdm.app.management.connectivity.SyncManager;
import com.lannomex.android.bormdm.app.receivers.ActionShutdownReceiver;

import de.iotiq.android.gbs.R;

public class AlwaysRunningService extends Service {

    /**
     * Set true only by start_service and false by stopRunning, so a service brought up by
     * show_sync alone still reports false.
     */
    private static boolean running;
    /**
     * Rewritten on each buildNotification call, so it tracks whether the most recently built
     * notification carries the sync action.
     */
    private static boolean syncVisible;
    /**
     * Also serves as the registration marker: null means neither receiver is currently registered,
     * because both are registered and unregistered together.
     */
    private AppReceiver packageReceiver;
    private ActionShutdownReceiver shutdownReceiver;

    public AlwaysRunningService() {
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isSyncVisible() {
        return syncVisible;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which falls through to the unknown-action branch.
        String action = intent != null ? intent.getAction() : null;

        if ("start_service".equals(action)) {
            AppLogger.debugOnly("AppDownloadService", "Starting service...");
            showForeground(false);
            running = true;
        } else if ("stop_service".equals(action)) {
            AppLogger.debugOnly("AppDownloadService", "Stopping service...");
            stopRunning();
            // A deliberate stop returns START_NOT_STICKY so the system does not redeliver or
            // restart it.
            return START_NOT_STICKY;
        } else if ("show_sync".equals(action)) {
            AppLogger.debugOnly("AppDownloadService", "Showing syncing...");
            // When not yet running, showForeground both posts the button and registers receivers;
            // running stays false, so a later start_service still passes through showForeground.
            if (!running) {
                showForeground(true);
            } else if (!syncVisible) {
                updateNotification(true);
            }
        } else if ("stop_showing_sync".equals(action)) {
            AppLogger.debugOnly("AppDownloadService", "Stoping showing syncing...");
            updateNotification(false);
        } else if ("run_sync".equals(action)) {
            AppLogger.debugOnly("AppDownloadService", "Syncing...");
            runSync();
        } else {
            AppLogger.error("AppDownloadService", "onStartCommand: action not known: " + action);
            return START_NOT_STICKY;
        }
        // Handled actions ask for redelivery, so the last intent is replayed if the process is
        // killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        // The notification is posted as soon as the instance exists, before any command is
        // dispatched, using the same id that later notify calls replace.
        startForeground(5151, buildNotification(false));
    }

    private void registerReceivers() {
        registerPackageReceiver();
        registerShutdownReceiver();
    }

    private void registerShutdownReceiver() {
        IntentFilter shutdownIntentFilter = new IntentFilter();
        shutdownIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
        shutdownReceiver = new ActionShutdownReceiver();
        registerReceiver(shutdownReceiver, shutdownIntentFilter);
    }

    private void registerPackageReceiver() {
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageIntentFilter.addDataScheme("package");
        packageReceiver = new AppReceiver();
        registerReceiver(packageReceiver, packageIntentFilter);
    }

    private void showForeground(boolean showSync) {
        startForeground(5151, buildNotification(showSync));
        // Receivers are registered at runtime on Android N and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && packageReceiver == null) {
            // Receivers are registered once, until stopRunning unregisters them.
            registerReceivers();
        }
    }

    private void stopRunning() {
        // Guarded because unregisterReceiver throws IllegalArgumentException for a receiver that
        // is not registered; clearing the field lets a later start register again.
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            unregisterReceiver(shutdownReceiver);
            packageReceiver = null;
        }
        stopForeground(true);
        stopSelf();
        running = false;
    }

    private void runSync() {
        new SyncManager(this).startSync();
        // The button is removed right after the sync is started, so it stays hidden until another
        // show_sync arrives.
        updateNotification(false);
    }

    private void updateNotification(boolean showSync) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 5151 replaces the foreground notification rather than adding a second one.
        notificationManager.notify(5151, buildNotification(showSync));
    }

    /**
     * Public, and it has a side effect: it sets syncVisible according to showSync even if the
     * result is never posted.
     */
    public Notification buildNotification(boolean showSync) {
        Intent launcherIntent = new Intent(this, EnrollmentActivity.class);
        // Tapping the notification opens EnrollmentActivity in a fresh task, clearing any existing
        // one.
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationHelper(this)
                .buildNotification(NotificationHelper.Channel.SERVICE)
                .setContentTitle((CharSequence) getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText((CharSequence) getString(R.string.always_running_service_message))
                .setSmallIcon(R.drawable.checked_shield_white)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentIntent(intent)
                .setOngoing(true);

        if (showSync) {
            syncVisible = true;
            Intent syncIntent = new Intent(this, AlwaysRunningService.class);
            syncIntent.setAction("run_sync");
            // The button sends run_sync back into this service's onStartCommand.
            PendingIntent syncPendingIntent = PendingIntent.getService(this, 0, syncIntent, 0);
            builder = builder.addAction(R.drawable.ic_sync_white_18dp, getString(R.string.sync_button), syncPendingIntent);
        } else {
            syncVisible = false;
        }

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
