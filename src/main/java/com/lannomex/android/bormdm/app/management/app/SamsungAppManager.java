/*
 * Manages apps on Samsung devices through the enterprise ApplicationPolicy. It covers silent
 * install and uninstall, black-listing, enable and disable, launch, self-update, Play store
 * access, install and uninstall modes, and usage statistics returned as JSON arrays. On success,
 * install and uninstall set the AppInfo status to 0, save it to pendingInstalls and send a success
 * result; on failure they send an error result. In both cases postEvent gets the boolean, except
 * when a SecurityException was thrown. Every policy call except the one in isAppAllowed catches
 * SecurityException and falls back to false or an empty or partial result.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.enterprise.AppInfoLastUsage;
import android.app.enterprise.ApplicationPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager backed by the Samsung ApplicationPolicy. Results go to the server through resultSender;
 * pendingInstalls holds apps waiting for a silent install.
 */
public class SamsungAppManager extends AppManager {

    protected final ApplicationPolicy applicationPolicy;
    protected AppInfoStore pendingInstalls;
    protected final AppPushResultSender resultSender;

    public SamsungAppManager(Context context) {
        super(context);
        // The policy object is fetched once at construction and reused by every method.
        this.applicationPolicy = new SamsungHelper(context)
                .getEnterpriseManager().getApplicationPolicy();
        this.resultSender = new AppPushResultSender(context);
        this.pendingInstalls = new AppInfoStore(context);
    }

    @Override
    public void install(AppInfo appInfo, String path, boolean isDirect) {

        AppLogger.debug("SamsungAppManager", "install: path=" + path + ", isDirect=" + isDirect
                + ", appInfo=" + appInfo);

        // isDirect false installs nothing here. It only shows a notification with progress 0 and
        // the app's status, and posts a true event.
        if (isDirect) {
            try {
                boolean result = applicationPolicy.installApplication(path, false);
                if (result) {
                    AppLogger.debug("SamsungAppManager",
                            "Installing an application package has been successful!");
                    reportProgress(20);
                    onInstallSuccess(appInfo);
                } else {
                    AppLogger.warn("SamsungAppManager",
                            "Installing an application package has failed: **" + path + "** Size: "
                                    + getFileSizeInMb(path) + "mb ");
                    notifyFailure(appInfo, "Installing an application package has failed: **"
                            + path + "**");
                }
                // The event is posted for both outcomes, carrying the policy's result.
                postEvent(result);
            } catch (SecurityException e) {
                // A SecurityException may have no message, so a fixed text is sent instead of
                // null. No event is posted on this path.
                if (e.getMessage() == null) {
                    notifyFailure(appInfo, "SecurityException");
                } else {
                    notifyFailure(appInfo, e.getMessage());
                }
                AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
            }
        } else {
            showNotification(0, appInfo.getStatus());
            postEvent(true);
        }
    }

    /**
     * Returns the size rounded to two decimals, or -1 for a missing file, an empty file or any
     * exception. Only the failure log uses it.
     */
    private double getFileSizeInMb(String path) {
        try {
            File file = new File(path);

            if (!file.exists()) {
                return -1;
            }
            long length = file.length();
            if (length == 0) {
                return -1;
            }
            // Uses binary megabytes: 1,000,000 bytes gives about 0.9537, which rounds to 0.95.
            double inMb = (double) length / 1024.0 / 1024.0;
            return roundToScale(inMb, 2);
        } catch (NullPointerException e) {
            AppLogger.error("SamsungAppManager",
                    "NullPointerException in getFileSizeInMb: " + e.getMessage());
        } catch (SecurityException e) {
            AppLogger.error("SamsungAppManager",
                    "SecurityException in getFileSizeInMb: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            AppLogger.error("SamsungAppManager",
                    "IllegalArgumentException in getFileSizeInMb: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.error("SamsungAppManager",
                    "Unexpected error in getFileSizeInMb: " + e.getMessage());
        }
        return -1;
    }

