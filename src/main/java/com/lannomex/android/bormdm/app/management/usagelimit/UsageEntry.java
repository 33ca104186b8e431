package com.lannomex.android.bormdm.app.management.usagelimit;

/**
 * The usage of one identity (user name) on one day: date is that day's local midnight and
 * duration the summed milliseconds.
 */
public class UsageEntry {

    long id = -1;
    final String identity;
    String label;
    long date;
    long duration;
    long updated;

    public UsageEntry(String identity) {
        this.identity = identity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Adds to the stored duration.
     */
    public void updateDuration(long duration) {
        this.duration += duration;
    }
}
