package com.lannomex.android.bormdm.app.account;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PrefManager;

/**
 * What the agent may do on this device and which of its modes are on.
 */
public class DeviceAccount {

    private final Context context;
    private final PrefManager prefs;

    public DeviceAccount(Context context) {
        this.context = context;
        this.prefs = new PrefManager(context);
    }

    public boolean canReadPhoneState() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The agent controls the device: active admin, device or profile owner, or Samsung enterprise.
     */
    public boolean isManaged() {
        return new AndroidHelper(context).isDeviceAdminActive() || AppUtils.isAndroidForWork(context)
                || AppUtils.isSamsungDevice(context);
    }

    /**
     * The device is locked to this app's own kiosk.
     */
    public boolean isAppKioskEnabled(Context context) {
        return new PrefManager(context).isLockedToApp();
    }

    /**
     * The screen brightness can be written (needs the write-settings grant on M and later).
     */
    public boolean isBrightnessSupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * Local encryption of messages is on.
     */
    public boolean isEncryptionEnabled() {
        return prefs.isMsgLocalEncryption();
    }
}