    private double roundToScale(double number, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }
        // BigDecimal(double) keeps the exact binary value, and HALF_UP acts on that value. For
        // example, 0.125 becomes 0.13, while a decimal stored slightly below its written form
        // rounds down.
        return (new BigDecimal(number)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public void uninstall(AppInfo app) {
        try {
            // Re-enables uninstallation first, in case setAppUninstallAllowed(false) disabled it for
            // this package.
            if(applicationPolicy.getApplicationUninstallationEnabled(app.getPackageName()) != true){
                applicationPolicy.setApplicationUninstallationEnabled(app.getPackageName());
            }
            boolean result = applicationPolicy.uninstallApplication(app.getPackageName(), false);
            if (result) {
                AppLogger.debug("SamsungAppManager",
                        "Uninstallation of an application package has been successful!");
                reportProgress(30);
                // Uninstall success goes through the same path as install success: the stored
                // status becomes 0 and the result sent is the install result with "success".
                onInstallSuccess(app);
            } else {
                AppLogger.warn("SamsungAppManager",
                        "Uninstallation of an application package has failed.");
                notifyFailure(app, "Uninstallation of an application package has failed. Method returns false");
            }

            postEvent(result);
        } catch (SecurityException e) {
            if (e.getMessage() == null) {
                notifyFailure(app, "SecurityException");
            } else {
                notifyFailure(app, e.getMessage());
            }
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
    }

    @Override
    public boolean setAppInstallAllowed(String packageName, boolean flag) {
        try {
            if (flag) {
                // Allowing removes the package from the policy's black list and denying adds it.
                // The policy's boolean is returned unchanged.
                return applicationPolicy.removeAppPackageNameFromBlackList(packageName);
            }
            return applicationPolicy.addAppPackageNameToBlackList(packageName);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setAppUninstallAllowed(String packageName, boolean flag) {
        try {
            if (flag) {
                applicationPolicy.setApplicationUninstallationEnabled(packageName);
            } else {
                applicationPolicy.setApplicationUninstallationDisabled(packageName);
            }
            // Logs the state read back from the policy. The method returns true whenever nothing
            // throws, even if that state differs from flag.
            AppLogger.verbose("SamsungAppManager", "'" + packageName + "' uninstallation enabled="
                    + applicationPolicy.getApplicationUninstallationEnabled(packageName));

            return true;
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean isAppAllowed(String packageName) throws NotSupportedException {
        // Unlike the other policy calls, a SecurityException here is not caught and reaches the
        // caller.
        return applicationPolicy.getApplicationStateEnabled(packageName);
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled) {
        try {
            // A SecurityException is only logged, so the caller cannot tell whether the state
            // changed.
            if (enabled) {
                applicationPolicy.setEnableApplication(packageName);
            } else {
                applicationPolicy.setDisableApplication(packageName);
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
    }

    protected void notifyFailure(AppInfo appInfo, String errorMessage) {
        resultSender.sendInstallErrorForApp(appInfo, errorMessage);
    }

    @Override
    public boolean launchApp(String packageName, String launcherClassName) {
        try {
            return applicationPolicy.startApp(packageName, launcherClassName);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean selfUpdateApplication(String apkPath) {
        try {
            // Passes the APK path to the policy's update call, the same call updateApp makes with
            // a package name.
            return applicationPolicy.updateApplication(apkPath);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void setGooglePlayAllowed(boolean allowed) {
        try {
            if (allowed) {
                applicationPolicy.enableAndroidMarket();
            } else {
                applicationPolicy.disableAndroidMarket();
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e.getMessage());
        }
    }

    @Override
    public JSONArray getMostCpuUsageApps(int count, boolean showAllProcess) {
        JSONArray jsonArray = new JSONArray();
        try {
            List<android.app.enterprise.AppInfo> appInfos = applicationPolicy.getMostCpuUsageApps(count, showAllProcess);
            if (appInfos != null) {
                for (android.app.enterprise.AppInfo appInfo : appInfos) {
                    // Only usage values from 0 to 100 inclusive are kept for CPU. The data and
                    // memory lists keep every entry.
                    if (appInfo.mUsage >= 0 && appInfo.mUsage <= 100) {
                        addUsageToArray(jsonArray, appInfo);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at getMostCpuUsageApps ");
        } catch (JSONException e) {
            AppLogger.warn("SamsungAppManager",
                    "JSONException at getMostCpuUsageApps ");
        }

        // If an exception is thrown mid-loop, the entries added before it are still returned.
        return jsonArray;
    }

    @Override
    public JSONArray getMostDataUsageApps(int count) {
        JSONArray jsonArray = new JSONArray();
        try {
            List<android.app.enterprise.AppInfo> appInfos = applicationPolicy.getMostDataUsageApps(count);
            if (appInfos != null) {
                for (android.app.enterprise.AppInfo appInfo : appInfos) {
                    addUsageToArray(jsonArray, appInfo);
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at getMostDataUsageApps ");
        } catch (JSONException e) {
            AppLogger.warn("SamsungAppManager",
                    "JSONException at getMostDataUsageApps ");
        }

        return jsonArray;
    }

    @Override
    public JSONArray getMostMemoryUsageApps(int count, boolean showAllProcess) {
        JSONArray jsonArray = new JSONArray();
        try {
            List<android.app.enterprise.AppInfo> appInfos = applicationPolicy.getMostMemoryUsageApps(count, showAllProcess);
            if (appInfos != null) {
                for (android.app.enterprise.AppInfo appInfo : appInfos) {
                    addUsageToArray(jsonArray, appInfo);
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at getMostMemoryUsageApps ");
        } catch (JSONException e) {
            AppLogger.warn("SamsungAppManager",
                    "JSONException at getMostMemoryUsageApps ");
        }
        return jsonArray;
    }

    public JSONArray getAvgAppLaunchesPerMonth() {
        JSONArray jsonArray = new JSONArray();

        try {
            // Each entry becomes {packageName, count} holding the average monthly launch count. A
            // null array yields an empty result, and an NPE is caught as well.
            AppInfoLastUsage[] appInfoLastUsages = applicationPolicy.getAvgNoAppUsagePerMonth();
            if (appInfoLastUsages != null) {
                for (AppInfoLastUsage appInfoLastUsage : appInfoLastUsages) {
                    JSONObject appJson = new JSONObject();
                    appJson.put("packageName", appInfoLastUsage.mPackageName);
                    appJson.put("count", appInfoLastUsage.mLaunchCountPerMonth);
                    jsonArray.put(appJson);
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at getAvgNoAppUsagePerMonth ");
        } catch (JSONException e) {
            AppLogger.warn("SamsungAppManager",
                    "JSONException at getAvgNoAppUsagePerMonth ");
        } catch (NullPointerException e) {
            AppLogger.warn("SamsungAppManager",
                    "NPE at getAvgNoAppUsagePerMonth");
        }

        return jsonArray;
    }

    @Override
    public JSONArray getAppLastUsage(int count) {
        JSONArray jsonArray = new JSONArray();

        try {
            AppInfoLastUsage[] appInfoLastUsages = applicationPolicy.getAllAppLastUsage();
            if (appInfoLastUsages != null) {
                // count limits how many policy entries are examined, not how many are output. With
                // count 5 and two of the first five having zero usage time, three objects are
                // returned; a count of 0 or less returns an empty array.
                for (int i = 0; i < appInfoLastUsages.length && i < count; i++) {
                    AppInfoLastUsage appInfoLastUsage = appInfoLastUsages[i];
                    if (appInfoLastUsage.mLastAppUsage > 0) {
                        JSONObject appJson = new JSONObject();
                        appJson.put("appName", getAppName(appInfoLastUsage.mPackageName));
                        appJson.put("packageName", appInfoLastUsage.mPackageName);
                        appJson.put("timestamp", appInfoLastUsage.mLastLaunchTime);
                        appJson.put("length", appInfoLastUsage.mLastAppUsage);
                        jsonArray.put(appJson);
                    }
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at getAllAppLastUsage ");
        } catch (JSONException e) {
            AppLogger.error("SamsungAppManager",
                    "JSONException at getAllAppLastUsage ");
        }

        return jsonArray;
    }

    /**
     * Builds the shared entry shape {packageName, usageValue} for the usage lists. A JSONException
     * propagates and ends the caller's loop.
     */
    protected void addUsageToArray(JSONArray jsonArray, android.app.enterprise.AppInfo appInfo) throws JSONException {
        JSONObject appJson = new JSONObject();
        appJson.put("packageName", appInfo.mPackageName);
        appJson.put("usageValue", appInfo.mUsage);
        jsonArray.put(appJson);
    }

    @Override
    public boolean updateApp(String packageName) {
        try {
            // A null package name returns false without calling the policy.
            if (packageName != null) {
                return applicationPolicy.updateApplication(packageName);
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager", "SecurityException: " + e);
        }
        return false;
    }

    @Override
    public void updateApp(AppInfo appInfo) {
        // Queues a download through the inherited downloader instead of calling the policy.
        downloader.queueDownload(appInfo);
    }

    @Override
    public void clearAll() {
        // The local list shadows the field. Each pending app with a non-empty path is installed
        // directly, which sends its own success or error result; entries without a path are
        // skipped.
        List<AppInfo> pendingInstalls = this.pendingInstalls.getSilentInstallPending();
        for (AppInfo appInfo : pendingInstalls) {
            if (appInfo.getPath() != null && !appInfo.getPath().isEmpty()) {
                install(appInfo, appInfo.getPath(), true);
            }
        }
    }

    @Override
    public boolean setInstallationAllowed(boolean enabled) {
        try {
            if (enabled) {
                // The policy's own boolean is returned, and a SecurityException yields false;
                // setUninstallationAllowed follows the same pattern.
                return applicationPolicy.setApplicationInstallationMode(1);
            }
            return applicationPolicy.setApplicationInstallationMode(0);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at setAllowPackageInstallationMode: " + e);
        }
        return false;
    }

    @Override
    public boolean setUninstallationAllowed(boolean enabled) {
        try {
            if (enabled) {
                return applicationPolicy.setApplicationUninstallationMode(1);
            }
            return applicationPolicy.setApplicationUninstallationMode(0);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManager",
                    "SecurityException at setAllowPackageUninstallationMode: " + e);
        }
        return false;
    }

    protected void onInstallSuccess(AppInfo appInfo) {
        // The status is set before saving, so the stored entry is updated before the result is
        // sent.
        appInfo.setStatus(0);
        pendingInstalls.updateAppInfo(appInfo);
        notifySuccess(appInfo);
    }

    /**
     * Empty here. install calls it with 20 and uninstall with 30, just before onInstallSuccess.
     */
    protected void reportProgress(int value) {
    }

    @Override
    public boolean isManaged() {
        // Reports managed without any runtime check; isSupported likewise always returns true.
        return true;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    private void notifySuccess(AppInfo appInfo) {
        resultSender.sendInstallResult(appInfo, true, "success");
    }
}
