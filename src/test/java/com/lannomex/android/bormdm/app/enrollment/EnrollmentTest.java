/*
 * Walks enrollment on EnrollmentActivity against a test MDM server. It covers sign-in with user
 * name and password, sign-in with a provisioning token, the later device-admin and write-settings
 * steps, and the options menu. setUp starts the server with one known account and builds the
 * screen. signIn fills the form with the server's URL and waits in two phases: first for the
 * request to arrive, then for the answers to be handled on the main looper. lastStarted drains the
 * started-activity queue so each check sees the newest intent.
 */
package com.lannomex.android.bormdm.app.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Enrollment from the first screen against the MDM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private MdmServer server;
    private ActivityController<EnrollmentActivity> controller;
    private EnrollmentActivity screen;

    @Before
    public void setUp() throws Exception {
        server = new MdmServer();
        // The only account the server accepts, and the one the tests sign in with.
        server.addUser("anna", "secret");
        // Registers a content provider at this authority before the screen is built, so queries to
        // it during enrollment find a provider.
        Robolectric.setupContentProvider(com.google.android.gsf.GservicesProvider.class, "com.google.android.gsf.gservices");
        controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String user, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.serverUrlEditText)).setText(server.url());
        ((EditText) screen.findViewById(R.id.userNameEditText)).setText(user);
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText(password);
        screen.findViewById(R.id.signInButton).performClick();
        // Up to 100 polls 50 ms apart, five seconds in all, waiting for the sign-in POST to reach
        // the server.
        for (int i = 0; i < 100 && server.last("POST", "/auth/signin") == null; i++) {
            Thread.sleep(50);
        }
        // Then two seconds more, idling the main looper at each step, so the server's answers and
        // the device registration that follows them are handled.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void enrollsFromFirstScreen() throws Exception {
        signIn("anna", "secret");

        PrefManager prefs = new PrefManager(screen);
        assertTrue(prefs.hasCredentials());
        assertEquals(server.url(), prefs.getServerUrl());
        assertEquals(1, server.devices().size());
        // The device is registered with the push id the app stored in its preferences.
        assertEquals(prefs.getRegistrationId(), server.last("POST", "/devices").json().get("androidPushId").getAsString());
        // After sign-in, the status names the device-admin step as the next one.
        assertEquals(screen.getString(R.string.enrollment_status_device_admin),
                ((TextView) screen.findViewById(R.id.enrollmentStatusTextView)).getText().toString());

        // A plain device: the device admin and the write-settings steps lead to the dashboard.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED leaves write-settings ungranted, so that step is still pending after the
        // device admin.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.findViewById(R.id.enrollmentStepButton).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, lastStarted().getAction());
        DevicePolicyManager dpm = (DevicePolicyManager) screen.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(MdmDeviceAdmin.getComponentName(screen));
        // Granting the admin in the shadow and then pausing and resuming makes the screen check
        // its steps again, as it does on returning from system settings.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.enrollment_status_write_settings),
                ((TextView) screen.findViewById(R.id.enrollmentStatusTextView)).getText().toString());

        screen.findViewById(R.id.enrollmentStepButton).performClick();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, lastStarted().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        // With both steps done, the screen starts the dashboard and finishes itself.
        assertEquals(BasicDashboardActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Drains every intent started so far and returns the last one, or null if none was started.
     */
    private Intent lastStarted() {
        Intent last = null;
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null;
                next = shadowOf(screen).getNextStartedActivity()) {
            last = next;
        }
        return last;
    }

    @Test
    public void optionsMenuSyncsAndOpensHelp() throws Exception {
        signIn("anna", "secret");
        // The sync asks the server for this device's default settings, at a path keyed by its
        // udid.
        String settings = "/devices/" + new AndroidHelper(screen).getUdid() + "/defaultsettings";
        shadowOf(screen).clickMenuItem(R.id.action_sync);
        assertEquals(screen.getString(R.string.synchronizing), ShadowToast.getTextOfLatestToast());
        // The sync request completes asynchronously, so wait until the server has recorded it.
        TestEnrollment.idleUntil(() -> server.last("GET", settings) != null);
        assertNotNull(server.last("GET", settings));

        shadowOf(screen).clickMenuItem(R.id.action_help_pdf);
        // Help opens a PDF served under the enrolled server's URL.
        assertEquals(server.url() + "/doc/android/phone/en/mobivisor.pdf", lastStarted().getDataString());
    }

    @Test
    public void signsInWithTheTokenOfQrCodeProvisioning() throws Exception {
        // A token the server never issued is refused with the token-specific failure dialog, and
        // no device is registered.
        EnrollmentActivity refused = provisioned("expired-token");
        TestEnrollment.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(refused.getString(R.string.message_enroll_auth_fail_jwt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.devices().isEmpty());

        // A token the server issued for the account signs in without a password, stores the user
        // name and registers the device.
        EnrollmentActivity accepted = provisioned(server.issueToken("anna"));
        TextView status = accepted.findViewById(R.id.enrollmentStatusTextView);
        String next = accepted.getString(R.string.enrollment_status_device_admin);
        TestEnrollment.idleUntil(() -> next.equals(status.getText().toString()));
        assertEquals(next, status.getText().toString());
        assertEquals("anna", new PrefManager(screen).getUserName());
        assertEquals(1, server.devices().size());
    }

    private EnrollmentActivity provisioned(String token) {
        // The server URL, user name and token travel in the provisioning admin extras bundle,
        // which the screen reads from its launch intent.
        PersistableBundle extras = new PersistableBundle();
        extras.putString("server_url", server.url());
        extras.putString("user_name", "anna");
        extras.putString("token", token);
        Intent launch = new Intent(screen, EnrollmentActivity.class)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras);
        return Robolectric.buildActivity(EnrollmentActivity.class, launch).setup().get();
    }

    @Test
    public void refusesWrongCredentialsAndEmptyFields() throws Exception {
        // A wrong password stores no credentials, shows the auth failure dialog and registers no
        // device.
        signIn("anna", "wrong");
        assertFalse(new PrefManager(screen).hasCredentials());
        assertEquals(screen.getString(R.string.message_enroll_auth_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(server.devices().isEmpty());

        ((EditText) screen.findViewById(R.id.passwordEditText)).setText("");
        // With the password cleared, the form is refused with a toast asking for all fields.
        screen.findViewById(R.id.signInButton).performClick();
        assertEquals(screen.getString(R.string.enrollment_fields_required), ShadowToast.getTextOfLatestToast());
    }
}
