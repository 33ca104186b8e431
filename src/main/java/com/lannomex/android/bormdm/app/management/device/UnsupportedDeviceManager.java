/*
 * Builds on LimitedDeviceManager so that encryption changes and enforcement also throw
 * NotSupportedException. The status query returns "unsupported" without consulting the platform
 * and never returns null.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class UnsupportedDeviceManager extends LimitedDeviceManager {

    public UnsupportedDeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setStorageEncryption(boolean encrypt) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public void enforceEncryption(Context context) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public String getEncryptionStatus(Context context) {
        return "unsupported";
    }
}
