package com.lannomex.android.bormdm.app.voip;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;

/**
 * Starts the secure VoIP app with the VoIP settings from the server, so it sets itself up (and
 * obtains its licence) in secure mode.
 */
public class SecureVoipStarter {

    private static final String TAG = "SecureVoipStarter";
    private static final String ACTION_TRIGGER_VOIP = "bormdm.intent.action.TRIGGER_BOR_VOIP";

    private final Context context;

    public SecureVoipStarter(Context context) {
        this.context = context;
    }

    /**
     * Does nothing but log while the VoIP app is not installed; AppReceiver calls
     * PostEnrollmentSetup.onVoipInstalled once it is.
     */
    public void start() {
        if (!new AndroidHelper(context).isVoipAppInstalled()) {
            AppLogger.info(TAG, "Secure VoIP app is not installed yet");
            return;
        }
        PrefManager prefs = new PrefManager(context);
        Intent intent = new Intent(ACTION_TRIGGER_VOIP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("secure", true);
        intent.putExtra("voip_url", prefs.getVoipUrl());
        intent.putExtra("voip_config", prefs.isVoipConfig());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.warn(TAG, "No activity for " + ACTION_TRIGGER_VOIP, e);
        }
    }
}
