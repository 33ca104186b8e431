/*
 * Immutable holder for a single int, set once by the constructor.
 */
package com.lannomex.android.bormdm.app.model;

public class IntHolder {
    private final int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
