package com.lannomex.android.bormdm.app.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.PrefManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Enrollment from the first screen against the MDM server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private MdmServer server;
    private EnrollmentActivity screen;

    @Before
    public void setUp() throws Exception {
        server = new MdmServer();
        server.addUser("anna", "secret");
        Robolectric.setupContentProvider(com.google.android.gsf.GservicesProvider.class, "com.google.android.gsf.gservices");
        ActivityController<EnrollmentActivity> controller = Robolectric.buildActivity(EnrollmentActivity.class).setup();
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
        for (int i = 0; i < 100 && server.last("POST", "/auth/signin") == null; i++) {
            Thread.sleep(50);
        }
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
        assertEquals(prefs.getRegistrationId(), server.last("POST", "/devices").json().get("androidPushId").getAsString());
        assertEquals(screen.getString(R.string.enrollment_status_device_admin),
                ((TextView) screen.findViewById(R.id.enrollmentStatusTextView)).getText().toString());
    }

    @Test
    public void refusesWrongCredentialsAndEmptyFields() throws Exception {
        signIn("anna", "wrong");
        assertFalse(new PrefManager(screen).hasCredentials());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(server.devices().isEmpty());

        ((EditText) screen.findViewById(R.id.passwordEditText)).setText("");
        screen.findViewById(R.id.signInButton).performClick();
        assertEquals(screen.getString(R.string.enrollment_fields_required), ShadowToast.getTextOfLatestToast());
    }
}
