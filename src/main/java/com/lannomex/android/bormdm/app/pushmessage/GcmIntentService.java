/*
 * Handles Google Cloud Messaging intents on the IntentService worker thread. An intent with no
 * message type is a registration reply, and its registration_id is saved through PrefManager. A
 * typed intent is dispatched by type: regular messages go to PushMessageManager, while deleted and
 * send-error notices are only logged. After dispatch, the wake lock taken for the intent by
 * GcmBroadcastReceiver is released.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    private PushMessageManager pushHandler;
    private PrefManager prefs;


    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Created lazily with the application context and reused for later intents handled by the
        // same service instance.
        if (pushHandler == null) {
            pushHandler = new PushMessageManager(getApplicationContext());
        }

        if(intent == null) return;
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Extract registration id
        if (messageType == null) {
            // A null-type intent without a registration_id extra is ignored, apart from the
            // wake-lock release.
            if (extras != null) {
                if (extras.containsKey("registration_id")) {
                    String gcmRegId = extras.getString("registration_id");

                    // Save registration id
                    this.handleRegistration(this, gcmRegId);
                }
            }
        } else if (extras == null || !extras.isEmpty()) {  // has effect of unparcelling Bundle
            // contains actual message

            switch (messageType) {
                // Only regular messages reach PushMessageManager, which receives the whole extras
                // Bundle.
                case GoogleCloudMessaging.MESSAGE_TYPE_GCM:
                    pushHandler.handleBundle(extras);
                    break;

                case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                    AppLogger.warn("GcmIntentService", "GCM deleted message.");
                    break;

                case GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR:
                    AppLogger.warn("GcmIntentService", "GCM error message.");
                    break;

                // Any other type string is logged and dropped, and the wake lock is still released
                // below.
                default:
                    AppLogger.warn("GcmIntentService", "unhandled message type (expecting gcm): " + messageType);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Overwrites the stored registration id with the new value. PrefManager is created on first
     * use and kept for later registrations.
     */
    private void handleRegistration(final Context ctx, final String registrationData) {
        if(prefs == null) {
            prefs = new PrefManager(ctx);
        }

        prefs.saveRegistrationId(registrationData);
    }



}
