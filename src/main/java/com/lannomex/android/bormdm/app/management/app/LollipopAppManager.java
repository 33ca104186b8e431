/*
 * Maps app policy calls onto the inherited DevicePolicyManager and admin component. It handles
 * per-package uninstall blocking and turns install and uninstall switches into user restrictions.
 * It also maps app enablement onto package hiding through the AppRestrictionManager that
 * ManagementFactory supplies. Each boolean setter returns true only when the platform call throws
 * nothing; any exception is logged and reported as false.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;

public class LollipopAppManager extends DevicePolicyAppManager {

    private String TAG = LollipopAppManager.class.getSimpleName();

    public LollipopAppManager(Context context) {
        super(context);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setAppUninstallAllowed(String packageName, boolean flag) {
        try {
            // The platform call takes a "blocked" flag, so the allow flag is inverted. flag true
            // unblocks, and flag false blocks uninstalling packageName.
            devicePolicyManager.setUninstallBlocked(adminComponent, packageName, !flag);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled) {
        try {
            AppRestrictionManager appRestrictionManager = ManagementFactory
                    .getInstance().getAppRestrictionManager(context);
            // true un-hides the package, false hides it. Failures are only logged, so the
            // caller gets no signal.
            appRestrictionManager.setApplicationHidden(packageName, !enabled);
        } catch (Exception e) {
            AppLogger.error(TAG, "setApplicationEnabled: ", e);
        }
    }

    @Override
    public boolean isAppAllowed(String packageName) {
        try {
            AppRestrictionManager appRestrictionManager = ManagementFactory
                    .getInstance().getAppRestrictionManager(context);
            // Allowed means not hidden. If the lookup throws, the package is reported as not
            // allowed.
            return !appRestrictionManager.isApplicationHidden(packageName);
        } catch (Exception e) {
            AppLogger.error(TAG, "isApplicationEnabled: ", e);
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setUninstallationAllowed(boolean enabled) {
        try {
            // Enabling clears DISALLOW_UNINSTALL_APPS and disabling adds it. This covers every app
            // for the user, unlike the per-package setAppUninstallAllowed.
            if (enabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_UNINSTALL_APPS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean setInstallationAllowed(boolean enabled) {
        try {
            if (enabled) {
                // Same pattern as setUninstallationAllowed, but for installing apps.
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
            } else {
                // Adding DISALLOW_INSTALL_APPS blocks installs for the whole user until it is
                // cleared again.
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_APPS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception: " + e.getMessage());
        }
        return false;
    }
}
