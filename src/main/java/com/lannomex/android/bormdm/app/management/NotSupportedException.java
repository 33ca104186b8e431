package com.lannomex.android.bormdm.app.management;

/**
 * The device or manager cannot do the requested feature.
 */
public class NotSupportedException extends Exception {

    public NotSupportedException() {
        super("Not supported on this device");
    }
}
