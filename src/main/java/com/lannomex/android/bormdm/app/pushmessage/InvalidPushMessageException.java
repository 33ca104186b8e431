package com.lannomex.android.bormdm.app.pushmessage;

/**
 * A push message without a valid id or type.
 */
public class InvalidPushMessageException extends Exception {
    public InvalidPushMessageException(String message) {
        super(message);
    }
}
