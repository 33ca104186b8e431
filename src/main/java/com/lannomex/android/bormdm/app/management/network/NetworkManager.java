package com.lannomex.android.bormdm.app.management.network;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import java.util.List;

/**
 * Applies the call block and allow lists of the policies (incoming_call_blacklist,
 * outgoing_call_blacklist, incoming_call_whitelist, outgoing_call_whitelist) on the device.
 * Without a device API for this the lists are not pushed anywhere; calls are then checked by
 * CallBlocker when the phone state changes. Samsung subclasses use the enterprise phone policy.
 */
public class NetworkManager {

    private static final String TAG = "NetworkManager";

    protected final Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    public void clearIncomingBlacklist() {
        logNotApplied("clearIncomingBlacklist", null);
    }

    public void addIncomingBlacklist(List<String> numbers) {
        logNotApplied("addIncomingBlacklist", numbers);
    }

    public void clearOutgoingBlacklist() {
        logNotApplied("clearOutgoingBlacklist", null);
    }

    public void addOutgoingBlacklist(List<String> numbers) {
        logNotApplied("addOutgoingBlacklist", numbers);
    }

    public void clearIncomingWhitelist() {
        logNotApplied("clearIncomingWhitelist", null);
    }

    public void addIncomingWhitelist(List<String> numbers) {
        logNotApplied("addIncomingWhitelist", numbers);
    }

    public void clearOutgoingWhitelist() {
        logNotApplied("clearOutgoingWhitelist", null);
    }

    public void addOutgoingWhitelist(List<String> numbers) {
        logNotApplied("addOutgoingWhitelist", numbers);
    }

    protected void logNotApplied(String operation, List<String> numbers) {
        AppLogger.debugOnly(TAG, operation + " is not applied on this device" + (numbers != null ? ": " + numbers : ""));
    }
}
