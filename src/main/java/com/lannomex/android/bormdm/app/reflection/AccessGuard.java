package com.lannomex.android.bormdm.app.reflection;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;

/**
 * Guards the reflective enterprise calls: they need this app as active device admin. Without it a
 * SecurityException is thrown, as the enterprise policies themselves would throw.
 */
public final class AccessGuard {

    private AccessGuard() {
    }

    public static void check(Context context) {
        if (!new AndroidHelper(context).isDeviceAdminActive()) {
            throw new SecurityException("Device admin is not active");
        }
    }

    public static void ensureAccess(Context context) {
        check(context);
    }

    /**
     * Same check for a caller that holds its device admin reference; null means no admin.
     */
    public static void verify(Object deviceAdmin) {
        if (deviceAdmin == null) {
            throw new SecurityException("No device admin");
        }
        if (deviceAdmin instanceof Context) {
            check((Context) deviceAdmin);
        }
    }
}
