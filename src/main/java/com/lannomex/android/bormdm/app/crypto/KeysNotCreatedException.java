package com.lannomex.android.bormdm.app.crypto;

/**
 * This device has no key pair yet.
 */
public class KeysNotCreatedException extends Exception {

    public KeysNotCreatedException(String message) {
        super(message);
    }
}
