/*
 * Builds JSON result objects in a status/data/message shape: "success" with data, "fail" with a
 * data object naming the reason, or "error" with a message. The same shape is read back through
 * RestResult in PushResultCallback. Every builder logs any JSONException instead of throwing it
 * and returns whatever was put before the error.
 */
package com.lannomex.android.bormdm.app.pushmessage.result;

import com.lannomex.android.bormdm.app.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultJsonHelper {

    /**
     * JSONObject.NULL keeps the "data" or "message" key in the output with a JSON null; a plain
     * Java null would leave the key out.
     */
    public static JSONObject buildResult(boolean result) {
        JSONObject data = new JSONObject();
        try {
            if (result) {
                data.put("status", "success");
                data.put("data", JSONObject.NULL);
            } else {
                data.put("status", "error");
                data.put("message", JSONObject.NULL);
            }
        } catch (JSONException e) {
            AppLogger.wtf("ResultJsonHelper", "JSONException", e);
            // won't reach here
        }
        return data;
    }

    /**
     * A missing "status" key throws JSONException, which is treated as not successful.
     */
    public static boolean isSuccess(JSONObject jsonObject) {
        boolean val;
        try {
            val = "success".equals(jsonObject.getString("status"));
        } catch (JSONException e) {
            val = false;
        }
        return val;
    }

    /**
     * For example, field "name" gives {"status":"fail","data":{"name":"name cannot be null."}}.
     */
    public static JSONObject failureForField(String field) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", "fail");
            JSONObject subData = new JSONObject();
            subData.put(field, field + " cannot be null.");
            data.put("data", subData);
        } catch (JSONException e) {
            AppLogger.wtf("ResultJsonHelper", "JSONException", e);
        }
        return data;
    }

    public static JSONObject failureNullData() {
        JSONObject data = new JSONObject();
        try {
            data.put("status", "fail");
            JSONObject subData = new JSONObject();
            subData.put("reason", "Data can not be null.");
            data.put("data", subData);
        } catch (JSONException e) {
            AppLogger.wtf("ResultJsonHelper", "JSONException", e);
            // won't reach here
        }
        return data;
    }

    /**
     * Same fail shape as failureNullData, with a reason saying the command does not apply to this
     * device.
     */
    public static JSONObject failureNotApplicable() {
        JSONObject data = new JSONObject();
        try {
            data.put("status", "fail");
            JSONObject subData = new JSONObject();
            subData.put("reason", "Not applicable for this device.");
            data.put("data", subData);
        } catch (JSONException e) {
            AppLogger.wtf("ResultJsonHelper", "JSONException", e);
            // won't reach here
        }
        return data;
    }

    /**
     * Unlike the fail builders, the text is placed directly under "message", with no "data"
     * object.
     */
    public static JSONObject errorResult(String errorMessage) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", "error");
            data.put("message", errorMessage);
        } catch (JSONException e) {
            AppLogger.wtf("ResultJsonHelper", "JSONException", e);
            // won't reach here
        }
        return data;
    }

    /**
     * Wraps the message in a "data" object, unlike errorResult, which puts it at the top level.
     */
    public static JSONObject successResult(String successMessage) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", "success");
            JSONObject subData = new JSONObject();
            subData.put("message", successMessage);
            data.put("data", subData);
        } catch (JSONException e) {
            AppLogger.wtf("ResultJsonHelper", "JSONException", e);
            // won't reach here
        }
        return data;
    }

}
