/*
 * Handles the SEND_MESSAGE broadcast by turning its extras into an upload. onReceive checks the
 * device is active and messaging is enabled, lazily creates its helpers, and then does all further
 * work on a new thread. That thread optionally encrypts the text, meta or attachment for the
 * receiver and builds a TextMessageRequest. It then picks MessageSendCallback for basic-MDM sends
 * or TextMessageCallback otherwise. Finally it either sends through TextMessageClient or reports
 * failure straight to the callback.
 */
package com.lannomex.android.bormdm.app.textmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.account.DeviceAccount;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmHelper;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmItem;
import com.lannomex.android.bormdm.app.basicmdm.MessageSendCallback;
import com.lannomex.android.bormdm.app.contacts.ContactSync;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.MessageCrypto;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.quicksupport.AttachmentDecryptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/**
 * Broadcast receiver that sends text messages to the server.
 *
 */

public class TextMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "TextMessageReceiver";
    private DeviceStateReporter messageLogger;
    private BasicMdmHelper basicMdmStore;
    private PrefManager prefManager;
    private TextMessageClient client;
    private AndroidHelper androidHelper;
    /**
     * Removes the app's own at-rest encryption from a stored attachment before it is re-encrypted
     * or uploaded.
     */
    private AttachmentDecryptor attachmentDecryptor = new AttachmentDecryptor();
    /**
     * Only isEncryptionEnabled is used, to decide whether stored attachments first need at-rest
     * decryption.
     */
    private DeviceAccount encryptionSettings;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (!new AndroidHelper(context).isActive()) {
            return;
        }

        // Helpers are created once per receiver instance and reused on later broadcasts to the
        // same instance.
        if (prefManager == null) {
            prefManager = new PrefManager(context);
        }

        if (basicMdmStore == null) {
            basicMdmStore = new BasicMdmHelper(context);
        }

        if (encryptionSettings == null) {
            encryptionSettings = new DeviceAccount(context);
        }

        if (androidHelper == null) {
            androidHelper = new AndroidHelper(context);
        }

        final boolean messagingEnabled = prefManager.isMessagingEnabled();
        if (!messagingEnabled) {
            AppLogger.warn(TAG, "Messaging is not enabled!");
            return;
        }
        // Fetched on every broadcast rather than cached, unlike the helpers above.
        messageLogger = ManagementFactory.getInstance().getLogManager(context);

        String action = intent.getAction();
        if (action != null && action.equals("com.lannomex.android.action.SEND_MESSAGE")) {
            // The send runs on a new thread because encryption, contact sync and file work may
            // block.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    String receiver = intent.getStringExtra("receiver");
                    // Missing extras default to date 0 and message id -1. encrypted defaults to
                    // true, so a sender must opt out of encryption explicitly.
                    long dateSent = intent.getLongExtra("date_sent", 0);
                    long messageId = intent.getLongExtra("message_id", -1);
                    String content = intent.getStringExtra("content");
                    String path = intent.getStringExtra("attachment_path");
                    boolean encrypted = intent.getBooleanExtra("encrypted", true);
                    boolean fromBasicMdm = intent.getBooleanExtra("fromBasicMdm", false);
                    boolean quickPhoto = intent.getBooleanExtra("quickPhoto", false);
                    String meta = intent.getStringExtra("meta");
                    String deviceUdid = intent.getStringExtra("deviceUdid");

                    TypedFile attachment = null;
                    boolean encryptionFailed = false;
                    // Encryption is used only if both the sender asked for it and the server
                    // reports secure messaging version 1 or higher; otherwise the else branch
                    // sends in plain form.
                    if (encrypted && prefManager.getServerSecureMsgVer() >= 1) {
                        boolean contactFetched = false;
                        boolean encrypt = false;
                        // Up to three attempts. Key-creation and I/O errors simply retry, while a
                        // missing public key or contact triggers one contact sync before the next
                        // attempt.
                        for (int i = 0; i < 3 && !encrypt; i++) {
                            try {
                                if (path != null && !"".equals(path)) {
                                    if (encryptionSettings.isEncryptionEnabled()) {
                                        // At-rest decryption must come first so that encryptFile
                                        // works on the plain file; path then points at the newly
                                        // encrypted file that gets uploaded.
                                        path = attachmentDecryptor.decrypt(context, path);
                                    }
                                    File attachmentFile = new MessageCrypto(context).encryptFile(new File(path),
                                            receiver, deviceUdid);
                                    path = attachmentFile.getPath();
                                    // attachment is set only after encryptFile succeeds, so it
                                    // stays null if every attempt fails.
                                    attachment = new TypedFile("application/octet-stream", attachmentFile);
                                } else {
                                    String encryptedContent = new MessageCrypto(context).encrypt(content, receiver, deviceUdid);
                                    String encryptedMeta = meta;
                                    // A null meta is sent as null rather than encrypted.
                                    if (meta != null)
                                        encryptedMeta = new MessageCrypto(context).encrypt(meta, receiver, deviceUdid);
                                    content = encryptedContent;
                                    meta = encryptedMeta;
                                }
                                encrypt = true;
                            } catch (KeysNotCreatedException | IOException e) {
                                AppLogger.warn(TAG, "Cannot encrypt!", e);
                            } catch (PublicKeyNotFoundException | ContactNotFoundException e) {
                                AppLogger.warn(TAG, "Cannot encrypt!", e);
                                if (!contactFetched) {
                                    // sync contacts once, then retry
                                    AppLogger.warn(TAG, "fetch contacts...");
                                    new ContactSync(context).syncContacts();
                                    contactFetched = true;
                                }
                            }
                        }
                        // If all attempts fail with an attachment, attachment is still null and
                        // the send later fails as "Attachment is null". If they fail for text
                        // only, it fails as "Cannot encrypt".
                        encryptionFailed = !encrypt;
                        encrypted = encrypt;
                    } else {
                        if (path != null && !"".equals(path)) {
                            if (encryptionSettings.isEncryptionEnabled()) {
                                // When at-rest decryption produces a new file, the original is
                                // deleted only for quick photos stored in external files; other
                                // originals are kept.
                                String decryptedPath = attachmentDecryptor.decrypt(context, path);
                                // The original quick photo is not needed once a decrypted copy exists
                                if (!path.equals(decryptedPath)) {
                                    if (quickPhoto && basicMdmStore.isExternalFilesPath(path)) {
                                        new IOUtil().deleteFile(new File(path));
                                    }
                                    path = decryptedPath;
                                }
                            }
                            attachment = new TypedFile("application/octet-stream", new File(path));
                        }
                        // The plain branch always sends encrypted=false, even when the extra asked
                        // for encryption.
                        encrypted = false;
                    }

                    String uuid = null;
                    // Only messages to "admin" get a random uuid; others send null.
                    if (receiver.equals("admin")) {
                        uuid = UUID.randomUUID().toString();
                    }
                    final String udid = androidHelper.getUdid();
                    final String sender = prefManager.getUserName();
                    // The 9-argument constructor takes meta before uuid, matching the arguments
                    // passed here.
                    TextMessageRequest request = new TextMessageRequest(receiver, dateSent, content, sender,
                            udid, encrypted, meta, uuid, deviceUdid);

                    final Callback<RestResult> callback;
                    if (fromBasicMdm) {

                        // With a path set, a basic-MDM attachment item is built only if attachment
                        // exists; otherwise basicMdmItem stays null and is passed as null.
                        BasicMdmItem basicMdmItem = null;
                        if (path != null && !"".equals(path)) {
                            if (attachment != null) {
                                final BasicMdmItem.Attachment basicMdmMessage = new BasicMdmItem.Attachment(receiver, dateSent, attachment,
                                        sender, uuid, content, encrypted, messageId, quickPhoto);
                                basicMdmItem = new BasicMdmItem(basicMdmMessage);
                            }
                        } else {
                            final BasicMdmItem.Message basicMdmMessage = new BasicMdmItem.Message(request,
                                    messageId, path);
                            basicMdmItem = new BasicMdmItem(basicMdmMessage);
                        }

                        callback = new MessageSendCallback(context, messageId, receiver, prefManager,
                                messageLogger, basicMdmStore, content, uuid, path, dateSent, encrypted, basicMdmItem);
                    } else {
                        // The receiver name fills the callback's sender parameter, so the
                        // callback's "admin" checks test the recipient of this message.
                        callback = new TextMessageCallback(context, messageId, receiver, prefManager,
                                messageLogger, basicMdmStore, content, uuid, path, dateSent, encrypted);
                    }

                    if (client == null) {
                        client = new TextMessageClient(context);
                    }
                    if (path != null && !"".equals(path)) {
                        if (attachment != null) {
                            // A vanished file is reported through callback.failure, which gives a
                            // -1 error code and the same attachment cleanup as a network failure.
                            if (new File(path).exists()) {
                                client.sendMessageWithAttachment(receiver, dateSent, attachment,
                                        sender, encrypted, uuid, meta, deviceUdid, content, callback);
                            } else {
                                AppLogger.error(TAG, "cannot find file" + path);
                                callback.failure(RetrofitError.unexpectedError("", new IOException("Cannot find file")));
                            }
                        } else {
                            AppLogger.warn(TAG, "attachment is null");
                            callback.failure(RetrofitError.unexpectedError("", new IOException("Attachment is null")));
                        }
                    } else if (encryptionFailed) {
                        callback.failure(RetrofitError.unexpectedError("", new IOException("Cannot encrypt")));
                    } else {
                        // Text messages, including ones encrypted successfully, go through the
                        // JSON request without an attachment.
                        client.sendMessage(request, callback);
                    }
                }
            });
            t.start();
        } else {
            // Broadcasts with any other or null action are ignored after the checks and setup
            // above.
            AppLogger.warn(TAG, "Invalid intent action");
        }
    }
}
