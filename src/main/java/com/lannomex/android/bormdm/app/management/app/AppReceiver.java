/*
 * Reacts to package added, removed and changed broadcasts: it logs install, update and uninstall
 * events, starts companion apps, reapplies list and blacklist policies, and reconciles stored
 * AppInfo records from AppInfoStore with what happened on the device, reporting results through
 * AppPushResultSender. onReceive checks that the intent has data and that AndroidHelper reports
 * the agent active, lazily creates its collaborators, and then runs event logging and companion
 * triggers for every action. Only after that does it dispatch to a per-action handler, and a
 * removal that is part of an update stops before dispatch. Collaborators are cached in fields, so
 * they are reused for as long as this receiver instance lives.
 */
package com.lannomex.android.bormdm.app.management.app;

import static com.lannomex.android.bormdm.app.AppLogger.debugOnly;
import static com.lannomex.android.bormdm.app.AppLogger.error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentClient;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.screenlock.ScreenLockManager;
import com.lannomex.android.bormdm.app.policy.AppBlacklistPolicy;
import com.lannomex.android.bormdm.app.policy.ListPolicyManager;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.setup.PostEnrollmentSetup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver for package installation, update, and removal events.
 *
 * <p>Handles {@link Intent#ACTION_PACKAGE_ADDED}, {@link Intent#ACTION_PACKAGE_REMOVED},
 * and {@link Intent#ACTION_PACKAGE_CHANGED}. Compares installed packages against pending
 * app install records and updates statuses. Added install packages are verified by version.</p>
 */
public class AppReceiver extends BroadcastReceiver {

    private static final String TAG = "AppReceiver";

    private AppInfoStore appInfoStore;
    
    /**
     * Created in handlePackageEvent rather than initDependencies; notifyServer uses it later in
     * the same onReceive, so that order must hold.
     */
    private DeviceStateReporter appEventLogger;

    private AppManager appInstallManager;

    /**
     * Created before the active check, so it is the only collaborator built while the agent is
     * inactive.
     */
    private AndroidHelper appStateHelper;

    private PolicyManager policySettings;
    private AppBlacklistPolicy blacklistPolicy;

    private ListPolicyManager listPolicyManager;

    private PostEnrollmentSetup voipTrigger;

    private ScreenLockManager screenLockManager;

    private PrefManager appPreferences;

    /**
     * Assigned in handlePackageEvent before its own-package early return; handleKioskModeShortcut
     * depends on that, since it reads this field without initializing it.
     */
    private PackageManager packageManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Package broadcasts carry the package as the scheme-specific part of a "package:" URI;
        // without data there is no name to act on.
        if (intent.getData() == null) {
            return;
        }

        if (appStateHelper == null) {
            appStateHelper = new AndroidHelper(context);
        }

        // An inactive agent ignores package events entirely, before any other collaborator is
        // created.
        if (!appStateHelper.isActive()) {
            return;
        }

        initDependencies(context);

        String action = intent.getAction();
        String packageName = intent.getData().getSchemeSpecificPart();

        handlePackageEvent(context, action, packageName);

        // Runs for every action, but it only acts on added packages.
        triggerCompanionApps(action, packageName);

        // During an update Android sends a removal with EXTRA_REPLACING before the matching add;
        // stopping here keeps an update from being treated as an uninstall in
        // handlePackageRemoved, while event logging above has already run.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)
                && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }

        dispatchPackageAction(context, action, packageName);
    }

    public void dispatchPackageAction(Context context, String action, String packageName) {
        if (null == packageName) {
            return;
        }
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                handlePackageAdded(context, packageName);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                handlePackageRemoved(context, packageName);
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
                handlePackageChanged(packageName);
                break;
            default:
                // Any other action that reaches this receiver is only logged.
                error(TAG, "Undefined action.");
        }
    }

    /**
     * An install triggers the "appInstallation" and "fakeGPS" violation checks for the package, a
     * removal only "appUninstallation".
     */
    private void recordPolicyChange(Context context, String packageName, boolean added) {
        if (policySettings == null) {
            policySettings = new PolicyManager(context);
        }
        if (added) {
            policySettings.notifyViolations("appInstallation", packageName);
            policySettings.notifyViolations("fakeGPS", packageName);
        } else {
            policySettings.notifyViolations("appUninstallation", packageName);
        }
    }

    /**
     * Handles application install process by comparing expected versions and
     * reports results.
     *
     * @param context {@link Context}
     * @param packageName {@link String}
     */
    private void handlePackageAdded(Context context, String packageName) {
        // Policy checks, blacklists, kiosk shortcut, compliance hiding and the server event all
        // run before any record is read, so they happen even when no AppInfo matches the package.
        recordPolicyChange(context, packageName, true);

        listPolicyManager.onPackageAdded(packageName);
        try {
            // A blacklist failure is logged and caught so the remaining steps still run.
            blacklistPolicy.applyBlacklists(PolicyManager.getPoliciesWithFeature("install_blacklists"),
                    PolicyManager.getPoliciesWithFeature("uninstall_blacklists"));
        } catch (Exception e) {
            error(TAG, "Unexpected error at handlePackageAdded: " + e.getMessage());
        }

        handleKioskModeShortcut(packageName, context);

        hideIfNonCompliant(packageName, context);

        notifyServer(packageName, context);

        List<AppInfo> appInfoList = appInfoStore.getAppInfosByPackage(packageName);
        Integer currentVersionCode = appStateHelper.getApplicationVersionCode(context, packageName);

        // A negative version code skips record reconciliation and the final postEvent, although
        // the earlier steps have already run.
        if (currentVersionCode < 0) {
            return;
        }

        for (AppInfo appInfo : appInfoList) {
            if (appInfo == null) {
                continue;
            }

            if (appInfo.getSilentInstallStatus() == 45) {
                // Changed only in memory here; it is persisted only if a branch below calls
                // updateAppInfo for this record.
                appInfo.setSilentInstallStatus(46);
            }

            Integer expectedVersionCode = appInfo.getVersionCode();

            if (appInfo.getType() == 0) { // Install Process
                // Example: an expected version of null matches any installed version; expected 12
                // with 12 installed turns status 1 into 0 and reports success; 15 installed with
                // 12 expected turns status 1 into 5 and reports a newer version; 10 installed with
                // 12 expected changes nothing.
                if (expectedVersionCode == null || currentVersionCode.equals(expectedVersionCode)) {
                    if (appInfo.getStatus() == 1) {
                        appInfo.setStatus(0);
                        appInfoStore.updateAppInfo(appInfo);
                        reportInstallResult(context, appInfo, "success");
                    }

                    // Delete apk file if exists
                    if (appInfo.getPath() != null && !appInfo.getPath().equals("")) {
                        appInstallManager.deleteFile(appInfo.getPath());
                        appInfo.setPath(null);
                        appInfoStore.updateAppInfo(appInfo);
                    }
                } else if (expectedVersionCode < currentVersionCode) {
                    // Device has newer version than expected
                    if (appInfo.getStatus() == 1) {
                        appInfo.setStatus(5);
                        appInfoStore.updateAppInfo(appInfo);
                        reportNewerVersion(context, appInfo);
                    }
                }
            } else if (appInfo.getType() == 1) { // Uninstall Process
                // An uninstall record whose package shows up again is set to status 1 regardless
                // of its current status.
                appInfo.setStatus(1);
                appInfoStore.updateAppInfo(appInfo);
            }
        }

        appInstallManager.postEvent(true);
    }

    private void notifyServer(String packageName, Context context) {
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        try {
            // Picks the updated or installed payload from the package's install and update times;
            // a null payload sends nothing.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            JSONObject eventPayload;
            if (isAppUpdated(packageInfo)) {
                eventPayload = appEventLogger.buildAppUpdatedPayload(packageManager, packageInfo);
            } else {
                eventPayload = appEventLogger.buildAppInstalledPayload(packageManager, packageInfo);
            }
            if (eventPayload != null) {
                AppInstalledUpdatedRequest appEventRequest = new AppInstalledUpdatedRequest(packageName, eventPayload.toString());
                EnrollmentClient.getInstance(context).sendRequest(appEventRequest);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown if the package cannot be found when queried; the event is only logged and no
            // request is sent.
            error(TAG, "PackageManager.NameNotFoundException at notifyServer, " + packageName);
        }
    }

    private void hideIfNonCompliant(String packageName, Context context) {
        screenLockManager.hideIfNonCompliant(packageName);
    }

    /**
     * Handles application uninstallation process and reports results.
     *
     * @param context {@link Context}
     * @param packageName {@link String}
     */
    private void handlePackageRemoved(Context context, String packageName) {
        recordPolicyChange(context, packageName, false);

        // Removals that are part of an update never reach this method, because onReceive returns
        // before dispatch.
        List<AppInfo> appInfoList = appInfoStore.getAppInfosByPackage(packageName);

        for (AppInfo appInfo : appInfoList) {
            if (appInfo == null) {
                continue;
            }

            if (appInfo.getType() == 1) {
                // For an uninstall record, status 1 becomes 0 and success is reported.
                if (appInfo.getStatus() == 1) {
                    appInfo.setStatus(0);
                    appInfoStore.updateAppInfo(appInfo);
                    reportInstallResult(context, appInfo, "success");
                }
            } else if (appInfo.getType() == 0) {
                // An install record gets status 3 when it has a URL, otherwise status 1, whatever
                // its previous status was.
                if (appInfo.getUrl() != null && !appInfo.getUrl().equals("")){
                    appInfo.setStatus(3);
                } else {
                    appInfo.setStatus(1);
                }
                appInfoStore.updateAppInfo(appInfo);
            }
        }
        appInstallManager.postEvent(true);
    }

    private void handlePackageChanged(String packageName) {
        try {
            listPolicyManager.onPackageChanged(packageName);
        } catch (NotSupportedException e) {
            debugOnly(TAG, "ListPolicyManager onPackageChanged is not supported for this device.");
        }
        try {
            blacklistPolicy.applyBlacklists(PolicyManager.getPoliciesWithFeature("install_blacklists"),
                    PolicyManager.getPoliciesWithFeature("uninstall_blacklists"));
        } catch (Exception e) {
            error(TAG, "Unexpected error at handlePackageChanged: " + e.getMessage());
        }
    }

    /**
     * Reports the install result of the given app.
     */
    public void reportInstallResult(Context context, AppInfo appInfo, String message) {
        AppPushResultSender sender = new AppPushResultSender(context);
        sender.sendInstallResult(appInfo, true, message);
    }

    /**
     * Reports that the device already has a newer version.
     */
    public void reportNewerVersion(Context context, AppInfo appInfo) {
        AppPushResultSender sender = new AppPushResultSender(context);
        sender.sendInstallErrorForApp(appInfo, "Device has a newer version");
    }

    /**
     * Logs install, update, and uninstall events of packages other than this app
     * and requests logging of all apps.
     *
     * @param context {@link Context} for package manager and event logging.
     * @param action Action of the received intent (install or uninstall).
     * @param packageName {@link String} Package name.
     */
    public void handlePackageEvent(Context context, String action, String packageName) {
        if (appEventLogger == null) {
            appEventLogger = ManagementFactory.getInstance().getLogManager(context);
        }

        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }

        // This app's own package events are only traced, not logged or counted toward a refresh.
        if ("com.lannomex.android.bormdm.app".equals(packageName)) {
            debugOnly(TAG, packageName + " Action: " + action + " Received.");
            return;
        }

        // For a fully removed package the lookup fails and returns null, which isAppUpdated treats
        // as not updated.
        PackageInfo packageInfo = findPackageInfo(packageManager, packageName);

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (isAppUpdated(packageInfo)) {
                appEventLogger.logAppUpdated(packageName);
            } else {
                appEventLogger.logAppInstalled(packageName);
            }
            requestAppRefresh(context);
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED) && !isAppUpdated(packageInfo)) {
            appEventLogger.logEvent("app_uninstalled", packageName);
            requestAppRefresh(context);
        }
    }

    private void requestAppRefresh(Context context) {
        if (appPreferences == null) {
            appPreferences = new PrefManager(context);
        }
        // Sets the flag that asks for all apps to be logged at the next tick, instead of logging
        // the whole list now.
        appPreferences.setLogAllAppsAtTick(true);
    }

    public PackageInfo findPackageInfo(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * {@link PackageInfo#firstInstallTime} is not equals to
     * {@link PackageInfo#lastUpdateTime} if the application is first installed and
     * then updated.
     *
     * @param packageInfo {@link PackageInfo} Installed package to be checked.
     * @return {@link Boolean} whether package update or not.
     */
    public boolean isAppUpdated(PackageInfo packageInfo) {
        // Example: firstInstallTime 1000 and lastUpdateTime 1000 gives false, a fresh install;
        // lastUpdateTime 5000 gives true; a null package gives false.
        return packageInfo != null && packageInfo.firstInstallTime != packageInfo.lastUpdateTime;
    }

    /**
     * Each collaborator is built once per receiver instance and then reused.
     */
    private void initDependencies(Context context) {
        if (appInfoStore == null) {
            appInfoStore = new AppInfoStore(context);
        }

        if (appInstallManager == null) {
            appInstallManager = ManagementFactory.getInstance().getAppManager(context);
        }

        if (listPolicyManager == null) {
            this.listPolicyManager = new ListPolicyManager(context);
        }

        if (blacklistPolicy == null) {
            this.blacklistPolicy = new AppBlacklistPolicy(context);
        }

        if (voipTrigger == null) {
            voipTrigger = new  PostEnrollmentSetup(context);
        }

        if (screenLockManager == null) {
            screenLockManager = ManagementFactory.getInstance().getScreenLockManager(context);
        }
    }

    private void triggerCompanionApps(String action, String packageName) {
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            if (packageName.equals("com.lannomex.android.bormessaging")) {
                // Companion apps are started through AndroidHelper by intent action; the VoIP app
                // also runs PostEnrollmentSetup's handling.
                appStateHelper.startActivityByAction("bormdm.intent.action.TRIGGER_BOR_MESSAGING");
            } else if (packageName.equals("com.lannomex.android.borsecurevoip")) {
                appStateHelper.startActivityByAction("bormdm.intent.action.TRIGGER_BOR_VOIP");
                voipTrigger.onVoipInstalled();
            }
        }
    }

    private void handleKioskModeShortcut(String packageName, Context context) {

        PackageInfo packageInfo = findPackageInfo(packageManager, packageName);

        // Bypass if already installed
        if (isAppUpdated(packageInfo)) {
            return;
        }

        SamsungHelper samsungHelper = new SamsungHelper(context);
        // The kiosk shortcut is only added where SamsungHelper reports both enterprise and
        // password policy support.
        if (!samsungHelper.isEnterpriseSupported() || !samsungHelper.canUsePasswordPolicy()) {
            return;
        }
        PolicyManager policyManager = new PolicyManager(context);
        String settings = policyManager.getKioskModeValue();

        // The kiosk value is JSON whose "allowedApps" array lists allowed package names; a missing
        // key leaves the list empty and adds no shortcut.
        if (settings != null && !settings.isEmpty()) {
            try {
                JSONObject kioskModeSettings = new JSONObject(settings);

                List<String> allowedPackageNames = new ArrayList<>();
                if (kioskModeSettings.has("allowedApps")) {
                    JSONArray allowedPackageNamesJSON = kioskModeSettings.getJSONArray("allowedApps");
                    allowedPackageNames.addAll(toStringList(allowedPackageNamesJSON));
                }

                for (String allowedPackageName: allowedPackageNames) {
                    if (allowedPackageName.equals(packageName)) {
                        // Stops at the first match, so a name listed twice still gets one
                        // shortcut.
                        appInstallManager.addShortcut(packageName);
                        return;
                    }
                }

            } catch (JSONException e) {
                error(TAG, "JSONException in handleInstalledAppForKioskModeShortcut: " + e.getMessage());
            } catch (NullPointerException e) {
                error(TAG, "NullPointerException in handleInstalledAppForKioskModeShortcut: " + e.getMessage());
            }
        }
    }

    private List<String> toStringList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        // Each element is read with getString, so a non-convertible element throws JSONException
        // and aborts the whole kiosk check.
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }
}
