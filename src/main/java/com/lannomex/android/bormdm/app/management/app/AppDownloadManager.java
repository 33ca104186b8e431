/*
 * Downloads APKs through the Android DownloadManager, tracks each download in AppInfoStore
 * records, and hands finished files to AppManager for installation on a worker thread. A request
 * flows from installApp to downloadApp, which registers a completion receiver, enqueues the
 * request and sets the record to status 4. The receiver later sets status 1 and installs, or sets
 * status 3 on failure. syncAllStatuses, getDownloadStatus and handleDownloadStatus compare stored
 * records with what DownloadManager reports, using the download id kept in each record.
 * downloadApp, downloadSelfUpdate and resumeDownloads first check that the system downloads
 * provider is enabled.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.PowerStateHelper;

import de.iotiq.android.gbs.R;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes care of downloading an app as requested by the admin.
 */
public class AppDownloadManager {

    private static final String TAG = "AppManagerHelper";
    /**
     * Context of the device admin app
     */
    final Context context;

    /**
     * Owner AppManager: it performs installs and package enabling, and it receives postEvent
     * notifications about download outcomes.
     */
    private final AppManager appManagerBase;
    /**
     * Instance of DownloadManager to be used for downloading apps
     */
    private DownloadManager downloadManager;
    /**
     * Instance of app info store
     */
    private AppInfoStore appInfoStore;

    private PrefManager preferences;

    private PowerStateHelper lockTaskManager;

    /**
     * All collaborators are created eagerly from the given context. The DownloadManager fetched
     * here is reused by every query except hasSuspendedNetworkDownloads, which fetches its own.
     */
    public AppDownloadManager(AppManager appManagerBase, Context context) {
        this.context = context;
        this.appManagerBase = appManagerBase;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        appInfoStore = new AppInfoStore(context);
        preferences = new PrefManager(context);
        lockTaskManager = new PowerStateHelper(context);
    }

    /**
     * 1. Use downloadManager to download the app from the given URL
     * 2. Set the downloadId, status and timestamp in appInfo
     * 3. Add it to the store
     * 4. Once downloaded, keep the APK path (status 1) and install it; a failed download goes back to status 3
     *
     * @param appInfo the app info that has all required information
     */
    public void downloadApp(AppInfo appInfo) {
        // Without an enabled downloads provider nothing is queued and the record is left
        // untouched. isDownloadManagerEnabled may try to enable the provider or show a
        // notification as a side effect.
        if (!isDownloadManagerEnabled()) {
            AppLogger.debug(TAG, "Download failed because download manager is disabled");
            return;
        }

        String url = appInfo.getUrl();
        AppLogger.verbose(TAG, "installFromUrl url=" + url);
        // The auth token is appended before the request is built, so the URL stored in
        // DownloadManager carries it; getDownloadsJson strips it again. A null request is treated
        // as a malformed URL, and the record is not changed.
        DownloadManager.Request downloadRequest = new AndroidHelper(context).createDownloadRequest(appendAuthToken(url));

        if (downloadRequest == null) {
            AppLogger.error(TAG, "Wrong URL? url=" + url);
            return;
        }

        // Final copy so the anonymous receiver can capture the same AppInfo instance; both the
        // enqueue step below and the callbacks write to this one object.
        final AppInfo downloadedApp = appInfo;
        DownloadCompleteReceiver downloadReceiver = new DownloadCompleteReceiver(context) {
            @Override
            public void onDownloadComplete(String filePath) {
                // On completion the record keeps the file path and status 1, is saved, and is then
                // installed off the calling thread with replacement requested.
                downloadedApp.setPath(filePath);
                downloadedApp.setStatus(1);
                appInfoStore.updateAppInfo(downloadedApp);
                installInBackground(downloadedApp, filePath, true);
            }

            @Override
            public void onDownloadFailed() {
                // A failed download sets status 3 and reports a negative event. No retry happens
                // here; handleDownloadStatus or a later installApp call can start a new download.
                downloadedApp.setStatus(3);
                appInfoStore.updateAppInfo(downloadedApp);
                appManagerBase.postEvent(false);
            }
        };
        // The receiver is registered on the application context before enqueue. It therefore
        // exists before the download can finish and is not tied to a shorter-lived context.
        context.getApplicationContext().registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Every app download uses the same destination name "app.apk" under "downloads". The
        // actual file path comes back through onDownloadComplete.
        new AndroidHelper(context).setDownloadDestination(downloadRequest, "downloads", "app.apk");
        // enqueue returns the id that links this request to its receiver and to the stored record.
        // The receiver gets the id only after this call returns.
        long downloadId = downloadManager.enqueue(downloadRequest);
        downloadReceiver.setDownloadId(downloadId);
        // Status 4, time, id and the incremented download count are saved together.
        // syncDownloadStatus and getDownloadStatus look the download up by this id and ignore
        // records without status 4.
        appInfo.setStatus(4);
        appInfo.setDownloadTime(System.currentTimeMillis());
        appInfo.setDownloadId(downloadId);
        appInfo.increaseDownloadCount();
        appInfoStore.updateAppInfo(appInfo);
        appManagerBase.postEvent(true);
    }

