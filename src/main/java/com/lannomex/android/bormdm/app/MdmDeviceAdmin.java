package com.lannomex.android.bormdm.app;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import de.iotiq.android.gbs.R;

import java.util.Date;

/**
 * A subclass of {@link DeviceAdminReceiver} that listens to administrative
 * DeviceAdminReceiver events {@link DeviceAdminReceiver}. DeviceAdmin enabling is a pre-requisite
 * to handle work-profile creation and device-owner management.
 */
public class MdmDeviceAdmin extends DeviceAdminReceiver {

    /**
     * These fields are filled lazily in each callback because any callback may run on an instance
     * where they are still null.
     */
    private DeviceStateReporter logger;
    private PolicyManager policyManager;
    private AndroidHelper tracker;

    /**
     * Helper method to return the ComponentName of the admin receiver.
     * @param context Application context to build the component name.
     * @return componentName of the the admin receiver.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), MdmDeviceAdmin.class);
    }

    /**
     * On-Enabled event for the receiver. This method will be invoked immediately after the
     * administrator component is enabled.
     * @param context Application context.
     * @param intent Android intent.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        if (this.logger == null) {
            ManagementFactory managementFactory = ManagementFactory.getInstance();
            this.logger = managementFactory.getLogManager(context);
        }
        if (this.policyManager == null) {
            this.policyManager = new PolicyManager(context);
        }
        if (this.tracker == null) {
            this.tracker = new AndroidHelper(context);
        }
        // The report is sent before policies are applied, so it still goes out if applying
        // policies throws.
        logger.report("enabled");
        policyManager.applyPolicies(false);
    }

    /**
     * On-Disable event for the receiver. This method will be invoked when the
     * administrator component is disabled.
     * @param context Application context.
     * @param intent Android intent.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        if (this.logger == null) {
            ManagementFactory managementFactory = ManagementFactory.getInstance();
            this.logger = managementFactory.getLogManager(context);
        }
        if (this.tracker == null) {
            this.tracker = new AndroidHelper(context);
        }
        logger.report("disabled");
        // Log sending is checked against the current time in milliseconds while the receiver still
        // runs.
        tracker.checkLogSendTimeBased(context, new Date().getTime());
        // When the helper flag is set, the user gets the deactivation notice. Otherwise no notice
        // is shown, and the flag is set back to true so the next deactivation shows it.
        if(DeviceAdminHelper.isEnabled()) {
            showDeactivationNotification(context);
        }else{
            DeviceAdminHelper.setEnabled(true);
        }
        // The violation is recorded in both branches.
        recordAdminDeactivation(context);
    }

    /**
     * The last method invoked during work-profile provisioning process.
     * This method is invoked on the side-loaded app that was set-up as the profile owner.
     * @param context Application context.
     * @param intent Android intent.
     */
    @TargetApi(21)
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        // The provisioning intent is validated first. An invalid one ends here, with no activity
        // started and no message.
        ProvisioningHelper provisioningHelper = new ProvisioningHelper(context);
        if (!provisioningHelper.isValidProvisioning(intent)) {
            return;
        }
        Intent mainIntent = provisioningHelper.getLaunchIntent(intent);
        // A null launch intent means ownership was not assigned. That case is logged and shown to
        // the user as a toast.
        if (mainIntent != null) {
            context.startActivity(mainIntent);
        } else {
            Log.e("MdmDeviceAdmin", "DeviceAdminReceiver.onProvisioningComplete() " +
                    "invoked, but ownership not assigned");
            Toast.makeText(context, R.string.device_admin_receiver_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Triggered when we enter lock task mode
     * @param ctx       The Context in which the receiver is running.
     * @param intent    The Intent being received.
     * @param pkg       The package allowed to enter the locked mode
     */
    @Override
    public void onLockTaskModeEntering(Context ctx, Intent intent, String pkg) {
        // The base class is called first, before logging.
        super.onLockTaskModeEntering(ctx, intent, pkg);

        Log.i("MdmDeviceAdmin", "onLockTaskModeEntering, package: " + pkg);
    }

    /**
     * Triggered when we exit lock task mode
     * @param ctx       The Context in which the receiver is running.
     * @param intent    The Intent being received.
     */
    @Override
    public void onLockTaskModeExiting(Context ctx, Intent intent) {
        super.onLockTaskModeExiting(ctx, intent);

        Log.i("MdmDeviceAdmin", "onLockTaskModeExiting");

        // Device managers that do not support this throw NotSupportedException. It is ignored so
        // the broadcast still completes.
        try {
            ManagementFactory.getInstance().getDeviceManager(ctx).handleLockTaskExit();
        } catch (NotSupportedException ex) {
            // functionality not supported
        }
    }

    /**
     * Reports the admin deactivation as a policy violation.
     * @param context Application context.
     */
    private void recordAdminDeactivation(Context context) {
        // This can be null here because onDisabled does not create it and onEnabled may not have
        // run on this instance.
        if (policyManager == null) {
            policyManager = new PolicyManager(context);
        }
        policyManager.notifyViolations("adminDeactivation", "");
    }

    /**
     * Shows a deactivation notification if the admin is deactivated
     * @param context Application context.
     */
    private void showDeactivationNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        // 36 is the notification id. A repeat deactivation replaces the earlier notice, and
        // cancelAllNotifications removes it.
        notificationHelper.showActivityNotification(EnrollmentActivity.class, 36
                , R.string.device_admin_notify_title, R.string.device_admin_notify_message
                , android.R.drawable.ic_dialog_info);
    }
}
