/*
 * Keeps the set of packages that may not be force stopped in line with the force stop blacklist
 * feature of the policies whose criteria currently match. apply merges the matching lists and
 * diffs them against the list stored in PrefManager. Stored packages that are no longer listed get
 * force stop allowed again, and listed packages that are not yet stored get it blocked. The stored
 * list changes only after a successful AppManager call, so it reflects what was applied, and any
 * failed package is retried on the next apply.
 */
package com.lannomex.android.bormdm.app.policy;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ForceStopManager {

    private AppManager appManager;
    private PrefManager prefManager;
    private final ConnectivityController connectivityController;

    public ForceStopManager(Context context) {
        this.appManager = ManagementFactory.getInstance().getAppManager(context);
        this.prefManager = new PrefManager(context);
        this.connectivityController = new ConnectivityController(context);
    }

    public void apply(List<Policy> policies) {
        List<String> blacklist = collectFeatureValues(policies, "force_stop_blacklist");
        applyBlacklist(blacklist);
    }

    /**
     * Collects the list values of the given feature from all policies whose criteria match.
     */
    private List<String> collectFeatureValues(List<Policy> policies, String featureKey) {
        List<String> featureValues = new ArrayList<String>();

        for (Policy policy : policies) {
            if (policy.isCriteriaMatchedFor(connectivityController, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                featureValues.addAll(policy.getListFeatureValue(featureKey));
            }
        }
        return featureValues;
    }

    private boolean applyBlacklist(List<String> blacklist) {
        boolean result;
        List<String> failedAllowData = new ArrayList<String>();
        List<String> failedBlockData = new ArrayList<String>();

        // Example: stored [x] and merged [y] lead to an allow call for x and a block call for y;
        // if both are [x], no call is made.
        allowPackages(blacklist, failedAllowData);
        blockPackages(blacklist, failedBlockData);

        // True only when both passes had no failures; on an unsupported device every package in
        // either pass is a failure.
        result = failedBlockData.isEmpty() && failedAllowData.isEmpty();

        return result;
    }

    private void allowPackages(List<String> blacklist, List<String> failedAllowData) {
        List<String> listToBeAllowed = prefManager.getForceStopBlacklist();
        // Leaves only the stored names that no policy lists any more.
        listToBeAllowed.removeAll(blacklist);

        for (String bundleId : listToBeAllowed) {
            boolean success = false;
            try {
                success = appManager.setForceStopAllowed(bundleId, true);
            }catch (NotSupportedException e){
                AppLogger.debugOnly("ForceStopBlacklistManager", "setAllowPackageForceStop is not supported for this device.");
            }

            // A failed allow keeps the package in the stored list, so the next apply tries to
            // release it again.
            if (success) {
                prefManager.removeFromForceStopBlacklist(bundleId);
            } else {
                failedAllowData.add(bundleId);
            }
        }
    }

    private void blockPackages(List<String> blacklist, List<String> failedBlockData) {
        List<String> listToBeBlocked = new ArrayList<String>(blacklist);
        // Copy first so removeAll does not alter the merged list; stored names are skipped.
        listToBeBlocked.removeAll(prefManager.getForceStopBlacklist());

        for (String bundleId : listToBeBlocked) {
            boolean success = false;
            try {
                success = appManager.setForceStopAllowed(bundleId, false);
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("ForceStopBlacklistManager", "setAllowPackageForceStop is not supported for this device.");
            }

            // Failed blocks are not stored, so the same package is attempted again on the next
            // apply.
            if (success) {
                prefManager.addToForceStopBlacklist(bundleId);
            } else {
                failedBlockData.add(bundleId);
            }
        }
    }
}