    /**
     * Downloads the new version of this app; the registered receiver handles the completed download.
     */
    void downloadSelfUpdate(AppInfo appInfo) {
        // Same guard as downloadApp: with the provider disabled, nothing is queued or stored.
        if (!isDownloadManagerEnabled()) {
            AppLogger.debug(TAG, "Download failed because download manager is disabled");
            return;
        }

        String url = appInfo.getUrl();
        AppLogger.verbose(TAG, "selfUpdate url=" + url);
        DownloadManager.Request downloadRequest = new AndroidHelper(context).createDownloadRequest(appendAuthToken(url));
        if (downloadRequest == null) {
            AppLogger.error(TAG, "Wrong URL? url=" + url);
            return;
        }
        // Completion handling is left to SelfUpdateDownloader, which gets the store and the record
        // so it can update them itself.
        SelfUpdateDownloader downloadReceiver = new SelfUpdateDownloader(appManagerBase, appInfoStore, context, appInfo);
        context.getApplicationContext().registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Saved as "mdm.apk", separate from the "app.apk" name used for other apps.
        new AndroidHelper(context).setDownloadDestination(downloadRequest, "downloads", "mdm.apk");
        long downloadId = downloadManager.enqueue(downloadRequest);
        downloadReceiver.setDownloadId(downloadId);
        // Only the download id is stored; unlike downloadApp, no status 4, time or count is set.
        // getDownloadStatus therefore returns -1 for this record unless its status is already 4.
        appInfo.setDownloadId(downloadId);
        appInfoStore.updateAppInfo(appInfo);
    }

    /**
     * The self-update download (SamsungAppManager.updateApp, for the update AppPolicyManagerCompat asks for).
     */
    public void queueDownload(AppInfo appInfo) {
        // Every call goes to the self-update download path, not to downloadApp.
        downloadSelfUpdate(appInfo);
    }

    /**
     * If the app info has the path for the app apk, start installation.
     * Otherwise use downloadManager to download the app from the given URL
     *
     * @param appInfo the app info
     */
    public void installApp(AppInfo appInfo) {
        final String path = appInfo.getPath();
        // A non-empty stored path from an earlier download is used as it stands. A null or empty
        // path starts a fresh download.
        if (path != null && !path.isEmpty()) {
            installInBackground(appInfo, path, true);
        } else {
            // Exceptions from building or enqueuing the request are logged and reported instead of
            // reaching the caller.
            try {
                downloadApp(appInfo);
            } catch (final Exception e) {
                AppLogger.error(TAG, "Download failed with exception: " + e.getMessage(), e);
                AppUtils.reportException(e, context, "Download failed for app: " + appInfo);
            }
        }
    }

    /**
     * Install the app defined by appInfo on a separate thread
     *
     * @param appInfo
     * @param path the path to the APK
     * @param replaceExisting not used; existing versions are always replaced
     */
    private void installInBackground(final AppInfo appInfo, final String path, final boolean replaceExisting) {
        // A new thread per call keeps AppManager.install off the caller's thread, and the install
        // always gets true for replacement.
        new Thread(new Runnable() {
            public void run() {
                appManagerBase.install(appInfo, path, true);
            }
        }).start();
    }

    /**
     * Adds the JWT as an authToken query parameter; with no token the URL is returned unchanged.
     * Example: a URL ending in "/app.apk" with token "t" becomes one ending in
     * "/app.apk?authToken=t".
     */
    private String appendAuthToken(String url) {
        String authToken = new AndroidHelper(context).getJwtToken();
        return authToken == null ? url : url + "?authToken=" + authToken;
    }

    /**
     * Rebuild the download status for all apps except this one
     */
    public void syncAllStatuses() {
        // This app's own package is excluded. Of the rest, syncDownloadStatus only changes records
        // with status 4 and a non-negative id.
        List<AppInfo> apps = appInfoStore.getAllAppInfos();
        for (AppInfo appInfo : apps)
            if (!appInfo.getPackageName().equals(context.getPackageName()))
                syncDownloadStatus(appInfo);
    }

