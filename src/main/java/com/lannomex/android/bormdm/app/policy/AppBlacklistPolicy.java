/*
 * Brings the device's install and uninstall restrictions in line with the policies that apply
 * right now. apply gathers the install and uninstall blacklist package lists from every policy
 * whose criteria match. It compares each gathered list with the list last stored in PrefManager.
 * Packages that are stored but no longer listed are allowed again and removed from the stored
 * list. Packages that are listed but not stored are blocked and added to it. The stored lists
 * therefore record what AppManager actually applied, and a package whose call fails keeps its old
 * state, so the next apply retries it.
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

public class AppBlacklistPolicy {

    private AppManager appManager;
    private PrefManager prefManager;
    private final ConnectivityController connectivityController;
    /**
     * Own package name, checked in blockInstall so the app never blocks installation of itself.
     */
    private final String packageName;

    public AppBlacklistPolicy(Context context) {
        this.appManager = ManagementFactory.getInstance().getAppManager(context);
        this.prefManager = new PrefManager(context);
        this.connectivityController = new ConnectivityController(context);
        this.packageName = context.getPackageName();
    }

    /**
     * Install work runs before uninstall work, and each half reads and updates its own stored list
     * under the key "install" or "uninstall". Example: a stored install list [a, b] and a matching
     * policy listing [b, c] allows a, blocks c and leaves b untouched.
     */
    public void apply(List<Policy> installEligiblePolicies, List<Policy> uninstallEligiblePolicies) {
        List<String> installBlacklist = collectFeatureValues(installEligiblePolicies, "install_blacklists");
        List<String> uninstallBlacklist = collectFeatureValues(uninstallEligiblePolicies, "uninstall_blacklists");
        applyInstall(installBlacklist);
        applyUninstall(uninstallBlacklist);
    }

    public void applyBlacklists(List<Policy> installEligiblePolicies, List<Policy> uninstallEligiblePolicies) {
        apply(installEligiblePolicies, uninstallEligiblePolicies);
    }

    /**
     * Rebuilds the matching list on each call, so the answer follows the current time,
     * connectivity and last location rather than the last apply. Package names are compared as
     * exact strings.
     */
    public boolean isInstallBlacklisted(List<Policy> installEligiblePolicies, String packageName) {
        List<String> installBlacklist = collectFeatureValues(installEligiblePolicies, "install_blacklists");
        return installBlacklist.contains(packageName) ? true : false;
    }

    public boolean isUninstallBlacklisted(List<Policy> uninstallEligiblePolicies, String packageName) {
        List<String> uninstallBlacklist = collectFeatureValues(uninstallEligiblePolicies, "uninstall_blacklists");
        return uninstallBlacklist.contains(packageName) ? true : false;
    }

    /**
     * Collects the list values of the given feature from all policies whose criteria match.
     */
    private List<String> collectFeatureValues(List<Policy> policies, String featureKey) {
        // Lists are joined in policy order and duplicates are kept, so a package named by two
        // matching policies appears twice and is handled once per occurrence when it is blocked.
        List<String> featureValues = new ArrayList<String>();
        for (Policy policy : policies) {
            // Each policy is checked against a fresh Calendar and PolicyManager's last known
            // location.
            if (policy.isCriteriaMatchedFor(connectivityController, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                featureValues.addAll(policy.getListFeatureValue(featureKey));
            }
        }
        return featureValues;
    }

    private boolean applyInstall(List<String> blacklist) {
        boolean result;
        List<String> failedAllowInstallation = new ArrayList<String>();
        List<String> failedBlockInstallation = new ArrayList<String>();
        allowInstall(blacklist, failedAllowInstallation);
        blockInstall(blacklist, failedBlockInstallation);
        // True only if every allow and block call in this pass succeeded; NotSupportedException
        // counts as a failure for each package it hits.
        result = failedBlockInstallation.isEmpty() && failedAllowInstallation.isEmpty();
        return result;
    }

    private boolean applyUninstall(List<String> blacklist) {
        boolean result;
        List<String> failedAllowUninstallation = new ArrayList<String>();
        List<String> failedBlockUninstallation = new ArrayList<String>();
        allowUninstall(blacklist, failedAllowUninstallation);
        blockUninstall(blacklist, failedBlockUninstallation);
        result = failedBlockUninstallation.isEmpty() && failedAllowUninstallation.isEmpty();
        return result;
    }

    private void allowUninstall(List<String> blacklist, List<String> failedAllowUninstallation) {
        // Packages recorded as blocked but absent from the new list; removeAll drops every stored
        // name that also appears in the blacklist.
        List<String> listToBeAllowed = prefManager.getAppBlacklist("uninstall");
        listToBeAllowed.removeAll(blacklist);
        for (String bundleId : listToBeAllowed) {
            boolean success = false;
            try {
                success = appManager.setAppUninstallAllowed(bundleId, true);
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("InstallBlacklistManager", "setAllowPackageUninstallation is not supported for this device.");
            }
            // On failure, including an unsupported device, the package stays in the stored list,
            // so it is tried again on the next apply.
            if (success) {
                prefManager.removeFromAppBlacklist("uninstall", bundleId);
            } else {
                failedAllowUninstallation.add(bundleId);
            }
        }
    }

    private void blockUninstall(List<String> blacklist, List<String> failedBlockUninstallation) {
        // Works on a copy so the caller's list is not changed; packages already stored as blocked
        // are skipped, so a repeated apply with the same list makes no calls.
        List<String> listToBeBlocked = new ArrayList<String>(blacklist);
        listToBeBlocked.removeAll(prefManager.getAppBlacklist("uninstall"));
        for (String bundleId : listToBeBlocked) {
            boolean success = false;
            try {
                success = appManager.setAppUninstallAllowed(bundleId, false);
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("InstallBlacklistManager", "setAllowPackageUninstallation is not supported for this device.");
            }

            // Only packages that were blocked successfully are stored; a failed one stays out of
            // the stored list and counts as new again on the next apply.
            if (success) {
                prefManager.addToAppBlacklist("uninstall", bundleId);
            } else {
                failedBlockUninstallation.add(bundleId);
            }
        }
    }

    private void allowInstall(List<String> blacklist, List<String> failedAllowInstallation) {
        List<String> listToBeAllowed = prefManager.getAppBlacklist("install");
        listToBeAllowed.removeAll(blacklist);
        for (String bundleId : listToBeAllowed) {
            boolean success = false;
            try {
                // setAppEnabled runs only after setAppInstallAllowed succeeds, and its own result
                // is ignored. Success, and the update of the stored list, depend on
                // setAppInstallAllowed alone.
                success = appManager.setAppInstallAllowed(bundleId, true);
                if (success) {
                    appManager.setAppEnabled(bundleId, true);
                }
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("InstallBlacklistManager", "setAllowPackageInstallation is not supported for this device.");
            }

            if (success) {
                prefManager.removeFromAppBlacklist("install", bundleId);
            } else {
                failedAllowInstallation.add(bundleId);
            }
        }
    }

    private void blockInstall(List<String> blacklist, List<String> failedBlockInstallation) {
        List<String> listToBeBlocked = new ArrayList<String>(blacklist);
        // Install restrictions go through the same diff against the stored "install" list, with
        // the extra rule for the app's own package below.
        listToBeBlocked.removeAll(prefManager.getAppBlacklist("install"));
        for (String bundleId : listToBeBlocked) {
            boolean success = false;
            boolean ignoreFailure = false;
            try {
                // Our own package is never blocked, and its skipping is not counted as a failure.
                if (bundleId != null && bundleId.equals(packageName)) {
                    ignoreFailure = true;
                } else {
                    success = appManager.setAppInstallAllowed(bundleId, false);
                    if (success) {
                        appManager.setAppEnabled(bundleId, false);
                    }
                }
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("InstallBlacklistManager", "setAllowPackageInstallation is not supported for this device.");
            }

            // A skipped own package is neither stored nor reported as failed, so it is skipped
            // again on every apply.
            if (success) {
                prefManager.addToAppBlacklist("install", bundleId);
            } else if (!ignoreFailure) {
                failedBlockInstallation.add(bundleId);
            }
        }
    }
}
