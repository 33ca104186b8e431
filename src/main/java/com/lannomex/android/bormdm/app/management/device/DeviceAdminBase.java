package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * API 14-16: airplane mode lives in Settings.System there (Settings.Global came with API 17).
 */
public class DeviceAdminBase extends LegacyLocationDeviceManager {

    public DeviceAdminBase(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setAirplaneMode(boolean allow) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, allow ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        intent.putExtra("state", allow);
        context.sendBroadcast(intent);
    }
}
