/*
 * Adds device-policy fields and an optional system-app delegate on top of DeviceSettingsManager.
 * The constructor creates a SystemDeviceManager only when AppUtils.isSystemApp reports a system
 * app. The microphone, external storage, airplane mode and GPS setters route to that delegate when
 * it exists and to the superclass otherwise, logging any exception, with the boolean setters then
 * returning false. The fields are protected so subclasses such as RestrictionDeviceManager share
 * the same policy manager and admin component.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.PowerManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

public class PolicyDeviceManager extends DeviceSettingsManager {

    private String TAG = PolicyDeviceManager.class.getSimpleName();

    protected DevicePolicyManager devicePolicyManager;
    protected ComponentName adminComponent;
    /**
     * Null unless the app is a system app; every use here checks for null first.
     */
    protected SystemDeviceManager delegate;

    public PolicyDeviceManager(Context context) {
        super(context);
        devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        delegate = createDelegate(context);
    }

    private SystemDeviceManager createDelegate(Context context) {
        SystemDeviceManager delegate = null;
        if (AppUtils.isSystemApp(context)) {
            delegate = new SystemDeviceManager(context);
        }
        return delegate;
    }

    /**
     * With a delegate, true is returned whenever its call does not throw, while the other
     * delegating setters return the delegate's own result.
     */
    @Override
    public boolean setMicrophoneAllowed(boolean enable) {
        try {
            if (delegate != null) {
                delegate.setMicrophoneAllowed(enable);
                return true;
            }
            return super.setMicrophoneAllowed(enable);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowMicrophone " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setExternalStorageAllowed(boolean allow) {
        try {
            if (delegate != null) {
                return delegate.setExternalStorageAllowed(allow);
            }
            return super.setExternalStorageAllowed(allow);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowExternalStorage: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void setAirplaneModeAllowed(boolean allow) {
        try {
            if (delegate != null) {
                delegate.setAirplaneModeAllowed(allow);
            } else {
                super.setAirplaneModeAllowed(allow);
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowAirplaneMode: " + e.getMessage());
        }
    }

    @Override
    public boolean setGpsState(Integer state) throws NotSupportedException {
        try {
            if (delegate != null) {
                return delegate.setGpsState(state);
            }
            return super.setGpsState(state);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowGps: " + e.getMessage());
        }
        return false;
    }

    /**
     * PowerManager.reboot needs the REBOOT permission; without it the SecurityException is logged
     * and the method returns normally.
     */
    @Override
    public void rebootDevice() throws NotSupportedException {
        try {
            PowerManager pMgr = (PowerManager) context.
                    getSystemService(Context.POWER_SERVICE);
            pMgr.reboot(null);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at reboot: " + e.getMessage());
        }
    }

    @Override
    public void shutdownDevice() throws NotSupportedException {
        // Same handling as rebootDevice: failures are logged only.
        try {
            PowerManager pMgr = (PowerManager) context.
                    getSystemService(Context.POWER_SERVICE);
            pMgr.reboot("shutdown");
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at powerOff: " + e.getMessage());
        }

    }

    /**
     * Makes no platform call and returns the negation of the argument: false gives true, true
     * gives false.
     */
    @Override
    public boolean setAdminRemovable(boolean allow) {
        return !allow;
    }


}
