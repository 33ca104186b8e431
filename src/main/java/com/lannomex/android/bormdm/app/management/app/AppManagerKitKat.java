/*
 * Manages apps without a vendor policy. The platform PackageManager handles the enabled state, and
 * a helper ApplicationManager handles silent installs and uninstalls. The class always reports
 * itself supported and managed, and install permission always reports true. Install and uninstall
 * outcomes arrive through callbacks registered on the helper just before each operation, and they
 * are only logged.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;
import android.content.pm.PackageManager;

import apihelper.ApplicationManager;
import apihelper.OnDeletedPackaged;
import apihelper.OnInstalledPackaged;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class AppManagerKitKat extends AppManager {

    private Context context4;
    private PrefManager appHelper;
    private PackageManager packageManager;
    /**
     * Stays null when the helper constructor throws NoSuchMethodException. deletePackage checks
     * for this, and installDataApp's catch-all handler logs the exception that follows.
     */
    private ApplicationManager applicationManager;

    public AppManagerKitKat(Context context) {
        super(context);
        context4 = context;
        appHelper = new PrefManager(context4);
        packageManager = context.getPackageManager();
        try {
            applicationManager = new ApplicationManager(context);
        } catch (NoSuchMethodException ex) {
            AppLogger.error("SystemAppManager", "NoSuchMethodException at constructor", ex);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isManaged() {
        return true;
    }
    @Override
    public void install(AppInfo appInfo, String path, boolean silent) {
        // Silent installs go straight to the helper with no callbacks, so this method never learns
        // the result. Otherwise only a notification is shown and a successful event is posted.
        if (silent) {
            installDataApp(path, null, null);
        } else {
            showNotification(0, appInfo.getStatus());
            postEvent(true);
        }
    }

    @Override
    public void uninstall(final AppInfo appInfo) {
        // Uninstalls with keepData false. The boolean from deletePackage is not used here.
        deletePackage(appInfo.getPackageName(), false);
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled) {
        int state;
        if (enabled) {
            state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        // Flags 0 means no DONT_KILL_APP, so a state change may stop the app's running processes.
        // An unknown package makes PackageManager throw IllegalArgumentException, which is logged
        // and swallowed.
        try {
            packageManager.setApplicationEnabledSetting(packageName, state, 0);
            AppLogger.verbose("SystemAppManager", packageName + " enabled=" + enabled);
        } catch (IllegalArgumentException e) {
            AppLogger.error("SystemAppManager", "Cannot find: " + packageName);
        }
    }

    @Override
    public boolean setAppInstallAllowed(String packageName, boolean allowed) throws NotSupportedException {
        return true;
    }

    @Override
    public boolean isAppAllowed(String packageName) {
        try {
            // Only an explicit DISABLED state counts as not allowed. DEFAULT, ENABLED and
            // DISABLED_USER all return true, and so does an unknown package.
            return packageManager.getApplicationEnabledSetting(packageName)
                    != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (IllegalArgumentException e) {
            AppLogger.error("SystemAppManager", "Cannot find: " + packageName);
            return true;
        }
    }

    @Override
    public void setGooglePlayAllowed(boolean allowed) {
        // Google Play is allowed or blocked only through the enabled state of the
        // com.android.vending package, set through setAppEnabled.
        setAppEnabled("com.android.vending", allowed);
    }

    @Override
    public boolean stopApp(String packageName) {
        // Stops the app by disabling and then re-enabling it. This order leaves the package
        // enabled afterwards, even if it was disabled before the call. The result is always true.
        setAppEnabled(packageName, false);
        setAppEnabled(packageName, true);
        return true;
    }

    /* install data apps and fire callback */
    private void installDataApp(String path, final Runnable onSuccess, final Runnable onFailure) {
        try {
            // The listener is set before installPackage, so the callback is in place when the
            // result is reported.
            applicationManager.setOnInstalledPackaged(new OnInstalledPackaged() {
                public void packageInstalled(String packageName, int returnCode) {
                    // A return code of 1 is treated as success. Any other code counts as failure
                    // and runs onFailure when one is given.
                    if (returnCode == 1) {
                        AppLogger.debug("SystemAppManager", "Data app install succeeded");
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    } else {
                        AppLogger.debug("SystemAppManager", "Data app install failed: " + returnCode);
                        if (onFailure != null) {
                            onFailure.run();
                        }
                    }
                }
            });
            applicationManager.installPackage(path);
        } catch (Exception e) {
            AppLogger.error("SystemAppManager", "Exception at installDataApp", e);
        }
    }

    /**
     * Returns true as soon as the uninstall request is made without an exception, not when
     * deletion finishes. The real outcome only reaches the log through the listener, where return
     * code 1 means deleted. Returns false when the helper is missing or the request throws.
     */
    private boolean deletePackage(final String packageName, boolean keepData) {
        try {
            OnDeletedPackaged onDeletedPackaged = new OnDeletedPackaged() {
                private void logDeleted() {
                    AppLogger.info("SystemAppManager", packageName + " is deleted.");
                }

                private void logDeleteFailed(String message) {
                    AppLogger.error("SystemAppManager", packageName + " cannot be deleted: " +
                            message);
                }

                @Override
                public void packageDeleted(String packageName, int returnCode) {
                    boolean isDeleted = returnCode == 1;
                    if (isDeleted) {
                        logDeleted();
                    } else {
                        logDeleteFailed("error code: " + returnCode);
                    }
                }

                // Second callback form, which reports only a success flag; a failure is logged
                // with an empty message.
                public void packageDeleted(boolean suc) {
                    if (suc) {
                        logDeleted();
                    } else {
                        logDeleteFailed("");
                    }
                }
            };
            if (applicationManager == null) {
                AppLogger.error("SystemAppManager", "Application manager unavailable, cannot delete: " + packageName);
                return false;
            }
            applicationManager.setOnDeletedPackaged(onDeletedPackaged);
            try {
                applicationManager.uninstallPackage(packageName, keepData);
                return true;
            } catch (Exception e) {
                AppLogger.error("SystemAppManager", "Cannot delete app: " + e);
            }
        } catch (SecurityException e) {
            AppLogger.error("SystemAppManager", "SecurityException, cannot create application" +
                    " manager: " + e.getMessage());
        }
        return false;
    }
}
