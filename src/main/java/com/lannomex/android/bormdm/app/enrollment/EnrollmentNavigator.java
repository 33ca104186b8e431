/*
 * Decides whether an enrolled device may open the dashboard, and starts the dashboard, enrollment
 * or locked-out activity. canOpenDashboard combines stored enrollment state from PrefManager with
 * permission and device-admin checks. The open methods start activities with flags that let them
 * run from a non-activity context.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.DeviceAdminHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.LockedOutDeviceActivity;

public class EnrollmentNavigator {

    private final Context context;

    private PrefManager prefs;
    private SamsungHelper samsungHelper;
    private DeviceAdminHelper adminHelper;


    public EnrollmentNavigator(Context context, PrefManager prefs) {
        this.context = context;
        this.prefs = prefs;
        this.adminHelper = new DeviceAdminHelper(context.getApplicationContext());
        this.samsungHelper = new SamsungHelper(context);
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Every check must pass: a registration id, stored credentials and an active device admin.
     * Outside a work profile, it also needs write-settings permission on Android M and later and,
     * where the Samsung enterprise API is supported, password-policy access. A work profile skips
     * those two checks.
     */
    public boolean canOpenDashboard() {

        if (!hasRegistrationId()) {
            return false;
        }
        if (!prefs.hasCredentials()) {
            return false;
        }

        if (!AppUtils.isWorkProfile(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(context)) {
                    return false;
                }
            }
            if (samsungHelper.isEnterpriseSupported()) {
                if (!samsungHelper.canUsePasswordPolicy()) {
                    return false;
                }
            }
        }
        if (!adminHelper.isAdminActive()) {
            return false;
        }

        return true;
    }

    public void openDashboard() {
        Intent i = new Intent(context, BasicDashboardActivity.class);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TOP removes activities above
        // an existing instance of the target.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public void openEnrollment() {
        Intent i = new Intent(context, EnrollmentActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public void openLockedOutScreen() {
        Intent openLockedOut = new Intent(context, LockedOutDeviceActivity.class);
        // The locked-out screen is always told hasPassword is true.
        openLockedOut.putExtra("hasPassword", true);
        openLockedOut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(openLockedOut);
    }

    public boolean isEmptyString(String str) {
        return str.length() == 0;
    }


    /**
     * Checks the stored registration id; an empty id counts as none.
     */
    public boolean hasRegistrationId() {
        return !prefs.getRegistrationId().equals("");
    }

}
