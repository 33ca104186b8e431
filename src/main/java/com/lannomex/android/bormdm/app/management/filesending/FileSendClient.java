/*
 * Uploads queued files to the server one at a time. Static factories cache one client per key in
 * three separate maps. Each client pairs a persistent queue with a FileSender strategy: device
 * logs, debug logs, or custom queues sent by AppFileSender. sendPendingFiles walks up to 1000
 * queue items and skips those still waiting or already being processed. It hands each remaining
 * item to sendFile, which rebuilds the Retrofit service from the current server URL, drops entries
 * whose file is gone, and delegates the request to the sender. For LogFileUploader and
 * DebugLogUploader, QueueFileSendCallback then deletes or reschedules the item.
 */
package com.lannomex.android.bormdm.app.management.filesending;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.enrollment.UnauthorizedErrorHandler;
import com.lannomex.android.bormdm.app.management.app.backup.AppFileSender;
import com.lannomex.android.bormdm.app.management.log.DebugLogUploader;
import com.lannomex.android.bormdm.app.management.log.LogFileUploader;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;

/**
 * Network requests for file send operations
 * Singleton pattern
 * FileSendClient.getInstance
 * FileSendClient.getInstanceForQueue
 * */
public class FileSendClient implements ItemProcessor {

    private static final String TAG = "FileSendClient";
    private final Context context;
    /**
     * Queue this client drains. Items leave it here only when their file is missing; otherwise
     * removal is left to the uploader.
     */
    private final PersistentQueue<QueueFile> queue;
    private AndroidHelper settings;
    private RestAdapter restAdapter = null;
    /**
     * Rebuilt by initBackendService on every send, so it follows the server URL stored at that
     * moment.
     */
    private FileUploadService backendService;
    /**
     * Strategy that performs the actual request, fixed per client by the factory that created it.
     */
    private final FileSender uploader;

    /**
     * Caches are keyed by username (user and debug clients) or by the caller's key (custom
     * queues). Every factory checks and fills them while holding the FileSendClient class lock, so
     * callers with the same key get the same instance, which keeps the Context it was first
     * created with.
     */
    private static volatile HashMap<String, FileSendClient> userInstances = new HashMap<>();
    private static volatile HashMap<String, FileSendClient> instancesExtra = new HashMap<>();
    private static volatile HashMap<String, FileSendClient> debugInstances = new HashMap<>();


    public FileSendClient(Context context, PersistentQueue<QueueFile> queue, FileSender uploader) {
        this.context = context;
        this.queue = queue;
        this.uploader = uploader;
        this.settings = new AndroidHelper(context);

        // Builds the service eagerly if a server URL is already known; otherwise backendService
        // stays null until sendFile initializes it again.
        initBackendService();
    }

    /**
     * @param context android context
     * @param username username for queue selection
     * */
    public static synchronized FileSendClient getInstance(Context context, String username) {
        if (!userInstances.containsKey(username)) {
            synchronized (FileSendClient.class) {
                if (!userInstances.containsKey(username)) {

                    QueueManager queueManager = new QueueManager(context);
                    // Each username gets its own log file queue, uploaded with LogFileUploader.
                    PersistentQueue<QueueFile> queue = queueManager.logFileQueue(username);

                    userInstances.put(username, new FileSendClient(context, queue, new LogFileUploader()));
                }
            }
        }

        return userInstances.get(username);
    }

    /**
     * Create client for uploading debug logs
     * @param context android context
     * @param username key for the client cache
     * */
    public static synchronized FileSendClient getDebugInstance(Context context, String username) {
        if (!debugInstances.containsKey(username)) {
            synchronized (FileSendClient.class) {
                if (!debugInstances.containsKey(username)) {

                    QueueManager queueManager = new QueueManager(context);
                    // All debug clients share the single debug log queue regardless of username,
                    // so clients for different usernames drain the same items.
                    PersistentQueue<QueueFile> queue = queueManager.debugLogQueue();

                    // The action string doubles as the extra key, so receivers read the status
                    // (success, wait or fail) from the extra named like the action.
                    Intent result = new Intent("intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT");
                    DebugLogUploader uploader = new DebugLogUploader(result, "intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT");

                    debugInstances.put(username, new FileSendClient(context, queue, uploader));
                }
            }
        }

        return debugInstances.get(username);
    }

    /**
     * Create custom FileSendClient objects for given queue
     * */
    public static synchronized FileSendClient getInstanceForQueue(Context context, PersistentQueue<QueueFile> queue, String key) {

        if (!instancesExtra.containsKey(key)) {
            synchronized (FileSendClient.class) {
                if (!instancesExtra.containsKey(key)) {
                    // The caller supplies the queue and the key only selects the cache slot, so a
                    // later call with the same key and a different queue still returns the first
                    // client.
                    instancesExtra.put(key, new FileSendClient(context, queue, new AppFileSender()));
                }
            }
        }

        return instancesExtra.get(key);
    }

