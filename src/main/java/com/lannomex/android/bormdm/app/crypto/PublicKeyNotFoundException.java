package com.lannomex.android.bormdm.app.crypto;

/**
 * No public key is known for the peer's device.
 */
public class PublicKeyNotFoundException extends Exception {

    public PublicKeyNotFoundException(String message) {
        super(message);
    }
}
