/*
 * Takes the simCardNumbers array from the push data, stores it as a JSON string in preferences and
 * reports success. Missing data or a missing field is reported as a failure without touching the
 * stored list.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the serials of the allowed work SIM cards, the same list that the settings' config
 * "simCardNumbers" carries. SimChangedReceiver checks inserted SIMs against it.
 */
public class SetSimCardsHandler extends PushMessageHandler {

    private static final String TAG = "SetSimCardsHandler";

    public SetSimCardsHandler(Context context, PushMessage pushMessage) {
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

        // optJSONArray returns null both when the key is absent and when its value is not an
        // array, e.g. a single string.
        JSONArray serials = data.optJSONArray("simCardNumbers");
        if (serials == null) {
            sendResult(ResultJsonHelper.failureForField("simCardNumbers"));
            return;
        }

        // Replaces the whole stored list. An empty array is stored as "[]".
        new PrefManager(context).setWorkSimSerials(serials.toString());
        sendResult(ResultJsonHelper.buildResult(true));
    }
}
