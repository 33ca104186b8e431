/*
 * Drives a device application policy through reflection: ReflectiveInvoker is bound to the
 * "getApplicationPolicy" accessor, and each override names the policy method to call. Every
 * overridden method first runs AccessGuard.check on the context. Install and uninstall report
 * through reportProgress, onInstallSuccess or notifyFailure, and then postEvent. The usage queries
 * turn the returned records into JSON arrays, which stay empty on a null result or a JSON error.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.enterprise.AppInfoLastUsage;
import android.content.Context;
import android.os.Parcelable;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MethodParameter;
import com.lannomex.android.bormdm.app.reflection.AccessGuard;
import com.lannomex.android.bormdm.app.reflection.ReflectiveInvoker;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerLollipop extends SamsungAppManager {
    /**
     * Shared by all methods. Policy method names are passed as strings, so the compiler does not
     * check them against the policy class.
     */
    private final ReflectiveInvoker policyInvoker;

    public AppManagerLollipop(Context context) {
        super(context);
        policyInvoker = new ReflectiveInvoker(context, "getApplicationPolicy");
    }

    @Override
    public void install(AppInfo appInfo, String path, boolean silent) {
        AccessGuard.check(context);
        // A silent install calls installApplication with the package path. On success, progress is
        // reported at 20 and onInstallSuccess runs; on failure, notifyFailure gets a message
        // containing the path. postEvent then carries the same result. A non-silent install only
        // shows a notification and posts a successful event.
        if (silent) {
            boolean isSuccess = policyInvoker.invokeForBoolean("installApplication", path, false);
            if (isSuccess) {
                AppLogger.debug("SamAppManagerAddon", "Installing an application package has been successful!");
                reportProgress(20);
                onInstallSuccess(appInfo);
            } else {
                AppLogger.warn("SamAppManagerAddon", "Installing an application package has failed: **" + path + "**");
                notifyFailure(appInfo, "Installing an application package has failed: **" + path + "**");
            }

            postEvent(isSuccess);
        } else {
            showNotification(0, appInfo.getStatus());
            postEvent(true);
        }
    }

    @Override
    public void uninstall(final AppInfo appInfo) {
        AccessGuard.check(context);
        // Mirrors the silent install. Success reports progress 30 and also goes through
        // onInstallSuccess, failure goes through notifyFailure, and postEvent is sent either way.
        boolean isSuccess = policyInvoker.invokeForBoolean("uninstallApplication", appInfo.getPackageName(), false);
        if (isSuccess) {
            AppLogger.debug("SamAppManagerAddon", "Uninstallation of an application package has been successful!");
            reportProgress(30);
            onInstallSuccess(appInfo);
        } else {
            AppLogger.warn("SamAppManagerAddon", "Uninstallation of an application package has failed.");
            notifyFailure(appInfo, "Uninstallation of an application package has failed. " +
                    "Method returns false");
        }

        postEvent(isSuccess);
    }


    @Override
    public boolean setAppInstallAllowed(String packageName, boolean allowed) {
        AccessGuard.check(context);
        // Allowed removes the package name from the install blacklist and not allowed adds it. The
        // policy call's boolean is returned directly.
        if (allowed) {
            return policyInvoker.invokeForBoolean("removeAppPackageNameFromBlackList", packageName);
        } else {
            return policyInvoker.invokeForBoolean("addAppPackageNameToBlackList", packageName);
        }
    }

    @Override
    public boolean setAppUninstallAllowed(String packageName, boolean allowed) {
        AccessGuard.check(context);
        boolean invokeResult;
        // Sets the state, then reads it back with getApplicationUninstallationEnabled. The
        // read-back value is only logged; the method returns the result of the set call.
        if (allowed) {
            invokeResult = policyInvoker.invoke("setApplicationUninstallationEnabled", packageName);
        } else {
            invokeResult = policyInvoker.invoke("setApplicationUninstallationDisabled", packageName);
        }

        boolean result = policyInvoker.invokeForBoolean("getApplicationUninstallationEnabled", packageName);

        AppLogger.verbose("SamAppManagerAddon", "'" + packageName + "' uninstallation enabled=" + result);
        return invokeResult;

    }

    @Override
    public boolean isAppAllowed(String packageName) throws NotSupportedException {
        AccessGuard.check(context);
        // The policy's enabled state for the package is returned as the allowed flag.
        return policyInvoker.invokeForBoolean("getApplicationStateEnabled", packageName);
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled) {
        AccessGuard.check(context);
        if (enabled) {
            policyInvoker.invoke("setEnableApplication", packageName);
        } else {
            policyInvoker.invoke("setDisableApplication", packageName);
        }
    }

    @Override
    public boolean launchApp(String packageName, String clsName) {
        AccessGuard.check(context);
        return policyInvoker.invokeForBoolean("startApp", packageName, clsName);
    }

    @Override
    public boolean stopApp(String packageName) {
        AccessGuard.check(context);
        return policyInvoker.invokeForBoolean("stopApp", packageName);
    }

    @Override
    public void setGooglePlayAllowed(boolean allowed) {
        AccessGuard.check(context);
        // Google Play is toggled through the policy's enableAndroidMarket and disableAndroidMarket
        // calls, which take no package argument.
        if (allowed) {
            policyInvoker.invoke("enableAndroidMarket");
        } else {
            policyInvoker.invoke("disableAndroidMarket");
        }
    }

    @Override
    public JSONArray getMostCpuUsageApps(int count, boolean showAllProcess) {
        AccessGuard.check(context);
        JSONArray result = new JSONArray();
        try {
            //noinspection unchecked
            List<android.app.enterprise.AppInfo> appInfoLastUsages = (List<android.app.enterprise.AppInfo>) policyInvoker.invokeForResult("getMostCpuUsageApps", count, showAllProcess);
            if (appInfoLastUsages == null) {
                return result;
            }
            for (android.app.enterprise.AppInfo appInfo : appInfoLastUsages) {
                // Keeps only entries whose usage lies from 0 to 100 inclusive. The negated range
                // test also drops NaN, since every comparison with NaN is false. Example: 42.5 is
                // kept, while 120.0 and -1.0 are skipped.
                if (!(appInfo.mUsage >= 0.0 && appInfo.mUsage <= 100.0)) {
                    continue;
                }
                addUsageToArray(result, appInfo);
            }
        } catch (JSONException e) {
            AppLogger.warn("SamAppManagerAddon", "JSONException at getMostCpuUsageApps ");
        }
        return result;
    }

    @Override
    public JSONArray getMostDataUsageApps(int count) {
        AccessGuard.check(context);
        JSONArray result = new JSONArray();
        try {
            //noinspection unchecked
            List<android.app.enterprise.AppInfo> appInfoLastUsages = (List<android.app.enterprise.AppInfo>) policyInvoker.invokeForResult("getMostDataUsageApps", count);
            if (appInfoLastUsages == null) {
                return result;
            }
            for (android.app.enterprise.AppInfo appInfo : appInfoLastUsages) {
                // Unlike the CPU query, data and memory results are added without a range check.
                addUsageToArray(result, appInfo);
            }
        } catch (JSONException e) {
            AppLogger.warn("SamAppManagerAddon", "JSONException at getMostDataUsageApps ");
        }

        return result;
    }

    @Override
    public JSONArray getMostMemoryUsageApps(int count, boolean showAllProcess) {
        AccessGuard.check(context);
        JSONArray result = new JSONArray();

        try {
            //noinspection unchecked
            List<android.app.enterprise.AppInfo> appInfoLastUsages = (List<android.app.enterprise.AppInfo>) policyInvoker.invokeForResult("getMostMemoryUsageApps", count, showAllProcess);
            if (appInfoLastUsages == null) {
                return result;
            }
            for (android.app.enterprise.AppInfo appInfo : appInfoLastUsages) {
                addUsageToArray(result, appInfo);
            }
        } catch (JSONException e) {
            AppLogger.warn("SamAppManagerAddon", "JSONException at getMostMemoryUsageApps ");
            return result;
        }

        return result;
    }

    @Override
    public JSONArray getAvgAppLaunchesPerMonth() {
        AccessGuard.check(context);
        JSONArray result = new JSONArray();
        try {
            MethodParameter value = policyInvoker.invokeForParameter("getAvgNoAppUsagePerMonth");
            // The policy result arrives wrapped in a MethodParameter whose first value is an array
            // of Parcelable records. A missing wrapper, empty values or a null first value all
            // give an empty array.
            if (value == null || value.getValues().length == 0 || value.getValues()[0] == null) {
                return result;
            }
            Parcelable[] appInfoLastUsages = (Parcelable[]) value.getValues()[0];
            if (appInfoLastUsages == null) {
                return result;
            }
            for (Parcelable parcelable : appInfoLastUsages) {
                // Each record is cast to AppInfoLastUsage and written as an object with
                // packageName and the monthly launch count. A NullPointerException during the walk
                // is logged, and the objects built up to that point are returned.
                AppInfoLastUsage appInfoLastUsage = (AppInfoLastUsage) parcelable;
                JSONObject appObject = new JSONObject();
                appObject.put("packageName", appInfoLastUsage.mPackageName);
                appObject.put("count", appInfoLastUsage.mLaunchCountPerMonth);
                result.put(appObject);
            }
        } catch (JSONException e) {
            AppLogger.warn("SamAppManagerAddon", "JSONException at getAvgNoAppUsagePerMonth ");
        } catch (NullPointerException e) {
            AppLogger.warn("SamAppManagerAddon", "NPE at getAvgNoAppUsagePerMonth");
        }
        return result;
    }



    @Override
    public JSONArray getAppLastUsage(int count) {
        AccessGuard.check(context);
        JSONArray result = new JSONArray();
        try {
            MethodParameter value = policyInvoker.invokeForParameter("getAllAppLastUsage");
            if (value == null || value.getValues().length == 0 || value.getValues()[0] == null) {
                return result;
            }
            Parcelable[] appInfoLastUsages = (Parcelable[]) value.getValues()[0];
            if (appInfoLastUsages == null) {
                return result;
            }
            // Only the first count records are examined, and those with mLastAppUsage of 0 or less
            // are skipped, so fewer than count objects can come back. Example: count 3 with usages
            // [5, 0, 7, 9] looks at the first three records and returns two objects. A count of 0
            // or less returns an empty array.
            for (int i = 0; i < appInfoLastUsages.length && i < count; i++) {
                AppInfoLastUsage appInfoLastUsage = (AppInfoLastUsage) appInfoLastUsages[i];
                if (appInfoLastUsage.mLastAppUsage > 0) {
                    JSONObject appObject = new JSONObject();
                    // appName is resolved from the package name through getAppName; timestamp and
                    // length come straight from the record.
                    appObject.put("appName", getAppName(appInfoLastUsage.mPackageName));
                    appObject.put("packageName", appInfoLastUsage.mPackageName);
                    appObject.put("timestamp", appInfoLastUsage.mLastLaunchTime);
                    appObject.put("length", appInfoLastUsage.mLastAppUsage);
                    result.put(appObject);
                }
            }
        } catch (SecurityException e) {
            AppLogger.warn("SamAppManagerAddon", "SecurityException at getAllAppLastUsage ");
        } catch (JSONException e) {
            AppLogger.error("SamAppManagerAddon", "JSONException at getAllAppLastUsage ");
        }

        return result;
    }

    @Override
    public boolean selfUpdateApplication(String apkPath) {
        AccessGuard.check(context);
        // Passes the package file path to the policy's updateApplication and returns its boolean.
        return policyInvoker.invokeForBoolean("updateApplication", apkPath);
    }
}
