/*
 * Fetches one policy as raw JSON with a blocking GET to /policies/{id} on the configured server,
 * building a fresh Retrofit service for every call. A successful fetch stores the last connection
 * time in preferences. An unset server URL or any RetrofitError is logged and yields null.
 */
package com.lannomex.android.bormdm.app.policy;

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
import com.google.gson.JsonObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Fetches a single policy from the server by its id.
 */
public class PolicyUpdateClient {

    /**
     * Retrofit 1 interface with a synchronous method. The call blocks its thread, so fetchPolicy
     * must not run on the main thread, and failures are thrown as RetrofitError.
     */
    interface PolicyService {
        @GET("/policies/{id}")
        JsonObject getPolicy(@Path("id") String policyId);
    }

    private final Context context;
    private final PrefManager settings;

    public PolicyUpdateClient(Context context) {
        this.context = context;
        this.settings = new PrefManager(context);
    }

    /**
     * Synchronous. Returns null when no server URL is set or the request fails.
     */
    public JsonObject fetchPolicy(String policyId) {
        // Read on every call, so a server URL changed after construction is used by the next
        // fetch.
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl == null) {
            AppLogger.error("PolicyUpdateClient", "Server url is not set before fetch policy!");
            return null;
        }
        try {
            JsonObject policy = createService(serverUrl).getPolicy(policyId);
            // Stored only after the call returns, so a failed request keeps the previous
            // connection time.
            settings.setLastConnectionTime(System.currentTimeMillis());
            return policy;
        } catch (RetrofitError e) {
            // A response is present when the server answered with an error status, e.g. 404. It is
            // absent when the request did not complete, as on a network failure.
            if (e.getResponse() != null) {
                AppLogger.error("PolicyUpdateClient", "status=" + e.getResponse().getStatus());
                AppLogger.warn("PolicyUpdateClient", "retrofit response body: " + new IOUtil().readResponseBody(e.getResponse().getBody()));
            } else {
                AppLogger.error("PolicyUpdateClient", "Cannot fetch policy", e);
            }
            // Null covers both an unset URL and a failed request, so callers cannot tell them
            // apart.
            return null;
        }
    }

    /**
     * Sends BASIC Retrofit logging to AppLogger, takes the HTTP client from HttpClientFactory,
     * adds AuthHeaderInterceptor to every request and sets UnauthorizedErrorHandler for errors.
     */
    private PolicyService createService(String serverUrl) {
        AndroidHelper helper = new AndroidHelper(context);
        NotificationManager notifyService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return new RestAdapter.Builder()
                .setEndpoint(serverUrl)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        AppLogger.debug("PolicyUpdateClient", message);
                    }
                })
                .setClient(new HttpClientFactory(context).createClient())
                .setRequestInterceptor(new AuthHeaderInterceptor(helper, false))
                .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notifyService), settings, helper))
                .build()
                .create(PolicyService.class);
    }
}
