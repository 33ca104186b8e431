/*
 * Applies screen lock password rules to the parent profile by sending the quality setting, the
 * quality query and the sufficiency check to the DevicePolicyManager from getParentProfileInstance
 * instead of the base manager. Other inherited methods, such as setMaximumTimeToLock and
 * lockDevice, still act through the base manager.
 */
package com.lannomex.android.bormdm.app.management.screenlock;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.activities.PasswordChangeInfoActivity;

public class ParentProfileScreenLockManager extends ScreenLockManager {
    private DevicePolicyManager parentPolicyManager;

    public ParentProfileScreenLockManager(final Context context) {
        super(context);
        // Uses the component from MdmDeviceAdmin.getComponentName, while the calls below pass the
        // base adminComponent.
        parentPolicyManager = devicePolicyManager.getParentProfileInstance(MdmDeviceAdmin.getComponentName(context));
    }

    @Override
    public int getPasswordQuality() {
        if (!isAdminActive()) {
            return -1;
        }
        return parentPolicyManager.getPasswordQuality(adminComponent);
    }

    /**
     * Overrides the Integer overload, which the base class forwards to its int overload; the int
     * overload itself still targets the base manager.
     */
    @Override
    public boolean setPasswordQuality(final Integer passwordQuality) {
        if (!isAdminActive() || !hasPasswordPolicy()) {
            return false;
        }

        try {
            parentPolicyManager.setPasswordQuality(adminComponent, passwordQuality);
        } catch (SecurityException securityException) {
            return false;
        }

        return true;
    }

    @Override
    public boolean checkPasswordSufficient() {
        // Starts as true, so an inactive admin, a missing password policy or a caught
        // SecurityException all report the password as sufficient.
        boolean passwordSufficient = true;

        if (AppUtils.isDeviceAdminActive(context) && hasPasswordPolicy()) {
            try {
                passwordSufficient = parentPolicyManager.isActivePasswordSufficient();
            } catch (SecurityException securityException) {
            }
        }

        return passwordSufficient;

    }

    @Override
    public void showPasswordChangeInfo() {
        Intent intent = new Intent(context, PasswordChangeInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sets ParentProfileFlag to true, an extra that the base openPasswordChangeInfo path does
        // not add.
        intent.putExtra("ParentProfileFlag", true);
        context.startActivity(intent);
    }
}
