/*
 * Carries out app-management commands by turning them into platform intents, package-manager
 * queries and calls into helper objects that the constructor builds once. Installs and uninstalls
 * go to the system installer through VIEW and DELETE activities. Downloads go through an
 * AppDownloadManager that is handed this manager as a back-reference. Blocking, single-app mode
 * and the managed-device check are delegated to AppBlockManager, SingleAppManager and
 * DeviceAccount, and shortcut requests go out as launcher broadcasts. Many policy and statistics
 * operations throw NotSupportedException on every call, and isSupported returns false.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppBlockManager;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.SingleAppManager;
import com.lannomex.android.bormdm.app.account.DeviceAccount;
import com.lannomex.android.bormdm.app.model.IntHolder;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import de.iotiq.android.gbs.R;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {
    protected final Context context;
    protected AppDownloadManager downloader;
    protected AppBlockManager appBlocker;
    protected SingleAppManager singleAppManager;
    protected AndroidHelper appInfoProvider;
    /**
     * Device-management state, read by isManaged and used by setSingleAppMode to decide whether
     * single-app mode may be switched on.
     */
    private DeviceAccount managedState;

    public AppManager(Context context) {
        this.context = context;
        // The downloader receives this manager while appBlocker, singleAppManager, appInfoProvider
        // and managedState are still null. Anything the downloader's constructor calls back on
        // this object would see those fields unset.
        this.downloader = new AppDownloadManager(this, context);
        this.appBlocker = new AppBlockManager(context);
        this.singleAppManager = new SingleAppManager(context);
        this.appInfoProvider = new AndroidHelper(context);
        this.managedState = new DeviceAccount(context);
    }

    /**
     * When unattended is true, the APK at path is handed to the system installer and the call
     * returns without waiting for the result. When it is false, no install is started here; only
     * an install notification and a success event are produced.
     */
    public void install(AppInfo appInfo, String path, boolean unattended) {
        AppLogger.info("AppManager", "install: path=" + path + ", isDirect=" + unattended + ", appInfo=" + appInfo);
        if (unattended) {
            Intent intent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                File apkFile = new File(path);
                // getUriForFile throws IllegalArgumentException when the authority or the file's
                // directory is not set up for this provider, and that exception is not caught
                // here.
                Uri data = FileProvider.getUriForFile(this.context, "de.iotiq.android.gbs.provider", apkFile);
                intent = new Intent("android.intent.action.VIEW", data);
                intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
                intent.setDataAndType(data, "application/vnd.android.package-archive");
                // setFlags replaces any flags set earlier, so NEW_TASK must come before the
                // addFlags call below. NEW_TASK is needed because the context may not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The read grant lets the installer open the content URI, which it could not read
                // otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            }
            // A missing installer activity is only logged. No event is posted and nothing is
            // rethrown, so callers learn nothing of the failure.
            try {
                this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLogger.error("AppManager", "ActivityNotFoundException for action android.intent.action.VIEW in install");
            }
        } else {
            // The type 0 notification shows the install texts, and the app's status travels as the
            // intent's status extra. postEvent(true) then sends the success code 0.
            this.showNotification(0, appInfo.getStatus());
            this.postEvent(true);
        }
    }

    /**
     * Starts the system uninstall dialog for the app's package and returns at once. The user's
     * choice is not reported back through this method.
     */
    public void uninstall(AppInfo appInfo) {
        Uri packageUri = Uri.parse("package:" + appInfo.getPackageName());
        Intent intent = new Intent("android.intent.action.DELETE", packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("AppManager", "ActivityNotFoundException for action android.intent.action.DELETE in uninstall");
        }
    }

    public void queueDownload(AppInfo app) {
        this.downloader.installApp(app);
    }

    /**
     * Unlike queueDownload, this catches every exception from the downloader, logs it and reports
     * it with the AppInfo text, and does not rethrow it.
     */
    public void download(AppInfo appInfo) {
        try {
            this.downloader.downloadApp(appInfo);
        } catch (Exception ex) {
            AppLogger.logException("AppManager", "Download failed with exception: " + ex.getMessage(), ex);
            AppUtils.reportException(ex, this.context, "Download failed for app: " + appInfo);
        }
    }

    public void updateApp(AppInfo app) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public String getAppName(String packageName) {
        return this.appInfoProvider.getAppLabel(packageName);
    }

    /**
     * A null version accepts any installed version; otherwise versionCode must match exactly. For
     * example, installed versionCode 5 with version 5 gives true, and with version 6 gives false.
     * An unknown package gives false.
     */
    public boolean isInstalled(String packageName, Integer version) {
        PackageManager pm = this.context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (version != null && packageInfo.versionCode != version) {
                return false;
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true when the package is not installed, or when version is given and the installed
     * versionCode is at most version. With installed versionCode 5, version 7 or 5 gives true,
     * version 4 gives false, and a null version gives false.
     */
    public boolean isUpToDate(String packageName, Integer version) {
        PackageManager pm = this.context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (version != null && packageInfo.versionCode <= version) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * A null path is ignored. File.delete returns false both for a missing file and for a failed
     * delete, and either case only logs a warning.
     */
    public void deleteFile(String path) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (!file.delete()) {
            AppLogger.warn("AppManager", "Can not delete file: " + path);
        }
    }

    /**
     * Posts on the default EventBus an IntHolder carrying 0 for success or 2 otherwise.
     * Subscribers tell the outcome apart by that number.
     */
    public void postEvent(boolean success) {
        EventBus.getDefault().post(new IntHolder(success ? 0 : 2));
    }

    /**
     * This and the other methods whose only statement throws NotSupportedException never do any
     * work, so callers have to handle the exception.
     */
    public boolean setAppInstallAllowed(String packageName, boolean flag) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAppUninstallAllowed(String packageName, boolean flag) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setClearDataAllowed(String packageName, boolean flag) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setBatteryOptimizationWhitelist(List<String> list) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setForceStopAllowed(String packageName, boolean flag) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setAutoUpdate(boolean flag) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Enabling maps to unblockApp and disabling to blockApp, so this method and isAppAllowed both
     * rest on AppBlockManager's block list.
     */
    public void setAppEnabled(String packageName, boolean enabled) throws NotSupportedException {
        if (enabled) {
            this.appBlocker.unblockApp(packageName);
        } else {
            this.appBlocker.blockApp(packageName);
        }
    }

    public boolean isAppAllowed(String packageName) throws NotSupportedException {
        return !this.appBlocker.isAppBlocked(packageName);
    }

    public boolean isManaged() {
        if (this.managedState.isManaged()) {
            return true;
        }
        return false;
    }

    /**
     * A non-null package enables single-app mode only on a managed device; on an unmanaged one the
     * call does nothing and raises no error. A null package always disables the mode, whatever the
     * managed state.
     */
    public void setSingleAppMode(String packageName, boolean policyKioskMode, boolean taskBarEnabled) throws NotSupportedException {
        if (packageName != null) {
            if (this.managedState.isManaged()) {
                this.singleAppManager.enableSingleApp(packageName, policyKioskMode);
            }
        } else {
            this.singleAppManager.disableSingleApp();
        }
    }

    /**
     * Returns true only when the package has a launch intent and startActivity did not throw. A
     * package without a launcher activity returns false with nothing logged.
     */
    public boolean launchApp(String packageName, String name) {
        boolean result = false;
        Intent i = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i != null) {
            try {
                this.context.startActivity(i);
                result = true;
            } catch (ActivityNotFoundException ex) {
                AppLogger.error("AppManager", "ActivityNotFoundException for package: " + packageName);
            }
        }
        return result;
    }

    public boolean stopApp(String packageName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void setGooglePlayAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Acts only when the app's type is 0; any other type returns without doing anything. Failures
     * are logged rather than returned.
     */
    public void openApp(AppInfo app) {
        if (app.getType() == 0) {
            Intent i = this.context.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (i != null) {
                try {
                    this.context.startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    AppLogger.error("AppManager", "ActivityNotFoundException while starting package: " + app.getPackageName());
                }
            }
        }
    }

    /**
     * Created lazily on the first showNotification call and reused after that.
     */
    private NotificationHelper notificationHelper;

    /**
     * Builds a catalog intent that carries type and status as extras, then picks the icon and
     * texts according to type. Types 0 and 1 use the install and uninstall texts, and 20 and 30
     * use the successful install and uninstall texts.
     */
    public void showNotification(int type, int success) {
        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(this.context, nm);
        }
        Intent intent = new Intent("com.lannomex.android.action.CATALOG");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        intent.putExtra("status", success);
        int msgId = 0;
        int titleId = 0;
        int drawableId = R.drawable.ic_stat_notify;
        // For a type outside 0, 1, 20 and 30, the icon stays ic_stat_notify and both text ids stay
        // 0.
        switch (type) {
            case 0: {
                drawableId = R.drawable.ic_stat_app_install;
                titleId = R.string.app_manage_notification_install_title;
                msgId = R.string.app_manage_notification_install_msg;
                break;
            }
            case 1: {
                drawableId = R.drawable.ic_stat_app_uninstall;
                titleId = R.string.app_manage_notification_uninstall_title;
                msgId = R.string.app_manage_notification_uninstall_msg;
                break;
            }
            case 20: {
                drawableId = R.drawable.ic_stat_app_install;
                titleId = R.string.app_manage_notification_successful_install_title;
                msgId = R.string.app_manage_notification_successful_msg;
                break;
            }
            case 30: {
                drawableId = R.drawable.ic_stat_app_uninstall;
                titleId = R.string.app_manage_notification_successful_uninstall_title;
                msgId = R.string.app_manage_notification_successful_msg;
                break;
            }
        }
        // Every call uses the same notification id, 123123, whatever the type.
        notificationHelper.showIntentNotification(intent, 123123, titleId, msgId, drawableId);
    }

    public JSONArray getMostCpuUsageApps(int count, boolean showAllProcess) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public JSONArray getMostDataUsageApps(int count) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public JSONArray getMostMemoryUsageApps(int count, boolean showAllProcess) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public JSONArray getAppLastUsage(int count) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * The parameter caps how many list entries are examined, not how many are returned. For
     * example, with 50 installed entries and category 10, only the first 10 are checked, and if 3
     * of them satisfy isUserApp the array holds 7. A category of zero or less gives an empty
     * array.
     */
    public JSONArray getInstalledApps(int category) {
        PackageManager pm = this.context.getPackageManager();
        int flag = PackageManager.GET_META_DATA;
        // On N and later, MATCH_SYSTEM_ONLY limits the list to system packages. The other match
        // flags add disabled and uninstalled-but-kept packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            flag = PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS
                    | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS
                    | PackageManager.GET_META_DATA;
        }
        List<ApplicationInfo> installedPackageList = pm.getInstalledApplications(flag);
        JSONArray installedPackageArray = new JSONArray();
        try {
            for (int i = 0; i < installedPackageList.size() && i < category; ++i) {
                ApplicationInfo installedPackage = installedPackageList.get(i);
                // Only entries for which isUserApp returns false are added, each as an object with
                // appName and packageName.
                if (!this.appInfoProvider.isUserApp(installedPackage)) {
                    JSONObject pckgInfo = new JSONObject();
                    pckgInfo.put("appName", installedPackage.loadLabel(pm));
                    pckgInfo.put("packageName", installedPackage.packageName);
                    installedPackageArray.put(pckgInfo);
                }
            }
        } catch (SecurityException e) {
            // After a SecurityException or JSONException, the array built so far is returned as a
            // partial result rather than dropped.
            AppLogger.warn("AppManager", "SecurityException at getAllAppLastUsage ");
        } catch (JSONException e) {
            AppLogger.error("AppManager", "JSONException at getAllAppLastUsage ");
        }
        return installedPackageArray;
    }

    public boolean selfUpdateApplication(String apkPath) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * The version check is skipped (null), so any installed version gets a shortcut. The app's
     * launch intent, label and, if available, icon resource are packed into an INSTALL_SHORTCUT
     * broadcast.
     */
    public void addShortcut(String packageName) {
        try {
            if (!this.isInstalled(packageName, null)) {
                AppLogger.warn("AppManager", "addShortcutIcon: package not installed: " + packageName);
                return;
            }
            PackageManager packageManager = this.context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            Intent i = packageManager.getLaunchIntentForPackage(packageName);
            Intent addIntent = new Intent();
            addIntent.putExtra("android.intent.extra.shortcut.INTENT", i);
            addIntent.putExtra("android.intent.extra.shortcut.NAME", packageManager.getApplicationLabel(appInfo));
            try {
                // If the icon lookup throws a NullPointerException or SecurityException, the
                // shortcut is still sent without an icon. A NameNotFoundException from
                // createPackageContext is not caught here, so it aborts the whole shortcut through
                // the outer handler.
                Context packageContext =  this.context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(packageContext, appInfo.icon);
                addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", sir);
            } catch (NullPointerException e) {
                AppLogger.warn("AppManager", "NullPointerException while getting icon in addShortcutIcon: " + e.getMessage());
            } catch (SecurityException e) {
                AppLogger.warn("AppManager", "SecurityException in addShortcutIcon: " + e.getMessage());
            }
            // The duplicate extra set to false asks the launcher not to add a second shortcut with
            // the same intent and name.
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            this.context.getApplicationContext().sendBroadcast(addIntent);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warn("AppManager", "NameNotFoundException for '" + packageName + "' in addShortcutIcon: " + e.getMessage());
        } catch (NullPointerException e) {
            AppLogger.warn("AppManager", "NullPointerException in addShortcutIcon: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.logException("AppManager", "Exception at addShortcutIcon: ", e);
            // Any other exception is both logged and reported together with the package name.
            // Nothing is rethrown to the caller.
            AppUtils.reportException(e, this.context, "packageName=" + packageName);
        }
    }

    /**
     * Sends the same intent and label extras that addShortcut builds, so the removal broadcast
     * describes the same shortcut. An unknown package is only logged.
     */
    public void removeShortcut(String packageName) {
        try {
            PackageManager packageManager = this.context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                Intent i = packageManager.getLaunchIntentForPackage(packageName);
                // Without a launch intent there is no intent to name the shortcut by, so the
                // broadcast is skipped.
                if (i == null) {
                    return;
                }
                Intent removeIntent = new Intent();
                removeIntent.putExtra("android.intent.extra.shortcut.INTENT", i);
                removeIntent.putExtra("android.intent.extra.shortcut.NAME", packageManager.getApplicationLabel(appInfo));
                removeIntent.putExtra("duplicate", false);
                removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                this.context.getApplicationContext().sendBroadcast(removeIntent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.warn("AppManager", "NameNotFoundException for '" + packageName + "' in removeShortcutIcon: " + e.getMessage());
        }
    }

    public boolean updateApp(String packageName) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean grantRuntimePermissions(boolean state) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public List<ComponentName> getHomeShortcuts() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public void clearAll() throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setInstallationAllowed(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    public boolean setUninstallationAllowed(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Returns false, which matches the many operations here that throw NotSupportedException.
     */
    public boolean isSupported() {
        return false;
    }
}
