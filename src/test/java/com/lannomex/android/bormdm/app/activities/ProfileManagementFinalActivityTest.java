/*
 * Follows provisioning to its end. provisioningComplete hands the completion broadcast straight to
 * MdmDeviceAdmin.onReceive, and the tests read the started activity to see where the agent goes
 * next. A profile owner is sent to ProfileManagementFinalActivity with the admin extras passed
 * along, and from there to enrollment. A device owner goes straight to enrollment, and with
 * neither owner only a failure toast appears. The last test starts from the enrollment screen on
 * the personal side and follows the work-profile request to ActivityParentPmFinal.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import com.google.android.gsf.GservicesProvider;
import com.lannomex.android.bormdm.app.ActivityParentPmFinal;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.ProfileManagementFinalActivity;
import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import de.iotiq.android.gbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The last step of the work-profile setup: the system tells the device admin that provisioning is
 * complete, and the agent continues in the profile (final screen, then enrollment) or, on the
 * personal side, closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagementFinalActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The application's queue of started activities and services, which every test reads.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), MdmDeviceAdmin.class);

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Builds the completion intent aimed at the agent's admin and adds the admin extras only when
     * they are given. Calling onReceive directly skips broadcast delivery.
     */
    private void provisioningComplete(PersistableBundle adminExtras) {
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin);
        if (adminExtras != null) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        }
        new MdmDeviceAdmin().onReceive(context, intent);
    }

    @Test
    public void workProfileGoesOnFromTheFinalScreenToEnrollment() {
        shadowOf(dpm()).setActiveAdmin(admin);
        shadowOf(dpm()).setProfileOwner(admin);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("account", "anna@example.com");
        provisioningComplete(extras);

        Intent opened = app.getNextStartedActivity();
        assertEquals(ProfileManagementFinalActivity.class.getName(), opened.getComponent().getClassName());
        // The extras bundle is passed on to the final screen, checked here by its account entry.
        PersistableBundle passed = opened.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("anna@example.com", passed.getString("account"));

        ProfileManagementFinalActivity activity = Robolectric.buildActivity(ProfileManagementFinalActivity.class, opened)
                .setup().get();
        // The start button sends the user to enrollment and closes this screen.
        activity.findViewById(R.id.beginWorkProfileSessionButton).performClick();

        assertEquals(EnrollmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceOwnerGoesStraightToEnrollment() {
        shadowOf(dpm()).setActiveAdmin(admin);
        shadowOf(dpm()).setDeviceOwner(admin);
        provisioningComplete(null);
        assertEquals(EnrollmentActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisioningWithoutOwnershipIsReported() {
        // No admin or owner was set up, so no screen opens and the failure toast is shown instead.
        provisioningComplete(null);
        assertNull(app.getNextStartedActivity());
        assertEquals(context.getString(R.string.device_admin_receiver_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalSideSetsUpAWorkProfileThenMarksTheParentStopsTheServiceAndCloses() {
        // The work-profile path is tried with the managed-users feature turned on and a Gservices
        // provider registered under its authority.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        Robolectric.setupContentProvider(GservicesProvider.class, "com.google.android.gsf.gservices");
        EnrollmentActivity screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        screen.findViewById(R.id.workProfileButton).performClick();
        // The button requests ACTION_PROVISION_MANAGED_PROFILE for a result, and a RESULT_OK with
        // no data is fed back to it.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.getAction());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityParentPmFinal.class.getName(), intent.getComponent().getClassName());
        // Only created, not started or resumed, so the checks below follow onCreate alone.
        ActivityParentPmFinal activity = Robolectric.buildActivity(ActivityParentPmFinal.class, intent).create().get();

        // The personal side is now marked as the parent of a work profile.
        assertTrue(new PrefManager(context).isParentOfWorkProfile());
        // Drains the started services and keeps the last one. It must be AlwaysRunningService,
        // sent with the stop_service action.
        Intent stop = null;
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            stop = started;
        }
        assertEquals(AlwaysRunningService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop_service", stop.getAction());
        assertTrue(activity.isFinishing());
    }
}
