package com.lannomex.android.bormdm.app.management.calls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Checks a call against the active call policies (incoming/outgoing black- and whitelists,
 * allow_outgoing_calls). A call that is not allowed is ended where the platform lets the app do
 * it (API 28+, ANSWER_PHONE_CALLS) and logged once per call.
 */
public class CallBlocker {

    private static final String TAG = "CallBlocker";

    private final Context context;
    private final ConnectivityController connectivityController;
    // Static: a manifest receiver gets a new CallBlocker for each broadcast of the same call.
    private static boolean callBlocked;
    private static boolean incomingCall;

    public CallBlocker(Context context) {
        this.context = context;
        this.connectivityController = new ConnectivityController(context);
    }

    public boolean isIncomingCallAllowed(String number) {
        incomingCall = true;
        boolean allowed = isAllowed(number, "incoming_call_blacklist", "incoming_call_whitelist");
        if (!allowed) {
            blockCall(number, "incoming");
        }
        return allowed;
    }

    /**
     * Off-hook after ringing is an answered incoming call, not an outgoing one.
     */
    public boolean isOutgoingCallAllowed(String number) {
        if (incomingCall) {
            return true;
        }
        boolean allowed = isOutgoingCallsAllowed()
                && isAllowed(number, "outgoing_call_blacklist", "outgoing_call_whitelist");
        if (!allowed) {
            blockCall(number, "outgoing");
        }
        return allowed;
    }

    /**
     * The call is over: the next call starts fresh.
     */
    public void onCallIdle() {
        callBlocked = false;
        incomingCall = false;
    }

    /**
     * Not on an active blacklist, and on the whitelist when any whitelist is active. A hidden
     * number (null) passes unless a whitelist is active.
     */
    private boolean isAllowed(String number, String blacklistFeature, String whitelistFeature) {
        if (contains(getActiveList(blacklistFeature), number)) {
            return false;
        }
        List<String> whitelist = getActiveList(whitelistFeature);
        return whitelist == null || contains(whitelist, number);
    }

    /**
     * First matching policy wins, as in PolicyManager; allowed when none matches.
     */
    private boolean isOutgoingCallsAllowed() {
        for (Policy p : PolicyManager.getPoliciesWithFeature("allow_outgoing_calls")) {
            if (p.isCriteriaMatchedFor(connectivityController, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                Boolean allowed = p.getBooleanFeatureValue("allow_outgoing_calls");
                return allowed == null || allowed;
            }
        }
        return true;
    }

    /**
     * Union of the lists of all matching policies; null when no policy with the feature matches.
     */
    private List<String> getActiveList(String feature) {
        List<String> numbers = null;
        for (Policy p : PolicyManager.getPoliciesWithFeature(feature)) {
            if (p.isCriteriaMatchedFor(connectivityController, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                if (numbers == null) {
                    numbers = new ArrayList<>();
                }
                List<String> list = p.getListFeatureValue(feature);
                if (list != null) {
                    numbers.addAll(list);
                }
            }
        }
        return numbers;
    }

    private static boolean contains(List<String> numbers, String number) {
        if (numbers == null || number == null) {
            return false;
        }
        for (String listed : numbers) {
            if (listed != null && PhoneNumberUtils.compare(listed, number)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private void blockCall(String number, String direction) {
        if (callBlocked) {
            return;
        }
        callBlocked = true;
        ManagementFactory.getInstance().getLogManager(context).logEvent("call_blocked", direction + ":" + number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.endCall();
            } catch (SecurityException e) {
                AppLogger.warn(TAG, "No permission to end the call");
            }
        }
    }
}
