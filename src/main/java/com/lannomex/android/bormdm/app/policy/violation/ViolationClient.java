/*
 * Delivers queued violation reports to the server with POST /violations, keeping one instance per
 * queue suffix in a static map. enqueueAndSend writes the report to the persistent queue, then
 * starts a new thread that runs processQueue. processQueue is synchronized, so only one pass runs
 * per instance at a time. Each accepted report is deleted by its queue id and the last connection
 * time is updated. The first failure ends the pass, leaving that report and every later one for
 * the next call.
 */
package com.lannomex.android.bormdm.app.policy.violation;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.enrollment.UnauthorizedErrorHandler;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.Body;
import retrofit.http.POST;

/**
 * Sends queued violation reports to the server. One client per queue suffix (user name).
 */
public class ViolationClient implements ItemProcessor {

    /**
     * Synchronous call. A failed send, including an error status, is thrown as RetrofitError.
     */
    interface ViolationApi {
        @POST("/violations")
        RestResult sendViolation(@Body ViolationAlarmRequest request);
    }

    private static final String TAG = "ViolationClient";
    /**
     * Guarded by the static synchronized getInstanceForUser. Entries are never removed, so each
     * suffix keeps one client for the life of the process.
     */
    private static final HashMap<String, ViolationClient> clients = new HashMap<>();

    private final Context context;
    private final PersistentQueue<ViolationAlarmRequest> queue;

    private ViolationClient(Context context, String suffix) {
        // The application context is kept because the cached client outlives its callers.
        this.context = context.getApplicationContext();
        this.queue = new QueueManager(context).violationQueue(suffix);
    }

    /**
     * The same suffix returns the same instance. A null suffix is also a valid HashMap key.
     */
    public static synchronized ViolationClient getInstanceForUser(Context context, String suffix) {
        ViolationClient client = clients.get(suffix);
        if (client == null) {
            client = new ViolationClient(context, suffix);
            clients.put(suffix, client);
        }
        return client;
    }

    /**
     * Stores the report first, so it survives a failed send, then sends the queue off the calling
     * thread.
     */
    public void enqueueAndSend(ViolationAlarmRequest request) {
        // Pushed before the thread starts, so processQueue sees the new item. A failed send leaves
        // it stored for a later pass.
        queue.push(request);
        // Each call starts a new thread. Concurrent threads wait on processQueue's lock, and a
        // later one may find the queue already empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                processQueue();
            }
        }).start();
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    /**
     * Sends every queued report in order and removes the ones the server accepted. Stops at the
     * first failure so the order is kept; returns the number sent.
     */
    @Override
    public synchronized int processQueue() {
        // A snapshot read once, so items pushed during the loop wait for the next pass.
        List<ViolationAlarmRequest> items = queue.getAllItems();
        if (items.isEmpty()) {
            return 0;
        }
        // Checked after the empty test, so an empty queue returns 0 without logging a missing URL.
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl == null) {
            AppLogger.error(TAG, "Server url is not set before send violation!");
            return 0;
        }
        ViolationApi api = createApi(serverUrl);
        PrefManager prefs = new PrefManager(context);
        int sent = 0;
        // Example: with three queued items where the second send fails, the first is deleted, the
        // loop breaks and 1 is returned with two items left.
        for (ViolationAlarmRequest item : items) {
            try {
                api.sendViolation(item);
                prefs.setLastConnectionTime(System.currentTimeMillis());
                // Uses the queue id set when the item was read. The item is deleted only after the
                // server accepted it.
                queue.deleteItem(item.getQueueId());
                sent++;
            } catch (RetrofitError e) {
                if (e.getResponse() != null) {
                    AppLogger.error(TAG, "status=" + e.getResponse().getStatus());
                    AppLogger.warn(TAG, "retrofit response body: " + new IOUtil().readResponseBody(e.getResponse().getBody()));
                } else {
                    AppLogger.error(TAG, "Cannot send violation", e);
                }
                break;
            }
        }
        return sent;
    }

    /**
     * Built anew on each pass, so the current server URL and client settings apply.
     */
    private ViolationApi createApi(String serverUrl) {
        AndroidHelper helper = new AndroidHelper(context);
        PrefManager prefs = new PrefManager(context);
        NotificationManager notifyService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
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
                .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notifyService), prefs, helper))
                .build()
                .create(ViolationApi.class);
    }
}
