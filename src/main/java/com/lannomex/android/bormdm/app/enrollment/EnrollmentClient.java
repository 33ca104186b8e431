/*
 * Reports app install and update events so that none is lost while offline. sendRequest pushes
 * each request into a per-user persistent queue and then tries to send it at once, and
 * processQueue later resends whatever is still queued. One client per user suffix is cached in a
 * static map, so all callers for that user share one in-flight set. Sends are asynchronous, and
 * finish uses the outcome of each one to decide whether its queue item is deleted.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Tells the server about installed or updated apps. Each request is queued first and removed once
 * the server has answered it, so requests made offline are sent by the queue processor later.
 */
public class EnrollmentClient implements ItemProcessor {

    private static final String TAG = "EnrollmentClient";
    /**
     * Keyed by user suffix and touched only inside the synchronized getInstanceForUser, so
     * concurrent callers for the same user get the same client.
     */
    private static final HashMap<String, EnrollmentClient> clients = new HashMap<>();

    private final Context context;
    private final PersistentQueue<AppInstalledUpdatedRequest> queue;
    // Queue ids with a request in flight in this process.
    private final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());

    private EnrollmentClient(Context context, String suffix) {
        // Prefers the application context, because this client lives on in a static map.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.queue = new QueueManager(this.context).installedUpdatedQueue(suffix);
    }

    /**
     * The client of the current user's queue.
     */
    public static EnrollmentClient getInstance(Context context) {
        // The suffix is the stored user name; a null name is a valid HashMap key, so every call
        // made without a user shares one client.
        return getInstanceForUser(context, new PrefManager(context).getUserName());
    }

    public static synchronized EnrollmentClient getInstanceForUser(Context context, String suffix) {
        EnrollmentClient client = clients.get(suffix);
        if (client == null) {
            client = new EnrollmentClient(context, suffix);
            clients.put(suffix, client);
        }
        return client;
    }

    public void sendRequest(AppInstalledUpdatedRequest request) {
        // The request is queued before the send so that it outlives a failure or a process
        // restart. If pushing fails, that is only logged and the send still goes ahead.
        if (queue.push(request) == -1) {
            AppLogger.error(TAG, "Cannot queue " + request);
        }
        send(request);
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    /**
     * Sends every queued request not already in flight; returns how many were sent.
     */
    @Override
    public int processQueue() {
        int count = 0;
        // Items whose id is already in flight are skipped by send. The count therefore covers
        // sends started, not sends that succeeded.
        for (AppInstalledUpdatedRequest request : queue.getAllItems()) {
            if (send(request)) {
                count++;
            }
        }
        return count;
    }

    private boolean send(final AppInstalledUpdatedRequest request) {
        final Long queueId = request.getQueueId();
        String serverUrl = AppUtils.getServerUrl(context);
        // This is checked before the in-flight mark is set, so a missing URL never leaves an id
        // stuck in sending.
        if (serverUrl == null) {
            AppLogger.warn(TAG, "Server url is not set; request stays queued");
            return false;
        }
        // add returns false when the id is already present, which gives an atomic test-and-set on
        // the synchronized set and stops two threads sending the same item. A request without a
        // queue id skips tracking, and finish ignores it.
        if (queueId != null && !sending.add(queueId)) {
            return false;
        }
        AndroidHelper androidHelper = new AndroidHelper(context);
        // The adapter and HTTP client are rebuilt on every send, so a changed server URL is used
        // on the next attempt.
        EnrollmentApi api = new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setClient(new HttpClientFactory(context).createClient())
                .setRequestInterceptor(new AuthHeaderInterceptor(androidHelper, false))
                .build()
                .create(EnrollmentApi.class);
        api.reportAppInstalled(androidHelper.getUdid(), request.getPackageName(), request, new Callback<RestResult>() {
            @Override
            public void success(RestResult result, Response response) {
                // Any answer of the server ends the request; a refused one would be refused again.
                if (result == null || !"success".equals(result.getStatus())) {
                    AppLogger.warn(TAG, "App event not accepted: " + result);
                }
                new PrefManager(context).setLastConnectionTime(System.currentTimeMillis());
                finish(queueId, true);
            }

            @Override
            public void failure(RetrofitError error) {
                AppLogger.warn(TAG, "Cannot send app event: " + error);
                // With no HTTP response (a network error) the status is 0. For example, 404
                // deletes the item, while 401, 500 and 0 keep it for a retry.
                int status = error.getResponse() != null ? error.getResponse().getStatus() : 0;
                // Kept for a retry after network errors, server errors and expired tokens.
                finish(queueId, status >= 400 && status < 500 && status != 401);
            }
        });
        return true;
    }

    /**
     * The in-flight mark is cleared in both cases so that processQueue can retry kept items.
     * Deleting first means a later processQueue no longer finds a removed item.
     */
    private void finish(Long queueId, boolean remove) {
        if (queueId != null) {
            if (remove) {
                queue.deleteItem(queueId);
            }
            sending.remove(queueId);
        }
    }
}
