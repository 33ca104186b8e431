package com.lannomex.android.bormdm.app.crypto;

/**
 * The encrypted text is not in a known message format.
 */
public class InvalidTextMessageTypeException extends Exception {

    public InvalidTextMessageTypeException(String message) {
        super(message);
    }
}
