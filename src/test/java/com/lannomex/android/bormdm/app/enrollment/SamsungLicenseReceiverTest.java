/*
 * Checks the licence step of the enrollment screen, where the server's settings carry an
 * enterprise key and the device's manufacturer is set before enrolling. Pressing the step button
 * disables it until the licence attempt returns. The test then expects the key stored, the button
 * enabled again, the progress bar gone, the status still at the licence step, no toast, the
 * password policy unavailable and the activity still open. setUp clears any stored key, enrolls
 * against a test server and makes the app's admin component active; tearDown clears the key again
 * and stops the server.
 */
package com.lannomex.android.bormdm.app.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * The Samsung licence step of the first screen: the key comes with the server's settings, the Knox stand-in
 * refuses every activation, and SamsungLicenseReceiver brings the screen back to the step, unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungLicenseReceiverTest {

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Cleared first so that hasLicenseKey later reflects only the key delivered in this test's
        // settings.
        SamsungHelper.clearLicenseKey();
        // Set before enroll so that both the enrollment and the screen built later see this
        // manufacturer.
        ShadowBuild.setManufacturer("samsung");
        server = TestEnrollment.enroll(context);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Makes the app's admin component active in the shadow policy manager before the screen is
        // built, so the screen can open at the licence step.
        shadowOf(dpm).setActiveAdmin(MdmDeviceAdmin.getComponentName(context));
    }

    @After
    public void tearDown() {
        SamsungHelper.clearLicenseKey();
        // Stops the server started by enroll, so the next test can start its own.
        server.stop();
    }

    @Test
    public void refusedLicenceLeavesScreenAtLicenceStep() throws Exception {
        JsonObject settings = new JsonObject();
        settings.addProperty("samsungEnterpriseKey", "KEY-FROM-SERVER");
        // The settings go to the server before the activity is built, because the status text is
        // checked right after setup.
        server.setSettings(settings);
        EnrollmentActivity screen = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.enrollmentStatusTextView);
        Button step = screen.findViewById(R.id.enrollmentStepButton);
        assertEquals(context.getString(R.string.enrollment_status_samsung_license), status.getText().toString());

        step.performClick();
        // A disabled button shows the licence attempt is running. idleUntil keeps idling until the
        // button is enabled again, which marks the attempt's end.
        assertFalse(step.isEnabled());
        TestEnrollment.idleUntil(step::isEnabled);

        assertTrue(SamsungHelper.hasLicenseKey());
        // A refused licence shows no toast at all.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(step.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.enrollmentProgressBar).getVisibility());
        assertEquals(context.getString(R.string.enrollment_status_samsung_license), status.getText().toString());
        // The key is stored, yet with the licence refused the password policy stays unavailable.
        assertFalse(new SamsungHelper(context).canUsePasswordPolicy());
        assertFalse(screen.isFinishing());
    }
}
