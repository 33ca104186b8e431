/*
 * Each test enrolls and pushes one call-policy entry with TestEnrollment.pushPolicy. It then
 * replays phone-state broadcasts as the telephony stack sends them, draining the main looper after
 * each so the receiver has run. A blocked call shows as the call_block_message toast, and a
 * blocked incoming call also appears as an incoming:<number> entry in the device log. An allowed
 * call leaves no toast. Teardown sends an idle state first, so no call is left in progress.
 */
package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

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
 * Calls checked against the call policies the server pushed: the phone-state broadcast reaches the manifest's
 * PhoneStateReceiver, whose CallBlocker blocks a listed number.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() throws Exception {
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        server.stop();
    }

    private void callState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number may be null; the idle state is sent without one.
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private String blockedToast() {
        // The expected toast text is read from resources, so the tests follow changes to the
        // string.
        return context.getString(R.string.call_block_message);
    }

    @Test
    public void blacklistedIncomingNumberIsBlocked() throws Exception {
        // One number on the incoming blacklist under the calls policy category.
        TestEnrollment.pushPolicy(context, server, "calls", "incoming_call_blacklist", "+4930123456");

        callState(TelephonyManager.EXTRA_STATE_RINGING, "+4930123456");

        assertEquals(blockedToast(), ShadowToast.getTextOfLatestToast());
        // A blocked incoming call is logged as incoming: followed by its number.
        assertTrue(TestEnrollment.deviceLog(context).contains("incoming:+4930123456"));
    }

    @Test
    public void numberOffTheBlacklistRings() throws Exception {
        TestEnrollment.pushPolicy(context, server, "calls", "incoming_call_blacklist", "+4930123456");

        // A number that differs from the listed one only in its last digits.
        callState(TelephonyManager.EXTRA_STATE_RINGING, "+4930999999");

        // No toast at all, so the call was not blocked.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answeringAllowedCallIsNotTakenForOutgoing() throws Exception {
        // The same number is listed only as blocked for outgoing calls.
        TestEnrollment.pushPolicy(context, server, "calls", "outgoing_call_blacklist", "+4930123456");

        callState(TelephonyManager.EXTRA_STATE_RINGING, "+4930123456");
        // Off-hook right after ringing means the incoming call was answered, so the outgoing
        // blacklist must not apply.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4930123456");
        assertNull(ShadowToast.getTextOfLatestToast());

        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Off-hook after idle, with no ringing before it, is an outgoing call, so the listed
        // number is blocked.
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+4930123456");
        assertEquals(blockedToast(), ShadowToast.getTextOfLatestToast());
        // The outgoing block is never logged as an incoming call.
        assertFalse(TestEnrollment.deviceLog(context).contains("incoming:"));
    }
}
