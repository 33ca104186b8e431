package com.lannomex.android.bormdm.app.basicmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.BasicCustomerListActivity;
import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.lannomex.android.bormdm.app.activities.BasicQuickMessageActivity;
import com.lannomex.android.bormdm.app.activities.GetDetailActivity;
import com.lannomex.android.bormdm.app.management.log.LogWriter;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The dashboard of an enrolled device, opened as the enrollment navigator opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class BasicDashboardTest {

    private Application context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        // The agent as owner of a work profile: the dashboard asks no Samsung licence there (the Knox stand-in
        // never grants one).
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        ShadowDevicePolicyManager dpm = shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
        dpm.setActiveAdmin(admin);
        dpm.setProfileOwner(admin);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(41.0082, 28.9784, 5f);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    private ActivityController<BasicDashboardActivity> controller;

    private BasicDashboardActivity open() {
        controller = Robolectric.buildActivity(BasicDashboardActivity.class,
                new Intent(context, BasicDashboardActivity.class)).setup();
        return controller.get();
    }

    /** The answer of a screen the dashboard started, with the pause and resume around it. */
    private void answer(Intent started, int resultCode, Intent data) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(started, resultCode, data);
        controller.restart().resume();
    }

    private MdmServer.Received manual(String type) throws InterruptedException {
        final MdmServer.Received[] found = new MdmServer.Received[1];
        TestEnrollment.idleUntil(() -> {
            for (MdmServer.Received r : server.received()) {
                if (r.path.equals("/devicescommands/manual") && r.body.contains("\"" + type + "\"")) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void showsUserNameAndVersion() {
        BasicDashboardActivity dashboard = open();
        assertFalse(dashboard.isFinishing());
        assertEquals(TestEnrollment.USER,
                ((TextView) dashboard.findViewById(R.id.basicDashboardBottomUsernameTextview)).getText().toString());
        assertTrue(((TextView) dashboard.findViewById(R.id.basicVersionNumberTextView)).getText().toString().startsWith("v"));
    }

    @Test
    public void checkInAtCustomerAndCheckOut() throws Exception {
        BasicDashboardActivity dashboard = open();
        dashboard.findViewById(R.id.checkinButton).performClick();
        Intent list = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BasicCustomerListActivity.class.getName(), list.getComponent().getClassName());

        JsonObject job = new JsonObject();
        job.addProperty("_id", "c1");
        job.addProperty("name", "Acme");
        answer(list, Activity.RESULT_OK, new Intent().putExtra("selectedCustomer", job.toString()));

        MdmServer.Received checkIn = manual("Check-in");
        assertNotNull(checkIn);
        PrefManager prefs = new PrefManager(context);
        assertNotNull(prefs.getWorkSessionId());
        assertTrue(checkIn.body.contains(prefs.getWorkSessionId()));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.chronometer).getVisibility());
        assertFalse(dashboard.findViewById(R.id.travelButton).isEnabled());

        dashboard.findViewById(R.id.checkinButton).performClick();
        AlertDialog breaks = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(breaks).clickOnItem(0);
        TestEnrollment.idleUntil(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent detail = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(GetDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("metaData").contains("Check-out"));

        answer(detail, Activity.RESULT_OK, new Intent());
        assertNull(prefs.getWorkSessionId());
        assertEquals(View.GONE, dashboard.findViewById(R.id.chronometer).getVisibility());
        assertEquals(dashboard.getString(R.string.location_sent_message), ShadowToast.getTextOfLatestToast());
    }
}
