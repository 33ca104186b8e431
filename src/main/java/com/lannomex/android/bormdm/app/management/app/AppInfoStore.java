package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represent app queue database management layer.
 */
public class AppInfoStore {
    private final Context context;

    private PersistentQueue<AppInfo> appInfoRepository;

    public AppInfoStore(Context context) {
        this.context = context;
        // Every lookup below reads all items from this persistent queue and scans them linearly.
        this.appInfoRepository = new QueueManager(context).appInfoQueue();
    }

    /**
     * Insert app into database queue or merges existing app entry.
     *
     * @param appInfo {@link AppInfo} Incoming app object.
     * @return {@link Boolean} True if app exists in queue.
     */
    public boolean saveAppInfo(AppInfo appInfo) {
        AppInfo existingApp = findMatching(appInfo);
        if (existingApp == null) { // Insert entry
            appInfoRepository.push(appInfo);
            return false;
        } else { // Merge incoming entry
            // Returns true for a merge even though the incoming object, not the stored one, ends
            // up written.
            mergeAppInfo(appInfo, existingApp);
            return true;
        }
    }

    /**
     * Merges stored app data into the incoming app and updates the stored entry.
     *
     * @param appInfo {@link AppInfo} Incoming app object.
     * @param existingApp {@link AppInfo} Stored database object.
     */
    private void mergeAppInfo(AppInfo appInfo, AppInfo existingApp) {
        // Download and progress fields are kept from the stored entry only when the types match
        // and the stored entry has status 4 or a path. Example: stored type 0, status 4, path
        // "/x.apk" plus incoming type 0, status 1 gives status 4 and the stored path. Otherwise
        // the incoming values overwrite them.
        if (isMergeable(appInfo, existingApp)) {
            appInfo.setPath(existingApp.getPath());
            appInfo.setUrl(existingApp.getUrl());
            appInfo.setStatus(existingApp.getStatus());
            appInfo.setDownloadId(existingApp.getDownloadId());
            appInfo.setDownloadTime(existingApp.getDownloadTime());
            appInfo.setSilentInstallStatus(existingApp.getSilentInstallStatus());
        }
        // Queue and process ids always come from the stored entry, so the update targets the
        // existing row rather than inserting a new one.
        appInfo.setQueueId(existingApp.getQueueId());
        appInfo.setProcessId(existingApp.getProcessId());
        updateAppInfo(appInfo);
    }

    /**
     * Merges incoming app if it has the same type and has status 4 or a stored path.
     */
    private boolean isMergeable(AppInfo appInfo, AppInfo existingApp) {
        boolean isInstalling = existingApp.getStatus() == 4;
        boolean isTypeMatch = existingApp.getType() == appInfo.getType();
        boolean hasPath = existingApp.getPath() != null && !existingApp.getPath().equals("");
        return isTypeMatch && ( isInstalling || hasPath);
    }

    public List<AppInfo> getAllAppInfos() {
        return appInfoRepository.getAllItems();
    }

    public List<AppInfo> getAll() {
        return getAllAppInfos();
    }

    public void initialize() {
        reconcileStatuses();
    }

    public List<AppInfo> getAppInfosByPackage(String packageName) {
        List<AppInfo> results = appInfoRepository.getAllItems();
        List<AppInfo> appInfos = new ArrayList<>();
        for (AppInfo appInfo : results) {
            if (appInfo.getPackageName().equals(packageName)) {
                appInfos.add(appInfo);
            }
        }
        return appInfos;
    }

    public AppInfo findByPackageAndVersion(String packageName, Integer versionCode) {
        for (AppInfo appInfo : appInfoRepository.getAllItems()) {
            if (appInfo.equals(packageName, versionCode)) {
                return appInfo;
            }
        }
        return null;
    }

    public List<AppInfo> getAllSortedByDate() {
        List<AppInfo> nodeList = appInfoRepository.getAllItems();
        // Sorts the list returned by getAllItems in place, oldest or newest first as
        // COMPARE_BY_DATE defines.
        Collections.sort(nodeList, AppInfo.COMPARE_BY_DATE);
        return nodeList;
    }

