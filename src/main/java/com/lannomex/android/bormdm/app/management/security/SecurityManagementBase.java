/*
 * Applies the incoming and outgoing call blacklists through the enterprise phone restriction
 * policy. The policy object is fetched once in the constructor and is null when SamsungHelper
 * returns no enterprise manager. Every operation first checks hasPolicy, then calls the policy,
 * and catches SecurityException so that it is only logged and never reaches the caller. The add
 * methods pass each number on in order, log any the policy rejects and go on with the rest.
 */
package com.lannomex.android.bormdm.app.management.security;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.network.NetworkManager;

import java.util.List;

/**
 * Applies the call blacklists through the Samsung enterprise PhoneRestrictionPolicy. Each list
 * entry is passed on as a number pattern. Allow lists need SDK 5 (SecurityManagementV5).
 */
public class SecurityManagementBase extends NetworkManager {

    private static final String TAG = "SecurityManagementBase";

    /**
     * Final and shared with SecurityManagementV5; null when no enterprise manager was available.
     */
    protected final PhoneRestrictionPolicy phonePolicy;

    public SecurityManagementBase(Context context) {
        super(context);

        EnterpriseDeviceManager manager = new SamsungHelper(context).getEnterpriseManager();
        this.phonePolicy = manager != null ? manager.getPhoneRestrictionPolicy() : null;
    }

    @Override
    public void clearIncomingBlacklist() {
        try {
            // The guard is needed because phonePolicy may be null; without it the call below would
            // throw a NullPointerException, which the catch does not handle.
            if (hasPolicy("clearIncomingBlacklist")) {
                phonePolicy.removeIncomingCallRestriction();
            }
        } catch (SecurityException e) {
            // The caller gets no signal of this failure apart from the log line.
            AppLogger.error(TAG, "SecurityException at clearIncomingBlacklist");
        }
    }

    @Override
    public void addIncomingBlacklist(List<String> numbers) {
        try {
            if (hasPolicy("addIncomingBlacklist")) {
                // An empty list makes no policy calls. A null list throws a NullPointerException,
                // which is not caught. A SecurityException in the middle of the loop skips the
                // numbers that remain.
                for (String number : numbers) {
                    // A false return only logs the number; the loop then goes on to the next one.
                    if (!phonePolicy.addIncomingCallRestriction(number)) {
                        AppLogger.error(TAG, "Cannot add incoming call restriction: " + number);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at addIncomingBlacklist");
        }
    }

    @Override
    public void clearOutgoingBlacklist() {
        try {
            if (hasPolicy("clearOutgoingBlacklist")) {
                phonePolicy.removeOutgoingCallRestriction();
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at clearOutgoingBlacklist");
        }
    }

    @Override
    public void addOutgoingBlacklist(List<String> numbers) {
        try {
            if (hasPolicy("addOutgoingBlacklist")) {
                for (String number : numbers) {
                    if (!phonePolicy.addOutgoingCallRestriction(number)) {
                        AppLogger.error(TAG, "Cannot add outgoing call restriction: " + number);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at addOutgoingBlacklist");
        }
    }

    /**
     * False, with a log line, when the enterprise manager was not available.
     */
    protected boolean hasPolicy(String operation) {
        if (phonePolicy == null) {
            AppLogger.error(TAG, "No phone restriction policy for " + operation);
            return false;
        }
        return true;
    }
}
