/*
 * Answers a push request for the apps using the most CPU, data or memory, chosen by the data's
 * "type" field. It asks SamsungAppManager for at most 100 apps. The chosen type is stored in
 * usageType so setResultJSON can echo it in the reply, which holds status, appList, udid and type.
 * An unknown type or a missing "type" key ends in an error result instead.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.app.SamsungAppManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMostUsageHandler extends PushMessageHandler {

    private static final String TAG = "AppMostUsageHandler";
    private SamsungAppManager samsungAppManager;
    /**
     * Assigned in run before setResultJSON reads it; stays null until run has parsed "type".
     */
    private String usageType;
    /**
     * Passed to the CPU and memory queries only; the data query takes just the count.
     */
    private static final boolean SHOW_ALL_PROCESS = true;
    private static final int MAX_APP_COUNT = 100;

    /**
     * These public values are the "type" strings run accepts.
     */
    public static final String APP_MEMORY_USAGE_TYPE = "memory";
    public static final String APP_CPU_USAGE_TYPE = "cpu";
    public static final String APP_DATA_USAGE_TYPE = "data";

    public AppMostUsageHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data cannot be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        if(samsungAppManager == null)
            samsungAppManager = new SamsungAppManager(context);

        try {
            // getString throws JSONException when "type" is missing, which is caught below and
            // sent as an error result.
            usageType = data.getString("type");
            JSONArray jsonArray = null;

            // Separates an unmatched type from a matched one, whatever the manager returned.
            boolean isFound = true;

            switch (usageType){

                case APP_CPU_USAGE_TYPE:
                    jsonArray = samsungAppManager.getMostCpuUsageApps(MAX_APP_COUNT, SHOW_ALL_PROCESS);
                    break;
                case APP_DATA_USAGE_TYPE:
                    jsonArray = samsungAppManager.getMostDataUsageApps(MAX_APP_COUNT);
                    break;
                case APP_MEMORY_USAGE_TYPE:
                    jsonArray = samsungAppManager.getMostMemoryUsageApps(MAX_APP_COUNT, SHOW_ALL_PROCESS);
                    break;
                default:
                    isFound = false;
                    break;
            }

            if (isFound) {
                setResultJSON(jsonArray);
            } else {
                // For example, type "disk" sends the error "Invalid Usage Handler Type disk".
                sendResult(ResultJsonHelper.errorResult("Invalid Usage Handler Type " + usageType));
            }
        } catch (JSONException exp) {
            AppLogger.error(TAG, "Cannot parse json", exp);
            sendResult(ResultJsonHelper.errorResult(exp.getMessage()));
        }
    }

    private void setResultJSON(JSONArray appsList) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", "success");
        jsonObject.put("appList", appsList);
        jsonObject.put("udid", new AndroidHelper(context).getUdid());
        jsonObject.put("type", usageType);
        sendResult(jsonObject);
    }

    public void setSamsungAppManager(SamsungAppManager samsungAppManager) {
        this.samsungAppManager = samsungAppManager;
    }
}
