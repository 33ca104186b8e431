package com.lannomex.android.bormdm.app.management.usagelimit;

/**
 * A UsageEntry that also keeps the time it was last changed.
 */
public class UsageRecord extends UsageEntry {

    public UsageRecord(String identity) {
        super(identity);
    }

    public void markUpdated() {
        this.updated = System.currentTimeMillis();
    }
}
