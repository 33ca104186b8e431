/*
 * Hides and unhides launchable apps and enables system apps through the device-owner
 * DevicePolicyManager API, and records what it did in PrefManager so the state outlives the
 * process. hideAllApps hides each qualifying installed package and stores the hidden set. A
 * non-null stored set is what hasHiddenApps treats as an active hiding period, and during that
 * period hidePackageIfNotComplianceIsNotMet hides newly added packages and adds them to the same
 * set. restoreHiddenApps unhides the stored set and clears it to null, ending the period.
 * setEnabledSystemApps keeps a separate preference set of names it has already handled, so each
 * listed package is tried only on the first call that lists it.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AppEnablerApi21 extends AppEnabler {

    /**
     * Admin receiver passed to every DevicePolicyManager call here to identify this device admin.
     */
    private final ComponentName adminComponent;

    private DevicePolicyManager devicePolicyManager;

    private final PrefManager appPreferences;

    private PackageManager packageManager;

    private final String ownPackageName;

    private final String settingsPackageName;

    public AppEnablerApi21(Context context) {
        super(context);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        appPreferences = new PrefManager(context);
        packageManager = context.getPackageManager();
        ownPackageName = context.getPackageName();
        // Must run after packageManager is assigned, because getSettingsPackageName queries it.
        settingsPackageName = getSettingsPackageName();
    }

    @Override
    public void setAppHidden(String packageName, boolean hidden) {
        try {
            // Any exception is logged and swallowed, so callers get no signal that hiding or
            // unhiding failed.
            devicePolicyManager.setApplicationHidden(adminComponent, packageName, hidden);
        } catch (Exception e) {
            Log.e("DOAppEnablerApi21", "setAppHidden: ", e);
        }
    }

    @Override
    public boolean isAppHidden(String packageName) {
        try {
            // On any exception this falls through to false, so a failed query reads the same as
            // "not hidden".
            return devicePolicyManager.isApplicationHidden(adminComponent, packageName);
        } catch (Exception e) {
            Log.e("DOAppEnablerApi21", "setAppHidden: ", e);
        }
        return false;
    }

    @Override
    public void hidePackageIfNotComplianceIsNotMet(String packageName) {
        try {
            // Outside a hiding period a newly added package is left visible.
            if (hasHiddenApps()) {// we did alredy hidden all apps previously
                if (shouldHidePackage(packageName)) {// chech if this package could be hidden
                    Log.i("DOAppEnablerApi21", "hidePackageIfNotComplianceIsNotMet: hide: " + packageName);
                    devicePolicyManager.setApplicationHidden(adminComponent, packageName, true);
                    // hasHiddenApps just returned true, so the set is non-null here; the whole set
                    // is written back so restoreHiddenApps can later unhide this package too.
                    Set<String> hiddenApps = appPreferences.getHiddenApps();
                    hiddenApps.add(packageName);
                    appPreferences.setHiddenApps(hiddenApps);
                }
            }
        } catch (Exception e) {
            Log.e("DOAppEnablerApi21", "hidePackageIfNotComplianceIsNotMet: ", e);
        }
    }


    @Override
    public void hideAllApps() {
        // A second run would store a smaller set, because shouldHidePackage skips packages already
        // hidden, and restoreHiddenApps would then miss the earlier ones.
        if (hasHiddenApps()) {
            return;
        }

        List<String> allPackageNames = getInstalledPackageNames();
        Log.i("DOAppEnablerApi21", "hideAllApps: allPackageNames count: " + allPackageNames.size());
        Set<String> hiddenApps = new HashSet<>();
        // Example: with this app, Settings, a launchable app A and a package B that has no launch
        // intent, only A is hidden and stored.
        for (String packageName : allPackageNames) {
            if (shouldHidePackage(packageName)) {
                devicePolicyManager.setApplicationHidden(adminComponent, packageName, true);
                hiddenApps.add(packageName);
            }
        }
        Log.i("DOAppEnablerApi21", "hideAllApps: hiddenApps count: " + hiddenApps.size());
        // The set is stored even when empty; an empty set is still non-null, so hasHiddenApps
        // turns true even if nothing was hidden.
        appPreferences.setHiddenApps(hiddenApps);
    }


    @Override
    public void restoreHiddenApps() {
        Set<String> hiddenApps = appPreferences.getHiddenApps();
        Log.i("DOAppEnablerApi21", "restoreHiddenApps: hiddenApps count: " + (hiddenApps != null ? hiddenApps.size() : "null"));
        // A null set means no hiding period is active, so there is nothing to unhide.
        if (hiddenApps != null) {
            for (String packageName : hiddenApps) {
                devicePolicyManager.setApplicationHidden(adminComponent, packageName, false);
            }
            // Storing null ends the hiding period, which lets hideAllApps hide apps again.
            appPreferences.setHiddenApps(null);
        }
    }

    @Override
    public boolean hasHiddenApps() {
        return appPreferences.getHiddenApps() != null;
    }


    public List<String> getInstalledPackageNames() {
        List<ApplicationInfo> packages;
        // get a list of installed apps.
        packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<String> packageNames = new ArrayList<>();
        for (ApplicationInfo packageInfo : packages) {
            packageNames.add(packageInfo.packageName);
        }
        return packageNames;
    }

    @Override
    public boolean setEnabledSystemApps(List<String> packages) {

        // A null list is treated as nothing to enable and reported as success.
        if (packages == null) {
            return true;
        }

        try {
            Set<String> removedSystemApps = appPreferences.getRemovedSystemApps();

            // A null stored set makes filterNewPackages throw, which the catch below turns into a
            // false result.
            Set<String> packagesNotInRemovedSystemApps = filterNewPackages(removedSystemApps, packages);

            for (String packageName : packagesNotInRemovedSystemApps) {
                if (isPackageInstalled(packageName)) {
                    try {
                        // A failure for one package is only logged as a warning; the loop
                        // continues and the name is still recorded below, so it is not retried.
                        devicePolicyManager.enableSystemApp(adminComponent, packageName);
                    } catch (Exception e) {
                        Log.w("DOAppEnablerApi21", "setEnabledSystemApps: " + e.getMessage());
                    }
                }
                // Recorded whether or not the package was installed or enabled.
                appPreferences.addRemovedSystemApp(packageName);
            }
            // False is returned only when reading or filtering the stored set throws.
            return true;
        } catch (Exception e) {
            Log.e("DOAppEnablerApi21", "Exception at setEnabledSystemApps: ", e);
            return false;
        }
    }


    private boolean isPackageInstalled(String packageName) {
        // For SDK < 24, always return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // The match flags used below exist only from API 24, so older devices skip the check
            // and every package is treated as present.
            return true;
        }

        try {
            // Also match uninstalled packages and disabled components
            packageManager.getPackageInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES
                    | PackageManager.MATCH_DISABLED_COMPONENTS
                    | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS);
            // Reaching here means the package is known to the system even if uninstalled for this
            // user or disabled.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Set<String> filterNewPackages(Set<String> removedSystemApps, List<String> packages) {
        // A set, so duplicate names in the input list are tried once.
        Set<String> packagesNotInRemovedSystemApps = new HashSet<>();
        for (String packageName : packages) {
            if (!removedSystemApps.contains(packageName)) {
                packagesNotInRemovedSystemApps.add(packageName);
            }
        }
        return packagesNotInRemovedSystemApps;
    }

    public String getSettingsPackageName() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // The first resolved activity is taken as is; with several Settings handlers the choice
        // follows resolver order, and with none the default name below is used.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = "com.android.settings";
        if (activities != null && activities.size() != 0) {
            packageName = activities.get(0).activityInfo.packageName;
        }
        return packageName;
    }


    private boolean shouldHidePackage(String packageName) {
        // A package qualifies only if it is not this app, the Settings package or
        // "com.android.vending", has a launch intent, and is not already hidden; the last check
        // keeps already hidden packages out of the stored set.
        return !ownPackageName.equals(packageName)
                && !settingsPackageName.equals(packageName)//not hide our settings
                && !"com.android.vending".equals(packageName)
                && packageManager.getLaunchIntentForPackage(packageName) != null
                && !devicePolicyManager.isApplicationHidden(adminComponent, packageName);
    }


}
