package com.lannomex.android.bormdm.app.management.usage;

/**
 * A usage sample handed to UsageRecorder: the sample type (2 is counted) and its duration in
 * milliseconds.
 */
public class UsageSample {

    private final int type;
    private final long duration;

    public UsageSample(int type, long duration) {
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
