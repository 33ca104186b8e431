/*
 * Wraps the Retrofit TextMessageService for sending messages, with or without a file, and for
 * downloading message lists and message files. Every public call first runs initService, which
 * rebuilds the service from the current server URL, so a URL changed in settings takes effect on
 * the next call. When no RestAdapter is injected, createService also creates the PrefManager and
 * AndroidHelper that the other methods use. If a RestAdapter is injected through setRestAdapter,
 * those two helpers are not created, and setPrefManager and setAndroidHelper must be called before
 * any call that uses them. getMessages also filters the fetched list and decrypts encrypted
 * message text before returning it as JSON.
 */
package com.lannomex.android.bormdm.app.textmessage;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.contacts.ContactSync;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.HttpClientFactory;
import com.lannomex.android.bormdm.app.crypto.InvalidTextMessageTypeException;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.MessageCrypto;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.lannomex.android.bormdm.app.enrollment.AuthHeaderInterceptor;
import com.lannomex.android.bormdm.app.enrollment.UnauthorizedErrorHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.iotiq.android.gbs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Sends and fetches text messages via the server's REST API.
 *
 */

public class TextMessageClient {

    private static final String TAG = "TextMessageClient";
    /**
     * Two minutes, passed to the HTTP client factory for uploads and downloads.
     */
    private static final int TIMEOUT_SECONDS = 2*60;
    private final Context context;
    private PrefManager prefManager;
    private AndroidHelper androidHelper;
    private RestAdapter restAdapter = null;
    private TextMessageService textMessageService;

    public TextMessageClient(Context context) {
        this.context = context;
        initService();
    }

    public void setRestAdapter(RestAdapter restAdapter) {
        this.restAdapter = restAdapter;
    }

    /**
     * Returns false and leaves the previous service untouched when no server URL is configured;
     * callers treat false as "cannot talk to the server".
     */
    private boolean initService() {
        String url = AppUtils.getServerUrl(context);
        if (url != null) {
            textMessageService = createService(url);
            return true;
        }
        return false;
    }

