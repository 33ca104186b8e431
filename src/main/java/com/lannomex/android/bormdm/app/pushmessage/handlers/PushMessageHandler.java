package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import org.json.JSONObject;

/**
 * Base of the push-message handlers. PushMessageManager creates one per message through the (Context, PushMessage)
 * constructor and runs it. A handler ends by sending its result, which also takes the message off the queue; a
 * handler whose result comes later takes the message off the queue itself.
 */
public abstract class PushMessageHandler implements Runnable {

    protected final Context context;
    protected final PushMessage pushMessage;
    private final PushResultClient resultClient;

    public PushMessageHandler(Context context, PushMessage pushMessage) {
        this(context, pushMessage, PushResultClient.getInstance(context));
    }

    public PushMessageHandler(Context context, PushMessage pushMessage, PushResultClient resultClient) {
        this.context = context;
        this.pushMessage = pushMessage;
        this.resultClient = resultClient;
    }

    public void sendResult(JSONObject result) {
        // Handlers built without a message (e.g. unenroll after the server removed the device) have no one to answer.
        if (pushMessage == null) {
            AppLogger.debug("PushMessageHandler", "No push message, result not sent: " + result);
            return;
        }
        try {
            resultClient.enqueueAndSend(new PushResult(pushMessage.getId(), pushMessage.getType(), result));
        } catch (InvalidPushResultException e) {
            AppLogger.error("PushMessageHandler", "Cannot send result of " + pushMessage, e);
        }
        deletePushMessage();
    }

    protected void deletePushMessage() {
        delete(new QueueManager(context).pushMessageQueue());
    }

    /** For a message kept in the queue of the given user. */
    protected void deletePushMessage(String userName) {
        delete(new QueueManager(context).pushMessageQueueFor(userName));
    }

    private void delete(PersistentQueue<PushMessage> queue) {
        if (pushMessage != null && pushMessage.getQueueId() != null) {
            queue.deleteItem(pushMessage.getQueueId());
        }
    }
}
