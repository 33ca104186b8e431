/*
 * Adds account-addition control to SamsungEmailManager by passing the flag to the Samsung
 * EmailPolicy; it returns false both when the policy reports false and when a SecurityException is
 * caught.
 */
package com.lannomex.android.bormdm.app.management.email;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

public class SamsungEmailPolicyManager extends SamsungEmailManager {
    public SamsungEmailPolicyManager(final Context context) {
        super(context);
    }

    @Override
    public boolean allowAccountAddition(final boolean value) {
        try {
            return this.emailPolicy.allowAccountAddition(value);
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManagerMdm4", "SecurityException: " + securityException.getMessage());
        }

        return false;
    }
}
