/*
 * Keeps one instance per queue suffix (a user name, or empty), each owning a persistent queue of
 * push results that must be reported to the server. enqueueAndSend stores a new result and
 * processes the queue at once, and QueueProcessor also calls processQueue as an ItemProcessor.
 * processQueue submits every item whose wait time has passed and that is not already in flight.
 * The reply goes to a PushResultCallback, which calls back into removeById or enqueue.
 */
package com.lannomex.android.bormdm.app.pushmessage.result;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.enrollment.UnauthorizedErrorHandler;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.util.Date;
import java.util.HashMap;

import retrofit.RestAdapter;

/* * Pushnotification sonucu sunucuya bildirmek icin kullanilir.
* Queuede tutulur sunucuyla baglanti henuz saglanamadiysa
* push notification sonucunun kuyruga atilir.
* Yine sunucuya ulasama durumunda otomatik bildirimi ayarlanir.
* */public class PushResultClient implements ItemProcessor {
    private final Context context;
    private PushResultApi api;
    private PersistentQueue<PushResult> queue;

    /**
     * Maps each suffix to its single client; PushResultClient.getInstance and QueueProcessor both
     * reach the same objects through this map.
     */
    private static volatile HashMap<String, PushResultClient> clients = new HashMap<>();
    private RestAdapter restAdapter = null;

    public PushResultClient(Context context, String suffix) {
        this.context = context;
        // If no server URL is stored yet, api stays null here; sendResult tries again before every
        // request.
        loadApi();
        QueueManager manager = new QueueManager(context);
        queue = manager.pushResultQueue(suffix);
    }

    public static PushResultClient getInstance(Context context) {
        PrefManager prefManager = new PrefManager(context);
        String userName = prefManager.getUserName();
        return getInstanceForUser(context, userName);
    }

    /**
     * Creates the client only on the first request for a suffix, and later calls return it. The
     * Context of that first caller is the one kept.
     */
    public static synchronized PushResultClient getInstanceForUser(Context context, String suffix) {
        if (!clients.containsKey(suffix)) {
            synchronized (PushResultClient.class) {
                if (!clients.containsKey(suffix)) {
                    clients.put(suffix, new PushResultClient(context, suffix));
                }
            }
        }
        return clients.get(suffix);
    }

    /**
     * Rebuilds the API from the current server URL on each call, so a URL changed in settings
     * takes effect on the next send. A null URL returns false and leaves api as it was.
     */
    private boolean loadApi() {
        String endpoint = AppUtils.getServerUrl(context);
        if (endpoint != null) {
            api = createApi(endpoint);
            return true;
        }
        return false;
    }

    /**
     * Builds a Retrofit proxy with the endpoint, the HTTP client from HttpClientFactory, the auth
     * header interceptor and an error handler for unauthorized replies.
     */
    private PushResultApi createApi(String endpoint) {
        if (restAdapter == null) {
            PrefManager prefManager = new PrefManager(context);
            AndroidHelper appHeaderData = new AndroidHelper(context);
            NotificationManager notificationManager =
                    (NotificationManager)
                            context.getSystemService(
                                    Context.NOTIFICATION_SERVICE);
            return new RestAdapter.Builder().setEndpoint(endpoint)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setClient(new HttpClientFactory(context).createClient())
                    .setRequestInterceptor(new AuthHeaderInterceptor(appHeaderData, false))
                    .setErrorHandler(new UnauthorizedErrorHandler(
                            new NotificationHelper(context, notificationManager),
                            prefManager,
                            appHeaderData
                    ))
                    .build()
                    .create(PushResultApi.class);
        }

        return restAdapter.create(PushResultApi.class);
    }

    /**
     * Uses update rather than push, so the callback rewrites an item already in the queue with its
     * new fail count and wait time.
     */
    public void enqueue(PushResult pushResult) {
        queue.update(pushResult);
    }

    public void enqueueAndSend(PushResult result) {
        AppLogger.debug("PushResultClient", "queue push result, pushResult=" + result);
        queue.push(result);
        processQueue();
    }

    @Override
    public boolean isAsync() {
        // Marked async, so QueueProcessor only runs this processor while the network is connected.
        return true;
    }

    @Override
    public int processQueue() {
        int count;
        int sendCounter = 0;
        // The count is read once and bounds the loop, so each pass visits at most the items
        // present when it starts.
        count = queue.getItemCount();
        if (count != 0) {
            AppLogger.verbose("PushResultClient", "pushResultQueue count=" + count);
        }

        PushResult pushResult = queue.pop();
        // The first item comes from pop and each later one from popAt with the loop index. The
        // loop stops early if the queue returns null.
        for (int i = 0; i < count && pushResult != null; i++, pushResult = queue.popAt(i)) {

            long waitUntil = pushResult.getWaitUntilTimestamp();
            long current = new Date().getTime();
            // For example, an item whose wait ends in 90,000 ms is logged as "wait 90.0 seconds."
            // and left for a later pass.
            if (waitUntil > current) {
                AppLogger.debugOnly("PushResultClient", "wait " + (waitUntil - current) / 1000.0 + " seconds.");
            } else {
                // Skips items that still carry an in-flight marker, so one result is not submitted
                // twice while its reply is pending.
                if (AppUtils.isBeingProcessed(pushResult)) {
                    AppLogger.debugOnly("PushResultClient", "already being processed, result=" + pushResult);
                } else {
                    sendCounter++;
                    sendResult(pushResult);
                }
            }
        }

        // Counts submissions started, not successes, because the replies arrive later in the
        // callback.
        return sendCounter;
    }

    private void sendResult(PushResult pushResult) {
        AppLogger.debug("PushResultClient", "send result for " + pushResult);

        // The process id is written to the queue before the request goes out, so that a pass
        // running in parallel sees the item as in flight.
        markProcessing(pushResult);

        PushResultCallback callback =
                new PushResultCallback(
                        pushResult,
                        this,
                        new PrefManager(
                                context
                        )
                );

        if (!loadApi()) {
            AppLogger.error("PushResultClient", "Server url is not set before enroll!");
            return;
        }

        // The callback alone decides whether the stored item is removed or queued again.
        api.submitResult(pushResult.getMessageId(), pushResult, callback);
    }

    private void markProcessing(PushResult pushResult) {
        pushResult.setProcessId(AppUtils.generateProcessId());
        queue.update(pushResult);
    }

    /**
     * Called by PushResultCallback after a success or after the retry limit is reached.
     */
    public void removeById(long queueId) {
        queue.deleteItem(queueId);
    }

}
