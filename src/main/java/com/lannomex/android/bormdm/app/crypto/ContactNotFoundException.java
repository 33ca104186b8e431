package com.lannomex.android.bormdm.app.crypto;

/**
 * The peer user is not in the local contacts.
 */
public class ContactNotFoundException extends Exception {

    public ContactNotFoundException(String message) {
        super(message);
    }
}
