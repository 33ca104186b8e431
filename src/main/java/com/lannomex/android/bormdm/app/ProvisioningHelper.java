package com.lannomex.android.bormdm.app;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

/**
 * Handles the end of managed provisioning: checks the completion intent and builds the intent of
 * the screen that continues the setup.
 */
public class ProvisioningHelper {

    private final Context context;

    public ProvisioningHelper(Context context) {
        this.context = context;
    }

    public boolean isValidProvisioning(Intent intent) {
        return intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE.equals(intent.getAction());
    }

    /**
     * A profile owner goes on to ProfileManagementFinalActivity (which enables the profile), a
     * device owner to enrollment. Null when the app owns neither. The admin extras of the
     * provisioning (setup wizard flag, account name) are passed along.
     */
    @TargetApi(21)
    public Intent getLaunchIntent(Intent intent) {
        Intent launch;
        if (AppUtils.isProfileOwner(context)) {
            launch = new Intent(context, ProfileManagementFinalActivity.class);
        } else if (AppUtils.isDeviceOwner(context)) {
            launch = new Intent(context, EnrollmentActivity.class);
        } else {
            return null;
        }
        PersistableBundle adminExtras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        if (adminExtras != null) {
            launch.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launch;
    }
}
