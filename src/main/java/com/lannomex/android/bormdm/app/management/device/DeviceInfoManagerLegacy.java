package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * API 11 and lower: no USB mass storage setting to control.
 */
public class DeviceInfoManagerLegacy extends DeviceInfoManager {

    public DeviceInfoManagerLegacy(Context context) {
        super(context);
    }

    @Override
    public void manageUsb(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
