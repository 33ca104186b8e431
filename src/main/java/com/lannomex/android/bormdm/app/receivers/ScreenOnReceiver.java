package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;

/**
 * When the screen turns on, starts the always-running service again if it is not running.
 */
public class ScreenOnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidHelper helper = new AndroidHelper(context);
        if (!helper.isActive()) {
            return;
        }
        try {
            helper.ensureAlwaysRunningService(false);
        } catch (Exception e) {
            AppLogger.error("ScreenOnReceiver", "Unexpected error: " + e.getMessage());
        }
    }
}
