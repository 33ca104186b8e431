package com.lannomex.android.bormdm.app.livetracking;

import java.io.Serializable;

/**
 * Settings of a live-tracking session: how long it runs (minutes) and how often a location is
 * sent (milliseconds).
 */
public class LiveTrackingParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int timeout;
    private final int period;

    public LiveTrackingParams(int timeout, int period) {
        this.timeout = timeout;
        this.period = period;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getPeriod() {
        return period;
    }
}
