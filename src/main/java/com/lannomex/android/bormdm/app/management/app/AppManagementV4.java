/*
 * Applies per-package app restrictions and home-screen shortcuts through the inherited
 * applicationPolicy, on top of SamsungAppManager. The clear-data and force-stop setters turn
 * "allowed" into blacklist membership. The shortcut methods choose between the policy call and the
 * superclass behaviour by Android API level.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class AppManagementV4 extends SamsungAppManager{

    public AppManagementV4(Context context) {
        super(context);
    }

    @Override
    public boolean setClearDataAllowed(final String packageName, final boolean allowed) {
        // The policy calls take a list, so the single package is wrapped in a one-element list.
        // Allowed removes it from the clear-data blacklist and not allowed adds it. A
        // SecurityException from the policy is logged and reported as false.
        List<String> packageNames = new ArrayList<String>();
        packageNames.add(packageName);
        try {
            return allowed ? applicationPolicy.removePackagesFromClearDataBlackList(packageNames) : applicationPolicy.addPackagesToClearDataBlackList(packageNames);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean setForceStopAllowed(final String packageName, final boolean allowed) {
        // Uses the same blacklist mapping as setClearDataAllowed, applied to the force-stop
        // blacklist; a SecurityException also yields false.
        List<String> packageNames = new ArrayList<String>();
        packageNames.add(packageName);
        try {
            return allowed ? applicationPolicy.removePackagesFromForceStopBlackList(packageNames) : applicationPolicy.addPackagesToForceStopBlackList(packageNames);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void addShortcut(String packageName) {
        try {
            // From Android 8.0 (API 26) the shortcut goes through the policy's addHomeShortcut,
            // whose outcome is only logged. Older releases fall back to the superclass
            // implementation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (applicationPolicy.addHomeShortcut(packageName, null)) {
                    AppLogger.debug("SamsungAppManagerMdm3", "addHomeShortcut has succeeded for " + packageName);
                } else {
                    AppLogger.debug("SamsungAppManagerMdm3", "addHomeShortcut has failed for " + packageName);
                }
            }
            else {
                super.addShortcut(packageName);
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + e);
        }
    }

    @Override
    public void removeShortcut(String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up both removals run, the policy delete first and then the
                // superclass removal, and only the policy result is logged. A SecurityException
                // from either call ends the method with a warning.
                final boolean result = applicationPolicy.deleteHomeShortcut(packageName, null);
                super.removeShortcut(packageName);
                if (result) {
                    AppLogger.debug("SamsungAppManagerMdm3", "deleteHomeShortcut has succeeded for " + packageName);
                } else {
                    AppLogger.debug("SamsungAppManagerMdm3", "deleteHomeShortcut has failed for " + packageName);
                }
            }
            else {
                super.removeShortcut(packageName);
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManagerMdm3", "SecurityException: " + e);
        }
    }

}
