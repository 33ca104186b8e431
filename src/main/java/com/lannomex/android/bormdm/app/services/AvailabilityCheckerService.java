/*
 * A short-lived foreground service that runs the periodic availability checks and then processes
 * the whole queue on a worker thread, stopping itself once the work has had time to finish.
 * start() sends start_service, and every command first posts the foreground notification with id
 * 5153. The worker computes a delay from how much work began and posts stopRunnable on the
 * handler. That runnable sends stop_service back through onStartCommand, which cancels pending
 * stops and shuts down. Devices flagged as parent of a work profile skip the work and stop at
 * once.
 */
package com.lannomex.android.bormdm.app.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.AvailabilityChecker;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.queue.QueueProcessor;

import de.iotiq.android.gbs.R;

public class AvailabilityCheckerService extends Service {

    /**
     * Created when the service is instantiated, so it is bound to that thread's looper, and
     * stopRunnable runs there even though it is posted from the worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Stops by sending a stop_service command rather than calling shutdown directly, so the stop
     * goes through the same branch as an external stop.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(AvailabilityCheckerService.this, AvailabilityCheckerService.class);
            intent.setAction("stop_service");
            AppUtils.startService(AvailabilityCheckerService.this, intent);
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, AvailabilityCheckerService.class);
        intent.setAction("start_service");
        AppUtils.startService(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Read before the thread starts and declared final so the anonymous Runnable can capture
        // it.
        final boolean parentOfWorkProfile = new PrefManager(this).isParentOfWorkProfile();
        // Posted for every action, including stop and unknown ones, before the branch runs.
        startForeground(5153, buildNotification());

        if ("start_service".equals(action)) {
            AppLogger.info("AvailabilityChkServ", "Starting service...");
            // A failure to start the call listener is only logged, so the checks still run.
            try {
                new AndroidHelper(getApplicationContext()).startCallListener();
            }catch(Exception e){
                AppLogger.info("AvailabilityChkServ", "Exception: ", e);
            }
            // The checks and queue processing run off the thread that called onStartCommand, and
            // checks always finish before the queue is processed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!parentOfWorkProfile) {
                        boolean backgroundProcessingStarted = new AvailabilityChecker(
                                AvailabilityCheckerService.this.getApplicationContext()
                        ).runPeriodicChecks();

                        int processedItemCount = new QueueProcessor(
                                AvailabilityCheckerService.this.getApplicationContext()
                        ).processAll();

                        AppLogger.debugOnly("AvailabilityChkServ", "run: backgroundProcessingStarted: " + backgroundProcessingStarted);
                        AppLogger.debugOnly("AvailabilityChkServ", "run: processedItemCount: " + processedItemCount);
                        long delay = computeRetryDelay(backgroundProcessingStarted, processedItemCount);

                        // A zero delay means no background work started and no items were
                        // processed, so there is nothing to wait for.
                        if (delay > 0) {
                            handler.postDelayed(stopRunnable, delay);
                        } else {
                            shutdown();
                        }
                    } else {
                        shutdown();
                    }
                }
            }).start();

            // Redelivery means the start intent, and so the whole check run, is replayed if the
            // process dies while the worker is busy.
            return START_REDELIVER_INTENT;
        } else if ("stop_service".equals(action)) {
            AppLogger.info("AvailabilityChkServ", "Stopping service...");
            // Drops any stop still queued, so it cannot fire later and send a second stop_service.
            handler.removeCallbacks(stopRunnable);
            shutdown();
        } else {
            AppLogger.error("AvailabilityChkServ", "onStartCommand: action not known: " + action);
        }
        // Stop and unknown actions both return START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    // Keeps the service alive longer when work was started or processed, capped at 25 seconds
    private long computeRetryDelay(boolean backgroundProcessingStarted, int processedItemCount) {
        // Counted in seconds and converted to milliseconds only at the return.
        int base = 0;
        if (backgroundProcessingStarted) {
            base += 10;
        }

        int multiplier = 2;
        base += multiplier * processedItemCount;

        // For example, started work with 3 items gives 10 + 2*3 = 16, so 16000 ms; 8 items with
        // started work gives 26, so 25000 ms; no work and 0 items gives 0.
        return Math.min(base * 1000, 25000);
    }

    private void shutdown() {
        stopForeground(true);
        stopSelf();
    }

    private Notification buildNotification() {
        Intent launcherIntent = new Intent(this, EnrollmentActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationHelper(this)
                .buildNotification(NotificationHelper.Channel.SERVICE)
                .setContentTitle((CharSequence) getString(R.string.sync_button))
                .setTicker(getString(R.string.synchronizing))
                .setContentText((CharSequence) getString(R.string.synchronizing))
                .setSmallIcon(R.drawable.ic_sync_white_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentIntent(intent)
                .setOngoing(true);

        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