    /**
     * The production branch builds a fresh adapter with debug logging, an auth header interceptor
     * and an error handler for unauthorized responses. It also replaces prefManager and
     * androidHelper on every call.
     */
    private TextMessageService createService(String url) {
        if (restAdapter == null) {
            prefManager = new PrefManager(context);
            androidHelper = new AndroidHelper(context);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            return new RestAdapter.Builder()
                    .setEndpoint(url)
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.debug(TAG, message);
                        }
                    })
                    .setClient(new HttpClientFactory(context).createClient(TIMEOUT_SECONDS))
                    .setRequestInterceptor(new AuthHeaderInterceptor(androidHelper, false))
                    .setErrorHandler(new UnauthorizedErrorHandler(new NotificationHelper(context,
                            notificationManager), prefManager, androidHelper))
                    .build()
                    .create(TextMessageService.class);
        } else {
            // With an injected adapter, the helper fields are left as they were set through the
            // setters.
            return restAdapter.create(TextMessageService.class);
        }
    }

    public void sendMessage(TextMessageRequest message, Callback<RestResult> callback) {
        if (!initService()) {
            AppLogger.warn(TAG, "Server url is not set before message send!");
            return;
        }
        textMessageService.sendMessage(message, callback);
    }


    public void sendMessageWithAttachment(String receiver, long dateSent, TypedFile attachment,
                                          String fromUserName, boolean encrypted, String uuid, String meta,
                                          String deviceUdid, String content, Callback<RestResult> callback) {
        if (!initService()) {
            AppLogger.warn(TAG, "Server url is not set before message send!");
            return;
        }
        // The device's own udid goes with the upload as the sender device, while deviceUdid names
        // the target device.
        final String udid = androidHelper.getUdid();
        textMessageService.sendMessageWithAttachment(receiver, dateSent, content, fromUserName, udid,
                encrypted, uuid, meta, attachment, deviceUdid, callback);
    }

    /**
     * Returns message list in json format.
     */
    public String getMessages(String userName) {
        // Returns "" when no URL is set, but null when the service yields no array, so callers
        // must handle both.
        if (!initService()) {
            AppLogger.warn(TAG, "Server url is not set before message send!");
            return "";
        }

        JsonArray messages;
        if (userName != null) {
            // A user name selects that user's conversation; null fetches the general list, passing
            // 1 as the second argument.
            messages = textMessageService.fetchMessagesByUser(userName, prefManager.isServerSecureMsgSupported());
        } else {
            messages = textMessageService.fetchMessages(prefManager.isServerSecureMsgSupported(), 1);
        }

        if (messages != null) {
            // Private key creation time in the same millisecond scale as the parsed sentAt dates;
            // it is compared with them below.
            long keyCreateTime = prefManager.getPrivateKeyCreateTime();

            // Shared across the whole list, so a single getMessages call triggers at most one
            // contact sync, however many messages fail to decrypt.
            boolean contactSynced = false;
            Iterator<JsonElement> itr = messages.iterator();
            while (itr.hasNext()) {
                JsonElement element = itr.next();
                JsonObject message = element.getAsJsonObject();

                // Encrypted messages sent before the current private key existed are dropped from
                // the result. For example, sentAt at 1000 ms with the key created at 2000 ms is
                // removed.
                if (message.has("encrypted") && message.get("encrypted").getAsBoolean()) {
                    // Drop encrypted messages sent before the private key was created
                    String sentAtDate = message.get("sentAt").getAsString();
                    long sentAtTime = androidHelper.parseIsoDate(sentAtDate,context).getTime();
                    // Validate message
                    if (sentAtTime < keyCreateTime) {
                        itr.remove();
                        continue;
                    }
                }
                // Messages missing any of content, fromUserName or toUserName are logged and
                // removed in place through the iterator, so they never reach the caller.
                if (!message.has("content") || !message.has("fromUserName") ||
                        !message.has("toUserName")) {
                    AppLogger.error(TAG, "Invalid message=" + message);
                    itr.remove();
                    continue;
                }

                // Only encrypted text is decrypted here; encrypted messages that carry a fileName
                // keep their content as received.
                if (message.has("encrypted") && message.get("encrypted").getAsBoolean()
                        && !message.has("fileName")) {
                    String content = message.get("content").getAsString();
                    if (content == null) {
                        continue;
                    }
                    String fromUserName = message.get("fromUserName").getAsString();
                    String toUserName = message.get("toUserName").getAsString();
                    String senderUDID = null;
                    String receiverUDID = null;
                    if (message.has("senderUDID")) {
                        senderUDID = message.get("senderUDID").getAsString();
                    }
                    if (message.has("receiverUDID")) {
                        receiverUDID = message.get("receiverUDID").getAsString();
                    }

                    boolean decrypt = false;
                    // Up to three attempts. The first failure syncs contacts so that a missing
                    // sender key can be fetched, and later failures retry without syncing. An
                    // empty content string counts as decrypted without calling the crypto.
                    for (int i = 0; i < 3 && !decrypt; i++) {
                        try {
                            if (!"".equals(content)) {
                                MessageCrypto crypto = new MessageCrypto(context);
                                content = crypto.decrypt(content, fromUserName, toUserName, senderUDID, receiverUDID);
                            }
                            decrypt = true;
                        } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException |
                                PublicKeyNotFoundException | KeysNotCreatedException |
                                ContactNotFoundException | InvalidTextMessageTypeException e) {
                            AppLogger.warn(TAG, "Cannot decrypt!", e);
                            if (!contactSynced) {
                                // sync contacts once, then retry
                                new ContactSync(context).syncContacts();
                                contactSynced = true;
                            }
                        }
                    }

                    if (!decrypt) {
                        // After three failures, the readable placeholder string replaces the
                        // ciphertext, so callers never see raw encrypted text.
                        content = context.getString(R.string.cannot_decrypt_message_content);
                    }

                    message.addProperty("content", content);

                    // Decrypt meta
                    if (message.has("meta")) {
                        String meta = message.get("meta").getAsString();
                        try {
                            MessageCrypto crypto = new MessageCrypto(context);
                            meta = crypto.decrypt(meta, fromUserName, toUserName, senderUDID, receiverUDID);
                        } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException |
                                PublicKeyNotFoundException | KeysNotCreatedException |
                                ContactNotFoundException | InvalidTextMessageTypeException e) {
                            // Let it fail
                        }
                        message.addProperty("meta", meta);
                    }
                }
            }

            // The array was changed in place, so the string reflects the removals and decrypted
            // fields.
            return messages.toString();
        }

        return null;
    }

    /**
     * Downloads the file of a message into the target file. The udid names the receiving device whose copy is
     * wanted, null for the message's only copy.
     */
    public void getMessageFile(String messageId, String fileId, String udid, File target) throws IOException {
        // Unlike the other calls, a missing URL is thrown as IOException, so the caller's download
        // error handling covers it.
        if (!initService()) {
            throw new IOException("Server url is not set before file fetch!");
        }
        Response response = textMessageService.fetchMessageFile(messageId, fileId, udid);
        // Streams the body in 8 KB chunks into target, overwriting it; try-with-resources closes
        // both streams even if a read or write fails partway.
        try (InputStream in = response.getBody().in(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setAndroidHelper(AndroidHelper androidHelper) {
        this.androidHelper = androidHelper;
    }
}
