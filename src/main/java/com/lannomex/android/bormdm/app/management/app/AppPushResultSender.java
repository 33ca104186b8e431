/*
 * Turns the outcome of an app install or uninstall request into a JSON result and queues it for
 * sending through PushResultClient, keyed by the push message id. All send methods build the body
 * with buildResult and share one client instance fetched on first use. A PushResult rejected as
 * invalid is logged and dropped, so callers never see a failure.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPushResultSender {

    private final Context context;
    /**
     * Fetched on first send rather than in the constructor; each send method checks for null
     * first.
     */
    private PushResultClient resultManager;

    public AppPushResultSender(Context context) {
        this.context = context;
    }

    /**
     * The push type comes from the record's type through typeName, and the message id comes from
     * the record.
     */
    public void sendInstallResult(AppInfo appInfo, boolean success, String error) {
        if (resultManager == null)
            resultManager = PushResultClient.getInstance(context);

        JSONObject result = buildResult(success, error, null);
        PushResult pushResult;
        try {
            pushResult = new PushResult(appInfo.getMessageId(), typeName(appInfo.getType()), result);
            resultManager.enqueueAndSend(pushResult);
        } catch (InvalidPushResultException e) {
            AppLogger.error("AppPushResultSender", "Invalid push result!!!", e);
        }

    }

    public void sendInstallSuccess(String messageId) {
        if (resultManager == null)
            resultManager = PushResultClient.getInstance(context);

        // Always reported as type "app_install" with state "success", independent of any AppInfo.
        JSONObject result = buildResult(true, "success", null);
        PushResult pushResult;
        try {
            pushResult = new PushResult(messageId, "app_install", result);
            resultManager.enqueueAndSend(pushResult);
        } catch (InvalidPushResultException e) {
            AppLogger.error("AppPushResultSender", "Invalid push result!!!", e);
        }

    }

    public void sendInstallError(String messageId, String message) {
        if (resultManager == null)
            resultManager = PushResultClient.getInstance(context);

        JSONObject result = buildResult(false, null, message);
        PushResult pushResult;
        try {
            pushResult = new PushResult(messageId, "app_install", result);
            resultManager.enqueueAndSend(pushResult);
        } catch (InvalidPushResultException e) {
            AppLogger.error("AppPushResultSender", "Invalid push result!!!", e);
        }

    }

    /**
     * Like sendInstallError, but the message id and type come from the record, so an uninstall
     * record reports as "app_uninstall".
     */
    public void sendInstallErrorForApp(AppInfo appInfo, String message) {
        if (resultManager == null)
            resultManager = PushResultClient.getInstance(context);

        JSONObject result = buildResult(false, null, message);
        PushResult pushResult;
        try {
            pushResult = new PushResult(appInfo.getMessageId(), typeName(appInfo.getType()), result);
            resultManager.enqueueAndSend(pushResult);
        } catch (InvalidPushResultException e) {
            AppLogger.error("AppPushResultSender", "Invalid push result!!!", e);
        }
    }

    /**
     * @param success true for success message, false for error
     * @param state   success state in string format
     * @param message message in case of error
     * @return JSONObject for the push result
     */
    public JSONObject buildResult(boolean success, String state, String message) {
        // Example: success with state "success" gives
        // {"status":"success","data":{"state":"success"}}, and failure with message m gives
        // {"status":"error","message":m}. org.json's put removes the key for a null value, so a
        // null message leaves no message field.
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            if (success) {
                result.put("status", "success");
                data.put("state", state);
                result.put("data", data);
            } else {
                result.put("status", "error");
                result.put("message", message);
            }
        } catch (JSONException e) {
            AppLogger.wtf("AppPushResultSender", "JSONException", e);
        }
        return result;
    }

    /**
     * Maps record type 0 to "app_install" and 1 to "app_uninstall"; any other value yields an
     * empty type name.
     */
    private String typeName(int appMessageType) {
        switch (appMessageType) {
            case 0:
                return "app_install";
            case 1:
                return "app_uninstall";
        }
        return "";
    }
}
