package com.lannomex.android.bormdm.app.management.networkusage.logging;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * Per-app network usage logging, as PolicyManager drives it from the policy features
 * app_network_data_log_list and app_network_data_log_period (minutes).
 */
public interface FlashLightLegacy {

    void logAppNetworkUsage(List<String> packages, Integer periodMinutes) throws NotSupportedException;
}
