/*
 * Reports the outcome of one message upload, for a plain text message or one with an attachment.
 * Retrofit calls success or failure, and both paths end in broadcastStatus, which sends a
 * permission-restricted MESSAGE_STATUS_SEND broadcast. Before that broadcast, both paths call
 * deleteAttachment when an attachment path is set. On success, when the stored sender is "admin",
 * the same message data is also handed to BasicMdmHelper.sendLocatedMessage. All of the message
 * data is fixed at construction, so one instance serves exactly one send.
 */
package com.lannomex.android.bormdm.app.textmessage;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 *  Retrofit callback for a sent text message.
 *
 */

public class TextMessageCallback implements Callback {

    private static final String TAG = "TextMessageCallback";
    private final Context context;
    /**
     * Local database id of the message, echoed as the "message_id" broadcast extra; it differs
     * from the server id that extractMessageId reads.
     */
    private final long messageId;
    private PrefManager prefManager;
    private DeviceStateReporter messageLogger;
    private BasicMdmHelper basicMdmStore;
    private String sender;
    private String content;
    private String uuid;
    private String attachmentPath;
    private long dateSent;
    private boolean encrypted;


    @Override
    public void success(Object o, Response response) {
        // The raw Object is cast to RestResult, so this callback assumes the service method
        // declares that body type.
        handleResponse((RestResult) o, response);
    }


    public TextMessageCallback(Context context, long messageId, String sender,
                               PrefManager prefManager, DeviceStateReporter messageLogger,
                               BasicMdmHelper basicMdmStore, String content,
                               String uuid, String attachmentPath, long dateSent, boolean encrypted) {
        this.context = context;
        this.messageId = messageId;
        this.sender = sender;
        this.prefManager = prefManager;
        this.messageLogger = messageLogger;
        this.basicMdmStore = basicMdmStore;
        this.content = content;
        this.uuid = uuid;
        this.attachmentPath = attachmentPath;
        this.dateSent = dateSent;
        this.encrypted = encrypted;
    }


    public void handleResponse(RestResult result, Response response) {
        boolean success = false;
        // This local String shadows the long messageId field; only the server-assigned id ends up
        // here.
        String messageId = null;

        if (result == null) {
            AppLogger.warn(TAG, "result is null");
        } else if ("fail".equals(result.getStatus())) {
            AppLogger.warn(TAG, "status is 'fail', data=" + result.getData());
        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn(TAG, "status is 'error'. message=" + result.getMessage());
        } else if ("success".equals(result.getStatus())) {
            // Success message
            AppLogger.info(TAG, "Message sent successfully");
            success = true;
            messageId = extractMessageId(result);
        }

        // An empty path is treated like no attachment.
        if (attachmentPath != null && !attachmentPath.equals("")) {
            deleteAttachment(false);
        }

        broadcastStatus(success, messageId, 0);
        // Only the success path reaches this hand-off; failure never calls sendLocatedMessage.
        if (sender.equals("admin")) {
            basicMdmStore.sendLocatedMessage(prefManager, messageLogger,
                    context, uuid, content, attachmentPath, dateSent, encrypted);
        }
    }

    /**
     * Always deletes a same-named copy in the app's external files directory. The attachment
     * itself is deleted only when it was encrypted or the send failed, so a plain attachment that
     * was sent stays on disk. Its directory is removed only for encrypted sends whose parent path
     * lies under the external files directory. If external storage is unavailable, nothing is
     * deleted.
     */
    private void deleteAttachment(boolean failed) {
        File attachmentFile = new File(attachmentPath);
        File parentFile = attachmentFile.getParentFile();
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            return;
        }
        File copyFile = new File(filesDir.getPath(), attachmentFile.getName());
        if (copyFile.exists()) {
            copyFile.delete();
        }
        if (encrypted || failed) {
            attachmentFile.delete();
        }
        if (encrypted && parentFile.getPath().contains(filesDir.getPath())) {
            parentFile.delete();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        // -1 marks "no HTTP status", used both for network errors and for non-network errors that
        // carry no response (for example unexpectedError failures raised locally by
        // TextMessageReceiver).
        int errorCode = -1;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn(TAG, "network error");
            errorCode = -1;
        } else {
            if (error.getResponse() != null) {
                AppLogger.warn(TAG, "retrofit response body: " + new IOUtil().readResponseBody(error.getResponse().getBody()));
                final Response response = error.getResponse();
                errorCode = response.getStatus();
                AppLogger.warn(TAG, "statusCode=" + errorCode);
            } else {
                AppLogger.warn(TAG, "unexpected error=" + error);
            }
        }

        if (attachmentPath != null && !attachmentPath.equals("")) {
            deleteAttachment(true);
        }
        broadcastStatus(false, null, errorCode);
    }

    /**
     * Expects data such as {"messageIdsFromServer":["abc"]} and returns "abc". A missing key, a
     * non-array value or an empty array throws JSONException, which is logged, and the method then
     * returns null instead of failing the send.
     */
    private String extractMessageId(final RestResult result) {
        String messageId = null;
        if (result == null) {
            return null;
        }
        final String data = result.getData();

        if (data == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(data);
            JSONArray messageIds = json.getJSONArray("messageIdsFromServer");
            messageId = messageIds.getString(0);
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at success", e);
        }

        return messageId;
    }

    private void broadcastStatus(boolean success, String serverMessageId, int statusCode) {
        Intent status = new Intent("bormdm.intent.action.MESSAGE_STATUS_SEND");
        status.putExtra("message_id", messageId);
        status.putExtra("Sender", sender);
        status.putExtra("ServerMessageId", serverMessageId);
        status.putExtra("Success", success);
        // Success to "admin" is reported as "delivered", success to anyone else as "sent", and any
        // failure as "failed".
        String statusText = success ? ("admin".equals(sender) ? "delivered" : "sent")
                : "failed";
        status.putExtra("status", statusText);
        // error_code is attached only for failures; success broadcasts carry no error code.
        if (!success) {
            status.putExtra("error_code", statusCode);
        }
        // Only receivers holding the MESSAGE_SEND permission get this broadcast.
        context.sendBroadcast(status, "com.lannomex.android.bormdm.MESSAGE_SEND");
    }
}
