package com.lannomex.android.bormdm.app.management.network;

import android.content.Context;
import android.os.PowerManager;

/**
 * ContactsManager for API 19 and lower, where PowerManager.isInteractive does not exist yet.
 */
public class ContactsManagerLegacy extends ContactsManager {

    public ContactsManagerLegacy(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isScreenOn();
    }
}
