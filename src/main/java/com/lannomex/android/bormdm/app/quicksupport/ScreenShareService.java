package com.lannomex.android.bormdm.app.quicksupport;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.activities.QuickSupportSharingActivity;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.enrollment.UnauthorizedErrorHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedByteArray;

/**
 * Quick support screen sharing (API 21+). START_SCREEN_SHARING (from QuickSupportSharingActivity,
 * with the session params and the MediaProjection consent) mirrors the screen into an ImageReader;
 * every fileSendWaitTime ms a changed frame is compressed and uploaded (POST /quicksupport/screens).
 * UPDATE_SCREEN_SHARING replaces the params and restarts the session timer,
 * QUICK_SUPPORT_SEND_COMMAND runs a remote-control command, STOP_SCREEN_SHARING ends the session.
 * The session also ends after the params' timeout (minutes).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenShareService extends Service {

    private static final String TAG = "ScreenShareService";
    private static final String ACTION_UPDATE = "com.lannomex.android.bormdm.app.UPDATE_SCREEN_SHARING";
    private static final String ACTION_STOP = "com.lannomex.android.bormdm.app.STOP_SCREEN_SHARING";
    private static final String ACTION_SEND_COMMAND = "com.lannomex.android.bormdm.app.QUICK_SUPPORT_SEND_COMMAND";
    static final String EXTRA_PARAMS = "com.lannomex.android.bormdm.app.quick_support_service_params";
    /**
     * Frames are scaled so that their longer side is at most this many pixels.
     */
    private static final int MAX_FRAME_SIZE = 1280;

    interface ScreenApi {
        @Multipart
        @POST("/quicksupport/screens")
        RestResult uploadScreen(@Part("tenant") String tenant, @Part("userName") String userName,
                                @Part("udid") String udid, @Part("timestamp") long timestamp,
                                @Part("screen") TypedByteArray screen);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
    private HandlerThread captureThread;
    private volatile Handler captureHandler;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private volatile ImageReader imageReader;
    private volatile QuickSupportParams params;
    private int frameWidth;
    private int frameHeight;
    private int statusBarRows;
    private int lastFrameHash;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            AppLogger.info(TAG, "Media projection stopped");
            stopSelf();
        }
    };

    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            AppLogger.info(TAG, "Screen sharing timed out");
            stopSelf();
        }
    };

    private final Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            captureFrame();
            QuickSupportParams current = params;
            Handler handler = captureHandler;
            if (current != null && imageReader != null && handler != null) {
                handler.postDelayed(this, current.getFileSendWaitTime());
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (QuickSupportSharingActivity.ACTION_START_SCREEN_SHARING.equals(action)) {
            QuickSupportParams newParams = (QuickSupportParams) intent.getSerializableExtra(EXTRA_PARAMS);
            Intent consent = intent.getParcelableExtra(QuickSupportSharingActivity.EXTRA_RESULT_DATA);
            int resultCode = intent.getIntExtra(QuickSupportSharingActivity.EXTRA_RESULT_CODE, 0);
            if (newParams == null || consent == null) {
                AppLogger.error(TAG, "Params or screen capture consent missing");
                stopSelf();
            } else {
                startSharing(newParams, resultCode, consent);
            }
        } else if (ACTION_UPDATE.equals(action)) {
            QuickSupportParams newParams = (QuickSupportParams) intent.getSerializableExtra(EXTRA_PARAMS);
            if (newParams != null && projection != null) {
                params = newParams;
                scheduleStop(newParams);
            } else if (projection == null) {
                stopSelf();
            }
        } else if (ACTION_SEND_COMMAND.equals(action)) {
            final QuickSupportCommandParams command =
                    (QuickSupportCommandParams) intent.getSerializableExtra(EXTRA_PARAMS);
            if (command != null) {
                commandExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ManagementFactory.getInstance().getQuickSupportManager(ScreenShareService.this)
                                .execute(ScreenShareService.this, command);
                    }
                });
            }
        } else {
            // STOP, or a restart without an intent (the consent is gone then).
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startSharing(QuickSupportParams newParams, int resultCode, Intent consent) {
        releaseProjection();
        params = newParams;
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(resultCode, consent);
        if (projection == null) {
            AppLogger.error(TAG, "Cannot get media projection");
            stopSelf();
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        float scale = Math.min(1f, (float) MAX_FRAME_SIZE / Math.max(metrics.widthPixels, metrics.heightPixels));
        frameWidth = Math.round(metrics.widthPixels * scale);
        frameHeight = Math.round(metrics.heightPixels * scale);
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarRows = statusBarId > 0 ? Math.round(getResources().getDimensionPixelSize(statusBarId) * scale) : 0;
        lastFrameHash = 0;

        captureThread = new HandlerThread(TAG);
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        imageReader = ImageReader.newInstance(frameWidth, frameHeight, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay("QuickSupport", frameWidth, frameHeight,
                Math.round(metrics.densityDpi * scale), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, captureHandler);
        projection.registerCallback(projectionCallback, mainHandler);
        captureHandler.postDelayed(captureTask, newParams.getFileSendWaitTime());
        scheduleStop(newParams);
        AppLogger.info(TAG, "Screen sharing started " + frameWidth + "x" + frameHeight);
    }

    private void scheduleStop(QuickSupportParams current) {
        mainHandler.removeCallbacks(stopTask);
        mainHandler.postDelayed(stopTask, current.getTimeout() * 60000L);
    }

    /**
     * Runs on the capture thread. A frame equal to the last one sent (below the status bar when
     * status bar changes are skipped) is not sent again.
     */
    private void captureFrame() {
        QuickSupportParams current = params;
        ImageReader reader = imageReader;
        if (reader == null || current == null) {
            return;
        }
        Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            buffer.position(current.isSkipStatusBarChanges() ? Math.min(statusBarRows * rowStride, buffer.limit()) : 0);
            int hash = buffer.hashCode();
            buffer.rewind();
            if (hash == lastFrameHash) {
                return;
            }
            Bitmap padded = Bitmap.createBitmap(rowStride / pixelStride, frameHeight, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            Bitmap frame = Bitmap.createBitmap(padded, 0, 0, frameWidth, frameHeight);
            if (frame != padded) {
                padded.recycle();
            }
            if (sendScreen(this, current, frame)) {
                lastFrameHash = hash;
            }
            frame.recycle();
        } catch (RuntimeException e) {
            AppLogger.error(TAG, "Cannot capture frame", e);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Compresses the screen image as the params say and uploads it synchronously; true when the
     * server took it. Also used by ScreenshotListenService.
     */
    static boolean sendScreen(Context context, QuickSupportParams params, Bitmap screen) {
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl == null) {
            AppLogger.error(TAG, "Server url is not set before screen upload!");
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        screen.compress(params.isUseWebP() ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG,
                params.getQuality(), bytes);
        final String extension = params.isUseWebP() ? "webp" : "jpg";
        TypedByteArray body = new TypedByteArray(params.isUseWebP() ? "image/webp" : "image/jpeg", bytes.toByteArray()) {
            @Override
            public String fileName() {
                return "screen." + extension;
            }
        };
        PrefManager prefs = new PrefManager(context);
        AndroidHelper helper = new AndroidHelper(context);
        try {
            createApi(context, serverUrl, prefs, helper).uploadScreen(params.getTenant(), prefs.getUserName(),
                    helper.getUdid(), System.currentTimeMillis(), body);
            prefs.setLastConnectionTime(System.currentTimeMillis());
            return true;
        } catch (RetrofitError e) {
            AppLogger.warn(TAG, "Cannot upload screen: " + e.getMessage());
            return false;
        }
    }

    private static ScreenApi createApi(Context context, String serverUrl, PrefManager prefs, AndroidHelper helper) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        AppLogger.debug(TAG, message);
                    }
                })
                .setClient(new HttpClientFactory(context).createClient())
                .setRequestInterceptor(new AuthHeaderInterceptor(helper, false))
                .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefs, helper))
                .build()
                .create(ScreenApi.class);
    }

    /**
     * The image reader is closed on the capture thread, so no frame is being read meanwhile.
     */
    private void releaseProjection() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.unregisterCallback(projectionCallback);
            projection.stop();
            projection = null;
        }
        if (captureThread != null) {
            captureHandler.removeCallbacks(captureTask);
            final ImageReader reader = imageReader;
            captureHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (reader != null) {
                        reader.close();
                    }
                }
            });
            captureThread.quitSafely();
            captureThread = null;
            captureHandler = null;
        }
        imageReader = null;
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(stopTask);
        params = null;
        releaseProjection();
        commandExecutor.shutdown();
        AppLogger.info(TAG, "Screen sharing stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
