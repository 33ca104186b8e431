/*
 * Drives feature switches through user restrictions and other DevicePolicyManager calls. Its
 * microphone and external-storage overrides replace PolicyDeviceManager's delegate routing. Most
 * setters share one pattern: allowing clears a restriction and forbidding adds it. They return
 * true on success, or log and return false when the platform throws, for example when the app is
 * not device or profile owner. Adding or clearing the same restriction twice has the same effect
 * as doing it once, so calls can be repeated.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RestrictionDeviceManager extends PolicyDeviceManager {

    private String TAG = RestrictionDeviceManager.class.getSimpleName();

    public RestrictionDeviceManager(Context context) {
        super(context);
    }

    /**
     * DISALLOW_UNMUTE_MICROPHONE keeps the microphone muted while the restriction is set.
     */
    @Override
    public boolean setMicrophoneAllowed(boolean enable) {
        try {
            if (enable) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_UNMUTE_MICROPHONE);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_UNMUTE_MICROPHONE);
            }
            return true;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowMicrophone " + e.getMessage());
        }
        return false;
    }

    /**
     * Inverted because the platform takes a disabled flag: allowed=true passes false.
     */
    @Override
    public boolean setScreenCaptureAllowed(boolean allowed) {
        try {
            devicePolicyManager.setScreenCaptureDisabled(adminComponent, !allowed);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowScreenCapture: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowScreenCapture: " + e.getMessage());
        }
        return false;
    }

    /**
     * Failures come back as false after logging, not as NotSupportedException.
     */
    @Override
    public boolean setUsbDebuggingAllowed(boolean allowed) throws NotSupportedException {
        try {
            if (allowed) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowUsbDebuggingUsage: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowUsbDebuggingUsage: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setDeveloperModeAllowed(boolean allowed) throws NotSupportedException {
        try {
            // Toggles the same DISALLOW_DEBUGGING_FEATURES restriction as setUsbDebuggingAllowed, so
            // whichever method runs last decides its state.
            if (allowed) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowDeveloperMode: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowDeveloperMode: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setNonMarketAppsAllowed(boolean allowed) {
        try {
            if (allowed) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowNonGooglePlayApps: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowNonGooglePlayApps: " + e.getMessage());
        }
        return false;
    }

    /**
     * The parameter means allowed: true clears DISALLOW_FACTORY_RESET.
     */
    @Override
    public boolean setFactoryResetAllowed(boolean enabled) {
        try {
            if (enabled) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowFactoryReset: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowFactoryReset: " + e.getMessage());
        }
        return false;
    }

    /**
     * Only USB file transfer is restricted; charging and other USB use are unaffected.
     */
    @Override
    public boolean setUsbAllowed(boolean enable) {
        try {
            if (enable) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowUsbUsage: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowUsbUsage: " + e.getMessage());
        }
        return false;
    }

    /**
     * DISALLOW_MOUNT_PHYSICAL_MEDIA blocks mounting physical media such as SD cards and USB
     * drives.
     */
    @Override
    public boolean setExternalStorageAllowed(boolean allow) {
        try {
            if (allow) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowExternalStorage: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowExternalStorage: " + e.getMessage());
        }
        return false;
    }

    /**
     * The flag is passed straight through: true requires automatic time, false lets the user set
     * the time manually.
     */
    @Override
    public boolean setAutoTimeEnabled(boolean autoTime) {
        try {
            devicePolicyManager.setAutoTimeRequired(adminComponent, autoTime);
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at setAutomaticTime: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at setAutomaticTime: " + e.getMessage());
        }
        return false;
    }

    /**
     * Only SecurityException is caught, so any other runtime exception propagates. The restriction
     * blocks changing Wi-Fi configuration; it does not switch Wi-Fi off.
     */
    @Override
    public boolean setWifiConfigAllowed(boolean enable) {
        try {
            if (enable) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_WIFI);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowWifi: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setCallsAllowed(boolean enable) {
        try {
            // As in setWifiConfigAllowed, only SecurityException is caught.
            if (enable) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_OUTGOING_CALLS);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowOutgoingCalls: " + e.getMessage());
        }
        return false;
    }

    /**
     * Replaces the whole lock task whitelist with the given packages, and calling it with no
     * arguments clears it. Exceptions are not caught here.
     */
    @Override
    public void applyLockTaskPackages(String... apps) {
        devicePolicyManager.setLockTaskPackages(adminComponent, apps);
    }
}
