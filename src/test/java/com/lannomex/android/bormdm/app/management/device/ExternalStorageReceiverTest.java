/*
 * Checks that storage media broadcasts reach the device log and that, under a policy forbidding
 * sd_card, they also show a toast. setUp sets FLAG_SYSTEM on the app before enrolling. media()
 * sends a media intent for one fixed storage path and drains the main looper so the receiver has
 * run. tearDown calls ConnectivityController.applyState(true) and stops the server.
 */
package com.lannomex.android.bormdm.app.management.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.TestEnrollment;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Storage media mounted and removed, seen by the receiver the app registers at start: logged to the device log,
 * and on a system-app device a medium mounted against the sd_card policy is told to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalStorageReceiverTest {

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The flag is set before enroll, so the app runs as a system app from its start.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        ConnectivityController.applyState(true);
        server.stop();
    }

    private void media(String action) {
        // The path of the data URI, /storage/1A2B-3C4D, is what the log entry carries after the
        // action name.
        context.sendBroadcast(new Intent(action, Uri.parse("file:///storage/1A2B-3C4D")));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mountedAndRemovedMediaAreLogged() throws Exception {
        media(Intent.ACTION_MEDIA_MOUNTED);
        media(Intent.ACTION_MEDIA_REMOVED);

        String log = TestEnrollment.deviceLog(context);
        // The log stores the path with each slash escaped as \/, so the expected text escapes them
        // the same way.
        assertTrue(log.contains(Intent.ACTION_MEDIA_MOUNTED + ":\\/storage\\/1A2B-3C4D"));
        assertTrue(log.contains(Intent.ACTION_MEDIA_REMOVED + ":\\/storage\\/1A2B-3C4D"));
        // No policy is pushed here, so mounting must not show a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediumMountedAgainstPolicyIsToldToUser() throws Exception {
        JsonObject sdCard = new JsonObject();
        sdCard.addProperty("feature", "sd_card");
        sdCard.addProperty("booleanValue", false);
        // Pushes a policy named "no sd" with no criteria and sd_card set to false.
        TestEnrollment.pushPolicy(context, server, "no sd", new JsonArray(), sdCard);

        media(Intent.ACTION_MEDIA_MOUNTED);

        assertEquals(context.getString(R.string.external_storage_not_allowed), ShadowToast.getTextOfLatestToast());
        // The log records the same string resource name that the toast shows as text.
        assertTrue(TestEnrollment.deviceLog(context).contains("external_storage_not_allowed"));
    }
}
