/*
 * Allows or blocks data saving through the inherited restriction policy and reports success as a
 * boolean. A policy already in the requested state counts as success.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class DataSavingDeviceManager extends RestrictionDeviceManager2{

    public DataSavingDeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setDataSavingAllowed(boolean allowed) {
        try {
            // Short-circuit: if the current state already matches, allowDataSaving is never called
            // and true is returned. Otherwise the result of that call decides.
            if (restrictionPolicy.isDataSavingAllowed() == allowed || restrictionPolicy.allowDataSaving(allowed)) {
                return true;
            }
        } catch (SecurityException se) {
            AppLogger.warn("SamDeviceManMdm5_7_1", "SecurityException: " + se.getMessage());
        } catch (Exception e) {
            AppLogger.debug("SamDeviceManMdm5_7_1", "Other Exception at allowDataSaving");
        }
        return false;
    }
}
