/*
 * Forces a password change through the Samsung enterprise PasswordPolicy. It returns true when
 * enforcePwdChange runs and false when it throws a SecurityException.
 */
package com.lannomex.android.bormdm.app.management.screenlock;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.SamsungHelper;

public class SamsungScreenLockManager extends ScreenLockManager {
    private PasswordPolicy passwordPolicy;
    private EnterpriseDeviceManager enterpriseManager;

    public SamsungScreenLockManager(final Context context) {
        super(context);
        enterpriseManager = new SamsungHelper(context).getEnterpriseManager();
    }

    @Override
    public boolean enforcePasswordChange() {
        // The policy is fetched on the first call and kept in the field for later calls; the
        // constructor only stores the enterprise manager.
        if (this.passwordPolicy == null) {
            this.passwordPolicy = enterpriseManager.getPasswordPolicy();
        }

        try {
            this.passwordPolicy.enforcePwdChange();
            return true;
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungScreenLockMan", "SecurityException: " + securityException.getMessage());
        }

        return false;
    }
}
