/*
 * Applies device settings through Android system services and helper objects: the audio service
 * for the microphone, a lazily fetched USB manager, a connectivity controller, the inherited
 * feature manager for mobile data and airplane mode, the power service for reboot, and
 * Settings.Global for automatic time. setGpsState stores the requested code in the inherited
 * gpsState field, and the null case reads that field before overwriting it, so earlier calls
 * decide what a null call does. Most setters return true without reading the result back.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import de.iotiq.android.gbs.R;

public class SystemDeviceManager extends DeviceSettingsManager {

    private DeviceInfoManager deviceInfoManager;

    public SystemDeviceManager(Context context) {
        super(context);
    }

    @Override
    public boolean setMicrophoneAllowed(boolean enabled) {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Mutes when enabled is false and unmutes when it is true. The return is always true,
        // whatever the audio service did.
        am.setMicrophoneMute(!enabled);
        return true;
    }

    @Override
    public boolean setUsbAllowed(boolean enabled) {
        // Fetched from the ManagementFactory singleton on the first call and reused afterwards.
        if (deviceInfoManager == null) {
            ManagementFactory management = ManagementFactory.getInstance();
            deviceInfoManager = management.getUsbStorageManager(context);
        }
        try {
            deviceInfoManager.manageUsb(enabled);
            return true;
        } catch (NotSupportedException e) {
            AppLogger.error("SystemDeviceManager", "manageUsb is not supported for this device.");
        }
        return false;
    }

    private ConnectivityController connectivityController;

    @Override
    public boolean setExternalStorageAllowed(boolean allowed) {

        // Both the static applyState and the cached instance's enable or disable run on every
        // call, and the method always returns true.
        ConnectivityController.applyState(allowed);

        if (connectivityController == null) {
            connectivityController = new ConnectivityController();
        }
        if (allowed) {
            connectivityController.enable();
        } else {
            connectivityController.disable();
        }

        return true;
    }

    @Override
    public void setAirplaneModeAllowed(boolean allowed) {
        // The flag goes into the inherited airplaneModeAllowed field; allowing does not turn
        // airplane mode on.
        airplaneModeAllowed = allowed;
        // turnAirplaneModeOff runs only when the flag is false.
        if (!allowed) {
            turnAirplaneModeOff();
        }
    }

    /**
     * null: mobile data is turned on only if the previous gpsState was 0. gpsState becomes
     * 1, and the call returns false. 0 turns mobile data off, and 1 turns it on. 2 turns it on
     * plus location; && skips location when mobile data fails. Any other value is stored
     * but changes nothing and returns false.
     */
    @Override
    public boolean setGpsState(Integer policyCode) throws NotSupportedException {
        // Example: after setGpsState(0), a null call turns mobile data back on and sets gpsState
        // to 1. A second null call then skips mobile data because gpsState is already 1.
        if (policyCode == null) {
            if (gpsState == 0) {
                setMobileDataAboveLollipop(true);
            }
            gpsState = 1;
            return false;
        } else {
            gpsState = policyCode;
            if (policyCode == 0) {
                return setMobileDataAboveLollipop(false);
            } else if (policyCode == 1) {
                return setMobileDataAboveLollipop(true);
            } else if (policyCode == 2) {
                return setMobileDataAboveLollipop(true) && setGpsEnabled(true);
            }
        }
        return false;
    }


    private boolean setMobileDataAboveLollipop(boolean enabled) {
        return featureManager.setMobileData(enabled);
    }

    @Override
    public void rebootDevice() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.reboot(null);
    }

    @Override
    public void shutdownDevice() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Passes the string shutdown as the reason to PowerManager.reboot, whereas rebootDevice
        // passes null.
        pm.reboot("shutdown");
    }


    public void turnAirplaneModeOff() {
        featureManager.setAirplaneMode(false);
        // Shows the message without checking whether setAirplaneMode succeeded.
        AppUtils.showMessage(context, context.getString(R.string.airplane_mode_close_message));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public boolean setAutoTimeEnabled(boolean enabled) {
        try {
            // Writes 1 or 0 to the global AUTO_TIME setting. A missing write permission or any
            // other failure is caught and reported as false.
            Settings.Global.putInt(
                    context.getContentResolver(),
                    Settings.Global.AUTO_TIME, enabled ? 1 : 0);
            return true;
        } catch (Exception e) {
            AppLogger.warn("SystemDeviceManager", "Exception at setAutomaticTime " + e.getMessage());
        }
        return false;
    }

}
