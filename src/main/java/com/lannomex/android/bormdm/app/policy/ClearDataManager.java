/*
 * Keeps the set of packages whose data cannot be cleared in line with the clear data blacklist
 * feature of the policies whose criteria match now. apply merges those lists. allowPackages then
 * lifts the restriction for stored packages that are no longer listed, and blockPackages restricts
 * listed packages that are not yet stored. The stored list in PrefManager changes only after a
 * successful AppManager call, so it records what was actually applied and failed packages are
 * retried on the next apply.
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

public class ClearDataManager {

    private AppManager appManager;
    private PrefManager prefManager;
    private final ConnectivityController connectivityController;

    public ClearDataManager(Context context) {
        this.appManager = ManagementFactory.getInstance().getAppManager(context);
        this.prefManager = new PrefManager(context);
        this.connectivityController = new ConnectivityController(context);
    }

    public void apply(List<Policy> policies) {
        List<String> blacklist = collectFeatureValues(policies, "clear_data_blacklist");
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

        // Example: a stored list [a, b] and a merged list [b, c] give one allow call for a and one
        // block call for c; b needs no call.
        allowPackages(blacklist, failedAllowData);
        blockPackages(blacklist, failedBlockData);

        // True only if no call failed; NotSupportedException counts as a failure for each package
        // it covers.
        result = failedBlockData.isEmpty() && failedAllowData.isEmpty();

        return result;
    }

    private void allowPackages(List<String> blacklist, List<String> failedAllowData) {
        List<String> listToBeAllowed = prefManager.getClearDataBlacklist();
        // removeAll takes out every stored name that also appears in the merged list, leaving only
        // the packages to release.
        listToBeAllowed.removeAll(blacklist);

        for (String bundleId : listToBeAllowed) {
            boolean success = false;

            try {
                success = appManager.setClearDataAllowed(bundleId, true);
            }catch (NotSupportedException e){
                AppLogger.debugOnly("ClearDataBlacklistManager", "setAllowPackageClearData is not supported for this device.");
            }

            if (success) {
                prefManager.removeFromClearDataBlacklist(bundleId);
            } else {
                failedAllowData.add(bundleId);
            }
        }
    }

    private void blockPackages(List<String> blacklist, List<String> failedBlockData) {
        List<String> listToBeBlocked = new ArrayList<String>(blacklist);
        // The copy leaves the merged list unchanged; names already stored are skipped, so
        // repeating apply with the same policies makes no calls.
        listToBeBlocked.removeAll(prefManager.getClearDataBlacklist());

        for (String bundleId : listToBeBlocked) {
            boolean success = false;

            try {
                success = appManager.setClearDataAllowed(bundleId, false);
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("ClearDataBlacklistManager", "setAllowPackageClearData is not supported for this device.");
            }

            // A failed block is not stored, so the package counts as new again on the next apply.
            if (success) {
                prefManager.addToClearDataBlacklist(bundleId);
            } else {
                failedBlockData.add(bundleId);
            }
        }
    }
}
