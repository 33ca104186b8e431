package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

import java.util.ArrayList;

/**
 * Adds rows collected by collectInfo to the status rows. Subclasses override collectInfo to add
 * their rows with addEntry.
 */
public class InfoCollector extends DeviceStateReporter {

    private final ArrayList<DeviceStateEntry> entries = new ArrayList<>();

    public InfoCollector(Context context) {
        super(context);
    }

    /**
     * This class adds no rows of its own.
     */
    public void collectInfo() {
    }

    protected void addEntry(String key, Object value) {
        synchronized (entries) {
            entries.add(new DeviceStateEntry(key, value));
        }
    }

    /**
     * Collects once when nothing is stored; reset empties the store after the copy is taken, so
     * the next call collects again.
     */
    public ArrayList<DeviceStateEntry> getInfo(boolean reset) {
        synchronized (entries) {
            if (entries.isEmpty()) {
                collectInfo();
            }
            ArrayList<DeviceStateEntry> copy = new ArrayList<>(entries);
            if (reset) {
                entries.clear();
            }
            return copy;
        }
    }

    @Override
    public ArrayList<DeviceStateEntry> getDeviceStates(boolean reset) {
        ArrayList<DeviceStateEntry> states = super.getDeviceStates(reset);
        states.addAll(getInfo(reset));
        return states;
    }
}
