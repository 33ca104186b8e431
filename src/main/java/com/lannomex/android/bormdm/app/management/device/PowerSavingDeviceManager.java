/*
 * Allows or blocks power saving mode through the inherited restriction policy and returns the
 * policy call's result without checking the current state. Only SecurityException is caught and
 * turned into false; other runtime exceptions reach the caller.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class PowerSavingDeviceManager extends DataSavingDeviceManager {

    public PowerSavingDeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setPowerSavingModeAllowed(boolean allowed) {
        try {
            return restrictionPolicy.allowPowerSavingMode(allowed);
        } catch (SecurityException se) {
            AppLogger.warn("SamDeviceManMdm58", "SecurityException: " + se);
        }
        return false;
    }
}
