package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

/**
 * CPU-usage source for Samsung devices without the addon.
 */
public class CpuUsageMonitor extends CpuUsageSource {

    public CpuUsageMonitor(Context context) {
        super(context);
    }
}
