/*
 * Checks that a SIM state broadcast makes the app report a violation for a card missing from the
 * server's work SIM list, and stay silent for a listed card. setUp enrolls against a local
 * MdmServer, pushes a sim violation policy and a one-entry work list, then waits for the device to
 * answer that command, so each test starts with the list in place. insertSim then swaps the
 * shadowed SIM serial and fires the broadcasts.
 */
package com.lannomex.android.bormdm.app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.TestEnrollment;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A SIM card change, seen by the receiver the app registers at start: a card off the work SIM list the server
 * set is reported as a violation.
 */
@RunWith(RobolectricTestRunner.class)
public class SimChangedReceiverTest {

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Granted before enrolling so the app can read the SIM serial from TelephonyManager when
        // the broadcast comes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        server = TestEnrollment.enroll(context);
        TestEnrollment.pushPolicy(context, server, "sim", "violations", "simChange");
        JsonObject sims = new JsonObject();
        JsonArray serials = new JsonArray();
        serials.add("8949000000000000001");
        sims.add("simCardNumbers", serials);
        String id = server.push(context, "set_sim_cards", sims, TestEnrollment.USER).get("_id").getAsString();
        // Waiting for the device's result for this command id keeps a test from inserting a card
        // before the work list is stored.
        TestEnrollment.idleUntil(() -> server.result(id) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void insertSim(String serial) throws InterruptedException {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimSerialNumber(serial);
        // a burst, as the radio sends one for each state the card goes through
        for (int i = 0; i < 3; i++) {
            context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        }
        // Returns as soon as the first report reaches the server, so the other broadcasts of the
        // burst may still be handled after this.
        TestEnrollment.idleUntil(() -> server.last("POST", "/violations") != null);
    }

    @Test
    public void foreignSimIsReportedAsViolation() throws Exception {
        insertSim("8949000000000000999");

        MdmServer.Received violation = server.last("POST", "/violations");
        assertEquals("simChange", violation.json().get("type").getAsString());
        assertEquals("8949000000000000999", violation.json().get("extra").getAsString());
        assertTrue(TestEnrollment.deviceLog(context).contains("8949000000000000999"));
        // The pause and the extra idle give any report from the later broadcasts time to arrive,
        // so the count below catches a card reported more than once.
        Thread.sleep(1000);
        TestEnrollment.idleUntil(() -> true);
        assertEquals("one report per SIM", 1, server.received().stream()
                .filter(r -> r.path.equals("/violations")).count());
    }

    @Test
    public void workSimIsNotReported() throws Exception {
        insertSim("8949000000000000001");

        assertNull(server.last("POST", "/violations"));
    }
}
