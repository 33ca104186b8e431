/*
 * Sets the battery optimization whitelist to the combined package lists that the currently
 * matching policies carry under the battery optimization whitelist feature. It keeps no stored
 * list. Each apply passes the whole combined list to AppManager in one call, and passes an empty
 * list as is when nothing matches.
 */
package com.lannomex.android.bormdm.app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class responsible for whitelisting apps from battery optimization.
 */
public class BatteryManager {

    private AppManager appManager;
    private final ConnectivityController connectivityController;

    public BatteryManager(Context context) {
        this.appManager = ManagementFactory.getInstance().getAppManager(context);
        this.connectivityController = new ConnectivityController(context);
    }

    /**
     * Generates final list of applications to be whitelisted from battery optimization and applies it
     */
    public void apply(List<Policy> eligiblePolicies) {
        List<String> batteryOptimizationWhitelist = collectFeatureValues(eligiblePolicies, "battery_optimization_whitelist");

        try {
            // When the device lacks support, the exception is logged at info level and apply
            // returns normally.
            appManager.setBatteryOptimizationWhitelist(batteryOptimizationWhitelist);
        } catch (NotSupportedException e) {
            AppLogger.info("BatteryOptWhiteListMan", "NotSupportedException: " + e.getMessage());
        }
    }

    /**
     * Collects the list values of the given feature from all policies whose criteria match.
     */
    private List<String> collectFeatureValues(List<Policy> policies, String featureKey) {
        // Duplicates across policies are kept; each policy is checked against the current time and
        // PolicyManager's last known location.
        List<String> featureValues = new ArrayList<String>();

        for (Policy policy : policies) {
            if (policy.isCriteriaMatchedFor(connectivityController, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                featureValues.addAll(policy.getListFeatureValue(featureKey));
            }
        }

        return featureValues;
    }
}
