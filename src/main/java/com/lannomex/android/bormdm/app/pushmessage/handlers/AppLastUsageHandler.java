/*
 * Answers a push request for per-app last-usage data. run asks AppManager for at most 200 entries
 * and sends them together with the device udid. The manager comes from ManagementFactory unless
 * one was set before run. When the manager throws NotSupportedException, the request is only
 * logged and no result is sent back.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLastUsageHandler extends PushMessageHandler {

    private static final String TAG = "AppLastUsageHandler";
    private AppManager appManager;

    private static final int MAX_ITEMS = 200;

    public AppLastUsageHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    public void setAppManager(AppManager appManager) {
        this.appManager = appManager;
    }

    @Override
    public void run() {

        if (appManager == null)
            appManager = ManagementFactory.getInstance().getAppManager(context);

        try {
            // MAX_ITEMS caps the number of entries requested from the manager.
            JSONObject result = createResultJson(appManager.getAppLastUsage(MAX_ITEMS));
            sendResult(result);
        } catch (NotSupportedException e) {
            AppLogger.verbose(TAG, "NotSupportedException at logAllAppLastUsage");
        }
    }

    /**
     * Builds {status: "success", payload, udid}. A JSONException is only logged, and the partly
     * filled object is still returned and sent.
     */
    private JSONObject createResultJson(JSONArray apps) {
        JSONObject result = new JSONObject();

        try {
            result.put("status", "success");
            result.put("payload", apps);
            result.put("udid", new AndroidHelper(context).getUdid());
        } catch (JSONException e) {
            AppLogger.wtf(TAG, "JSONException", e);
        }

        return result;
    }
}
