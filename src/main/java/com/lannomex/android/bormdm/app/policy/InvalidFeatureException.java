package com.lannomex.android.bormdm.app.policy;

/**
 * A policy feature has a null value or a value of the wrong class for its type.
 */
public class InvalidFeatureException extends Exception {

    public InvalidFeatureException(String message) {
        super(message);
    }
}
