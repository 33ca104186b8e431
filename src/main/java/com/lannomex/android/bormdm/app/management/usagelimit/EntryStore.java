/*
 * Overrides newEntry so that findByIdentity builds UsageRecord objects, which makes the narrowing
 * cast in findByIdentity hold.
 */
package com.lannomex.android.bormdm.app.management.usagelimit;

import android.content.Context;

/**
 * UsageDatabase for UsageRecorder: the same table, read back as UsageRecord.
 */
public class EntryStore extends UsageDatabase {

    public EntryStore(Context context) {
        super(context);
    }

    @Override
    public UsageRecord findByIdentity(String identity) {
        return (UsageRecord) super.findByIdentity(identity);
    }

    @Override
    protected UsageEntry newEntry(String identity) {
        return new UsageRecord(identity);
    }
}
