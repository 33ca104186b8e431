// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import android.content.ComponentName;
import android.os.ParcelFileDescriptor;

import com.sec.enterprise.AppIdentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {

    private final Set<String> blackList = new LinkedHashSet<>();
    private final Set<String> disabledApps = new LinkedHashSet<>();
    private final Set<String> uninstallDisabled = new LinkedHashSet<>();
    private final Set<String> clearDataBlackList = new LinkedHashSet<>();
    private final Set<String> forceStopBlackList = new LinkedHashSet<>();
    private final Set<String> homeShortcuts = new LinkedHashSet<>();
    private final Set<String> batteryWhiteList = new LinkedHashSet<>();
    private final Map<String, Integer> runtimePermissionStates = new HashMap<>();
    private boolean androidMarketEnabled = true;
    private int installationMode;
    private int uninstallationMode;

    ApplicationPolicy() {
    }

    // No device to install on, remove from or run apps on.
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        return false;
    }

    public boolean updateApplication(String packageName) {
        return false;
    }

    // No app data on a device to back up or restore.
    public boolean backupApplicationData(String packageName, ParcelFileDescriptor destination) {
        return false;
    }

    public boolean restoreApplicationData(String packageName, ParcelFileDescriptor source) {
        return false;
    }

    public boolean startApp(String packageName, String className) {
        return false;
    }

    public boolean stopApp(String packageName) {
        return false;
    }

    public synchronized boolean getApplicationUninstallationEnabled(String packageName) {
        return !uninstallDisabled.contains(packageName);
    }

    public synchronized void setApplicationUninstallationEnabled(String packageName) {
        uninstallDisabled.remove(packageName);
    }

    public synchronized void setApplicationUninstallationDisabled(String packageName) {
        uninstallDisabled.add(packageName);
    }

    public synchronized boolean addAppPackageNameToBlackList(String packageName) {
        blackList.add(packageName);
        return true;
    }

    public synchronized boolean removeAppPackageNameFromBlackList(String packageName) {
        return blackList.remove(packageName);
    }

    public synchronized boolean getApplicationStateEnabled(String packageName) {
        return !disabledApps.contains(packageName);
    }

    public synchronized boolean setEnableApplication(String packageName) {
        disabledApps.remove(packageName);
        return true;
    }

    public synchronized boolean setDisableApplication(String packageName) {
        disabledApps.add(packageName);
        return true;
    }

    public synchronized void enableAndroidMarket() {
        androidMarketEnabled = true;
    }

    public synchronized void disableAndroidMarket() {
        androidMarketEnabled = false;
    }

    // No device, so no usage figures.
    public List<AppInfo> getMostCpuUsageApps(int count, boolean showAllProcess) {
        return new ArrayList<>();
    }

    public List<AppInfo> getMostDataUsageApps(int count) {
        return new ArrayList<>();
    }

    public List<AppInfo> getMostMemoryUsageApps(int count, boolean showAllProcess) {
        return new ArrayList<>();
    }

    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() {
        return new AppInfoLastUsage[0];
    }

    public AppInfoLastUsage[] getAllAppLastUsage() {
        return new AppInfoLastUsage[0];
    }

    public synchronized boolean setApplicationInstallationMode(int mode) {
        installationMode = mode;
        return true;
    }

    public synchronized boolean setApplicationUninstallationMode(int mode) {
        uninstallationMode = mode;
        return true;
    }

    public synchronized boolean addPackagesToClearDataBlackList(List<String> packageNames) {
        clearDataBlackList.addAll(packageNames);
        return true;
    }

    public synchronized boolean removePackagesFromClearDataBlackList(List<String> packageNames) {
        clearDataBlackList.removeAll(packageNames);
        return true;
    }

    public synchronized boolean addPackagesToForceStopBlackList(List<String> packageNames) {
        forceStopBlackList.addAll(packageNames);
        return true;
    }

    public synchronized boolean removePackagesFromForceStopBlackList(List<String> packageNames) {
        forceStopBlackList.removeAll(packageNames);
        return true;
    }

    /**
     * homePackageName is ignored and shortcuts are kept per package only, while Knox places the
     * shortcut on the named launcher.
     */
    public synchronized boolean addHomeShortcut(String packageName, String homePackageName) {
        return homeShortcuts.add(packageName);
    }

    public synchronized boolean deleteHomeShortcut(String packageName, String homePackageName) {
        return homeShortcuts.remove(packageName);
    }

    public synchronized List<ComponentName> getHomeShortcuts(String homePackageName, boolean includeHotSeat) {
        List<ComponentName> result = new ArrayList<>();
        for (String packageName : homeShortcuts) {
            result.add(new ComponentName(packageName, ""));
        }
        return result;
    }

    /**
     * Keeps one state per package and ignores the permissions list, so a later call for other
     * permissions of the same app overwrites it; Knox applies the state to each listed permission.
     */
    public synchronized int applyRuntimePermissions(AppIdentity app, List<String> permissions, int state) {
        runtimePermissionStates.put(app.getPackageName(), state);
        return 0;
    }

    public synchronized List<String> getPackagesFromBatteryOptimizationWhiteList() {
        return new ArrayList<>(batteryWhiteList);
    }

    public synchronized int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        batteryWhiteList.add(app.getPackageName());
        return 0;
    }

    public synchronized int removePackageFromBatteryOptimizationWhiteList(AppIdentity app) {
        batteryWhiteList.remove(app.getPackageName());
        return 0;
    }
}