    /**
     * Send the queue items that are due
     * @return number of items sent to server
     * */
    @Override
    public int sendPendingFiles() {
        // Serializes passes per client; clients cached under other keys are not blocked.
        synchronized (this) {
            int count = queue.getItemCount();
            int sendCount = 0;
            if (count != 0) {
                AppLogger.verbose(TAG, "logFileQueue count=" + count);
            }

            // Without a JWT no request is attempted and items stay queued untouched; 0 is returned
            // even when items are pending.
            String jwtToken = settings.getJwtToken();
            if (jwtToken == null) {
                AppLogger.warn(TAG, "No JWT token exists before file send!");
                return 0;
            }

            if (count > 0) {
                // At most 1000 items are considered per pass; the rest wait for a later call.
                List<QueueFile> files = queue.getItems(1000);
                for (int i = 0; i < files.size(); i++) {
                    QueueFile queueFile = files.get(i);

                    long waitTime = queueFile.getWaitUntilTimestamp();
                    long timeNow = new Date().getTime();
                    // Items in backoff, whose wait time is set by the callback after a failure,
                    // are skipped and do not count toward sendCount.
                    if (waitTime > timeNow) {
                        AppLogger.debugOnly(TAG, "wait " + ((double)(waitTime - timeNow)) / 1000 + " seconds.");
                        continue;
                    }

                    if (AppUtils.isBeingProcessed(queueFile)) {
                        AppLogger.debugOnly(TAG, "already being processed, queueFile=" + queueFile);
                        continue;
                    }

                    // sendCount counts attempts, including ones sendFile drops because the file is
                    // missing or the URL is unset.
                    sendCount++;
                    long startTime = System.nanoTime();
                    sendFile(queueFile);
                    long processDuration = System.nanoTime() - startTime;
                    AppLogger.verbose(TAG, "file send duration: " + nanosToMillis(processDuration) + "ms");
                    // The comparison uses the queue count read at the start, not files.size(), so
                    // no pause follows the item at index count-1.
                    if (i + 1 < count) {
                        // pause before the next item
                        long pause = nanosToMillis(processDuration) * 2 + 1000;
                        // The pause is twice the last send time plus one second: a 300 ms upload
                        // gives 300*2+1000 = 1600 ms before the next item.
                        AppUtils.sleep(pause);
                    }

                }
            }
            return sendCount;
        }
    }

    /**
     * @return always true
     * */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Set api url to Retrofit
     * @return success status
     * */
    private boolean initBackendService() {
        // Returns false when no server URL is configured, leaving the previous backendService in
        // place.
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl != null) {
            backendService = createService(serverUrl);
            return true;
        } else {
            return false;
        }
    }

    private FileUploadService createService(String serverUrl) {
        if (restAdapter == null) {
            PrefManager prefs = new PrefManager(context);
            AndroidHelper androidHelper = new AndroidHelper(context);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A new adapter routes Retrofit logging to AppLogger, uses the app's HTTP client, adds
            // auth headers through the interceptor and hands unauthorized responses to the error
            // handler.
            RestAdapter.Builder builder = new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.debug(TAG, message);
                        }
                    })
                    .setClient(new HttpClientFactory(context).createClient())
                    .setRequestInterceptor(new AuthHeaderInterceptor(androidHelper, false))
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, mNotificationManager), prefs, androidHelper));

            return builder.build().create(FileUploadService.class);
        } else {
            return restAdapter.create(FileUploadService.class);
        }
    }

    /**
     * send file to server via http client
     * @param queueFile file info object
     * */
    private void sendFile(QueueFile queueFile) {

        if (!initBackendService()) {
            AppLogger.warn(TAG, "Server url is not set before file send!");
            return;
        }

        // A queued item whose file has vanished is removed from the queue (when it has an id)
        // instead of being uploaded, so it is not retried.
        File file = new File(queueFile.getFilePath());
        if (!file.exists()) {
            AppLogger.verbose(TAG, "Cannot find file, delete it: " + queueFile.getFilePath());
            if (queueFile.getQueueId() != null) {
                queue.deleteItem(queueFile.getQueueId());
            }
            return;
        }

        // The sender owns the request and any queue update that follows it.
        uploader.upload(context, backendService, queueFile);
    }

    /**
     * Convert nanoseconds to milliseconds
     * */
    private long nanosToMillis(long val) {
        // Integer division truncates: 1,999,999 ns becomes 1 ms.
        return val / 1000000;
    }

}
