/*
 * Keeps the kiosk flow of SamsungMdm3KioskDeviceManager and replaces five of its log-only hooks
 * with real KioskMode and RestrictionPolicy calls. It also adds toggles for secure-only VPN, S
 * Beam, Android Beam and Wi-Fi Direct, each returning false when the policy call throws.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class SamsungMdm4DeviceManager extends SamsungMdm3KioskDeviceManager {

    private static final String TAG = "SamDeviceManMdm4";

    public SamsungMdm4DeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setOnlySecureVpnAllowed(boolean allow) {
        boolean isOperationSuccessful = false;
        try {
            // NoSuchMethodError is caught, so a device whose policy lacks this call returns false
            // instead of crashing.
            isOperationSuccessful = securityPolicy.allowOnlySecureConnections(allow);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowOnlySecureVpnConnections");
        } catch (NoSuchMethodError e) {
            AppLogger.debug(TAG, "NoSuchMethodError at allowDeveloperMode");
        }
        return isOperationSuccessful;
    }


    // Samsung specific properties
    @Override
    protected void handleLockScreenView(boolean allow) {
        // The same allow flag is applied for both values 1 and 2.
        restrictionPolicy.allowLockScreenView(1, allow);
        restrictionPolicy.allowLockScreenView(2, allow);
    }

    @Override
    protected void allowSafeMode(boolean allow) {
        // These hooks have no catch of their own. A SecurityException goes back to the parent's
        // lock, unlock, startKiosk or disableKioskPolicy try blocks, which stop the remaining
        // steps.
        restrictionPolicy.allowSafeMode(allow);
    }

    @Override
    protected void hideNavigationBar(boolean hide) {
        kioskMode.hideNavigationBar(hide);
    }

    @Override
    protected void allowMultiWindowMode(boolean allow) {
        kioskMode.allowMultiWindowMode(allow);
    }

    @Override
    protected void hideStatusBar(boolean hide) {
        kioskMode.hideStatusBar(hide);
    }

    @Override
    public boolean setSBeamAllowed(boolean allow) {
        boolean isOperationSuccessful = false;
        try {
            // Each toggle below returns the policy call's result, or false after a
            // SecurityException.
            isOperationSuccessful = restrictionPolicy.allowSBeam(allow);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException in allowSBeam: " + e);
        }
        return isOperationSuccessful;
    }

    @Override
    public boolean setAndroidBeamAllowed(boolean allow) {
        boolean isOperationSuccessful = false;
        try {
            isOperationSuccessful = restrictionPolicy.allowAndroidBeam(allow);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException in allowAndroidBeam: " + e);
        }
        return isOperationSuccessful;
    }

    @Override
    public boolean setWifiDirectAllowed(boolean allow) {
        boolean isOperationSuccessful = false;
        try {
            isOperationSuccessful = restrictionPolicy.allowWifiDirect(allow);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException in allowWifiDirect: " + e);
        }
        return isOperationSuccessful;
    }

}
