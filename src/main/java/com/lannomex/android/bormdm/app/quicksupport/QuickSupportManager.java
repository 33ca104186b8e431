package com.lannomex.android.bormdm.app.quicksupport;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * Remote control (input injection) of a quick support session. This base is for devices where the
 * app cannot inject input: commands are refused. ManagementFactory picks the subclass that fits
 * the device.
 */
public class QuickSupportManager {

    /**
     * Carries out the command on the device screen; false when it could not be done.
     */
    public boolean execute(Context context, QuickSupportCommandParams command) {
        AppLogger.warn("QuickSupportManager", "Remote control is not supported on this device: " + command.getAction());
        return false;
    }
}
