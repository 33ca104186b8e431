/*
 * Grants or revokes runtime permissions for this app's own package through the enterprise
 * application policy and reports the outcome as a boolean.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.sec.enterprise.AppIdentity;

public class AppManagementV5_6 extends AppManagementV5 {
    public AppManagementV5_6(Context context) {
        super(context);
    }

    @Override
    public boolean grantRuntimePermissions(boolean state) throws NotSupportedException {
        boolean result = false;
        try {
            // Targets the calling app itself: the identity is built from context.getPackageName(),
            // and the policy is fetched fresh from the "enterprise_policy" system service for this
            // call.
            AppIdentity componentName = new AppIdentity(context.getPackageName(), null);
            ApplicationPolicy appPolicy = ((EnterpriseDeviceManager) context.getSystemService("enterprise_policy")).getApplicationPolicy();
            int status = appPolicy.applyRuntimePermissions(componentName, null, state ? 1 : 0);

            // A status of 0 counts as success. Any other value is logged as a failure and the
            // method returns false, as it also does after a SecurityException.
            if (status == 0) {
                AppLogger.verbose("SamsungAppManagerMdm5", "Granted runtime permissions to package successfully");
                result = true;
            } else {
                AppLogger.error("SamsungAppManagerMdm5", "Failed to grant runtime permissions: " + status);
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManagerMdm5", "SecurityException in forceAllPermissions: " + e.getMessage());
        }

        return result;
    }
}
