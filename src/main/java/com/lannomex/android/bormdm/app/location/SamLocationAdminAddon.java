/*
 * Extends the Samsung location admin by sending GPS switching and provider-state queries through a
 * ReflectiveInvoker bound to "getLocationPolicy" instead of a direct call. Each call first runs
 * AccessGuard.check on the inherited context. A SecurityException from the invoked method is
 * logged and reported as false.
 */
package com.lannomex.android.bormdm.app.location;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.reflection.AccessGuard;
import com.lannomex.android.bormdm.app.reflection.ReflectiveInvoker;

public class SamLocationAdminAddon extends SamsungLocationAdmin {


    private final ReflectiveInvoker reflector;

    public SamLocationAdminAddon(Context context) {
        super(context);

        // Every later invoke goes through the object that "getLocationPolicy" returns, so the
        // method names passed below are looked up on that policy.
        reflector = new ReflectiveInvoker(context, "getLocationPolicy");
    }

    @Override
    public boolean changeGpsState(boolean state) {
        AccessGuard.check(context);
        try {
            return reflector.invoke("startGPS", state);
        } catch (SecurityException e) {
            AppLogger.warn("SamLocationAdminAddon", "SecurityException: " + e.getMessage());
        }
        // Reached only after a SecurityException, so a false result cannot tell a refused call
        // from a real false.
        return false;
    }

    @Override
    public boolean isProviderEnabled(String provider) {
        AccessGuard.check(context);
        try {
            return reflector.invoke("getLocationProviderState", provider);
        } catch (SecurityException e) {
            AppLogger.warn("SamLocationAdminAddon", "SecurityException: " + e.getMessage());
        }
        return false;
    }

}
