/*
 * Keeps the set of disabled apps in line with the blacklisted and whitelisted app features of the
 * policies whose criteria match now. apply rebuilds the whole wanted set from the installed apps
 * and reconciles it with the stored list in two passes: release first, then block. onPackageAdded
 * and onPackageChanged each handle one package and record it in the same stored list. Every path
 * changes the stored list only after AppManager has accepted the change without throwing, so a
 * package that failed is handled again on the next apply.
 */
package com.lannomex.android.bormdm.app.policy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Applies the blacklisted_apps and whitelisted_apps features of the matching policies. Blacklisted
 * apps are blocked; when any whitelist is in force, every launchable app outside it is blocked too.
 * The blocked packages are stored in PrefManager (app blacklist "blacklisted_apps") so that only
 * differences are applied.
 */
public class ListPolicyManager {

    private static final String TAG = "ListPolicyManager";
    private static final String STORED_LIST = "blacklisted_apps";

    private final AppManager appManager;
    private final PrefManager prefManager;
    private final ConnectivityController connectivityController;
    private final PackageManager packageManager;
    private final String packageName;

    public ListPolicyManager(Context context) {
        this.appManager = ManagementFactory.getInstance().getAppManager(context);
        this.prefManager = new PrefManager(context);
        this.connectivityController = new ConnectivityController(context);
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
    }

    public void apply() {
        List<String> blacklist = collectFeatureValues(Feature.TYPE_BLACKLISTED_APPS);
        List<String> whitelist = collectFeatureValues(Feature.TYPE_WHITELISTED_APPS);
        List<String> blocked = new ArrayList<String>();
        // Each installed package is tested against the two lists, which are computed only once
        // above.
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            if (shouldBlock(info.packageName, blacklist, whitelist)) {
                blocked.add(info.packageName);
            }
        }

        // Stored entries no longer to be blocked are released first.
        List<String> toAllow = prefManager.getAppBlacklist(STORED_LIST);
        // With stored [a, b] and wanted [b, c], this leaves only a, so a is re-enabled, c is
        // disabled below and b is not touched.
        toAllow.removeAll(blocked);
        for (String bundleId : toAllow) {
            if (setBlocked(bundleId, false)) {
                prefManager.removeFromAppBlacklist(STORED_LIST, bundleId);
            }
        }

        List<String> toBlock = new ArrayList<String>(blocked);
        // Only wanted packages that are not yet stored get disabled.
        toBlock.removeAll(prefManager.getAppBlacklist(STORED_LIST));
        for (String bundleId : toBlock) {
            if (setBlocked(bundleId, true)) {
                prefManager.addToAppBlacklist(STORED_LIST, bundleId);
            }
        }
    }

    /**
     * A newly installed app is blocked at once when the lists say so.
     */
    public void onPackageAdded(String bundleId) {
        // Packages already stored are skipped. The lists are rebuilt from the policies on every
        // call.
        if (shouldBlock(bundleId) && !prefManager.getAppBlacklist(STORED_LIST).contains(bundleId)
                && setBlocked(bundleId, true)) {
            prefManager.addToAppBlacklist(STORED_LIST, bundleId);
        }
    }

    /**
     * A changed (e.g. re-enabled) app that should be blocked is blocked again.
     */
    public void onPackageChanged(String bundleId) throws NotSupportedException {
        // Unlike onPackageAdded, this disables the app even when it is already stored, and a
        // NotSupportedException reaches the caller instead of being logged.
        if (shouldBlock(bundleId)) {
            appManager.setAppEnabled(bundleId, false);
            if (!prefManager.getAppBlacklist(STORED_LIST).contains(bundleId)) {
                prefManager.addToAppBlacklist(STORED_LIST, bundleId);
            }
        }
    }

    /**
     * Recomputes both feature lists on each call, evaluating every policy's criteria at the
     * current time.
     */
    private boolean shouldBlock(String bundleId) {
        return shouldBlock(bundleId, collectFeatureValues(Feature.TYPE_BLACKLISTED_APPS),
                collectFeatureValues(Feature.TYPE_WHITELISTED_APPS));
    }

    private boolean shouldBlock(String bundleId, List<String> blacklist, List<String> whitelist) {
        // This app itself is never blocked, whatever the lists contain.
        if (bundleId == null || bundleId.equals(packageName)) {
            return false;
        }
        // The blacklist wins, so an app on both lists is blocked.
        if (blacklist.contains(bundleId)) {
            return true;
        }
        // An empty whitelist puts no limit in force. Otherwise only apps with a launch intent are
        // blocked: with whitelist [b], a launchable app c is blocked, but a package without a
        // launcher entry is left alone.
        return !whitelist.isEmpty() && !whitelist.contains(bundleId)
                && packageManager.getLaunchIntentForPackage(bundleId) != null;
    }

    /**
     * Returns true unless the device rejects the call with NotSupportedException. Callers change
     * the stored list only when it returns true.
     */
    private boolean setBlocked(String bundleId, boolean blocked) {
        try {
            appManager.setAppEnabled(bundleId, !blocked);
            return true;
        } catch (NotSupportedException e) {
            AppLogger.debugOnly(TAG, "setAppBlocked is not supported for this device.");
            return false;
        }
    }

    /**
     * Collects the list values of the given feature from all policies whose criteria match.
     */
    private List<String> collectFeatureValues(String featureKey) {
        List<String> featureValues = new ArrayList<String>();
        // Only policies that PolicyManager reports as having the feature are checked, and a null
        // value list is skipped rather than failing.
        for (Policy policy : PolicyManager.getPoliciesWithFeature(featureKey)) {
            if (policy.isCriteriaMatchedFor(connectivityController, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                List<String> values = policy.getListFeatureValue(featureKey);
                if (values != null) {
                    featureValues.addAll(values);
                }
            }
        }
        return featureValues;
    }
}
