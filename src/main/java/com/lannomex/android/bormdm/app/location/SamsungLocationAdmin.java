/*
 * Switches GPS through the LocationPolicy of the Samsung EnterpriseDeviceManager, which
 * SamsungHelper supplies at construction, and reports that forcing GPS is supported.
 */
package com.lannomex.android.bormdm.app.location;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.LocationPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.SamsungHelper;

public class SamsungLocationAdmin extends LocationAdministrator {

    private EnterpriseDeviceManager enterpriseManager;

    public SamsungLocationAdmin(Context context) {
        super(context);
        SamsungHelper sh = new SamsungHelper(context);
        this.enterpriseManager = sh.getEnterpriseManager();
    }

    @Override
    public boolean changeGpsState(boolean state) {
        // The policy is fetched again on every call rather than kept in a field. A
        // SecurityException from startGPS is logged and turned into false.
        LocationPolicy lp = enterpriseManager.getLocationPolicy();
        try {
            return lp.startGPS(state);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungLocationAdmin", "SecurityException: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean canForceGps() {
        return true;
    }

}
