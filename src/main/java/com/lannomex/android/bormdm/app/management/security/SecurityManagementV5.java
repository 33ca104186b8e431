/*
 * Adds the incoming and outgoing allow lists on top of the inherited blacklist handling, using the
 * exception-pattern calls of the same phonePolicy. Each method follows the base pattern: check
 * hasPolicy, call the policy, log numbers it rejects and keep going, and log a SecurityException
 * without passing it on. A SecurityException thrown by an add call stops the remaining numbers of
 * that list.
 */
package com.lannomex.android.bormdm.app.management.security;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import java.util.List;

/**
 * From enterprise SDK 5 on, the allow lists are applied as exception patterns of the phone
 * restriction policy.
 */
public class SecurityManagementV5 extends SecurityManagementBase {

    private static final String TAG = "SecurityManagementV5";

    public SecurityManagementV5(Context context) {
        super(context);
    }

    @Override
    public void clearIncomingWhitelist() {
        try {
            if (hasPolicy("clearIncomingWhitelist")) {
                phonePolicy.removeIncomingCallExceptionPattern();
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at clearIncomingWhitelist");
        }
    }

    @Override
    public void addIncomingWhitelist(List<String> numbers) {
        try {
            if (hasPolicy("addIncomingWhitelist")) {
                for (String number : numbers) {
                    // A false return only logs the number; the remaining numbers are still tried.
                    if (!phonePolicy.addIncomingCallExceptionPattern(number)) {
                        AppLogger.error(TAG, "Cannot add incoming call exception: " + number);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at addIncomingWhitelist");
        }
    }

    @Override
    public void clearOutgoingWhitelist() {
        try {
            if (hasPolicy("clearOutgoingWhitelist")) {
                phonePolicy.removeOutgoingCallExceptionPattern();
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at clearOutgoingWhitelist");
        }
    }

    @Override
    public void addOutgoingWhitelist(List<String> numbers) {
        try {
            if (hasPolicy("addOutgoingWhitelist")) {
                for (String number : numbers) {
                    if (!phonePolicy.addOutgoingCallExceptionPattern(number)) {
                        AppLogger.error(TAG, "Cannot add outgoing call exception: " + number);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at addOutgoingWhitelist");
        }
    }
}
