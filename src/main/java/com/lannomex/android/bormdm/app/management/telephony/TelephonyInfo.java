package com.lannomex.android.bormdm.app.management.telephony;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Whether the device can use mobile data at all: it has telephony and a ready SIM card.
 */
public class TelephonyInfo {

    private final Context context;

    public TelephonyInfo(Context context) {
        this.context = context;
    }

    public boolean isMobileDataAvailable() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
