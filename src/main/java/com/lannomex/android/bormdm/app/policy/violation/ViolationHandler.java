package com.lannomex.android.bormdm.app.policy.violation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.DeviceAdminHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles one violation type named in a policy's "violations" list (e.g. simChange,
 * appInstallation, appUninstallation, fakeGPS, adminDeactivation). Events of that type are
 * reported to the server through the violations queue.
 */
public class ViolationHandler {

    private static final String TAG = "ViolationHandler";
    private static final String ADMIN_DEACTIVATION = "adminDeactivation";
    private static final String FAKE_GPS = "fakeGPS";
    private static final String MOCK_LOCATION_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION";

    /**
     * States already reported by apply in this process, so each is reported once while it lasts.
     */
    private static final Set<String> reportedStates = new HashSet<>();

    private final Context context;
    private final String violation;

    public ViolationHandler(Context context, String violation) {
        this.context = context;
        this.violation = violation;
    }

    /**
     * Checks the violations that are a device state rather than an event: an inactive device
     * admin, and mock locations allowed in the settings.
     */
    public void apply() {
        boolean violated;
        if (ADMIN_DEACTIVATION.equals(violation)) {
            violated = !new DeviceAdminHelper(context).isAdminActive();
        } else if (FAKE_GPS.equals(violation)) {
            violated = "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
        } else {
            return;
        }
        synchronized (reportedStates) {
            if (!violated) {
                reportedStates.remove(violation);
                return;
            }
            if (!reportedStates.add(violation)) {
                return;
            }
        }
        report(violation, "");
    }

    /**
     * Reports the event when its code is the type this handler watches. For fakeGPS the extra is
     * an installed package, and only a package asking for mock locations counts.
     */
    public void notifyViolation(String code, String extra) {
        if (violation == null || !violation.equals(code)) {
            return;
        }
        if (FAKE_GPS.equals(code) && !requestsMockLocation(extra)) {
            return;
        }
        report(code, extra);
    }

    private boolean requestsMockLocation(String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (MOCK_LOCATION_PERMISSION.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warn(TAG, "Package not found: " + packageName);
        }
        return false;
    }

    private void report(String code, String extra) {
        AppLogger.info(TAG, "Violation " + code + " " + extra);
        ViolationAlarmRequest request = new ViolationAlarmRequest(code, extra, PolicyManager.getLastLocation());
        ViolationClient.getInstanceForUser(context, new PrefManager(context).getUserName()).enqueueAndSend(request);
    }
}
