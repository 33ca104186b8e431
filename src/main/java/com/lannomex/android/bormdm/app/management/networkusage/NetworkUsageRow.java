package com.lannomex.android.bormdm.app.management.networkusage;

import java.util.Locale;

/**
 * One list row of NetworkDataAdapter. Header rows carry "-1" in the sent and received fields.
 */
public class NetworkUsageRow {

    private final String networkType;
    private final String sentData;
    private final String receivedData;

    public NetworkUsageRow(String networkType, String sentData, String receivedData) {
        this.networkType = networkType;
        this.sentData = sentData;
        this.receivedData = receivedData;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getSentData() {
        return sentData;
    }

    public String getReceivedData() {
        return receivedData;
    }

    /**
     * A byte count as text, e.g. "512 B", "1.50 KB", "2.25 MB" (1 KB = 1024 B). Text that is not a
     * number is returned unchanged.
     */
    public static String formatData(String bytes) {
        long value;
        try {
            value = Long.parseLong(bytes);
        } catch (NumberFormatException e) {
            return bytes;
        }
        if (value < 1024) {
            return value + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double scaled = value;
        int unit = -1;
        while (scaled >= 1024 && unit < units.length - 1) {
            scaled /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.2f %s", scaled, units[unit]);
    }
}
