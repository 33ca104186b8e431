package com.lannomex.android.bormdm.app.management.usagelimit;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.usage.UsageEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Tracks current day usage
 */
public class UsageTracker {

    /**
     * Today's entries are read from and written to this database; its stored entry date decides
     * whether the day has rolled over.
     */
    private final UsageDatabase usageDatabase;
    private final PrefManager identityProvider;

    public UsageTracker(Context context) {
        this.usageDatabase = new UsageDatabase(context);
        this.identityProvider = new PrefManager(context);
    }

    /**
     * If the usage event is of type 2 and has a nonzero duration,
     * its duration is saved into today's entry.
     *
     * @param usage {@link UsageEvent}
     */
    public void track(final UsageEvent usage) {
        // Only type 2 events with a nonzero duration are recorded. Every other event is dropped
        // with no effect.
        if (usage.getType() == 2 && usage.getDuration() != 0)
            trackRecord(usage);
    }

    public void trackAll(final List<UsageEvent> entries) {
        for (UsageEvent entry : entries)
            track(entry);
    }

    /**
     * @return Timestamp of today at 0000h
     */
    public long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        // Midnight is taken in the device's default time zone, and isToday compares against the
        // same value.
        calendar.setTimeInMillis(new Date().getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    private void trackRecord(final UsageEvent usage) {
        // If the stored entry date is not today's midnight, the day has changed. Old entries are
        // pruned before today's entry is inserted.
        if (!isToday()) {
            // Prune old entries if it is a new day
            usageDatabase.prune();

            // .. and create a new entry
            createEntry(usage);
        } else {
            updateEntry(usage);
        }
    }

    private void createEntry(final UsageEvent usage) {
        final String identity = this.identityProvider.getUserName();

        final UsageEntry todayEntry = new UsageEntry(identity);
        // Every new entry is labelled "current" and dated at today's midnight.
        todayEntry.setLabel("current");
        todayEntry.setDate(startOfToday());
        todayEntry.setDuration(usage.getDuration());

        usageDatabase.insert(todayEntry);
    }

    private void updateEntry(final UsageEvent usage) {
        final String identity = identityProvider.getUserName();

        final UsageEntry todayEntry = usageDatabase.findByIdentity(identity);
        // If there is no entry for the current user name, one is created from this event's
        // duration.
        if (todayEntry == null) {
            // No entry exists yet for this identity, so create one
            createEntry(usage);

            return;
        }

        todayEntry.updateDuration(usage.getDuration());

        usageDatabase.update(todayEntry);
    }

    private boolean isToday() {
        final long today = startOfToday();
        return usageDatabase.getEntryDate() == today;
    }
}
