/*
 * Wraps the system DevicePolicyManager for this app's MdmDeviceAdmin receiver. It reports whether
 * the admin is active, builds the intents that ask the user to activate it or to start
 * managed-profile provisioning, removes it, and wipes the device. A wipe first asks the device
 * settings manager from ManagementFactory to allow factory reset and then calls wipeData. It runs
 * only when the admin is active and holds the wipe policy. A static enabled flag is shared by
 * every instance and is cleared by removeAdmin.
 */
package com.lannomex.android.bormdm.app;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;

public class DeviceAdminHelper {
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DeviceAdminHelper.enabled = enabled;
    }

    /**
     * Static, so one value spans all helpers; it starts true and is changed only by removeAdmin or
     * setEnabled.
     */
    private static boolean enabled = true;
    private DevicePolicyManager policyManager;
    private final ComponentName adminComponent;
    private final Context context;

    public DeviceAdminHelper(Context context) {
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        // The null checks on policyManager in the methods below guard against a null result from
        // this lookup.
        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.context = context;
    }

    public DevicePolicyManager getPolicyManager() {
        return policyManager;
    }

    public boolean isAdminActive() {
        return policyManager != null && policyManager.isAdminActive(adminComponent);
    }

    public Intent createAddAdminIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public Intent createProvisioningIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);

        // On M and later the admin component and the skip-encryption extra are set; on older
        // releases only the package-name extra is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, true);
        } else {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, adminComponent.getPackageName());
        }
        return intent;
    }

    public void removeAdmin() {
        // The flag is cleared even when policyManager is null and nothing is removed.
        enabled = false;
        if (policyManager != null) {
            policyManager.removeActiveAdmin(adminComponent);
        }
    }

    public boolean wipeDevice(boolean wipeSdCard) {
        // Both the active admin and the granted wipe policy are required; without either, false is
        // returned and no wipe is tried.
        if (isAdminActive() && hasWipePolicy()) {
            try {
                allowFactoryReset();
                // With wipeSdCard true the external-storage flag is passed; otherwise 0 is passed
                // and only the default data is wiped.
                policyManager.wipeData(wipeSdCard ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
                return true;
            } catch (SecurityException e) {
                Log.e("DeviceRegCtrl", "wipeData: ", e);
            }
        }

        return false;
    }

    private void allowFactoryReset() {
        DeviceSettingsManager controller = ManagementFactory.getInstance().getDeviceManager(context);
        // A manager that cannot change this setting throws NotSupportedException, which is ignored
        // so the wipe still goes ahead.
        try {
            controller.setFactoryResetAllowed(true);
        } catch (NotSupportedException exc) {

        }
    }

    private boolean hasWipePolicy() {
        return policyManager != null && policyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_WIPE_DATA);
    }
}
