package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * USB mass storage switch for a system app (needs WRITE_SECURE_SETTINGS).
 */
public class DeviceInfoManager {

    private static final String TAG = "DeviceInfoManager";

    protected final Context context;

    public DeviceInfoManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void manageUsb(boolean enabled) throws NotSupportedException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.USB_MASS_STORAGE_ENABLED, enabled ? 1 : 0);
            } else {
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.USB_MASS_STORAGE_ENABLED, enabled ? 1 : 0);
            }
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "Cannot write the USB mass storage setting: " + e.getMessage());
            throw new NotSupportedException();
        }
    }
}
