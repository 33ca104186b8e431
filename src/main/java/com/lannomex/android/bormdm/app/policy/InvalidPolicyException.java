package com.lannomex.android.bormdm.app.policy;

/**
 * A policy has an unknown type or a negative priority.
 */
public class InvalidPolicyException extends Exception {

    public InvalidPolicyException(String message) {
        super(message);
    }
}
