package com.lannomex.android.bormdm.app.management.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;

import de.iotiq.android.gbs.R;

/**
 * Logs external media events (MEDIA_MOUNTED, _UNMOUNTED, _REMOVED, _EJECT, _BAD_REMOVAL) to the
 * device log, and tells the user when a medium is mounted while the sd_card policy forbids it.
 */
public class ExternalStorageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String path = intent.getData() != null ? intent.getData().getPath() : null;
        ManagementFactory.getInstance().getLogManager(context).logEvent("external_storage", action + ":" + path);

        if (Intent.ACTION_MEDIA_MOUNTED.equals(action) && !ConnectivityController.isStorageAllowed()) {
            ManagementFactory.getInstance().getLogManager(context).logEvent("external_storage_not_allowed", path);
            AppUtils.showMessage(context, context.getString(R.string.external_storage_not_allowed));
        }
    }
}
