/*
 * Stops a named app on a server request and reports the outcome. A null data object or an app that
 * is not installed ends the request on the calling thread; the stop itself runs on a new
 * background thread. When the target is this app, success is reported up front. The thread then
 * waits before stopping it, so that result can go out first. No result is sent from the thread for
 * that case.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class StopAppHandler extends PushMessageHandler {

    /**
     * These public texts are the messages carried by the error, not-installed and unsupported
     * results sent below.
     */
    public static final String ERROR_MESSAGE = "An error occurred while stopping";
    public static final String NOT_INSTALLED_MESSAGE = "Application is not installed";
    public static final String NOT_SUPPORTED_MESSAGE = "Stop application is not supported for this device";
    private static final String TAG = "StopAppHandler";
    private static final String PACKAGE_JSON = "package";
    private static final int SELF_PACKAGE_WAIT = 2000;
    private AppManager appManager;

    public StopAppHandler(Context context, PushMessage message) {
        super(context, message);
        appManager = ManagementFactory.getInstance().getAppManager(context);
    }

    /**
     * Takes the result client and app manager from the caller instead of looking the manager up
     * through the factory.
     */
    public StopAppHandler(Context context, PushMessage message, PushResultClient resultCallback, AppManager appManager) {
        super(context, message, resultCallback);
        this.appManager = appManager;
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        // optString gives an empty string when "package" is missing, so "" is what gets checked
        // against this app's name and the install state.
        final String packageName = data.optString(PACKAGE_JSON);

        // If the application asked to be stopped is our app, report success before it is stopped
        if (context.getPackageName().equals(packageName)) {
            sendResult(ResultJsonHelper.buildResult(true));
        }

        // If it's not installed, send result and return without running
        if (!appManager.isInstalled(packageName, null)) {
            // Not installed is sent as a success result carrying the message, so an absent app is
            // not reported as a failure.
            sendResult(ResultJsonHelper.successResult(NOT_INSTALLED_MESSAGE));
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // if it's our app wait
                if (context.getPackageName().equals(packageName)) {
                    // Waits 2000 ms so the early success result can be delivered before this app
                    // stops itself.
                    AppUtils.sleep(SELF_PACKAGE_WAIT);
                }
                boolean result;
                try {
                    result = appManager.stopApp(packageName);
                } catch (NotSupportedException e) {
                    // On an unsupported device the error result goes out only for other apps,
                    // since this app's success result was already sent.
                    AppLogger.warn(TAG, NOT_SUPPORTED_MESSAGE);
                    if (!context.getPackageName().equals(packageName)) {
                        sendResult(ResultJsonHelper.errorResult(NOT_SUPPORTED_MESSAGE));
                    }
                    return;
                }

                // The result for our own app was already sent before hiding.
                if (context.getPackageName().equals(packageName)) {
                    return;
                }
                // A false return from stopApp becomes an error result with ERROR_MESSAGE rather
                // than an exception.
                if (result) {
                    sendResult(ResultJsonHelper.buildResult(true));
                } else {
                    sendResult(ResultJsonHelper.errorResult(ERROR_MESSAGE));
                }
            }
        }).start();
    }
}
