package com.lannomex.android.bormdm.app.management.connectivity;

import android.os.SystemClock;

/**
 * Fetches the network time by NTP and tells whether the device clock agrees with it.
 */
public class ConnectivityChecker {

    private static final String NTP_HOST = "pool.ntp.org";
    private static final int NTP_TIMEOUT_MS = 30000;
    // The device clock counts as right within one minute of the network time.
    private static final long SYNC_TOLERANCE_MS = 60000L;

    /**
     * Blocking. Network time in ms now, or -1 when none could be had.
     */
    public long fetchTime() {
        NtpClient client = new NtpClient();
        if (!client.requestTime(NTP_HOST, NTP_TIMEOUT_MS)) {
            return -1;
        }
        return client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpReferenceTime();
    }

    public boolean isTimeSynced(long networkTime) {
        return Math.abs(System.currentTimeMillis() - networkTime) <= SYNC_TOLERANCE_MS;
    }
}
