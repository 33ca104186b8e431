/*
 * Keeps the battery-optimization whitelist equal to a target package list. It reads the current
 * whitelist, computes the difference and issues per-package remove and add calls through the
 * application policy.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import com.sec.enterprise.AppIdentity;

import java.util.ArrayList;
import java.util.List;

public class AppManagementV5_7 extends AppManagementV5_6 {

    public AppManagementV5_7(Context context) {
        super(context);
    }

    @Override
    public void setBatteryOptimizationWhitelist(List<String> packageNames) {
        List<String> currList = applicationPolicy.getPackagesFromBatteryOptimizationWhiteList();
        syncBatteryWhiteList(currList, packageNames);
    }

    private void removeFromBatteryWhiteList(List<String> whiteList) {
        for (String pkg : whiteList) {
            // Each package is wrapped in an AppIdentity carrying only the package name, because
            // the policy's whitelist calls take that type.
            AppIdentity compName = new AppIdentity();
            compName.setPackageName(pkg);
            applicationPolicy.removePackageFromBatteryOptimizationWhiteList(compName);
        }
    }

    private void addToBatteryWhiteList(List<String> whiteList) {
        for (String pkg : whiteList) {
            AppIdentity compName = new AppIdentity();
            compName.setPackageName(pkg);
            applicationPolicy.addPackageToBatteryOptimizationWhiteList(compName);
        }
    }

    private void syncBatteryWhiteList(List<String> currList, List<String> targetList) {
        // Works on copies, so neither input list is changed. Example: current [a, b] and target
        // [b, c] give remove [a] and add [c], and b is left untouched. Removals run before
        // additions.
        List<String> appList2Remove = new ArrayList();
        appList2Remove.addAll(currList);
        List<String> appList2Install = new ArrayList();
        appList2Install.addAll(targetList);
        appList2Remove.removeAll(targetList);
        appList2Install.removeAll(currList);
        removeFromBatteryWhiteList(appList2Remove);
        addToBatteryWhiteList(appList2Install);
    }
}
