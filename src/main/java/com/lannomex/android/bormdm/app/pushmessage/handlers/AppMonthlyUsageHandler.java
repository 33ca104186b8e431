/*
 * Answers a push request for average app launches per month, using SamsungAppManager, and sends
 * the list together with the device udid. The message data is only checked for presence; its
 * contents are not read. A manager set through setSamsungAppManager before run replaces the one
 * that would otherwise be created lazily.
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

public class AppMonthlyUsageHandler extends PushMessageHandler {

    private static final String TAG ="AppMonthlyUsageHandler";
    private SamsungAppManager samsungAppManager;

    public AppMonthlyUsageHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        if (pushMessage.getData() == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        if(samsungAppManager == null)
            samsungAppManager = new SamsungAppManager(context);

        // A JSONException from building the list or the reply results in an error result carrying
        // the exception message instead of the success object.
        try {
            JSONArray jsonArray = samsungAppManager.getAvgAppLaunchesPerMonth();
            setResultJSON(jsonArray);
        } catch (JSONException exp) {
            AppLogger.error(TAG, "Cannot parse json", exp);
            sendResult(ResultJsonHelper.errorResult(exp.getMessage()));
        }
    }

    /**
     * Both builds and sends the reply {status, appList, udid}, so it is the last step of a
     * successful run.
     */
    private void setResultJSON(JSONArray appsList) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", "success");
        jsonObject.put("appList", appsList);
        jsonObject.put("udid", new AndroidHelper(context).getUdid());
        sendResult(jsonObject);
    }

    public void setSamsungAppManager(SamsungAppManager samsungAppManager) {
        this.samsungAppManager = samsungAppManager;
    }
}
