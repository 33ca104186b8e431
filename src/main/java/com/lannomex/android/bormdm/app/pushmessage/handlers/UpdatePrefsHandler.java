/*
 * Copies every top-level key of the push data into common preferences. A single success flag is
 * reported, and it is false if any write returned false.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Writes every key of the push data with its value as a common preference.
 */
public class UpdatePrefsHandler extends PushMessageHandler {

    private static final String TAG = "UpdatePrefsHandler";

    public UpdatePrefsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        PrefManager prefs = new PrefManager(context);
        boolean success = true;
        // JSONObject gives no fixed key order, so the writes happen in no set sequence.
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            // Numbers and nested objects are stored in string form, e.g. 5 becomes "5".
            String key = keys.next();
            // An explicit JSON null is stored as null, which removes the value.
            String value = data.isNull(key) ? null : data.optString(key);
            AppLogger.info(TAG, "pref " + key + "=" + value);
            // &= evaluates both sides, so every key is still written after a failure. Example:
            // writes returning true, false, true give false.
            success &= prefs.setCommonString(key, value);
        }

        sendResult(ResultJsonHelper.buildResult(success));
    }
}
