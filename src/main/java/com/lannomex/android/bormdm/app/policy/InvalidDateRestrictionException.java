package com.lannomex.android.bormdm.app.policy;

/**
 * A date restriction of a policy criterion is not valid.
 */
public class InvalidDateRestrictionException extends Exception {

    public InvalidDateRestrictionException(String message) {
        super(message);
    }
}
