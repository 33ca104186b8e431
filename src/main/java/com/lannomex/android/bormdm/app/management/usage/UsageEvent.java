package com.lannomex.android.bormdm.app.management.usage;

/**
 * A usage event handed to UsageTracker: the event type (2 is counted) and how long it lasted in
 * milliseconds.
 */
public class UsageEvent {

    private final int type;
    private final long duration;

    public UsageEvent(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public long getDuration() {
        return duration;
    }
}
