/*
 * Sends instant-location commands to the server, either as a new command or as an update of an
 * existing command by uuid. Each call first rebuilds the Retrofit API from the current server URL,
 * then makes up to two blocking attempts. A successful attempt records the last connection time.
 * When both attempts fail and the caller asks for it, the request is pushed onto the user's basic
 * MDM queue for BasicMdmQueueProcessor to retry.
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

import retrofit.RestAdapter;
import retrofit.RetrofitError;

public class InstantLocationClient {
    private final Context context;
    private PrefManager prefs;
    private RestAdapter restAdapter = null;
    private InstantLocationApi api;

    public InstantLocationClient(Context context) {
        this.context = context;
        prefs = new PrefManager(context);
    }

    /**
     * The loop runs with i = 1 and i = 2, giving two attempts. After a failed first attempt it
     * sleeps 1000 ms; after a failed second attempt it stops without sleeping. Only RetrofitError
     * is caught here.
     */
    public boolean sendInstantLocation(InstantLocationRequest command, boolean queueOnFailure) {
        if(!ensureServerUrl()) {
            AppLogger.error("InstantLocationClient", "Server url is not set before get command!");
            return false;
        }
        boolean success = false;
        long waitTime = 1000L;
        for (int i = 1; i < 3; i++) {
            try {
                api.postCommand(command);
                prefs.setLastConnectionTime(System.currentTimeMillis());
                success = true;
                break;
            } catch (RetrofitError error) {
                // A response is absent on network failures, so status and body are logged only
                // when the server actually answered.
                if (error.getResponse() != null) {
                    AppLogger.error("InstantLocationClient",
                            "status=" + error.getResponse().getStatus());
                    AppLogger.warn("InstantLocationClient", "retrofit response body: " +
                            new IOUtil().readResponseBody(error.getResponse().getBody()));
                }
                if (i != 3 - 1) {
                    AppUtils.sleep(waitTime);
                    waitTime *= 2;
                }
            }
        }
        // The queue is chosen by the user name stored in preferences at the time of the failure.
        if (!success && queueOnFailure) {
            AppLogger.warn("InstantLocationClient", "Cannot send instant location, add to queue.");
            BasicMdmItem item = new BasicMdmItem(command);
            new QueueManager(context).basicMdmQueue(prefs.getUserName()).push(item);
        }
        return success;
    }

    /**
     * Same two-attempt flow as sendInstantLocation, but it PUTs to the command's uuid. A failure
     * is queued explicitly as UPDATE_LOCATION so the queue processor retries it as an update
     * rather than a new send.
     */
    public boolean updateInstantLocation(InstantLocationRequest command, boolean queueOnFailure) {
        if(!ensureServerUrl()) {
            AppLogger.error("InstantLocationClient", "Server url is not set before get command!");
            return false;
        }
        boolean success = false;
        long waitTime = 1000L;
        for (int i = 1; i < 3; i++) {
            try {
                api.putCommand(command.getUuid(), command);
                prefs.setLastConnectionTime(System.currentTimeMillis());
                success = true;
                break;
            } catch (RetrofitError error) {
                if (error.getResponse() != null) {
                    AppLogger.error("InstantLocationClient",
                            "status=" + error.getResponse().getStatus());
                    AppLogger.warn("InstantLocationClient", "retrofit response body: " +
                            new IOUtil().readResponseBody(error.getResponse().getBody()));
                }
                if (i != 3 - 1) {
                    AppUtils.sleep(waitTime);
                    waitTime *= 2;
                }
            }
        }
        if (!success && queueOnFailure) {
            AppLogger.warn("InstantLocationClient", "Cannot send instant location, add to queue.");
            BasicMdmItem item = new BasicMdmItem(command, BasicMdmItem.Type.UPDATE_LOCATION);
            new QueueManager(context).basicMdmQueue(prefs.getUserName()).push(item);
        }
        return success;
    }

    /**
     * Reads the server URL on every call and builds a fresh api from it. When the URL is null it
     * returns false and leaves api as it was.
     */
    private boolean ensureServerUrl() {
        String serverUrl = AppUtils.getServerUrl(context);
        if(serverUrl!=null) {
            api = createApi(serverUrl);
            return true;
        }
        return false;
    }

    /**
     * With no stored adapter it builds one with the shared HTTP client, the auth header
     * interceptor, the unauthorized-error handler, and BASIC request logging sent to
     * AppLogger.debug.
     */
    private InstantLocationApi createApi(String serverUrl) {
        if (restAdapter == null) {
            AndroidHelper androidHelper = new AndroidHelper(context);
            AuthHeaderInterceptor interceptor = new AuthHeaderInterceptor(androidHelper, false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.debug("InstantLocationClient", message);
                        }
                    })
                    .setClient(new HttpClientFactory(context).createClient())
                    .setRequestInterceptor(interceptor)
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notificationManager), prefs, androidHelper))
                    .build()
                    .create(InstantLocationApi.class);
        }
        else {
            return restAdapter.create(InstantLocationApi.class);
        }
    }
}
