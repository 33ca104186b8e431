/*
 * Checks that calls which end reach the device log only while the log_call policy is on, and that
 * each is logged once. CallLogProvider answers call log queries from a fixed two-row table,
 * filtered by the id in the first selection argument. setUp grants the phone permissions,
 * registers that provider and enrolls against an MdmServer, which tearDown stops. Each test stores
 * settings through logCallPolicy and waits for the check alarm to apply them. It then ends calls
 * with call() and reads the device log and the stored last call log id.
 */
package com.lannomex.android.bormdm.app.management.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Calls written to the device log under the log_call policy: the check service starts CallStateListener, which
 * reads the calls not yet logged from the call log when a call ends.
 */
@RunWith(RobolectricTestRunner.class)
public class CallStateListenerTest {

    /** The phone's call log, as the telephony provider answers a query for the rows after an id. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Each row holds id, number, type, date and duration in that order. MatrixCursor.addRow
         * needs the row length to match the projection's column count, so a query must ask for
         * exactly five columns. Ids 1 and 2 let a last logged id of 1 leave only the second call
         * new.
         */
        static final Object[][] CALLS = {
                {1L, "+4930111111", CallLog.Calls.OUTGOING_TYPE, 1000L, 30L},
                {2L, "+4930222222", CallLog.Calls.INCOMING_TYPE, 2000L, 60L}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] call : CALLS) {
                // Keeps only rows whose id is greater than the first selection argument, read as a
                // long. With args {"1"} only the row with id 2 is returned, and with {"2"} the
                // cursor is empty.
                if ((Long) call[0] > Long.parseLong(args[0])) {
                    cursor.addRow(call);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Both permissions are granted before enroll, so they are in place once the agent starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
        // Registers CallLogProvider under CallLog.AUTHORITY, so queries to the call log URIs reach
        // the table above.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Moves the shadow TelephonyManager from off-hook to idle, the change a finished call makes.
     * It then drains the main looper so the state callbacks have run before the caller reads the
     * log.
     */
    private void call() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
    }

    /** The server's settings carry a user policy with log_call; the check alarm fetches them. */
    private void logCallPolicy(boolean on) throws Exception {
        // Builds {feature: log_call, booleanValue: on} as the only restriction of a policy named
        // calls with empty criteria. That policy becomes the only entry of policiesFromUser.
        JsonObject logCall = new JsonObject();
        logCall.addProperty("feature", "log_call");
        logCall.addProperty("booleanValue", on);
        JsonObject policy = new JsonObject();
        policy.addProperty("name", "calls");
        policy.add("criteria", new JsonArray());
        policy.add("restrictions", new JsonArray());
        policy.getAsJsonArray("restrictions").add(logCall);
        JsonObject settings = new JsonObject();
        settings.add("policiesFromUser", new JsonArray());
        settings.getAsJsonArray("policiesFromUser").add(policy);
        server.setSettings(settings);
        // The settings are fetched from this per-device path, keyed by the device's udid, so a GET
        // there shows the check reached the server.
        String settingsPath = "/devices/" + new AndroidHelper(context).getUdid() + "/defaultsettings";
        // The condition holds once three things are true: the settings were fetched, the stored
        // log_call flag equals on, and some policy carries log_call. The assertion after it fails
        // the test if no such policy is present, even when on is false.
        TestEnrollment.fireCheckAlarm(context, () -> server.last("GET", settingsPath) != null
                && new PrefManager(context).isLogCall() == on && !PolicyManager.getPoliciesWithFeature("log_call").isEmpty());
        assertFalse(PolicyManager.getPoliciesWithFeature("log_call").isEmpty());
    }

    @Test
    public void endedCallsAreLoggedOnce() throws Exception {
        // Marks id 1 as already logged, so of the two provider rows only id 2 is new.
        new PrefManager(context).setLastCallLogId(1);
        logCallPolicy(true);

        // Two calls end in turn. The second must find nothing above id 2, which keeps the number
        // to one log entry.
        call();
        call();

        String log = TestEnrollment.deviceLog(context);
        assertTrue(log.contains("+4930222222"));
        assertFalse("logged before", log.contains("+4930111111"));
        // Equal first and last positions mean the number appears exactly once.
        assertEquals(log.indexOf("+4930222222"), log.lastIndexOf("+4930222222"));
        // The stored id advances to the highest id that was logged.
        assertEquals(2, new PrefManager(context).getLastCallLogId());
    }

    @Test
    public void callsNotLoggedWithoutPolicy() throws Exception {
        // The policy is present but switched off, so an ended call must leave the number out of
        // the device log.
        logCallPolicy(false);

        call();

        assertFalse(TestEnrollment.deviceLog(context).contains("+4930222222"));
    }
}
