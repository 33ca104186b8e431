package com.lannomex.android.bormdm.app.management.usagelimit;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.usage.UsageSample;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Tracks current day usage
 */
public class UsageRecorder {

    private final EntryStore entryStore;
    private final PrefManager identityProvider;

    public UsageRecorder(Context context) {
        this.entryStore = new EntryStore(context);
        this.identityProvider = new PrefManager(context);
    }

    /**
     * If the usage sample is of type 2, its duration is saved into today's entry.
     *
     * @param usage {@link UsageSample}
     */
    public void track(final UsageSample usage) {
        // Samples of any other type are ignored. A type 2 sample with zero duration still creates
        // or updates today's entry.
        if (usage.getType() != 2)
            return;

        trackRecord(usage);
    }

    public void trackAll(final List<UsageSample> entries) {
        for (UsageSample entry : entries)
            track(entry);
    }

    /**
     * @return Timestamp of today at 0000h
     */
    public long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(new Date().getTime());
        // Midnight is taken in the device's default time zone, and isToday compares against the
        // same value.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    private void trackRecord(final UsageSample usage) {
        // If the stored entry date is not today's midnight, the day has changed. Old entries are
        // pruned before today's entry is inserted.
        if (!isToday()) {
            // Prune old entries if it is a new day
            entryStore.prune();

            // .. and create a new entry
            createEntry(usage);
        } else {
            updateEntry(usage);
        }
    }

    private void createEntry(final UsageSample usage) {
        final String identity = this.identityProvider.getUserName();

        final UsageRecord todayEntry = new UsageRecord(identity);
        todayEntry.setLabel("current");
        todayEntry.setDate(startOfToday());
        // The entry is marked updated on both the insert path and the update path, before it is
        // stored.
        todayEntry.markUpdated();
        todayEntry.setDuration(usage.getDuration());

        entryStore.insert(todayEntry);
    }

    private void updateEntry(final UsageSample usage) {
        final String identity = identityProvider.getUserName();

        final UsageRecord todayEntry = entryStore.findByIdentity(identity);
        // If there is no entry for the current user name, one is created from this sample's
        // duration.
        if (todayEntry == null) {
            // No entry exists yet for this identity, so create one
            createEntry(usage);

            return;
        }

        todayEntry.markUpdated();
        todayEntry.updateDuration(usage.getDuration());

        entryStore.update(todayEntry);
    }

    private boolean isToday() {
        final long today = startOfToday();
        return entryStore.getEntryDate() == today;
    }
}