    public AppInfo getByMessageId(String messageId) {
        AppInfo selectedAppInfo = null;
        for (AppInfo appInfo : appInfoRepository.getAllItems()) {
            // The first matching entry wins, and null is returned when none matches.
            if (appInfo.getMessageId().equals(messageId)) {
                selectedAppInfo = appInfo;
                break;
            }
        }
        return selectedAppInfo;
    }

    public AppInfo getByDownloadId(long downloadId) {
        for (AppInfo appInfo : appInfoRepository.getAllItems()) {
            if (appInfo.getDownloadId() == downloadId) {
                return appInfo;
            }
        }
        return null;
    }

    public AppInfo getSelfAppInfo() {
        for (AppInfo appInfo : appInfoRepository.getAllItems()) {
            // Only type 2 entries for this app's own package qualify.
            if (appInfo.getPackageName().equals(context.getPackageName()) && appInfo.getType() == 2) {
                return appInfo;
            }
        }
        return null;
    }

    public void cancelSelfDownload() {
        AppInfo appInfo = getSelfAppInfo();
        // Entries without a queue id are skipped, because deletion is by queue id.
        if (appInfo != null && appInfo.getQueueId() != null) {
            appInfoRepository.deleteItem(appInfo.getQueueId());
        }
    }

    public void cancelDownload(AppInfo appInfo) {
        if (appInfo.getQueueId() != null) {
            appInfoRepository.deleteItem(appInfo.getQueueId());
        }
    }

    /**
     * Updates application data in database based on
     * queue id.
     *
     * @param appInfo {@link AppInfo} modified app.
     */
    public void updateAppInfo(AppInfo appInfo) {
        this.appInfoRepository.update(appInfo);
    }

    /**
     * Finds the stored entry equal to the incoming app.
     *
     * @param newAppInfo {@link AppInfo} Incoming app object.
     * @return {@link AppInfo} if any matching.
     */
    public AppInfo findMatching(AppInfo newAppInfo) {
        for (AppInfo existingAppInfo : appInfoRepository.getAllItems()) {
            if (existingAppInfo.equals(newAppInfo)) {
                return existingAppInfo;
            }
        }
        return null;
    }

    /**
     * Reconciles the statuses of stored install (type 0) and uninstall (type 1)
     * entries with whether the package is present on the device.
     */
    public void reconcileStatuses() {
        List<AppInfo> nodeList = getAllAppInfos();
        AppManager appInstallManager = ManagementFactory.getInstance().getAppManager(context);

        for (AppInfo node : nodeList) {
            // Entries of any type other than 0 or 1 are left unchanged.
            if (node.getType() == 0) {
                reconcileInstalledApp(node, appInstallManager);
                continue;
            }
            if (node.getType() == 1) {
                reconcileUninstalledApp(node, appInstallManager);
            }
        }
    }

    private void reconcileInstalledApp(AppInfo node, AppManager appInstallManager) {
        boolean found = appInstallManager.isInstalled(node.getPackageName(), node.getVersionCode());
        int status = node.getStatus();

        // Type 0 with status 2 or 0 whose package is not found goes to 1. Status 1 with the
        // package found goes to 0. Other statuses are never changed.
        if ((status == 2 || status == 0) && !found) {
            node.setStatus(1);
            updateAppInfo(node);
        } else if (status == 1 && found) {
            node.setStatus(0);
            updateAppInfo(node);
        }
    }

    private void reconcileUninstalledApp(AppInfo node, AppManager appInstallManager) {
        boolean found = appInstallManager.isInstalled(node.getPackageName(), node.getVersionCode());
        int status = node.getStatus();

        // This mirrors the type 0 rule with presence inverted. A package that is still found moves
        // status 2 or 0 to 1, and a package that is gone moves status 1 to 0.
        if ((status == 2 || status == 0) && found) {
            node.setStatus(1);
            updateAppInfo(node);
        } else if (status == 1 && !found) {
            node.setStatus(0);
            updateAppInfo(node);
        }
    }

    /**
     * Returns all apps whose silent install is still in progress.
     */
    public List<AppInfo> getSilentInstallPending() {
        List<AppInfo> nodeList = appInfoRepository.getAllItems();
        List<AppInfo> result = new ArrayList<>();
        for (AppInfo node : nodeList) {
            if (node.getSilentInstallStatus() == 45) {
                result.add(node);
            }
        }
        return result;
    }
}
