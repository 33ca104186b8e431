package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

/**
 * CPU-usage source for Samsung devices with the addon.
 */
public class SamsungCpuUsageMonitor extends CpuUsageSource {

    public SamsungCpuUsageMonitor(Context context) {
        super(context);
    }
}
