package com.lannomex.android.bormdm.app.quicksupport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * Quick support where the screen cannot be captured by the app: while running, every screenshot
 * the user takes is sent to the support side (as ScreenShareService sends frames). Ends on stop or
 * after the params' timeout (minutes).
 */
public class ScreenshotListenService extends Service {

    private static final String TAG = "ScreenshotListenService";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread;
    private ContentObserver observer;
    private volatile QuickSupportParams params;
    private long startedAtSeconds;
    private String lastSentPath;

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.info(TAG, "Screenshot listening timed out");
            stopSelf();
        }
    };

    public static void start(Context context, QuickSupportParams params) {
        Intent intent = new Intent(context, ScreenshotListenService.class);
        intent.putExtra(ScreenShareService.EXTRA_PARAMS, params);
        context.startService(intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ScreenshotListenService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        QuickSupportParams newParams = intent != null
                ? (QuickSupportParams) intent.getSerializableExtra(ScreenShareService.EXTRA_PARAMS) : null;
        if (newParams == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        params = newParams;
        if (observer == null) {
            startedAtSeconds = System.currentTimeMillis() / 1000;
            workerThread = new HandlerThread(TAG);
            workerThread.start();
            observer = new ContentObserver(new Handler(workerThread.getLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    sendNewScreenshot();
                }
            };
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        }
        mainHandler.removeCallbacks(stopTask);
        mainHandler.postDelayed(stopTask, newParams.getTimeout() * 60000L);
        return START_NOT_STICKY;
    }

    /**
     * Runs on the worker thread: sends the newest image when it is a screenshot taken since start.
     */
    private void sendNewScreenshot() {
        QuickSupportParams current = params;
        if (current == null) {
            return;
        }
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String path = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(images,
                    new String[]{MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media.DATE_ADDED + " >= ?",
                    new String[]{String.valueOf(startedAtSeconds)},
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Cannot read images: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path == null || path.equals(lastSentPath) || !path.toLowerCase().contains("screenshot")) {
            return;
        }
        // The file may still be being written.
        SystemClock.sleep(current.getFileSendWaitTime());
        Bitmap screenshot = BitmapFactory.decodeFile(path);
        if (screenshot == null) {
            AppLogger.warn(TAG, "Cannot decode " + path);
            return;
        }
        if (ScreenShareService.sendScreen(this, current, screenshot)) {
            lastSentPath = path;
        }
        screenshot.recycle();
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(stopTask);
        params = null;
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (workerThread != null) {
            workerThread.quitSafely();
            workerThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