    /**
     * Sets status 3 on the app whose requested download has the given id
     *
     * @param downloadId
     */
    private void markDeletedApk(int downloadId) {
        // Only the first record with status 4 whose stored id equals downloadId is changed, and
        // the loop then stops. Records in other statuses are left alone even if their id matches.
        List<AppInfo> appInfos = appInfoStore.getAllAppInfos();
        for (AppInfo appInfo : appInfos) {
            Log.e(TAG, "appInfo path=" + appInfo.getPath());
            if (appInfo.getStatus() == 4) {
                if (downloadId == appInfo.getDownloadId()) {
                    AppLogger.warn(TAG, "checkDeletedApksAppInfo: " + appInfo);
                    appInfo.setStatus(3);
                    appInfoStore.updateAppInfo(appInfo);
                    break;
                }
            }
        }
    }

    /**
     * Update local download status info for the given app
     *
     * @param appInfo
     * @return false if the stored status was updated, true otherwise
     */
    private boolean syncDownloadStatus(AppInfo appInfo) {
        // Records not in status 4, or with a negative id, have nothing to reconcile and keep their
        // status.
        if (appInfo.getStatus() != 4 || appInfo.getDownloadId() < 0) {
            return true;
        }

        // Here -1 means DownloadManager has no row for this id or the query failed, because the
        // guard above already rules out the other -1 case.
        int downloadStatus = getDownloadStatus(appInfo);
        // The stored path decides between status 1 and status 3 when the download finished or has
        // vanished.
        boolean apkDeleted = appInfo.getPath() == null || appInfo.getPath().isEmpty();

        try {
            switch (downloadStatus) {
                // Pending, paused and, via default, running downloads keep status 4 and are not
                // saved.
                case DownloadManager.STATUS_PENDING:
                    return true;
                case DownloadManager.STATUS_PAUSED:
                    return true;
                // Example: a finished download whose receiver already stored the path goes to
                // status 1; if no path was stored, it goes to status 3.
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (apkDeleted) {
                        appInfo.setStatus(3);
                    } else {
                        appInfo.setStatus(1);
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    appInfo.setStatus(3);
                    break;
                // A download missing from DownloadManager is handled like a successful one: status
                // 1 if a path is stored, otherwise status 3.
                case -1: //not defined
                    if (apkDeleted) {
                        appInfo.setStatus(3);
                    } else {
                        appInfo.setStatus(1);
                    }
                    break;
                default:
                    return true;
            }
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
            return true;
        }
        // Reached only after a status change, so the store is written only for records that
        // actually changed.
        appInfoStore.updateAppInfo(appInfo);
        return false;
    }

    /**
     * Query download manager to see the status of the given app
     *
     * @return DownloadManager.STATUS_CODE, or -1 if there is no such download in download manager
     */
    public int getDownloadStatus(AppInfo appInfo) {
        // Same guard as syncDownloadStatus, so callers such as handleDownloadStatus get -1 both
        // for records not in status 4 and for ids DownloadManager does not know.
        if (appInfo.getStatus() != 4 || appInfo.getDownloadId() < 0) {
            return -1;
        }

        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        downloadQuery.setFilterById(appInfo.getDownloadId());
        Cursor cursor = downloadManager.query(downloadQuery);

        // Reads the status from the single row matching the id. On a read error it falls through,
        // closes the cursor and returns -1.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                cursor.close();
                return downloadStatus;
            } catch (Exception e) {
                AppLogger.warn(TAG, "Exception in getDownloadStatus: " + e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return -1;
    }

    /**
     * The downloads provider counts as usable when its setting is default or enabled. For a
     * disabled state, it is enabled through AppManager when allowed; otherwise a notification is
     * posted and false is returned. States not listed fall through to true.
     */
    public boolean isDownloadManagerEnabled() {
        int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        switch (state) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return true;

            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;

            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                // When this app may enable system apps, the provider is switched on and true is
                // returned at once, without reading the setting again.
                if (AppUtils.canEnableSystemApps(context)) {
                    try {
                        appManagerBase.setAppEnabled("com.android.providers.downloads", true);
                        return true;
                    } catch (NotSupportedException e) {
                        AppLogger.warn(TAG, "NotSupportedException in isDownloadManagerAppEnabled: " + e.getMessage());
                        return false;
                    }
                } else {
                    // Without that permission the user is asked through a notification, and the
                    // calling download method stops for now.
                    promptEnableDownloadManager();
                    return false;
                }
        }

        return true;
    }

    /**
     * Posts a notification whose intent opens the system app-details screen for the downloads
     * provider, so the user can enable it by hand.
     */
    private void promptEnableDownloadManager() {
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:com.android.providers.downloads"));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper notificationHelper = new NotificationHelper(context, notificationManager);
        notificationHelper.showIntentNotification(settingsIntent, 116, R.string.enable_download_manager_title,
                R.string.enable_download_manager_message, android.R.drawable.ic_dialog_info);
    }

    /**
     * Logs all pending, running and paused downloads
     */
    public void logDownloads() {
        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        // Status flags form a bitmask, so one query covers pending, running and paused downloads.
        downloadQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(downloadQuery);
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception: " + e.getMessage());
        }
        // An empty result or a failed query logs nothing.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    int downloadId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    // Status and reason are read as ints but held as doubles, so the log shows
                    // them with a trailing ".0".
                    double downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    double downloadReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    long lastModified = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
                    long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    AppLogger.verbose(TAG, new StringBuilder()
                            .append("filename=").append(filename != null ? new File(filename).getName() : "null")
                            .append(", downloadId=").append(downloadId)
                            .append(", status=").append(downloadStatus)
                            .append(", reason=").append(downloadReason)
                            .append(", bytesDownloaded=").append(bytesDownloaded)
                            .append(", lastModified=").append(lastModified).toString());
                } while (cursor.moveToNext());
            } catch (Exception e) {
                AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Logs the apps whose silent installation has not completed
     */
    public void logNotInstalledSilentApps() {
        List<AppInfo> apps = appInfoStore.getAllAppInfos();
        for (AppInfo appInfo : apps) {
            if (appInfo.getSilentInstallStatus() == 45) {
                AppLogger.debug(TAG, "logNotInstalledSilentApps: " + appInfo);
            }
        }
    }

    /**
     * Returns true as soon as one paused download is waiting for network or is paused for an
     * unknown reason. Other pause reasons, no paused downloads, or a failed query give false.
     */
    public boolean hasSuspendedNetworkDownloads() {
        Cursor cursor = null;
        boolean networkIssue = false;
        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterByStatus(DownloadManager.STATUS_PAUSED);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            cursor = dm.query(downloadQuery);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    do {
                        int downloadId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        double downloadReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        if (downloadReason == DownloadManager.PAUSED_WAITING_FOR_NETWORK ||
                                downloadReason == DownloadManager.PAUSED_UNKNOWN) {
                            networkIssue = true;
                            AppLogger.warn(TAG, "isThereAnyNetworkSuspendedDownloads: id=" + downloadId);
                            break;
                        }
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            AppUtils.reportException(e, context);
            return networkIssue;
        }
        try {
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            AppUtils.reportException(e, context);
        }
        return networkIssue;
    }

    /**
     * Cancels download in DownloadManager and removes file
     *
     * @return removedCount see DownloadManager.remove()
     */
    public int cancelDownload(long downloadId) {
        // remove returns the number of downloads removed. An IllegalArgumentException is logged
        // and reported to the caller as 1.
        try {
            return downloadManager.remove(downloadId);
        } catch (IllegalArgumentException e) {
            AppLogger.error(TAG, "IllegalArgumentException at cancelDownload: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Finds download manager task by the path to APK and cancels it
     *
     * @param path the path to the APK
     */
    public void cancelDownloadByPath(String path) {
        Cursor cursor = null;
        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            // An unfiltered query lists every download, and each one's local URI path is compared
            // exactly with the given path.
            cursor = downloadManager.query(downloadQuery);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String curLocalUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    // A download without a local URI cannot match and is skipped; a continue
                    // inside do-while still evaluates moveToNext.
                    if (curLocalUri == null) {
                        continue;
                    }
                    String curPath = Uri.parse(curLocalUri).getPath();
                    if (path.equals(curPath)) {
                        int downloadId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        // Only the first matching download is removed, and the record tracking its
                        // id is set to status 3 through markDeletedApk.
                        int removedId = cancelDownload(downloadId);
                        AppLogger.debug(TAG, "removedCount=" + removedId);
                        markDeletedApk(downloadId);
                        break;
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception in isDownloadContinues: " + e.getMessage());
            AppUtils.reportException(e, context);
        }
    }

    /**
     * Runs only for enrolled devices with an enabled downloads provider. It removes any earlier
     * entry for a fixed URL, then enqueues a new request for that URL and removes it immediately,
     * so no file from it is kept. Errors are logged and reported, never thrown.
     */
    public void resumeDownloads() {
        final String DOWNLOAD_FOR_RESUME_URL = "https://mdm-vendor.example/mdmVersion";
        try {
            if (!preferences.isEnrolled()) return;

            if (!isDownloadManagerEnabled()) {
                AppLogger.debug(TAG, "Download failed because download manager is disabled");
                return;
            }

            // Clears a leftover entry for the same URL before the new request is queued.
            cancelOldResumeDownload();

            DownloadManager.Request downloadRequest = new AndroidHelper(context).createDownloadRequest(DOWNLOAD_FOR_RESUME_URL);
            new AndroidHelper(context).setDownloadDestination(downloadRequest, "downloads", "mdmVersion");
            long downloadId = downloadManager.enqueue(downloadRequest);
            downloadManager.remove(downloadId);

        } catch (IllegalStateException e) {
            AppLogger.error("TAG", "IllegalStateException in resumeDownloads: ", e);
            AppUtils.reportException(e, context, "resumeDownloads");
        } catch (Exception e) {
            AppLogger.error("TAG", "resumeDownloads: ", e);
            AppUtils.reportException(e, context, "resumeDownloads");
        }
    }

    /**
     * Scans all downloads for the first whose remote URI equals the fixed URL and removes it. The
     * comparison is exact, so a URL with an appended token would not match.
     */
    private void cancelOldResumeDownload() {
        final String DOWNLOAD_FOR_RESUME_URL = "https://mdm-vendor.example/mdmVersion";

        Cursor cursor = null;
        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            cursor = downloadManager.query(downloadQuery);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                    if (uri == null) {
                        continue;
                    }
                    if (DOWNLOAD_FOR_RESUME_URL.equals(uri)) {
                        int downloadId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        int removedId = cancelDownload(downloadId);
                        AppLogger.debug(TAG, "removedCount=" + removedId);
                        break;
                    }

                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception in cancelOldResumeHackDownload: " + e.getMessage());
            AppUtils.reportException(e, context);
        }
    }

    /**
     * @return true if the download manager has one or more running downloads
     */
    public boolean hasRunningDownloads() {
        // Any running download makes this true; a failed query leaves it false.
        boolean hasRunning = false;

        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor cursor = downloadManager.query(downloadQuery);
            if (cursor != null) {
                hasRunning = cursor.getCount() > 0;
                cursor.close();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            AppUtils.reportException(e, context);
        }
        return hasRunning;
    }

    /**
     * Calls resumeDownloads only when at least one download is pending or paused; with none,
     * nothing is queued.
     */
    public void resumePausedDownloads() {
        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = downloadManager.query(downloadQuery);

            if (cursor != null && cursor.getCount() > 0) {
                resumeDownloads();
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            AppUtils.reportException(e, context);
        }
    }

    /**
     * @return JSONArray of the download queue
     * @throws JSONException
     */
    public JSONArray getDownloadsJson(int limit) throws JSONException {
        // Each entry holds id, status, uri, authTokenExists and byte counts. The limit is checked
        // after adding, so at most limit entries are returned, and a limit of 0 or less still
        // yields one entry when any download exists. On an error the scan stops and the entries
        // gathered so far are returned.
        JSONArray downloads = new JSONArray();
        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            Cursor cursor = downloadManager.query(downloadQuery);

            if (cursor.moveToFirst()) {

                do {
                    JSONObject download = new JSONObject();
                    download.put("id", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    download.put("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));

                    String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Everything from "?authToken" onward is cut off, so the token never appears
                    // in the JSON; authTokenExists records that it was there.
                    if (uri.contains("?authToken")) {
                        download.put("uri", uri.substring(0, uri.indexOf("?authToken")));
                        download.put("authTokenExists", true);
                    } else {
                        download.put("uri", uri);
                        download.put("authTokenExists", false);
                    }

                    download.put("bytes_downloaded", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    download.put("bytes_total", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    downloads.put(download);
                    if (downloads.length() >= limit) {
                        break;
                    }
                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            AppUtils.reportException(e, context);
        }

        return downloads;
    }

    /**
     * Picks a recovery step from the DownloadManager status. Paused or pending triggers
     * resumePausedDownloads, and failed asks AppManager to download again. For -1 (no row, or a
     * record not in status 4), downloadApp runs only when AppManager.isUpToDate returns true for
     * the package and version code. Running or successful downloads get no action.
     */
    public void handleDownloadStatus(AppInfo appInfo) {
        int status = getDownloadStatus(appInfo);
        if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING) {
            resumePausedDownloads();
        } else if (status == DownloadManager.STATUS_FAILED) {
            appManagerBase.download(appInfo);
        } else if (status == -1) {
            if (appInfo != null && appManagerBase.isUpToDate(appInfo.getPackageName(), appInfo.getVersionCode())) {
                downloadApp(appInfo);
            }
        }
    }

}
