package com.lannomex.android.bormdm.app.policy;

/**
 * A location restriction of a policy criterion is not valid.
 */
public class InvalidLocationRestrictionException extends Exception {

    public InvalidLocationRestrictionException(String message) {
        super(message);
    }
}
