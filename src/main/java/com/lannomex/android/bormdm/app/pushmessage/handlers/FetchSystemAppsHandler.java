/*
 * Answers a request for the installed app list. run fetches up to MAX_ITEMS entries from
 * AppManager, created through ManagementFactory when none was injected, and sends them with status
 * and device udid.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSystemAppsHandler extends PushMessageHandler {

    /**
     * Passed as the argument to getInstalledApps.
     */
    private static final int MAX_ITEMS = 1000;

    private AppManager appManager;
    private static final String TAG = "FetchSystemAppsHandler";

    public FetchSystemAppsHandler(final Context context, PushMessage pushMessage){
        super(context, pushMessage);
    }

    public void setAppManager(final AppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void run() {
        // An AppManager given through setAppManager is kept; otherwise the factory's instance is
        // used and cached.
        if (appManager == null) {
            ManagementFactory factory = ManagementFactory.getInstance();
            appManager = factory.getAppManager(context);
        }

        try {
            JSONArray apps = appManager.getInstalledApps(MAX_ITEMS);
            sendResult(createResultJson(apps));
        } catch (Exception e) {
            // Any exception is only logged at verbose level, and no result at all is sent for this
            // message.
            AppLogger.verbose(TAG,"Exception at FetchSystemAppsHandler");
        }
    }

    /**
     * The payload array is sent as built, next to "success" and the udid from AndroidHelper. A
     * failed put is logged, and keys after it are missing.
     */
    private JSONObject createResultJson(final JSONArray apps) {
        final JSONObject response = new JSONObject();
        try {
            response.put("status", "success");
            response.put("payload", apps);
            response.put("udid", new AndroidHelper(context).getUdid());
        } catch (JSONException e) {
            AppLogger.wtf(TAG, "JSONException", e);
        }

        return response;
    }
}
