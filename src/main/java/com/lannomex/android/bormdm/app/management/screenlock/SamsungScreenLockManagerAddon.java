/*
 * Overrides the Samsung password change so that enforcePwdChange is called by name through a
 * ReflectiveInvoker built with getPasswordPolicy, after AccessGuard.check runs on the stored
 * context.
 */
package com.lannomex.android.bormdm.app.management.screenlock;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.reflection.AccessGuard;
import com.lannomex.android.bormdm.app.reflection.ReflectiveInvoker;

public class SamsungScreenLockManagerAddon extends SamsungScreenLockManager {
    private final ReflectiveInvoker reflector;
    private final Context context;

    public SamsungScreenLockManagerAddon(final Context context) {
        // The parent constructor still fetches the enterprise manager, but this override never
        // reaches the parent's cached PasswordPolicy because it replaces that path entirely.
        super(context);
        this.context = context;
        this.reflector = new ReflectiveInvoker(context, "getPasswordPolicy");
    }

    @Override
    public boolean enforcePasswordChange() {
        AccessGuard.check(this.context);

        try {
            this.reflector.invoke("enforcePwdChange");
            return true;
        } catch (SecurityException securityException) {
            AppLogger.warn("SamScreenLockManAddon", "SecurityException: " + securityException.getMessage());
            return false;
        }
    }
}
