/*
 * Makes the device ring. startRinging raises the ring stream to maximum volume and turns on the
 * torch, then sends start_service, which starts repeating vibration, plays the default ringtone on
 * a worker thread, posts notification 5152 with a stop button and schedules a stop after one
 * minute. stopRinging, the notification button and the timeout all send stop_service, which turns
 * the torch off, cancels the vibration, stops the ringtone, removes the timeout and ends the
 * service. ringtone and ringStopped are guarded by the service's monitor, so a stop that arrives
 * before the worker thread acquires the lock keeps playback from starting.
 */
package com.lannomex.android.bormdm.app.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.activities.RingDeviceActivity;
import com.lannomex.android.bormdm.app.management.device.flashlight.FlashLightManager;

import de.iotiq.android.gbs.R;

public class RingDeviceService extends Service {

    /**
     * Looked up lazily by the playback thread under the lock and reused by later starts on the
     * same instance.
     */
    private Ringtone ringtone;
    /**
     * Written by stopRingtone and read by the playback thread, both holding this service's
     * monitor.
     */
    private boolean ringStopped;
    private Handler handler = new Handler();
    /**
     * Posted one minute after each start so ringing ends without user action, and routed through
     * stop_service like any other stop.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(RingDeviceService.this, RingDeviceService.class);
            intent.setAction("stop_service");
            startService(intent);
        }
    };
    /**
     * Static so the static start and stop helpers share one instance; a null lookup result is not
     * cached, so each call tries the lookup again.
     */
    private static FlashLightManager flashLightManager;

    public RingDeviceService() {
    }

    public static void startRinging(Context context) {
        // Volume and torch are set in the caller's context before the service receives
        // start_service.
        setMaxVolume(context);
        startRingController(context);
        Intent intent = new Intent(context, RingDeviceService.class);
        intent.setAction("start_service");
        context.startService(intent);
    }

    public static void stopRinging(Context context) {
        // The stop branch also turns the torch off, which covers stops that come from the
        // notification button or the timeout.
        stopRingController(context);
        Intent intent = new Intent(context, RingDeviceService.class);
        intent.setAction("stop_service");
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent != null ? intent.getAction() : null;

        if ("start_service".equals(action)) {
            AppLogger.info("RingDeviceService", "Starting service...");
            startVibration();
            playRingtone();
            // 60000 ms is one minute; it is removed again in the stop branch.
            handler.postDelayed(stopRunnable, 60000);
            startForeground(5152, buildNotification());
            return START_REDELIVER_INTENT;
        } else if ("stop_service".equals(action)) {
            AppLogger.info("RingDeviceService", "Stopping service...");
            // Every side effect of a start is undone here: torch, vibration, ringtone and the
            // pending timeout.
            stopRingController(this);
            stopVibration();
            stopRingtone();
            handler.removeCallbacks(stopRunnable);
            endService();
        } else {
            AppLogger.error("RingDeviceService", "onStartCommand: action not known: " + action);
        }

        return START_NOT_STICKY;
    }

    private void playRingtone() {
        // Cleared so that a new start after an earlier stop can play again.
        ringStopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The alarm URI is used only when there is no default ringtone URI.
                    Uri ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (ringtoneURI == null) {
                        ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }

                    // The same monitor that stopRingtone holds, so checking the flag and starting
                    // playback happen as one step.
                    synchronized (RingDeviceService.this) {
                        if (ringStopped) {
                            return;
                        }
                        if (ringtone == null) {
                            ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneURI);
                        }

                        // Avoids restarting a ringtone that a previous start left playing.
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the lookup or playback is only logged, and vibration and
                    // the torch carry on.
                    Log.e("RingDeviceService", "run: onRingStartError");
                }
            }
        }).start();
    }

    private void startVibration() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) {
            AppLogger.warn("RingDeviceService", "startVibration: has not vibration or service is null");
            return;
        }
        // No initial wait, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops the whole pattern
        // until cancel is called.
        long[] pattern = new long[]{0, 1000, 1000};
        v.vibrate(pattern, 0);
    }

    private synchronized void stopRingtone() {
        // Set under the lock before stopping, so a playback thread that has not yet taken the lock
        // returns without playing.
        ringStopped = true;
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
    }

    private void stopVibration() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.cancel();
        }
    }

    private void endService() {
        stopForeground(true);
        stopSelf();
    }

    private Notification buildNotification() {
        Intent launcherIntent = new Intent(this, RingDeviceActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, RingDeviceService.class);
        stopIntent.setAction("stop_service");
        // The notification's stop button sends stop_service to this service.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        NotificationCompat.Builder builder = new NotificationHelper(this)
                .buildNotification(NotificationHelper.Channel.STATUS)
                .setContentTitle((CharSequence) getString(R.string.ring_device_service_title))
                .setTicker(getString(R.string.ring_device_service_ticker))
                .setContentText((CharSequence) getString(R.string.ring_device_service_content))
                .setSmallIcon(R.drawable.ic_ring_volume_white_24dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentIntent(intent)
                .setOngoing(true)
                .addAction(R.drawable.ic_ring_volume_white_24dp, getString(R.string.ring_device_stop), pendingStopIntent);

        return builder.build();
    }

    private static void setMaxVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 change the volume without showing volume UI or playing a feedback sound.
        am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    private static void startRingController(Context context) {
        // The manager is fetched from ManagementFactory on first use; if none is available the
        // torch step is skipped.
        if (flashLightManager == null) {
            flashLightManager = ManagementFactory.getInstance().getFlashLightManager(context);
            if (flashLightManager == null) {
                return;
            }
        }
        flashLightManager.enableTorch();
    }

    private static void stopRingController(Context context) {
        if (flashLightManager == null) {
            flashLightManager = ManagementFactory.getInstance().getFlashLightManager(context);
            if (flashLightManager == null) {
                return;
            }
        }
        flashLightManager.disableTorch();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
