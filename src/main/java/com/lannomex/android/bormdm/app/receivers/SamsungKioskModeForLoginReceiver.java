package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

/**
 * Result of enabling Samsung kiosk mode for a forced login: once the device is locked, the sign-in
 * screen is opened.
 */
public class SamsungKioskModeForLoginReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Knox KioskMode.EXTRA_KIOSK_RESULT; 0 is KioskMode.ERROR_NONE.
        int result = intent.getIntExtra("edm.intent.extra.kiosk.mode.result", -1);
        if (result != 0) {
            AppLogger.error("SamsungKioskModeForLoginReceiver", "Enabling kiosk mode failed: " + result);
            return;
        }
        Intent loginIntent = new Intent(context, EnrollmentActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }
}
