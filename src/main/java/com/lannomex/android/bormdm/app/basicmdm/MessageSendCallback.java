/*
 * Receives the asynchronous result of a text message or attachment upload started by
 * BasicMdmQueueProcessor. A non-negative messageId reports the outcome by broadcast; a negative
 * one shows a toast. When the sender is "admin", the located message is also sent through
 * BasicMdmHelper after the result arrives. On success, a flagged attachment file is deleted and a
 * queued item is removed from the user's queue. On failure with a negative messageId, the item is
 * pushed onto the queue if it has no queue id, or reset and updated if it does.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import de.iotiq.android.gbs.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessageSendCallback implements Callback {
    private final long messageId;
    private final Context context;
    private String sender;
    private PrefManager settings;
    private DeviceStateReporter queueStore;
    private BasicMdmHelper messageClient;
    private String messageText;
    private String messageUuid;
    private String attachmentPath;
    private long dateSent;
    private boolean encrypted;
    private BasicMdmItem item;

    public MessageSendCallback(Context context, long messageId, String sender,
                               PrefManager settings, DeviceStateReporter queueStore,
                               BasicMdmHelper messageClient, String messageText,
                               String messageUuid, String attachmentPath, long dateSent, boolean encrypted
            , BasicMdmItem item) {
        this.context = context;
        this.messageId = messageId;
        this.sender = sender;
        this.settings = settings;
        this.queueStore = queueStore;
        this.messageClient = messageClient;
        this.messageText = messageText;
        this.messageUuid = messageUuid;
        this.attachmentPath = attachmentPath;
        this.dateSent = dateSent;
        this.encrypted = encrypted;
        this.item = item;
    }

    @Override
    public void success(Object result, Response response) {
        // Retrofit delivers the body as Object, so it is cast to RestResult; a null body passes
        // the cast and is handled in handleResult.
        handleResult((RestResult) result, response);
    }

    /**
     * Only the status "success" counts as sent. "fail" and "error" are logged, and any other
     * status is treated as a failure without a log line.
     */
    public void handleResult(RestResult result, Response response) {
        final String methodName = "BasicMdmSendPhotoCb";
        boolean success = false;
        String serverMessageId = null;
        if (result == null) {
            AppLogger.warn(methodName, "result is null");
        } else {
            if ("fail".equals(result.getStatus())) {
                AppLogger.warn(methodName, "status is 'fail', data=" + result.getData());
            } else if ("error".equals(result.getStatus())) {
                AppLogger.warn(methodName, "status is 'error'. message=" + result.getMessage());
            } else if ("success".equals(result.getStatus())) {
                AppLogger.info(methodName, "Message sent successfully");
                success = true;
                serverMessageId = extractMessageId(result);
            }
        }
        // The success path has no HTTP error, so it passes 0 as the error code; broadcastStatus
        // only adds the code on failure anyway.
        if (messageId >= 0)
            broadcastStatus(success, serverMessageId, 0);
        else
            showToast(success);
        // Runs whether or not the send succeeded.
        if(sender.equals("admin"))
            messageClient.sendLocatedMessage(settings, queueStore, context, messageUuid, messageText, attachmentPath, dateSent, encrypted);
        if(success) {
            if(item.getType() == BasicMdmItem.Type.TEXT_MESSAGE_ATTACHMENT ) {
                BasicMdmItem.Attachment attachment = item.getDataAsObject(BasicMdmItem.Attachment.class);
                // The file is deleted only for attachment items whose attachment asks for deletion
                // and whose path is non-empty.
                if (attachment.shouldDeleteAfterSend() && !TextUtils.isEmpty(attachmentPath))
                    deleteAttachment();
            }
            // A null queue id means the item was never stored in the queue, so there is nothing to
            // remove.
            if(item.getQueueId()!=null) {
                AppLogger.verbose(methodName, "Text msg is sent, remove from queue.");
                new QueueManager(context).basicMdmQueue(new PrefManager(context).getUserName())
                        .deleteItem(item.getQueueId());
            }
        }
    }

    private void deleteAttachment() {
        File file = new File(attachmentPath);
        // A failed delete is only logged and does not change the reported outcome.
        if (!file.delete())
            AppLogger.warn("BasicMdmSendPhotoCb", "Cannot delete file " + file.getAbsolutePath());
    }

    @Override
    public void failure(RetrofitError error) {
        final String methodName = "BasicMdmSendPhotoCb";
        // Stays -1 for network errors and for errors without a response. For example, a server
        // reply with status 500 sets it to 500.
        int statusCode = -1;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn(methodName, "network error");
        } else if (error.getResponse() != null) {
            String body = new IOUtil().readResponseBody(error.getResponse().getBody());
            AppLogger.warn(methodName, "retrofit response body: " + body);
            statusCode = error.getResponse().getStatus();
            AppLogger.warn(methodName, "statusCode=" + statusCode);
        } else {
            AppLogger.warn(methodName, "unexpected error=" + error);
        }
        // With a non-negative messageId the failure is only broadcast, and the queued item is
        // neither pushed nor updated here.
        if (messageId >= 0)
            broadcastStatus(false, null, statusCode);
        else {
            showToast(false);
            // A null queue id means the item came from a direct send, so it is pushed as a new
            // queue entry.
            if(item.getQueueId()==null) {
                AppLogger.warn(methodName, "Cannot send text msg, add to queue.");
                new QueueManager(context).basicMdmQueue(new PrefManager(context).getUserName()).push(item);
            } else {
                // Sets the process id to -1, the same value the queue processor writes after its
                // synchronous sends, and stores the item so it stays queued.
                item.setProcessId(-1);
                new QueueManager(context).basicMdmQueue(new PrefManager(context).getUserName()).update(item);
            }
        }
    }

    /**
     * Expects data to be a JSON object with an array "messageIdsFromServer" and returns its first
     * element; for example, {"messageIdsFromServer":["42"]} gives "42". A missing key, an empty
     * array or invalid JSON is logged and yields null.
     */
    private String extractMessageId(RestResult result) {
        String serverMessageId = null;
        if (result == null)
            return serverMessageId;
        String data = result.getData();
        if (data == null)
            return serverMessageId;
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("messageIdsFromServer");
            serverMessageId = jsonArray.getString(0);
        } catch (JSONException e) {
            AppLogger.error("BasicMdmSendPhotoCb", "JSONException at success", e);
        }
        return serverMessageId;
    }

    private void broadcastStatus(boolean success, String serverMessageId, int errorCode) {
        // The permission passed to sendBroadcast limits delivery to receivers that hold it.
        Intent intent = new Intent("bormdm.intent.action.MESSAGE_STATUS_SEND");
        intent.putExtra("message_id", messageId);
        intent.putExtra("Sender", sender);
        intent.putExtra("ServerMessageId", serverMessageId);
        intent.putExtra("Success", success);
        // The status is "delivered" for the "admin" sender and "sent" for any other sender on
        // success, and "failed" otherwise.
        if (success)
            intent.putExtra("status", "admin".equals(sender) ? "delivered" : "sent");
        else
            intent.putExtra("status", "failed");
        if (!success)
            intent.putExtra("error_code", errorCode);
        context.sendBroadcast(intent, "com.lannomex.android.bormdm.MESSAGE_SEND");
    }

    private void showToast(boolean success) {
        String msgSent = context.getString(R.string.message_sent);
        String msgFailed = context.getString(R.string.message_sent_failure);
        // Uses the photo-specific strings when BasicMdmHelper classifies the attachment path as
        // "Photo".
        if ("Photo".equals(messageClient.getMessageType(attachmentPath))) {
            msgSent = context.getString(R.string.basic_mdm_photo_sent_successfully);
            msgFailed = context.getString(R.string.basic_mdm_photo_sent_failed);
        }
        if (success)
            Toast.makeText(context, msgSent, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, msgFailed, Toast.LENGTH_LONG).show();
    }
}
