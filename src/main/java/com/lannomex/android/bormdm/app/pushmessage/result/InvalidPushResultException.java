package com.lannomex.android.bormdm.app.pushmessage.result;

/**
 * A push result without the message id it answers.
 */
public class InvalidPushResultException extends Exception {
    public InvalidPushResultException(String message) {
        super(message);
    }
}
