/*
 * Each test sends a device-admin broadcast addressed to MdmDeviceAdmin's component and drains the
 * main looper, so onReceive has run before the checks. The checks cover the notification with id
 * 36, the last POST to /violations on the MdmServer and the device log. Teardown sets
 * DeviceAdminHelper's static enabled flag back to true, so a test that changes it cannot leak into
 * the next one.
 */
package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device admin callbacks the system sends to the manifest's MdmDeviceAdmin: enabled is written to the
 * device log; disabled by the user is shown and reported to the server as a violation.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmDeviceAdminTest {

    private Context context;
    private MdmServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        DeviceAdminHelper.setEnabled(true);
        server.stop();
    }

    private void adminBroadcast(String action) {
        // The explicit component delivers the intent only to MdmDeviceAdmin, as the system does
        // for admin callbacks.
        context.sendBroadcast(new Intent(action).setComponent(MdmDeviceAdmin.getComponentName(context)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void enabledIsWrittenToDeviceLog() throws Exception {
        adminBroadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);

        // The enable callback writes its entry to the device log; no server policy is needed for
        // this.
        assertTrue(TestEnrollment.deviceLog(context).contains("\"value\":\"enabled\""));
    }

    @Test
    public void disabledByUserIsShownAndReportedAsViolation() throws Exception {
        // Pushes the policy that lists adminDeactivation among the admin violations; its name is
        // what the report below must carry as its type.
        TestEnrollment.pushPolicy(context, server, "admin", "violations", "adminDeactivation");

        adminBroadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        // The report is sent in the background, so the test waits until the server has received
        // it.
        TestEnrollment.idleUntil(() -> server.last("POST", "/violations") != null);

        assertNotNull(shadowOf(notifications).getNotification(36));
        assertEquals("adminDeactivation", server.last("POST", "/violations").json().get("type").getAsString());
        // The user's disable shows notification 36, reports the violation and also logs the
        // disabled value.
        assertTrue(TestEnrollment.deviceLog(context).contains("\"value\":\"disabled\""));
    }

    @Test
    public void disabledByAgentShowsNoNotice() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is marked active first, so removeAdmin has an active admin to remove.
        shadowOf(dpm).setActiveAdmin(MdmDeviceAdmin.getComponentName(context));
        // The agent removes its own admin before the disable callback arrives.
        new DeviceAdminHelper(context).removeAdmin();

        adminBroadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);

        // A disable the agent caused itself shows no notice, and the helper's enabled flag stays
        // true.
        assertNull(shadowOf(notifications).getNotification(36));
        assertTrue(DeviceAdminHelper.isEnabled());
    }
}
