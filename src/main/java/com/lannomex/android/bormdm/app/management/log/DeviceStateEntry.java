package com.lannomex.android.bormdm.app.management.log;

/**
 * One name/value row of the device status.
 */
public class DeviceStateEntry {

    private final String key;
    private final Object value;

    public DeviceStateEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    /**
     * May be null.
     */
    public Object getValue() {
        return value;
    }
}
