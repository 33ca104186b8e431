/*
 * Forwards a delivery status update for a chat message from the server to the messaging app as a
 * permission-protected broadcast, then reports success. run() stops with an error result if the
 * messaging app is missing, the data is null, or "_id" or "status" is absent. The broadcast is
 * sent first, and only then is the messaging app started if it is not marked as running.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageStatusHandler extends PushMessageHandler {

    private static final String TAG = "TextMessageHandler";
    private static final String EXTRA_SERVER_MESSAGE_ID = "ServerMessageId";
    private static final String EXTRA_STATUS = "status";
    private final AndroidHelper androidHelper;
    private final PrefManager prefManager;

    public TextMessageStatusHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.androidHelper = new AndroidHelper(context);
        this.prefManager = new PrefManager(context);
    }

    /**
     * Takes the helpers from the caller instead of building them from the context.
     */
    public TextMessageStatusHandler(Context context,
                                    PushMessage pushMessage,
                                    AndroidHelper androidHelper,
                                    PrefManager prefManager) {
        super(context, pushMessage);

        this.androidHelper = androidHelper;
        this.prefManager = prefManager;
    }

    @Override
    public void run() {

        // check messaging is installed
        if (!androidHelper.isMessagingAppInstalled()) {
            sendResult(ResultJsonHelper.errorResult("MobiVisor messaging is not installed"));
            return;
        }

        JSONObject data = pushMessage.getData();

        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        try {
            // Both fields are required: getString throws JSONException on a missing key, and the
            // catch below turns it into an error result carrying the exception message.
            String messageId = data.getString("_id");
            String status = data.getString("status");

            sendMessageResultBroadcast(messageId, status);

            // The launch comes after the broadcast here, so the status is broadcast while the
            // messaging app may not yet be running.
            if (!prefManager.isMessagingRun()) {
                androidHelper.startActivityByAction("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
            }

            sendResult(ResultJsonHelper.buildResult(true));
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at TextMessageStatusHandler", e);
            sendResult(ResultJsonHelper.errorResult(e.getMessage()));
        }
    }

    /**
     * Sends the message id under "ServerMessageId" and the status under "status"; only receivers
     * holding the named permission get it.
     */
    private void sendMessageResultBroadcast(String messageId, String status) {
        Intent intent = new Intent("bormdm.intent.action.MESSAGE_STATUS_SEND");
        intent.putExtra(EXTRA_SERVER_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_STATUS, status);

        context.sendBroadcast(intent, "com.lannomex.android.bormdm.MESSAGE_SEND");
    }
}
