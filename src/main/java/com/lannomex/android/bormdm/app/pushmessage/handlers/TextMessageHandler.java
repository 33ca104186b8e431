/*
 * Receives a chat message pushed by the server, decrypts it when needed, and hands it to a
 * separate messaging app through a permission-protected broadcast, then reports success. run()
 * checks, in order: that the messaging app is installed, that it is new enough when the operator
 * is "byod", that data is present, and that the required fields parse. Each failing check sends an
 * error result and stops. An encrypted text without an attachment is decrypted with up to three
 * attempts and at most one contact sync, and its meta field is decrypted once. If the messaging
 * app is not marked as running, it is started before the broadcast.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.OperatorConfig;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.contacts.ContactSync;
import com.lannomex.android.bormdm.app.crypto.ContactNotFoundException;
import com.lannomex.android.bormdm.app.crypto.InvalidTextMessageTypeException;
import com.lannomex.android.bormdm.app.crypto.KeysNotCreatedException;
import com.lannomex.android.bormdm.app.crypto.MessageCrypto;
import com.lannomex.android.bormdm.app.crypto.PublicKeyNotFoundException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import de.iotiq.android.gbs.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageHandler extends PushMessageHandler {

    /**
     * Only receivers holding this permission get the message broadcast sent in run().
     */
    public static final String MESSAGE_RECEIVE_PERMISSION = "com.lannomex.android.bormdm.MESSAGE_RECEIVE";

    /**
     * Lowest versionCode of the messaging app accepted for "byod": versionCode 25 counts as old,
     * 26 passes.
     */
    private static final int BYOD_SUPPORTING_MESSAGING_VERSION = 26;
    private static final String TAG = "TextMessageHandler";
    /**
     * Extra keys of the outgoing broadcast; a receiver has to use these exact names to read the
     * fields.
     */
    private static final String EXTRA_SENDER = "Sender";
    private static final String EXTRA_TO_USERNAME = "ToUserName";
    private static final String EXTRA_DATE_SENT = "DateSent";
    private static final String EXTRA_MESSAGE_TEXT = "MessageText";
    private static final String EXTRA_ATTACHMENT_NAME = "AttachmentName";
    private static final String EXTRA_ENCRYPTED = "Encrypted";
    private static final String EXTRA_META = "Meta";
    private static final String EXTRA_SENDER_DISPLAY_NAME = "SenderDisplayName";
    private static final String EXTRA_SERVER_MESSAGE_ID = "ServerMessageId";
    private static final String EXTRA_DEVICE_ID = "deviceUdid";
    private final AndroidHelper androidHelper;
    private final PrefManager prefManager;
    private NotificationHelper notificationHelper;

    public TextMessageHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.androidHelper = new AndroidHelper(context);
        this.prefManager = new PrefManager(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationHelper = new NotificationHelper(context, notificationManager);
    }

    /**
     * Takes the helpers from the caller instead of building them from the context.
     */
    public TextMessageHandler(Context context,
                              PushMessage pushMessage,
                              AndroidHelper androidHelper,
                              PrefManager prefManager,
                              NotificationHelper notificationHelper) {
        super(context, pushMessage);
        this.androidHelper = androidHelper;
        this.prefManager = prefManager;
        this.notificationHelper = notificationHelper;
    }

    @Override
    public void run() {

        // check messaging is installed
        if (!androidHelper.isMessagingAppInstalled()) {
            sendResult(ResultJsonHelper.errorResult("MobiVisor messaging is not installed"));
            androidHelper.vibrate();

            // Outside kiosk mode, the notification opens the store page for the
            // messaging app. In kiosk mode, it is a plain notification.
            if (!ManagementFactory.getInstance().getDeviceManager(context).isKioskModeActive()) {
                Intent marketIntent = androidHelper.buildMarketIntent("com.lannomex.android.bormessaging");
                notificationHelper.showIntentNotification(marketIntent,
                        6,
                        R.string.messaging_not_installed,
                        R.string.messaging_install_to_view_message,
                        R.drawable.ic_stat_new_message);

            } else {
                notificationHelper.showResourceNotification(R.string.messaging_not_installed,
                        R.string.messaging_install_to_view_message,
                        R.drawable.ic_stat_new_message);
            }
            return;
        }

        //check if messaging needs update
        if (isThisByod() && isBorMessagingOld()) {
            AppLogger.error(TAG, "MobiVisor Messaging is old!");
            sendResult(ResultJsonHelper.errorResult("MobiVisor messaging needs update."));
            displayMsgUpdateNotification();
            return;
        }

        JSONObject data = pushMessage.getData();

        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        try {
            // getString and getLong throw JSONException when sender, date_sent or content is
            // missing, which leads to the error result at the bottom. The opt calls instead fall
            // back to "", to false, or to null for the device id.
            String fromUserName = data.getString("sender");
            String toUserName = data.optString("toUserName");
            String senderDisplayName = data.optString("senderDisplayName");
            long dateSentUTC = data.getLong("date_sent");
            String messageText = data.getString("content");
            String attachmentName = data.optString("fileName");
            boolean isEncrypted = data.optBoolean("encrypted", false);
            String meta = data.optString("meta");
            String deviceUdid = data.optString(EXTRA_DEVICE_ID, null);
            String messageIdString = null;

            // "_id" wins when both ids are present; with neither, the server id extra is sent as
            // null.
            if (data.has("_id")) {
                messageIdString = data.getString("_id");
            } else if (data.has("deviceMessageId")) {
                messageIdString = data.getString("deviceMessageId");
            }

            long lastKeyCreateTime = prefManager.getPrivateKeyCreateTime();

            // The two times are compared as plain numbers: with keys created at 1000, a message
            // dated 999 is dropped and one dated 1000 passes. Unencrypted messages never take this
            // path, and no result is sent when it returns.
            if (isEncrypted && dateSentUTC < lastKeyCreateTime) {
                // Skip messages sent before keys were even created
                return;
            }

            // Only encrypted messages without an attachment are decrypted; encrypted attachment
            // messages keep their text and meta exactly as received.
            if (isEncrypted && attachmentName.length() == 0) {       //textmessage

                // Trace: if the first attempt fails, contacts are synced once and a second attempt
                // follows; if that fails, a third runs without another sync. The loop stops at the
                // first success.
                final int MAX_TRIALS = 3;
                // ilk denemede eğer decrypt edilemiyor ise contactsync edip tekrar deniyoruz
                boolean isSuccessfullyDecrypted = false;
                boolean isContactSynced = false;

                if (attachmentName.length() == 0) {
                    for (int i = 0; i < MAX_TRIALS && !isSuccessfullyDecrypted; i++) {
                        try {
                            MessageCrypto messageCrypto = new MessageCrypto(context);
                            // Empty content skips decryption but still counts as success, so it is
                            // forwarded as empty text.
                            if (!"".equals(messageText)) {
                                messageText = messageCrypto.decrypt(messageText,
                                        fromUserName,
                                        toUserName,
                                        deviceUdid,
                                        deviceUdid);
                            }
                            // decrypt işlemi başarılı olduğunda işlemi bitirmek için flag set
                            isSuccessfullyDecrypted = true;
                        } catch (PublicKeyNotFoundException | ContactNotFoundException | KeysNotCreatedException | InvalidTextMessageTypeException | IOException e) {
                            AppLogger.warn(TAG, "Cannot decrypt", e);

                            // isContactSynced caps the sync at one per message, however many
                            // attempts fail.
                            if (!isContactSynced) {
                                new ContactSync(context).sync();
                                isContactSynced = true;
                            }
                        }
                    }

                    // decrypt edilemezse kaynaktan çekip mesaja ata.
                    if (!isSuccessfullyDecrypted) {
                        AppLogger.error(TAG, "Cannot decrypt the message after " + MAX_TRIALS + " tries!");
                        // After three failures the ciphertext is replaced by a localized
                        // placeholder, and the message is still forwarded.
                        messageText = context.getString(R.string.cannot_decrypt_message_content);
                    }
                }

                // Meta gets a single attempt with no retry, and it runs even when the text could
                // not be decrypted. On failure meta keeps its received value and the message still
                // goes out.
                try {
                    MessageCrypto messageCrypto = new MessageCrypto(context);
                    meta = messageCrypto.decrypt(meta,
                            fromUserName,
                            toUserName,
                            deviceUdid,
                            deviceUdid);
                } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException | PublicKeyNotFoundException
                        | KeysNotCreatedException | ContactNotFoundException | InvalidTextMessageTypeException e) {
                    AppLogger.warn(TAG, "Cannot decrypt meta", e);
                }
            }

            Intent intent = new Intent("bormdm.intent.action.MESSAGE_SEND");
            intent.putExtra(EXTRA_SENDER, fromUserName);
            intent.putExtra(EXTRA_TO_USERNAME, toUserName);
            intent.putExtra(EXTRA_DATE_SENT, dateSentUTC);
            intent.putExtra(EXTRA_MESSAGE_TEXT, messageText);
            intent.putExtra(EXTRA_ATTACHMENT_NAME, attachmentName);
            intent.putExtra(EXTRA_ENCRYPTED, isEncrypted);
            intent.putExtra(EXTRA_META, meta);
            intent.putExtra(EXTRA_DEVICE_ID, deviceUdid);

            // The display-name extra is added only when non-empty, so a receiver sees no key
            // rather than an empty string.
            if (!"".equals(senderDisplayName)) {
                intent.putExtra(EXTRA_SENDER_DISPLAY_NAME, senderDisplayName);
            }
            intent.putExtra(EXTRA_SERVER_MESSAGE_ID, messageIdString);

            // The messaging app is launched only when the preference says it is not running, and
            // this happens before the broadcast is sent.
            if (!prefManager.isMessagingRun()) {
                androidHelper.startActivityByAction("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
            }

            context.sendBroadcast(intent, MESSAGE_RECEIVE_PERMISSION);

            // Success means the broadcast was handed to the system, which delivers it
            // asynchronously; it does not confirm that a receiver handled it.
            sendResult(ResultJsonHelper.buildResult(true));
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at TextMessageHandler", e);
            // The parse error's message becomes the text of the error result.
            sendResult(ResultJsonHelper.errorResult(e.getMessage()));
        }
    }

    /**
     * Compares exactly and case-sensitively with "byod"; a null operator name gives false, because
     * the literal is the receiver of equals.
     */
    private boolean isThisByod() {
        OperatorConfig operatorConfig = new OperatorConfig();
        String operatorName = operatorConfig.getOperatorName();
        return "byod".equals(operatorName);
    }

    /**
     * Builds its own NotificationHelper from the system service instead of using the field, so a
     * helper injected through the constructor does not receive this notification.
     */
    private void displayMsgUpdateNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        Intent marketIntent = androidHelper.buildMarketIntent("com.lannomex.android.bormessaging");
        notificationHelper.showIntentNotification(marketIntent,
                421124,
                R.string.messaging_requires_update_title,
                R.string.messaging_requires_update,
                R.drawable.ic_stat_new_message);
    }

    /**
     * Counts the messaging app as old when its package cannot be found or its info is null, so
     * run() sends the update error in those cases too.
     */
    private boolean isBorMessagingOld() {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo messagingPackageInfo = packageManager.getPackageInfo("com.lannomex.android.bormessaging", 0);
            return messagingPackageInfo == null || messagingPackageInfo.versionCode < BYOD_SUPPORTING_MESSAGING_VERSION;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.wtf(TAG, "Cannot find Messaging?");
        }

        return true;
    }
}
