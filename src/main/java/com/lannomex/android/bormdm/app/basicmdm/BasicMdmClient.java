/*
 * Sends MDM messages and customer data to the server through a Retrofit 1 service. Every public
 * call first rebuilds the service from the stored server URL and gives up when no URL is stored.
 * sendMessage is synchronous: it retries with growing pauses and, if asked, falls back to the
 * per-user queue, so it belongs on a background thread. fetchCustomers and sendCustomer are
 * asynchronous and report through Retrofit callbacks.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.enrollment.UnauthorizedErrorHandler;
import com.lannomex.android.bormdm.app.queue.QueueManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

public class BasicMdmClient {

    private BasicMdmService api;
    /**
     * Checked by createApi; while it is null, createApi builds a new adapter and service.
     */
    private RestAdapter restAdapter = null;
    private final Context context;
    private PrefManager prefs;

    public BasicMdmClient(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    /**
     * Request basic mdm endpoint to send given command item.
     *
     * @param request      text message or location payload.
     * @param keepInQueue  store in queue if anything goes wrong
     * @return true on success, false on error
     */
    public boolean sendMessage(BasicMdmMessageRequest request, boolean keepInQueue) {

        // Stays true until a call succeeds; it drives both the loop condition and the queue
        // fallback.
        boolean sendError = true;

        if (!initApi()) {
            AppLogger.error("BasicMdmClient", "Server url is not set before get command!");
            return false;
        }

        // Pause in milliseconds before the next retry; it doubles after each failure.
        long timeout = 1000L;
        int retryCount = 0;

        // Makes at most 3 attempts, sleeping 1000 ms after the first failure and 2000 ms after the
        // second, with no sleep after the third, so failures add up to about 3 s of waiting plus
        // request time.
        do {
            // attempt to send the message.
            try {
                api.sendCommand(request.getUuid(), request);

                // update connection time
                prefs.setLastConnectionTime(System.currentTimeMillis());
                sendError = false;
            } catch (RetrofitError retrofitError) {

                // A RetrofitError without a response, for example a network failure, skips the
                // status and body logging but still counts as a failed attempt.
                if(retrofitError.getResponse() != null) {
                    AppLogger.error("BasicMdmClient", "status=" + retrofitError.getResponse().getStatus());
                    String body = new IOUtil().readResponseBody(retrofitError.getResponse().getBody());
                    AppLogger.warn("BasicMdmClient", "retrofit response body: " + body);
                }

                // Only RetrofitError is caught here; any other exception from the call leaves the
                // method.
                retryCount++;
                if (retryCount != 3) {
                    AppUtils.sleep(timeout);
                    timeout *= 2;
                }
            }

        } while (sendError && retryCount < 3);

        // After all attempts have failed, the request is wrapped in a BasicMdmItem and pushed to
        // the queue of the user currently stored in preferences.
        if (sendError && keepInQueue) {
            AppLogger.warn("BasicMdmClient", "Cannot send text msg with location, add to queue.");

            BasicMdmItem basicMdmItem = new BasicMdmItem(request);
            new QueueManager(context).basicMdmQueue(prefs.getUserName()).pushBasicMdmItem(basicMdmItem);
        }

        // True only when one of the attempts succeeded, whether or not the request was queued.
        return !sendError;
    }

    /**
     * Runs asynchronously; if no server URL is stored, it returns without ever calling the
     * callback.
     */
    public void fetchCustomers(double lon, double lan, Callback<List<Customer>> callback) {
        if (!initApi()) {
            AppLogger.error("BasicMdmClient", "Server url is not set before get command!");
            return;
        }
        this.api.getLocations(lon,lan,callback);
    }

    public void sendCustomer(Customer location, Callback<Object> callback) {
        if (!initApi()) {
            AppLogger.warn("BasicMdmClient", "Server url is not set before message send!");
            return;
        }
        this.api.postLocation(location,callback);
    }

    /**
     * Reads the stored URL on every call and replaces api, so a change to the server URL applies
     * to the next request.
     */
    private boolean initApi() {
        String url = AppUtils.getStoredServerUrl(context);
        if(url != null) {
            this.api = this.createApi(url);
            return true;
        }

        return false;
    }

    /**
     * Builds a service that uses a Gson converter with the project's DateTypeAdapter for Date
     * fields, logs at BASIC level through AppLogger, uses the HTTP client from HttpClientFactory,
     * adds auth headers, and routes unauthorized errors to UnauthorizedErrorHandler.
     */
    private BasicMdmService createApi(String url) {

        if (this.restAdapter == null) {
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();

            AndroidHelper deviceInfo = new AndroidHelper(context);
            // Passed to AuthHeaderInterceptor with the value false.
            boolean basicAuth = false;

            AuthHeaderInterceptor clientHeaderInterceptor = new AuthHeaderInterceptor(deviceInfo, basicAuth);
            NotificationManager notificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            return new RestAdapter.Builder()
                    .setEndpoint(url)
                    .setConverter(new GsonConverter(gson))
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String msg) {
                            AppLogger.debug("BasicMdmClient", msg);
                        }
                    })
                    .setClient(new HttpClientFactory(context).createClient())
                    .setRequestInterceptor(clientHeaderInterceptor)
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefs, deviceInfo))
                    .build().create(BasicMdmService.class);
        }

        return this.restAdapter.create(BasicMdmService.class);
    }

}
