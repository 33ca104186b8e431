package com.lannomex.android.bormdm.app.management.log;

import android.content.Context;

/**
 * Source for CPU-usage logging (policy log_when_cpu_over). ManagementFactory.getLogCollector
 * picks the variant; no code reads from it yet.
 */
public class CpuUsageSource {

    protected final Context context;

    public CpuUsageSource(Context context) {
        this.context = context;
    }
}
