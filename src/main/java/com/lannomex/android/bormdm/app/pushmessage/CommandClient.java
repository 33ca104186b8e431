/*
 * Fetches a single command by id from the server through a Retrofit REST service. Each fetch first
 * re-reads the server URL and builds a CommandService for it, so a changed URL takes effect on the
 * next call. Requests pass through an auth header interceptor and an unauthorized-error handler. A
 * successful fetch records the connection time in preferences, and HTTP failures become either the
 * null command or null.
 */
package com.lannomex.android.bormdm.app.pushmessage;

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

import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Used to fetch Commands from the server.
 */
public class CommandClient {

    private final PrefManager settings;
    private CommandService commandService;
    private final Context context;

    private RestAdapter restAdapter = null;

    public CommandClient(Context context) {
        this.context = context;
        settings = new PrefManager(context);
    }


    /**
     * Fetches command once from server.
     * Returns the null command on status 400, 401 or 403 and null on other failures.
     */
    public Command fetchCommand(String commandId) {
        // Stays null unless the call succeeds or the server answers 400, 401 or 403. A
        // RetrofitError without a response, such as a network failure, also leaves it null.
        Command c = null;
        // Rebuilds commandService from the current server URL. Without a URL no request is made.
        if (!loadServerUrl()) {
            AppLogger.error("CommandClient", "Server url is not set before get command!");
            return c;
        }

        try {
            c = commandService.getCommand(commandId);
            // Recorded only after getCommand returns without throwing, so a failed fetch does not
            // count as a connection.
            settings.setLastConnectionTime(System.currentTimeMillis());
        } catch (RetrofitError e) {
            if (e.getResponse() != null) {
                int status = e.getResponse().getStatus();
                AppLogger.error("CommandClient", "status=" + status);
                AppLogger.warn("CommandClient", "retrofit response body: " + new IOUtil().readResponseBody(e.getResponse().getBody()));


                // Other statuses, for example 500, fall through, and the method returns null.
                if (status == 400 || status == 401 || status == 403) {
                    c = Command.getNullCommand();
                }
            }
        }

        return c;
    }

    /**
     * Returns false when AppUtils yields no server URL. Otherwise it replaces commandService, so
     * every fetch uses the URL current at that moment.
     */
    private boolean loadServerUrl() {
        String serverUrl = AppUtils.getServerUrl(context);
        if (serverUrl != null) {
            commandService = createService(serverUrl);
            return true;
        }

        return false;
    }

    private CommandService createService(String serverUrl) {
        if (restAdapter == null) {
            AndroidHelper helper = new AndroidHelper(context);
            AuthHeaderInterceptor authHeaderInterceptor = new AuthHeaderInterceptor(helper, false);

            NotificationManager notifyService = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


            // Builds the adapter with BASIC logging routed to AppLogger debug, the HTTP client
            // from HttpClientFactory, and the auth header interceptor. It also sets an
            // UnauthorizedErrorHandler built from a NotificationHelper, the preferences and the
            // same AndroidHelper.
            return new RestAdapter.Builder()
                    .setEndpoint(serverUrl)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
				@Override
                public void log(String message) {
                    AppLogger.debug("CommandClient", message);
                }
            })
                    .setClient(new HttpClientFactory(context).createClient()).setRequestInterceptor(authHeaderInterceptor).setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context, notifyService), settings, helper))
                    .build()
                    .create(CommandService.class);
        } else {
            return restAdapter.create(CommandService.class);
        }

    }

}
