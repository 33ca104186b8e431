/*
 * Switches single device features through DevicePolicyManager calls, system settings and intents:
 * storage encryption, camera, airplane mode, location mode, mobile data, screen sharing and
 * password reset. The constructor looks up the DevicePolicyManager once and builds the
 * MdmDeviceAdmin component that every policy call uses. The encryption, camera and password
 * methods first check that this admin is active, and return quietly or return false when it is
 * not. The settings-based methods write through the content resolver of the context kept at
 * construction, which subclasses in this package also read.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.activities.QuickSupportSharingActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;

public class DeviceFeatureManager {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    /**
     * Package-visible so subclasses such as ScreenShareDeviceManager can start services and
     * activities with the same context.
     */
    final Context context;

    public DeviceFeatureManager(Context context) {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
    }

    /**
     * Maps the platform status code to a lowercase string, e.g.
     * ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY gives "active_default_key"; a code not listed yields
     * null, so callers must handle null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public String getEncryptionStatus(Context context) {
        final String status;
        int statusCode = devicePolicyManager.getStorageEncryptionStatus();
        switch (statusCode) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                status = "unsupported";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                status = "inactive";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                status = "activating";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                status = "active";
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
                status = "active_default_key";
                break;
            default:
                status = null;
        }
        return status;
    }

    /**
     * Returns false without calling the platform when the admin is inactive or the user has not
     * granted the encrypted-storage policy. Requesting encryption here does not itself encrypt the
     * device; enforceEncryption opens the system screen that does.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean setStorageEncryption(boolean encrypt) throws NotSupportedException {
        if (!devicePolicyManager.isAdminActive(adminComponent)
           || !devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_ENCRYPTED_STORAGE)) {
            return false;
        }
        int status = devicePolicyManager.setStorageEncryption(adminComponent, encrypt);
        // Reads the status again after the call; this is logged only and does not affect the
        // return value.
        AppLogger.debug("DeviceManagerHelper", "encryption status=" + devicePolicyManager.getStorageEncryptionStatus());
        // When enabling, only ACTIVE counts as success; when disabling, only INACTIVE does. Any
        // other status returns false.
        return (status == (encrypt ? DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                : DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE));
    }

    /**
     * Opens the system encryption screen only when all of these hold: the admin is active with the
     * encrypted-storage policy, this admin has requested encryption, and storage is currently
     * INACTIVE. ACTIVATING or already active storage returns without action, so repeated calls do
     * not reopen the screen.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void enforceEncryption(Context context) throws NotSupportedException {
        if (!devicePolicyManager.isAdminActive(adminComponent)
                || !devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_ENCRYPTED_STORAGE)) {
            return;
        }
        boolean shouldEncrypt = devicePolicyManager.getStorageEncryption(adminComponent);
        if (!shouldEncrypt || devicePolicyManager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
            return;
        }
        startEncryptionActivity();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an Activity; if
     * nothing handles the action, the failure is logged and the call returns normally.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startEncryptionActivity() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("DeviceManagerHelper", "ActivityNotFoundException in startEncryptionActivity: " + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setCameraAllowed(boolean allow) throws NotSupportedException {
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            return;
        }
        // false disables the camera and true re-enables it. Nothing happens while the admin is
        // inactive.
        devicePolicyManager.setCameraDisabled(adminComponent, !allow);
    }


    /**
     * Writes AIRPLANE_MODE_ON as 1 when the argument is true, then broadcasts
     * ACTION_AIRPLANE_MODE_CHANGED with a matching "state" extra so listeners learn of the change.
     * FLAG_RECEIVER_REPLACE_PENDING lets a newer broadcast replace one not yet delivered. No
     * exception is caught, so a denied settings write reaches the caller.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setAirplaneMode(boolean allow) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, allow ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        intent.putExtra("state", allow);
        context.sendBroadcast(intent);
    }

    /**
     * Enabling selects high-accuracy location mode, and disabling selects battery saving, which
     * still leaves network location on. Any exception, such as a missing secure-settings
     * permission, is logged and returns false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean setGpsEnabled(boolean enable) {
        try {
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    enable ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
            return true;
        } catch (Exception e) {
            AppLogger.error("DeviceManagerHelper", "Exception at setGps: " + e.getMessage());
        }
        return false;
    }

    /**
     * When enabling and ScreenShareService is not running, QuickSupportSharingActivity is opened
     * with the params; if the service is running, the params go to it under the UPDATE action
     * instead. Disabling sends the STOP action through startService. SINGLE_TOP avoids stacking a
     * second copy of the activity when it is already on top.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setScreenSharing(boolean enable, QuickSupportParams params) throws NotSupportedException {

        if (enable) {

            if (!new AndroidHelper(context).isServiceRunning(ScreenShareService.class)) {
                Intent intent = new Intent(context, QuickSupportSharingActivity.class);
                intent.putExtra("com.lannomex.android.bormdm.app.quick_support_service_params", params);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, ScreenShareService.class);
                intent.setAction("com.lannomex.android.bormdm.app.UPDATE_SCREEN_SHARING");
                intent.putExtra("com.lannomex.android.bormdm.app.quick_support_service_params", params);

                context.startService(intent);
            }
        } else {
            Intent intent = new Intent(context, ScreenShareService.class);
            intent.setAction("com.lannomex.android.bormdm.app.STOP_SCREEN_SHARING");
            context.startService(intent);
        }

    }

    /**
     * Switches mobile data; TelephonyManager.setDataEnabled needs MODIFY_PHONE_STATE (system app)
     * and is hidden below API 26.
     */
    public boolean setMobileData(boolean enabled) {
        try {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Invoking setDataEnabled by reflection lets this compile where the method is hidden.
            // A missing method, a denied permission or any other failure lands in the catch and
            // returns false.
            android.telephony.TelephonyManager.class.getMethod("setDataEnabled", boolean.class).invoke(tm, enabled);
            return true;
        } catch (Exception e) {
            AppLogger.warn("DeviceManagerHelper", "Exception at setMobileData: " + e);
        }
        return false;
    }

    /**
     * Returns the platform's result for setting the new password with no flags, or false when the
     * admin is inactive.
     */
    boolean resetPassword(String password) {
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            return devicePolicyManager.resetPassword(password, 0);
        }
        return false;
    }
}
