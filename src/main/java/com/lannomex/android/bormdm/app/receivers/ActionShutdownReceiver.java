package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;

/**
 * On shutdown, stores the network usage counted since the last sample, because the byte counters
 * start again from zero after the reboot.
 */
public class ActionShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            return;
        }
        try {
            ManagementFactory.getInstance().getNetworkDataManager(context).collectUsage();
        } catch (Exception e) {
            AppLogger.error("ActionShutdownReceiver", "Exception at collectUsage", e);
        }
    }
}
